/*
 * Binds the payment methods of a Payment_List screen into rows that show an icon, a title and a
 * mark on the default method. When the list is empty the adapter still reports one row and hides
 * that row's info grid, so the list shows a blank placeholder instead of nothing. A row tap sends
 * the item's id back to the activity. Credit card and PayPal types go to the edit action, and
 * every other type goes to the set-default action.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.mitetro.Activities.Payment_List;
import com.mitetro.Beans.PaymentDataEntity;
import com.mitetro.R;
import com.mitetro.Utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PaymentListAdapter extends BaseAdapter implements OnClickListener {

	private Payment_List activity;
	/**
	 * Raw list whose elements are cast to PaymentDataEntity wherever they are read.
	 */
	private ArrayList data;
	private LayoutInflater inflater = null;
	public Resources res;
	PaymentDataEntity tempValues = null;
	int i = 0;	
	/**
	 * Ctype values whose rows open the edit action instead of setting the default.
	 */
	List<String> editable = new ArrayList<String>();

	public PaymentListAdapter(Payment_List a, ArrayList d, Resources resLocal) {

		/********** Take passed values **********/
		activity = a;
		data = d;
		res = resLocal;

		/***********  Layout inflater to inflate the row layout ***********/
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		editable.add("CREDIT_CARD");
		editable.add("PAYPAL");
	}

	public void addItem(PaymentDataEntity item) {
		data.add(item);
	}
	
	public void clear(){
		data.clear();
	}

	public int getCount() {
		// Zero items report 1 row, the placeholder; three items report 3.
		return (data.size() > 0 ? data.size(): 1);
	}

	public Object getItem(int position) {
		// Returns the position itself, not the entity.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {

		public GridLayout ItemCreditCardInfo;
		public TextView txtCreditCard;
		public ImageView imgCreditCard;
		public ImageView chkCreditCard;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		ViewHolder holder;

		if (convertView == null) {

			/****** Inflate res/layout/activity_payment_list_item.xml for each row ******/
			vi = inflater.inflate(R.layout.activity_payment_list_item, null);

			/****** View Holder Object to contain the row layout elements ******/
			holder = new ViewHolder();
			holder.imgCreditCard = (ImageView) vi.findViewById(R.id.imgCreditCard);
			holder.txtCreditCard = (TextView) vi.findViewById(R.id.txtCreditCard);
			holder.chkCreditCard = (ImageView) vi.findViewById(R.id.chkCreditCard);  			
			holder.ItemCreditCardInfo = (GridLayout) vi.findViewById(R.id.ItemCreditCardInfo);

			/************ Store holder in the row view's tag ************/
			vi.setTag(holder);		

		} else holder = (ViewHolder) vi.getTag();    

		// The placeholder row hides its info grid and gets no click listener.
		if (data.size() <= 0) {
			holder.ItemCreditCardInfo.setVisibility(View.GONE);
		} else {
			/************ Set Model values in Holder elements ***********/
			tempValues = null;
			tempValues = (PaymentDataEntity) data.get(position);			
        	// A null or empty image URL falls back to the bundled credit-card drawable.
        	if ((tempValues.getExtra_data().getImage() != null) && (!tempValues.getExtra_data().getImage().equals(""))) {
        		Picasso.with(activity).load(tempValues.getExtra_data().getImage()).placeholder(R.drawable.ic_action_credit_card_50).into(holder.imgCreditCard);
			} else {
				Picasso.with(activity).load(R.drawable.ic_action_credit_card_50).into(holder.imgCreditCard);
			}

			holder.txtCreditCard.setText(tempValues.getTitle());

			// The check mark is shown only on the default method.
			if (tempValues.isIs_default()) {
				holder.chkCreditCard.setVisibility(View.VISIBLE);
			} else{ 
				holder.chkCreditCard.setVisibility(View.GONE);
				}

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
			// The entity is looked up again at tap time by the position captured when the row was
			// bound.
			if (editable.contains(((PaymentDataEntity) data.get(mPosition)).getCtype())) {
				activity.actionEditablePaymentItem(((PaymentDataEntity) data.get(mPosition)).getId());
			} else {

				activity.actionDefaultPaymentItem(((PaymentDataEntity) data.get(mPosition)).getId());
			}
		}               
	}   
}
