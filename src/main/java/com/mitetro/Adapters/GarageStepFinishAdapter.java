package com.mitetro.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitetro.Activities.GarageStepsFinish;
import com.mitetro.Beans.GarageStepFinish;
import com.mitetro.R;
import com.mitetro.Utils.Utils;

import java.util.ArrayList;

/**
 * Custom List Adapter for Listing Step Finish Page
 */
public class GarageStepFinishAdapter extends BaseAdapter implements View.OnClickListener {

    /* *************************************************************************
    * *                                                                        *
    * *                      Setup Custom Variables                            *
    * *                                                                        *
    **************************************************************************/

    private Activity activity;
    /**
     * Elements must be GarageStepFinish objects, because getView casts them.
     */
    private ArrayList data;
    private LayoutInflater inflater = null;
    public Resources res;
    GarageStepFinish tempValues = null;
    /**
     * When false, the row at position 2 is hidden in getView.
     */
    private boolean require_payout = false;

    /* *************************************************************************
    * *                                                                        *
    * *                         Constructors                                   *
    * *                                                                        *
    **************************************************************************/

    //TODO :: INITIALIZE VARIABLES
    public GarageStepFinishAdapter(Activity a, ArrayList d, Resources resLocal, boolean require_payout) {
        //Init Activity
        activity = a;
        //Init Data
        data = d;
        //Init Resources
        res = resLocal;
        //Set Layout Inflater
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //Set Require Payout
        this.require_payout = require_payout;
    }




    /* *************************************************************************
    * *                                                                        *
    * *                      EDIT/DELETE ITEM                                  *
    * *                                                                        *
    **************************************************************************/

    public void clear() {
        // Empties the caller's list as well, since it is the same object.
        data.clear();
    }

    /* *************************************************************************
    * *                                                                        *
    * *                  SET CUSTOM LIST VIEW COUNT                            *
    * *                                                                        *
    **************************************************************************/

    @Override
    public int getCount() {
        //SET SIZE
        return data.size();
    }


    /* *************************************************************************
    * *                                                                        *
    * *                  CUSTOM LIST METHOD(Item ID)                            *
    * *                                                                        *
    **************************************************************************/

    //Get Single Record
    public Object getItem(int position) {
        //Return Item At Position
        return data.get(position);
    }


    //Get Record Id
    public long getItemId(int position) {
        // Ids are plain positions. getView also relies on fixed positions: row 0 and row 2 have
        // special rules.
        return position;
    }

    /* *************************************************************************
    * *                                                                        *
    * *                         VIEW HOLDER                                    *
    * *                                                                        *
    **************************************************************************/

    //TODO :: CREATE CLASS (VIEW HOLDER :: CHANGE VARIABLES )
    public static class ViewHolder {

        public TextView txtItem;
        public ImageView imgStatus;
    }





    /* *************************************************************************
    * *                                                                        *
    * *                         GET VIEW (Create View Holder)                  *
    * *                                                                        *
    **************************************************************************/

    //TODO :: FILL THE DATA TO THE VIEW
    //TODO :: FOR PERFORMANCE CASE USE HASHMAP FOR INITIALIZING THE VIEWS
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        //Container View
        final View vi;

        //View Holder For Object Class
        final ViewHolder holder;

        //If There's No Record Inflate From Our List Layout
        //Else Reuse Item View From Record
        if (convertView == null) {

            //Inflate From List Layout
            vi = inflater.inflate(R.layout.activity_garage_step_finish_items, parent, false);

            //Create New Holder
            holder = new ViewHolder();

            //Init Views
            holder.txtItem = (TextView) vi.findViewById(R.id.txtItem);
            holder.imgStatus = (ImageView) vi.findViewById(R.id.imgStatus);

            //TAG Holder
            vi.setTag(holder);

        } else {

            //Init Existing View
            vi = convertView;
            // A recycled row carries its holder in the tag.
            holder = (ViewHolder) vi.getTag();

        }

        //Set Empty Object to the TempValue
        try {
            //SET OBJECT CLASS
            tempValues = (GarageStepFinish) data.get(position);
        } catch (Exception e) {

            //Reset Current Item
            tempValues = null;

            // Resetting here makes the row skip binding below instead of showing the previous
            // item's values.
            e.printStackTrace();

        }


        //Set Data to the Views
        if (tempValues != null) {

            // A recycled row may have been collapsed by the hiding step below. Visibility and
            // normal height are restored before binding, so a row hidden for one position can show
            // for another.
            if (vi.getVisibility() == View.GONE) {
                vi.setVisibility(View.VISIBLE);
                vi.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
            }

            //Check For Item Status
            if(tempValues.isChecked()){
                // A checked step shows the success icon, and an unchecked one shows the error
                // icon.
                holder.imgStatus.setImageResource(R.drawable.ic_alert_success);
            } else {
                holder.imgStatus.setImageResource(R.drawable.ic_error);
            }

            //Item Name
            holder.txtItem.setText(tempValues.getItem());

            //Holder position Tag
            holder.imgStatus.setTag(position);

            //Item Handler Listener
            holder.imgStatus.setOnClickListener(new View.OnClickListener() {
                // The position is taken from the icon's tag, which is rewritten on every bind, so
                // a recycled icon reports its current position. The tag is an Integer, so parseInt
                // of its text succeeds.
                @Override
                public void onClick(View v) {

                    //Assign Activity
                    GarageStepsFinish sct = (GarageStepsFinish)activity;
                    //Calling Method (Updating List)
                    sct.actions(Integer.parseInt(v.getTag().toString()));

                }
            });

            //Hide first item once checked, and third item when no payout is required
            if( (position == 0 && tempValues.isChecked()) || (position == 2 && !require_payout) ) {
                // Rule example: with require_payout false, row 2 is always hidden. Row 0 is hidden
                // only once its step is checked. This runs after the restore step above, so hiding
                // always wins for those rows.
                Utils.log("position: "+position+" GONE");
                // The height is set to 1 together with GONE so the hidden row takes up no visible
                // room in the list.
                vi.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        1));
                vi.setVisibility(View.GONE);
            }




            //Set click listener on the each list row
            vi.setOnClickListener(new OnItemClickListener(position));

        }

        return vi;
    }

    /*********
     * On Item CLick (Set a listener)
     *******/

    //Click
    @Override
    public void onClick(View v) {

    }

    /*********
     * override Class OnItemClickListener
     *******/
    private class OnItemClickListener implements View.OnClickListener {
        private int mPosition;

        /**
         * The position is captured at bind time. The row click and the status icon both call
         * actions with a position.
         */
        OnItemClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View arg0) {
            //TODO: ASSIGN ACTIVITY CLASS (TO CALL METHOD)
            GarageStepsFinish sct = (GarageStepsFinish) activity;
            // Requires the hosting activity to be GarageStepsFinish, otherwise ClassCastException.
            sct.actions(mPosition);
        }

    }


}
