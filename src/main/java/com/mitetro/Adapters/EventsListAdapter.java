package com.mitetro.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitetro.Activities.EventsList;
import com.mitetro.Beans.Events.DataEntity;
import com.mitetro.Beans.Images;
import com.mitetro.R;
import com.mitetro.Utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Custom List Adapter for Events List
 */
public class EventsListAdapter extends BaseAdapter implements View.OnClickListener {


    private Activity activity;
    /**
     * The caller's list object. addAll, addItem and clear change it in place.
     */
    private ArrayList<DataEntity> data;
    private LayoutInflater inflater = null;
    public Resources res;
    DataEntity tempValues = null;
    int i = 0;

    
    public EventsListAdapter(Activity a, ArrayList<DataEntity> d, Resources resLocal) {
        //Init Activity
        activity = a;
        //Init Data
        data = d;
        //Init Resources
        res = resLocal;
        //Set Layout Inflater
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    
    /**
     * The parameter shadows the field, and addItem writes to the field. Passing the adapter's own
     * list throws ConcurrentModificationException.
     */
    public void addAll(ArrayList<DataEntity> data) {
        for (DataEntity temp : data) {
            addItem(temp);
        }
    }

    // add new row to list
    public void addItem(DataEntity item) {
        data.add(item);
    }

    //clear all rows
    public void clear() {
        // No notifyDataSetChanged follows, so the caller must request the redraw.
        data.clear();
    }

    @Override
    public int getCount() {
        //SET SIZE
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        //Return Item At Position
        return data.get(position);
    }

    // return object Id
    @Override
    public long getItemId(int position) {
        //Item Hash As ID
        return data.get(position).hashCode();
    }

    //Presents Content of Layout Resources into List
    public static class ViewHolder {

        public ImageView imgItem;
        public TextView textLine1;
        public TextView textLine2;
        public TextView textLine3;
        public Button btnItem;
        public RelativeLayout ItemLayout;
    }

    @Override
    // getView(int,View,ViewGroup) is responsible for inflating the rows which will then be returned by the parent view for populating
    public View getView(final int position, View convertView, ViewGroup parent) {

        //Container View
        View vi = convertView;

        //View Holder For Object Class
        final ViewHolder holder;

        //If There's No Record Inflate From Our List Layout
        //Else Reuse Item View From Record
        if (convertView == null) {

            //Inflate From List Layout
            vi = inflater.inflate(R.layout.activity_events_list_item, parent, false);

            //Create New Holder
            holder = new ViewHolder();

            //Init Views
            holder.imgItem = (ImageView) vi.findViewById(R.id.imgItem);
            holder.textLine1 = (TextView) vi.findViewById(R.id.textLine1);
            holder.textLine2 = (TextView) vi.findViewById(R.id.textLine2);
            holder.textLine3 = (TextView) vi.findViewById(R.id.textLine3);
            holder.btnItem = (Button) vi.findViewById(R.id.btnItem);
            holder.ItemLayout = (RelativeLayout) vi.findViewById(R.id.ItemLayout);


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
            //Set Object Class
            tempValues = data.get(position);
        } catch (Exception e) {
            // A bad position is only logged.
            e.printStackTrace();

        }


        //Set Data to the Views
        if (tempValues != null) {

            //Set Object Class
            tempValues = null;
            tempValues = data.get(position);

            //Event Banner
            Images[] ItemImg = tempValues.getBanner();

            //Check For Available Images
            if( ItemImg != null && ItemImg.length > 0) {
                // Load up the Image Description to ImageView
                Picasso.with(activity).load(ItemImg[0].getMid()).placeholder(R.drawable.ic_placeholder_parking4x).into(holder.imgItem);
            } else {
                // With no banner, or an empty banner array, the placeholder is set directly. This
                // also replaces a recycled row's earlier image.
                Picasso.with(activity).cancelRequest(holder.imgItem);
                holder.imgItem.setImageResource(R.drawable.ic_placeholder_parking4x);
            }

            //Event Name
            holder.textLine1.setText(tempValues.getName());

            //First Detail Line
            holder.textLine2.setText(tempValues.getDetail1());

            //Second Detail Line
            holder.textLine3.setText(tempValues.getDetail2());

            // OnClick Listener For Parking Of This Event
            holder.btnItem.setOnClickListener(new View.OnClickListener() {
                // position is final and captured per bind. The listener is replaced each time, so
                // a recycled row's button always refers to its current item.
                @Override
                public void onClick(View v) {
                    // Requires the hosting activity to be EventsList, otherwise
                    // ClassCastException.
                    EventsList sct = (EventsList) activity;
                    // The item is read at click time, so changes made to data after binding are
                    // seen here.
                    sct.getParking(data.get(position));
                }
            });

            //Set click listener on the each list row
            vi.setOnClickListener(new OnItemClickListener(position));
        }

        return vi;
    }

    @Override
    public void onClick(View v) {
        // The adapter's own click handler only logs.
        Utils.log("=====Row button clicked=====");
    }

    /*********
     * onItemClick (For Open the Details)
     *******/
    private class OnItemClickListener implements View.OnClickListener {

        private int mPosition;

        //Init Current Item Position
        OnItemClickListener(int position) {
            // The position is fixed when the row is bound. A new instance is set on every bind.
            mPosition = position;
        }

        //Method on click (List Item)
        @Override
        public void onClick(View arg0) {
            //On Item Click Open Event Details

            //We Need to assign class to the Method
            //Passing Activity Instance with holder View of Position
            EventsList sct = (EventsList) activity;
            // Opens the details of the item that is at this position at click time.
            sct.getDetail(data.get(mPosition));
        }
    }


}
