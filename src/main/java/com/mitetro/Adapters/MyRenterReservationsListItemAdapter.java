/*
 * Feeds a ListView with renter reservation rows from the caller's list of AccountItems, showing a
 * photo, title, detail, a status label coloured by status and a badge icon. addAll appends items
 * and then rebuilds badge counts per reservation id from Badge.getAll(). getView reads those
 * counts, so addAll must run before any row is bound. Rows reuse their child views through a
 * ViewHolder kept in the row's tag. A row tap casts the activity to MyRenterReservations and asks
 * it for that reservation's detail, passing the Type string given at construction.
 */
package com.mitetro.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitetro.Activities.MyRenterReservations;
import com.mitetro.Beans.AccountItems;
import com.mitetro.Beans.Badge;
import com.mitetro.R;
import com.mitetro.Utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyRenterReservationsListItemAdapter extends BaseAdapter implements OnClickListener {

	private Activity activity;
	/**
	 * Kept as passed, so addItem and clear change the caller's list directly.
	 */
	private ArrayList<AccountItems> data;
	private LayoutInflater inflater = null;
	public Resources res;
	AccountItems tempValues = null;
	int i = 0;
	/**
	 * Passed unchanged to getDetail on every row tap.
	 */
	private String Type;
	/**
	 * Maps a badge's btype_id to how many RENTER_RESERVATION badges carry that id; it stays null
	 * until parseBadges runs.
	 */
	private JSONObject badgeItems;

	public MyRenterReservationsListItemAdapter(Activity a,
			ArrayList<AccountItems> d, Resources resLocal, String Type) {

		/********** Take passed values **********/
		activity = a;
		data = d;
		res = resLocal;
		this.Type = Type;

		/***********  Layout inflater to inflate the row layout ***********/
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void addAll(ArrayList<AccountItems> vals) {
		for (AccountItems temp : vals) {
			addItem(temp);
		}
		// Counts are rebuilt from scratch after each batch, so they always reflect the badges
		// present at the last addAll.
		parseBadges();
	}

	public void addItem(AccountItems item) {
		data.add(item);
	}
	
	public void clear(){
		data.clear();
	}

	/**
	 * Three RENTER_RESERVATION badges with id "7" and one with id "9" give {"7":3,"9":1}; badges
	 * of any other type are ignored.
	 */
	private void parseBadges() {
		List<Badge> allItems = Badge.getAll();
		badgeItems = new JSONObject();

		for (int i = 0; i < allItems.size(); i++) {
			Badge badge = allItems.get(i);
			if (badge.getBtype().equals("RENTER_RESERVATION")) {
				try {
					// optInt returns 0 for an id not seen yet, so the first badge for an id stores
					// 1.
					int count = badgeItems.optInt(badge.getBtype_id(), 0);
					count++;			
					if (badgeItems.has(badge.getBtype_id()))
						badgeItems.remove(badge.getBtype_id());

					badgeItems.put(badge.getBtype_id(), count);
				} catch (Exception ex) {
				}
			}
		}
	}

	public int getCount() {
		return data.size();
	}

	public AccountItems getAccountItems(int position) {
		return data.get(position);
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		// Ids come from the item's hashCode rather than its position.
		return data.get(position).hashCode();
	}

	public static class ViewHolder {
		public GridLayout ItemMarkerInfo;
		public TextView text;
		public TextView text1;
		public TextView cbxAccountItem;
		public ImageView PhotoIem;
		public ImageView imgBadge;
	}


	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		ViewHolder holder;

		// Only a fresh row inflates the layout and looks up its children; a recycled row takes the
		// holder stored in its tag.
		if (convertView == null) {

			/****** Inflate res/layout/reservations_list_item.xml for each row ******/
			vi = inflater.inflate(R.layout.reservations_list_item, parent, false);

			/****** View Holder Object to contain the row layout elements ******/
			holder = new ViewHolder();
			holder.PhotoIem = (ImageView) vi.findViewById(R.id.PhotoIem);
			holder.text = (TextView) vi.findViewById(R.id.TxtTitleItem);
			holder.text1 = (TextView) vi.findViewById(R.id.TxtDetailItem);
			holder.cbxAccountItem = (TextView) vi.findViewById(R.id.cbxAccountItem);
			holder.imgBadge = (ImageView)vi.findViewById(R.id.imgBadge);

			/************ Store holder in the row view's tag ************/
			vi.setTag(holder);		

		} else holder = (ViewHolder) vi.getTag();    

		/************ Set Model values in Holder elements ***********/
		try {
			tempValues = (AccountItems) data.get(position);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}

		if (tempValues != null) {
			tempValues = null;
			tempValues = (AccountItems) data.get(position);

			// An empty image string loads the placeholder drawable; equals is called on the value,
			// so getImage must not return null.
			if (!tempValues.getImage().equals("")) {    	
				Picasso.with(activity).load(tempValues.getImage()).placeholder(R.drawable.ic_placeholder_parking4x).into(holder.PhotoIem);
			} else {        
				Picasso.with(activity).load(R.drawable.ic_placeholder_parking4x).placeholder(R.drawable.ic_placeholder_parking4x).into(holder.PhotoIem);
			}		
			
			holder.text.setText(tempValues.getTitle());		
			holder.text1.setText(tempValues.getDetail());
			holder.cbxAccountItem.setText(tempValues.getStatusDetail());
			
			// Both branches set visibility, so a recycled row never keeps the badge state of the
			// item it showed before.
			if(badgeItems.optInt(tempValues.getId(), 0) > 0) {
				holder.imgBadge.setVisibility(View.VISIBLE);
			} else {
				holder.imgBadge.setVisibility(View.GONE);
			}
			
			// Five rejected or cancelled statuses share the cancelled style, EXPIRED and the two
			// requested statuses have their own styles, and any other status falls through to the
			// accepted style.
			if(tempValues.getStatus().equals("REJECTED") || tempValues.getStatus().equals("CANCELLED_OWNER") || tempValues.getStatus().equals("CANCELLED_RENTER") || tempValues.getStatus().equals("REJECTED_CARRIER") || tempValues.getStatus().equals("REJECTED_CARRIER_AUTH")) {
				holder.cbxAccountItem.setTextColor(activity.getResources().getColor(R.color.fleck_disable));
				holder.cbxAccountItem.setBackgroundResource(R.drawable.item_bg_status_cancelled);	
			} else if(tempValues.getStatus().equals("EXPIRED")) {
				holder.cbxAccountItem.setTextColor(activity.getResources().getColor(R.color.gray));
				holder.cbxAccountItem.setBackgroundResource(R.drawable.item_bg_status_expired);	
			} else if(tempValues.getStatus().equals("REQUESTED") || tempValues.getStatus().equals("CHARGE_REQUESTED")) {
				holder.cbxAccountItem.setTextColor(activity.getResources().getColor(R.color.fleck_text_inactive));
				holder.cbxAccountItem.setBackgroundResource(R.drawable.item_bg_status_requested);	
			} else {
				holder.cbxAccountItem.setTextColor(activity.getResources().getColor(R.color.fleck_text_active));
				holder.cbxAccountItem.setBackgroundResource(R.drawable.item_bg_status_accepted);	
			}

			/******** Set Item Click Listener for each row *******/
			vi.setOnClickListener(new OnItemClickListener(position));
		}
		return vi;
	}

	@Override
	public void onClick(View v) {
		// Only writes a log line.
		Utils.log("=====Row button clicked=====");
	}    

	/********* Called when Item click in ListView ************/
	private class OnItemClickListener  implements OnClickListener{           
		/**
		 * Fixed when the row is bound, so the tap acts on the item shown at that time.
		 */
		private int mPosition;

		OnItemClickListener(int position){
			mPosition = position;
		}

		@Override
		public void onClick(View arg0) {
			// The cast requires the hosting activity to be a MyRenterReservations; any other
			// activity throws ClassCastException on tap.
			MyRenterReservations sct = (MyRenterReservations)activity;		
			String item_id = getAccountItems(mPosition).getId();
			sct.getDetail(item_id, Type);
		}               
	}   
}
