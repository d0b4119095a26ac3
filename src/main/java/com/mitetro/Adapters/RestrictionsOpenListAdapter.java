/*
 * Lists ItemRestrictionsOpen rules, one row each with an enable switch, a line of day names and a
 * start–end time line, all from the first entry of the rule's detail values. Day codes are joined
 * and then swapped for localized uppercase names from string resources. The activity must be a
 * RestrictionsOpenList. Toggling a switch calls its setEnableRules with the rule id, and tapping a
 * row hands the whole rule to editRules.
 */
package com.mitetro.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.mitetro.Activities.RestrictionsOpenList;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.ItemRestrictionsOpen;
import com.mitetro.R;
import com.mitetro.Utils.Utils;

import java.util.ArrayList;

public class RestrictionsOpenListAdapter extends BaseAdapter implements OnClickListener {

	private Activity activity;
	private ArrayList data;
	private LayoutInflater inflater = null;
	public Resources res;
	ItemRestrictionsOpen tempValues = null;
	int i = 0;

	public RestrictionsOpenListAdapter(Activity a, ArrayList d, Resources resLocal) {

		/********** Take passed values **********/
		activity = a;
		data = d;
		res = resLocal;

		/***********  Layout inflater to inflate the row layout ***********/
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
	}

	public void addItem(ItemRestrictionsOpen item) {
		data.add(item);
	}
	
	public void clear(){
		data.clear();
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches a row's switch and two text views so recycled rows skip findViewById.
	 */
	static class ViewHolder {

		public Switch swActive;
		public TextView txtRestrictions;
		public TextView txtRestrictionsDetails;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled row replaces this new holder with the one in its tag.
		ViewHolder holder = new ViewHolder();

		if (convertView == null) {

			/****** Inflate res/layout/activity_restrictions_list_item.xml for each row ******/
			convertView = inflater.inflate(R.layout.activity_restrictions_list_item, parent, false);

			/****** View Holder Object to contain the row layout elements ******/
			holder.swActive = (Switch)convertView.findViewById(R.id.swActive);  			
			holder.txtRestrictions = (TextView)convertView.findViewById(R.id.txtRestrictions);  		
			holder.txtRestrictionsDetails = (TextView)convertView.findViewById(R.id.txtRestrictionsDetails);  		

			/************ Store holder in the row view's tag ************/
			convertView.setTag(holder);	

		} else {
			holder = (ViewHolder) convertView.getTag();
		}    

		/************ Set Model values in Holder elements ***********/

		try {
			tempValues = (ItemRestrictionsOpen) data.get(position);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (tempValues != null) {     

			// Clearing the listener before setChecked keeps a recycled row from sending the
			// previous rule's state change to the activity.
			holder.swActive.setOnCheckedChangeListener(null);							
			holder.swActive.setChecked(tempValues.isEnabled());
			// Day names are read from the application context's string resources.
			Context c = ApplicationFleck.context();
			// Days {"MON","WED"} join to "MON - WED", and each three-letter code is then replaced
			// by its localized string; codes other than these seven stay as they are.
			holder.txtRestrictions.setText(TextUtils.join(" - ",tempValues.getDetail().getValues()[0].getDays()).replace("MON", c.getString(R.string.mon_text_upper)).replace("TUE", c.getString(R.string.tue_text_upper)).replace("WED", c.getString(R.string.wed_text_upper)).replace("THU", c.getString(R.string.thu_text_upper)).replace("FRI", c.getString(R.string.fri_text_upper)).replace("SAT", c.getString(R.string.sat_text_upper)).replace("SUN", c.getString(R.string.sun_text_upper)));
			// Only the first start and end time are shown, cut to five characters, so "08:00:00"
			// and "18:30:00" give "08:00 - 18:30".
			holder.txtRestrictionsDetails.setText(String.format("%s - %s", tempValues.getDetail().getValues()[0].getTime_starts()[0].substring(0, 5), tempValues.getDetail().getValues()[0].getTime_ends()[0].substring(0, 5)));
			// The switch carries the rule id, so the listener reports the rule currently bound to
			// this row.
			holder.swActive.setTag(tempValues.getId());			
			holder.swActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {
					RestrictionsOpenList sct = (RestrictionsOpenList)activity;
					sct.setEnableRules(buttonView.getTag().toString(), isChecked);
				}
			});
			
			/******** Set Item Click Listener for each row *******/
			convertView.setOnClickListener(new OnItemClickListener(position));			
		}

		return convertView;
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
			RestrictionsOpenList sct = (RestrictionsOpenList)activity;		
			// Passes the rule object itself, looked up by the position captured at bind time.
			sct.editRules((ItemRestrictionsOpen) data.get(mPosition));
		}               
	}   
}
