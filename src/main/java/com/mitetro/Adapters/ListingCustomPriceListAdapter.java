package com.mitetro.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.mitetro.Activities.ListingCustomPriceList;
import com.mitetro.Beans.ItemListingCustomPrice;
import com.mitetro.R;
import com.mitetro.Utils.Utils;

import java.util.ArrayList;

/**
 * Binds ItemListingCustomPrice rules to rows with an on/off switch. data is the caller's list
 * object.
 */
public class ListingCustomPriceListAdapter extends BaseAdapter implements View.OnClickListener{

    /* *************************************************************************
    * *                                                                        *
    * *                      Setup Custom Variables                            *
    * *                                                                        *
    **************************************************************************/

    private Activity activity;
    private ArrayList data;
    /**
     * Per instance, so each adapter uses the inflater of the activity passed to its constructor.
     */
    private LayoutInflater inflater = null;
    public Resources res;
    ItemListingCustomPrice tempValues = null;
    int i = 0;


    /* *************************************************************************
    * *                                                                        *
    * *                         Constructors                                   *
    * *                                                                        *
    **************************************************************************/

    //TODO :: INITIALIZE VARIABLES
    public ListingCustomPriceListAdapter(Activity a, ArrayList d, Resources resLocal) {
        //Init Activity
        activity = a;
        //Init Data
        data = d;
        //Init Resources
        res = resLocal;
        //Set Layout Inflater
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }




    /* *************************************************************************
    * *                                                                        *
    * *                      EDIT/DELETE ITEM                                  *
    * *                                                                        *
    **************************************************************************/

    public void addItem(ItemListingCustomPrice item) {
        // No notifyDataSetChanged here. The caller must trigger the redraw.
        data.add(item);
    }

    public void clear() {
        data.clear();
    }

    /* *************************************************************************
    * *                                                                        *
    * *                  SET CUSTOM LIST VIEW COUNT                            *
    * *                                                                        *
    **************************************************************************/

    @Override
    public int getCount() {
        return data.size();
    }


    /* *************************************************************************
    * *                                                                        *
    * *                  CUSTOM LIST METHOD(Item ID)                            *
    * *                                                                        *
    **************************************************************************/

    //Get Single Record
    public Object getItem(int position) {
        // Returns the position as an Integer, not the rule. Click handlers read the rule from data
        // directly.
        return position;
    }


    //Get Record Id
    public long getItemId(int position) {
        // Ids are plain positions.
        return position;
    }

    /* *************************************************************************
    * *                                                                        *
    * *                         VIEW HOLDER                                    *
    * *                                                                        *
    **************************************************************************/

    //TODO :: CREATE CLASS (VIEW HOLDER :: CHANGE VARIABLES )
    static class ViewHolder {

        public TextView txtRestrictions;
        /**
         * Shows the first 16 characters of the start and end strings, joined by " - ". Both
         * strings must have at least 16 characters, or substring throws
         * StringIndexOutOfBoundsException outside the try block.
         */
        public TextView txtRestrictionsDetails;
        public Switch swActive;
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
            vi = inflater.inflate(R.layout.activity_restrictions_list_item, parent, false);

            //Create New Holder
            holder = new ViewHolder();

            //Init Views
            holder.swActive = (Switch) vi.findViewById(R.id.swActive);
            holder.txtRestrictions = (TextView) vi.findViewById(R.id.txtRestrictions);
            holder.txtRestrictionsDetails = (TextView) vi.findViewById(R.id.txtRestrictionsDetails);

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
            tempValues = (ItemListingCustomPrice) data.get(position);
        } catch (Exception e) {
            // A bad position or a wrong element type is only logged.
            e.printStackTrace();

        }


        //Set Data to the Views
        if (tempValues != null) {


            //Set Watcher it's reuse fix
            holder.swActive.setOnCheckedChangeListener(null);

            //Set Current Status
            holder.swActive.setChecked(tempValues.isEnabled());

            //Price Label
            holder.txtRestrictions.setText(tempValues.getPrice());

            //Rule Time Range
            holder.txtRestrictionsDetails.setText(tempValues.getStart().substring(0,16)+" - "+tempValues.getEnd().substring(0,16));

            //Set On Listener Tag
            holder.swActive.setTag(tempValues.getId());

            //On Check Listener
            holder.swActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // This listener is attached only after setChecked, and the old listener was
                // detached first. Restoring a recycled row's switch state therefore never reaches
                // setEnableRules as a user toggle for the wrong rule.
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // The rule id comes from the switch's tag, which is rewritten on every bind,
                    // so the callback always names the rule currently shown. Requires the hosting
                    // activity to be ListingCustomPriceList.
                    ListingCustomPriceList sct = (ListingCustomPriceList) activity;
                    //TODO Call Method
                    sct.setEnableRules(buttonView.getTag().toString(),isChecked);

                }
            });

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
        // The adapter's own click handler only logs.
        Utils.log("=====Row button clicked=====");

    }

    /*********
     * override Class OnItemClickListener
     *******/
    private class OnItemClickListener implements View.OnClickListener {
        private int mPosition;

        OnItemClickListener(int position) {
            // The position is fixed at bind time. A new instance is set on every bind.
            mPosition = position;
        }

        /**
         * Reads the rule at click time and casts it, so the element must be an
         * ItemListingCustomPrice.
         */
        @Override
        public void onClick(View arg0) {
            //TODO: ASSIGN ACTIVITY CLASS (TO CALL METHOD)
            ListingCustomPriceList sct = (ListingCustomPriceList) activity;

            //TODO Call Method
            sct.editRules((ItemListingCustomPrice)
                    data.get(mPosition));

        }
    }


}
