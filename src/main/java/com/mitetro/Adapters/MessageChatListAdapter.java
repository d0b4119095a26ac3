/*
 * Shows the messages of one conversation for MessagesChatList as chat bubbles, each row using
 * either the received or the sent bubble. The constructor takes the current user's id, the garage
 * id and the other party's id, and getView compares each MessageItem's sender, receiver and garage
 * with them to choose the side. Timestamps are parsed from the server's day-first 24-hour form and
 * shown in a US month-first 12-hour form. As in the header adapter, the list passed in is shared
 * and changed directly by addItem and clear.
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

import com.mitetro.Activities.MessagesChatList;
import com.mitetro.Beans.MessageItem;
import com.mitetro.R;
import com.mitetro.Utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MessageChatListAdapter extends BaseAdapter implements View.OnClickListener {

    /*********** Declare Used Variables *********/
    private Activity activity;
    /**
     * The caller's own list, holding MessageItem objects; addItem and clear change it directly
     * without notifying the view.
     */
    private ArrayList data;
    private LayoutInflater inflater = null;
    public Resources res;
    /**
     * Shared by all getView calls, so it keeps the last row's message between calls.
     */
    MessageItem tempValues = null;
    int i = 0;
    private Date date;

    static class ViewHolder{
        public TextView txtReceive;
        public TextView dateReceive;
        public TextView txtSend;
        public TextView dateSend;
        public LinearLayout MsgReceive;
        public LinearLayout MsgSend;
    }

    /**
     * Uses the device's default locale, unlike mFormatterShow; both are fields reused by every
     * getView call.
     */
    private final SimpleDateFormat mFormatterServer = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    /**
     * Fixed to Locale.US so the AM/PM marker is always in English.
     */
    private final SimpleDateFormat mFormatterShow = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);

    /**
     * sender_id is the current user, receiver_id the other party and garage_id the garage the
     * conversation is about.
     */
    private String sender_id, garage_id, receiver_id;

    /*************  CustomAdapter Constructor *****************/
    public MessageChatListAdapter(Activity a, ArrayList d,  Resources resLocal, String s, String g, String r) {

        /********** Take passed values **********/
        activity = a;
        data = d;
        res = resLocal;
        sender_id = s;
        garage_id = g;
        receiver_id = r;

        /***********  Layout inflator to call external xml layout () ***********/
        inflater = (LayoutInflater) activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    public void addItem(MessageItem item){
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
        return position;
    }

    public long getItemId(int position) {
        return position;
    }


    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = inflater.inflate(R.layout.activity_messages_chat_list_item, parent, false);
        TextView txtReceive = (TextView) vi.findViewById(R.id.txtReceive);
        TextView dateReceive = (TextView) vi.findViewById(R.id.dateReceive);
        TextView txtSend = (TextView) vi.findViewById(R.id.txtSend);
        TextView dateSend = (TextView) vi.findViewById(R.id.dateSend);
        LinearLayout MsgReceive = (LinearLayout) vi.findViewById(R.id.MsgReceive);
        LinearLayout MsgSend = (LinearLayout) vi.findViewById(R.id.MsgSend);


        // A failed lookup is only logged; the block below runs when the list is non-empty or an
        // earlier row left tempValues set, and looks the item up again.
        try {
            tempValues = ( MessageItem ) data.get( position );
        }catch (Exception e){
            e.printStackTrace();
        }
        /*** Get each Model object from Arraylist ********/
        if(tempValues != null || data.size()>0) {

            try {


                tempValues = null;
                tempValues = (MessageItem) data.get(position);

                // A created value not in the "dd/MM/yyyy HH:mm:ss" form throws a ParseException,
                // caught below, so that row keeps the layout's default look and gets no click
                // listener.
                date = mFormatterServer.parse(tempValues.getCreated());
                //Messages that goes to me
                if(tempValues.getSender().equals(receiver_id) && tempValues.getGarage().equals(garage_id) && tempValues.getReceiver().equals(sender_id)) {

                    txtReceive.setText(tempValues.getText());
                    // For example "03/07/2016 02:05 PM".
                    dateReceive.setText(mFormatterShow.format(date));
                    MsgReceive.setVisibility(View.VISIBLE);
                    MsgSend.setVisibility(View.GONE);

                }

                //Messages that I sent
                else if(tempValues.getSender().equals(sender_id) && tempValues.getGarage().equals(garage_id) && tempValues.getReceiver().equals(receiver_id)) {
                    txtSend.setText(tempValues.getText());
                    dateSend.setText(mFormatterShow.format(date));
                    MsgReceive.setVisibility(View.GONE);
                    MsgSend.setVisibility(View.VISIBLE);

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
        private int mPosition;

        OnItemClickListener(int position){
            mPosition = position;
        }

        @Override
        public void onClick(View arg0) {
            MessagesChatList sct = (MessagesChatList)activity;
        }
    }
}
