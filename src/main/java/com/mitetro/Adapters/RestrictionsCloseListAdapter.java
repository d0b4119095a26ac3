/*
 * Lists ItemRestrictionsClose rules, one row each with an enable switch and two text lines built
 * from the first entry of the rule's detail values. The first line joins the text before the first
 * space of the start and end strings. The second line joins the first five characters after that
 * space. The activity must be a RestrictionsCloseList. Toggling a switch calls its setEnableRules
 * with the rule id, and tapping a row hands the whole rule to editRules.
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
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.mitetro.Activities.RestrictionsCloseList;
import com.mitetro.Beans.ItemRestrictionsClose;
import com.mitetro.R;
import com.mitetro.Utils.Utils;

import java.util.ArrayList;

public class RestrictionsCloseListAdapter extends BaseAdapter implements OnClickListener {

	private Activity activity;
	private ArrayList data;
	private LayoutInflater inflater = null;
	public Resources res;
	ItemRestrictionsClose tempValues = null;
	int i = 0;

	public RestrictionsCloseListAdapter(Activity a, ArrayList d, Resources resLocal) {

		/********** Take passed values **********/
		activity = a;
		data = d;
		res = resLocal;

		/***********  Layout inflater to inflate the row layout ***********/
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
	}	

	public void addItem(ItemRestrictionsClose item) {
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
			tempValues = (ItemRestrictionsClose) data.get(position);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (tempValues != null) {     

			// The old listener is removed first so setChecked on a recycled row does not report
			// the previous rule's toggle to the activity.
			holder.swActive.setOnCheckedChangeListener(null);						
			holder.swActive.setChecked(tempValues.isEnabled());
			// Start "X 08:30:00" and end "Y 17:00:00" give "X - Y" here and "08:30 - 17:00" below;
			// each string needs a space and at least five characters after it.
			holder.txtRestrictions.setText(String.format("%s - %s", tempValues.getDetail().getValues()[0].getStart().split(" ")[0], tempValues.getDetail().getValues()[0].getEnd().split(" ")[0]));
			holder.txtRestrictionsDetails.setText(String.format("%s - %s", tempValues.getDetail().getValues()[0].getStart().split(" ")[1].substring(0, 5), tempValues.getDetail().getValues()[0].getEnd().split(" ")[1].substring(0, 5)));
			// The switch carries the rule id, so the listener reads the id of the rule currently
			// bound to this row.
			holder.swActive.setTag(tempValues.getId());			
			holder.swActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {
					RestrictionsCloseList sct = (RestrictionsCloseList)activity;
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
			// Passes the rule object itself, looked up by the position captured at bind time.
			RestrictionsCloseList sct = (RestrictionsCloseList)activity;		
			sct.editRules((ItemRestrictionsClose) data.get(mPosition));
		}               
	}   
}
