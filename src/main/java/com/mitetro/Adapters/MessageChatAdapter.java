/*
 * Lists conversation headers for MessagesList, showing the other party's name, the garage name, a
 * "new" badge and an avatar loaded with Picasso. The adapter keeps the list passed to its
 * constructor and reads it in getView; addItem and clear change that same list, so the caller sees
 * the changes and must refresh the view itself. Tapping a row hands the MessageHeader at that
 * index to MessagesList.goToChat, so the Activity passed in must be a MessagesList.
 */
package com.mitetro.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitetro.Activities.MessagesList;
import com.mitetro.Beans.MessageHeader;
import com.mitetro.CustomClass.BadgeView;
import com.mitetro.R;
import com.mitetro.Utils.Utils;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MessageChatAdapter extends BaseAdapter implements View.OnClickListener {

    /*********** Declare Used Variables *********/
    private Activity activity;
    /**
     * The caller's own list, not a copy; items are cast to MessageHeader when read, so it must
     * hold only MessageHeader objects.
     */
    private ArrayList data;
    /**
     * Per instance, so each adapter uses the inflater of the activity passed to its constructor.
     */
    private LayoutInflater inflater = null;
    public Resources res;
    /**
     * Shared by all getView calls, so it keeps the last row's header between calls.
     */
    MessageHeader tempValues = null;
    int i = 0;

    static class ViewHolder{
        public LinearLayout MsgReceive;
        public LinearLayout MsgSend;
        public TextView dateReceive;
        public TextView dateSend;
        public TextView txtReceive;
        public TextView txtSend;
    }

    private String sender_id, garage_id, receiver_id;

    /*************  CustomAdapter Constructor *****************/
    public MessageChatAdapter(Activity a, ArrayList d,  Resources resLocal) {

        /********** Take passed values **********/
        activity = a;
        // Keeps the caller's list itself, so adding to or clearing the caller's list changes what
        // this adapter shows.
        data = d;
        res = resLocal;

        /***********  Layout inflator to call external xml layout () ***********/
        inflater = (LayoutInflater) activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Changes the shared list only; the ListView shows the new item after the caller calls
     * notifyDataSetChanged.
     */
    public void addItem(MessageHeader item){
        data.add(item);

    }
    public void clear(){
        data.clear();

    }


    /******** What is the size of Passed Arraylist Size ************/
    public int getCount() {

        return data.size();
    }

    public Object getItem(int position) {
        // Returns the index itself; callers needing the header read it from the list directly.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }


    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = inflater.inflate(R.layout.activity_messages_list_item, parent, false);
        TextView txtUserName = (TextView) vi.findViewById(R.id.txtUserName);
        TextView txtLastMessage = (TextView) vi.findViewById(R.id.txtLastMessage);
        View iconText = (View) vi.findViewById(R.id.iconText);
        RoundedImageView imgAvatar = (RoundedImageView) vi.findViewById(R.id.imgAvatar);
        LinearLayout Layout_icon_msg = (LinearLayout) vi.findViewById(R.id.LayoutIconMsg);



        // A failed lookup is only logged; the block below still runs when the list is non-empty or
        // an earlier row left tempValues set, and looks the item up again.
        try {
            tempValues = ( MessageHeader ) data.get( position );
        }catch (Exception e){
            e.printStackTrace();
        }
        /*** Get each Model object from Arraylist ********/
        if(tempValues != null || data.size()>0) {

            try {


                // Cleared before the second lookup so a failure inside the try cannot bind the
                // previous row's header.
                tempValues = null;
                tempValues = (MessageHeader) data.get(position);

                txtUserName.setText(tempValues.getReceiver_name());
                // The second text line shows the garage name rather than the message text.
                txtLastMessage.setText(tempValues.getGarage_name());
                // Only the exact status "NEW" gets the badge; a null status throws and is caught
                // below, leaving the row unbound and without a click listener.
                if(tempValues.getStatus().equals("NEW")){
                    BadgeView badge = new BadgeView(activity, iconText);
                    badge.setText(activity.getString(R.string._new));
                    badge.setBadgePosition(5);
                    badge.show();


                }

                // A missing or empty avatar URL loads the placeholder drawable itself, so every
                // row sets an image through the same Picasso call chain.
                if (tempValues.getReceiver_image() != null && !tempValues.getReceiver_image().equals("")) {
                    Picasso.with(activity)
                            .load(tempValues.getReceiver_image())
                            .placeholder(R.drawable.ic_placeholder_user4x)
                            .error(R.drawable.ic_placeholder_user4x)
                            .into(imgAvatar);


                } else {
                    Picasso.with(activity)
                            .load(R.drawable.ic_placeholder_user4x)
                            .placeholder(R.drawable.ic_placeholder_user4x)
                            .error(R.drawable.ic_placeholder_user4x)
                            .into(imgAvatar);


                }

                // Set last, so rows whose binding threw above get no click handler.
                vi.setOnClickListener(new OnItemClickListener(position));
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return vi;
    }

    @Override
    public void onClick(View v) {
        Utils.log("=====Row button clicked=====");
    }

    /********* Called when Item click in ListView *************/
    private class OnItemClickListener implements View.OnClickListener {
        /**
         * Index fixed at bind time; the header is read from the list only when tapped, so it is
         * whichever item sits at that index then.
         */
        private int mPosition;

        OnItemClickListener(int position){
            mPosition = position;
        }

        @Override
        public void onClick(View arg0) {


            MessagesList sct = (MessagesList)activity;
            // Requires the adapter's Activity to be a MessagesList, or the cast throws.
            sct.goToChat((MessageHeader)data.get(mPosition));

        }
    }
}
