/*
 * Shows the payout methods of a PayoutList screen as rows with a logo or name, a status note, a
 * default mark and a settings or add button. Like the payment list, it reports one row when empty
 * and hides that row's info grid. Each bound row wires two actions back to the activity. Its
 * button passes the payout type to addPaymentItem. A tap on the row passes the payout id to
 * actionPaymentItem, but only when that id is non-empty.
 */
package com.mitetro.Adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitetro.Activities.PayoutList;
import com.mitetro.Beans.Payouts;
import com.mitetro.R;
import com.mitetro.Utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PayoutListAdapter extends BaseAdapter implements OnClickListener {

	private PayoutList activity;
	/**
	 * Raw list whose elements are cast to Payouts when read.
	 */
	private ArrayList data;
	private LayoutInflater inflater = null;
	public Resources res;
	Payouts tempValues = null;
	int i = 0;

	public PayoutListAdapter(PayoutList a, ArrayList d, Resources resLocal) {

		/********** Take passed values **********/
		activity = a;
		data = d;
		res = resLocal;

		/***********  Layout inflater to inflate the row layout ***********/
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
	}

	public void addItem(Payouts item) {
		data.add(item);
	}
	
	public void clear(){
		data.clear();
	}

	public int getCount() {
		// Zero items still report one row, which getView shows with its info grid hidden.
		return (data.size() > 0 ? data.size(): 1);
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {

		public GridLayout ItemPayInfo;
		public ImageView imgPayout;
		public TextView txtPayout;
		public TextView txtStatus;
		public ImageView chkDefault;
		public ImageButton btnSetting;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		ViewHolder holder;

		if (convertView == null) {

			/****** Inflate res/layout/activity_payout_list_item.xml for each row ******/
			vi = inflater.inflate(R.layout.activity_payout_list_item, null);

			/****** View Holder Object to contain the row layout elements ******/
			holder = new ViewHolder();
			holder.btnSetting = (ImageButton) vi.findViewById(R.id.btnSetting);
			holder.chkDefault = (ImageView) vi.findViewById(R.id.chkDefault);
			holder.imgPayout = (ImageView) vi.findViewById(R.id.imgPayout);
			holder.ItemPayInfo = (GridLayout) vi.findViewById(R.id.ItemPayInfo);
			holder.txtStatus = (TextView) vi.findViewById(R.id.txtStatus);
			holder.txtPayout = (TextView) vi.findViewById(R.id.txtPayout);

			/************ Store holder in the row view's tag ************/
			vi.setTag(holder);		
		} else holder = (ViewHolder) vi.getTag();    

		if (data.size() <= 0) {
			holder.ItemPayInfo.setVisibility(View.GONE);
		} else {
			/************ Set Model values in Holder elements ***********/
			tempValues = null;
			tempValues = (Payouts) data.get(position);

			// Display choice in order: an image URL shows the image, else a non-empty name shows
			// as text, else getImage is loaded into the image view.
			if (tempValues.getImageUrl() != null && !tempValues.getImageUrl().equals("")) {
				holder.txtPayout.setVisibility(View.GONE);
				holder.imgPayout.setVisibility(View.VISIBLE);
				Picasso.with(activity).load(tempValues.getImageUrl()).into(holder.imgPayout);
			} else if (tempValues.getName() != null && !tempValues.getName().equals("")) {
				holder.imgPayout.setVisibility(View.GONE);
				holder.txtPayout.setVisibility(View.VISIBLE);
				holder.txtPayout.setText(tempValues.getName());
			} else {
				holder.txtPayout.setVisibility(View.GONE);
				holder.imgPayout.setVisibility(View.VISIBLE);	
				Picasso.with(activity).load(tempValues.getImage()).into(holder.imgPayout);
			}

			// The status note appears for any status except APPROVED or an empty string; getStatus
			// must not be null.
			if (!tempValues.getStatus().equals("APPROVED") && !tempValues.getStatus().equals("")) {
				holder.txtStatus.setVisibility(View.VISIBLE);
			} else holder.txtStatus.setVisibility(View.GONE);

			if(tempValues.is_default()){
				holder.chkDefault.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the mark's space, so row content lines up
				// whether or not the item is the default.
				holder.chkDefault.setVisibility(View.INVISIBLE);
			}

			// An item with a non-empty id gets the settings icon, and one with an empty id gets
			// the add icon.
			if (!tempValues.getId().equals("")) {
				holder.btnSetting.setImageResource(R.drawable.ic_action_settings_50);
			} else {
				holder.btnSetting.setImageResource(R.drawable.ic_action_content_add);
			}

			// The payout type rides in the button's tag so the click code reads it from the
			// clicked view; a null ptype would fail in toString.
			holder.btnSetting.setTag(tempValues.getPtype());
			holder.btnSetting.setOnClickListener (new View.OnClickListener() {
				
                @Override
				public void onClick(View v) {
                	activity.addPaymentItem(v.getTag().toString());
				}
			});

			/******** Set Item Click Listener for each row *******/
			vi.setOnClickListener(new OnItemClickListener(position));
		}
		return vi;
	}

	@Override
	public void onClick(View v) {
		Utils.log("=====Row button clicked=====");
	}    

	/********* Called when Item click in ListView ************/
	private class OnItemClickListener  implements OnClickListener{           
		private int mPosition;

		OnItemClickListener(int position){
			mPosition = position;
		}

		@Override
		public void onClick(View arg0) {	
			String id = ((Payouts) data.get(mPosition)).getId();		
			// Rows with a null or empty id ignore taps.
			if (id != null && !id.equals("")) activity.actionPaymentItem(id);
		}               
	}   
}
