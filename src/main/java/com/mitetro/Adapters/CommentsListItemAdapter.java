package com.mitetro.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mitetro.Activities.MyOwnerReservations;
import com.mitetro.Beans.Comments;
import com.mitetro.R;
import com.mitetro.Utils.Utils;

import java.util.ArrayList;

/**
 * Binds Comments items to comments_list_item rows. data is the caller's list object, so addAll,
 * addItem and clear all change that list.
 */
public class CommentsListItemAdapter extends BaseAdapter implements View.OnClickListener{

    /* *************************************************************************
    * *                                                                        *
    * *                      Setup Custom Variables                            *
    * *                                                                        *
    **************************************************************************/

    private Activity activity;
    private ArrayList data;
    /**
     * Held per instance. Each adapter uses the inflater of the activity passed to its
     * constructor.
     */
    private LayoutInflater inflater = null;
    public Resources res;
    private String Type;
    Comments tempValues = null;
    int i = 0;



    /* *************************************************************************
    * *                                                                        *
    * *                         Constructors                                   *
    * *                                                                        *
    **************************************************************************/

    //TODO :: INITIALIZE VARIABLES
    public CommentsListItemAdapter(Activity a, ArrayList d, Resources resLocal) {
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

    public void addAll(ArrayList<Comments> data) {
        // Here data is the parameter, which shadows the field, while addItem writes to the field.
        // Passing the adapter's own list makes the loop add to the list it is iterating and throw
        // ConcurrentModificationException.
        for (Comments temp : data) {
            addItem(temp);
        }
    }

    public void addItem(Comments item) {
        // No notifyDataSetChanged here, so the caller must trigger the redraw.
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


    //Data Type
    public Comments getAccountItems(int position){
        // Throws IndexOutOfBoundsException for a bad position and ClassCastException if the
        // element is not a Comments object.
        return (Comments)data.get(position);
    }


    //Get Single Record
    public Object getItem(int position) {
        // Unlike CommentsListAdapter, this returns the actual element.
        return data.get(position);
    }


    //Get Record Id
    public long getItemId(int position) {
        // The id follows the item's hashCode, so it stays with the item when rows move. Items with
        // equal hash codes share an id.
        return data.get(position).hashCode();
    }

    /* *************************************************************************
    * *                                                                        *
    * *                         VIEW HOLDER                                    *
    * *                                                                        *
    **************************************************************************/

    //TODO :: CREATE CLASS (VIEW HOLDER :: CHANGE VARIABLES )
    public static class ViewHolder {

        public RatingBar rbRating;
        public TextView txtTitle;
        public TextView txtText;
        public TextView txtCommentBy;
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
            vi = inflater.inflate(R.layout.comments_list_item, parent, false);

            //Create New Holder
            holder = new ViewHolder();

            //Init Views
            holder.rbRating = (RatingBar) vi.findViewById(R.id.rbRating);
            holder.txtTitle = (TextView) vi.findViewById(R.id.txtTitle);
            holder.txtText = (TextView) vi.findViewById(R.id.txtText);
            holder.txtCommentBy = (TextView) vi.findViewById(R.id.txtCommentBy);

            //TAG Holder
            vi.setTag(holder);

        } else {

            //Init Existing View
            vi = convertView;
            // A recycled row already holds its ViewHolder in the tag.
            holder = (ViewHolder) vi.getTag();

        }

        //Set Empty Object to the TempValue
        try {
            //SET OBJECT CLASS
            tempValues = (Comments) data.get(position);
        } catch (Exception e) {
            // Read failures are only logged.
            e.printStackTrace();

        }


        //Set Data to the Views
        if (tempValues != null) {

            //SET OBJECT CLASS
            tempValues = null;
            tempValues = (Comments) data.get(position);

            // Every field is reset on each bind, because recycled rows still show the last item's
            // values.
            holder.rbRating.setRating(tempValues.getRating());
            holder.txtText.setText(tempValues.getText());
            holder.txtCommentBy.setText(tempValues.getSender_name());
        }

        return vi;
    }

    /*********
     * On Item CLick (Set a listener)
     *******/

    //Click
    @Override
    public void onClick(View v) {
        // The adapter's own click handler only writes a log line.
        Utils.log("=====Row button clicked=====");

    }

    /*********
     * override Class OnItemClickListener
     *******/
    private class OnItemClickListener implements View.OnClickListener {
        private int mPosition;

        /**
         * Captures the position at bind time. A new listener must be set on every bind, or a
         * recycled row reports its old position.
         */
        OnItemClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View arg0) {
            //TODO: ASSIGN ACTIVITY CLASS (TO CALL METHOD)
            MyOwnerReservations sct = (MyOwnerReservations) activity;
            // The item is looked up when the click happens, so it reflects the list at click time,
            // not at bind time. The cast above requires the hosting activity to be
            // MyOwnerReservations.
            String item_id = getAccountItems(mPosition).getId();
            sct.getDetail(item_id, Type);
        }
    }


}
