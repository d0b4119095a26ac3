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

import com.mitetro.Beans.Comments;
import com.mitetro.R;

import java.util.ArrayList;

/**
 * Binds Comments items to comments_list_item rows. data is the caller's own list object, so
 * addItem and clear change that list too.
 */
public class CommentsListAdapter extends BaseAdapter {

    /* *************************************************************************
    * *                                                                        *
    * *                      Setup Custom Variables                            *
    * *                                                                        *
    **************************************************************************/

    private Activity activity;
    private ArrayList data;
    /**
     * Per instance, so each adapter uses the inflater of the activity passed to its own
     * constructor.
     */
    private LayoutInflater inflater = null;
    public Resources res;
    Comments tempValues = null;
    int i = 0;



    /* *************************************************************************
    * *                                                                        *
    * *                         Constructors                                   *
    * *                                                                        *
    **************************************************************************/

    //TODO :: INITIALIZE VARIABLES
    public CommentsListAdapter(Activity a, ArrayList d, Resources resLocal) {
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

    public void addItem(Comments item) {
        // Appends only. The list redraws only after notifyDataSetChanged is called on this
        // adapter.
        data.add(item);
    }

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
        return data.size();
    }


    /* *************************************************************************
    * *                                                                        *
    * *                  CUSTOM LIST METHOD(Item ID)                            *
    * *                                                                        *
    **************************************************************************/

    //Get Single Record
    public Object getItem(int position) {
        // Returns the position as an Integer, not the Comments item. getView reads the item from
        // data directly.
        return position;
    }


    //Get Record Id
    public long getItemId(int position) {
        // Ids are plain positions, so an id does not stay with an item when rows are added or
        // removed.
        return position;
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
            // A recycled row carries the holder that was tagged on it when it was first inflated.
            holder = (ViewHolder) vi.getTag();

        }

        //Set Empty Object to the TempValue
        try {
            //SET OBJECT CLASS
            tempValues = (Comments) data.get(position);
        } catch (Exception e) {
            // A bad position or an element that is not a Comments object is only logged here.
            e.printStackTrace();

        }


        //Set Data to the Views
        if (tempValues != null) {

            //SET OBJECT CLASS
            tempValues = null;
            tempValues = (Comments) data.get(position);

            // Recycled rows are overwritten field by field, so each field set here must be set for
            // every item, or a previous row's value stays visible.
            holder.rbRating.setRating(tempValues.getRating());
            holder.txtText.setText(tempValues.getText());
            holder.txtCommentBy.setText(tempValues.getSender_name());
        }

        return vi;
    }


}
