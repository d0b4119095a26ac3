/*
 * Lists a renter's account entries in account_list_item rows with an image, a title and a detail
 * line. When the type is "MyCars", each row also shows the entry's status, or the no_type string
 * when the status is empty. Tapping a row calls AccountRenter.getDetail with the item id and type,
 * and a long press calls AccountRenter.DeleteVehicle with the item id. No badge counts are kept.
 */
package com.mitetro.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitetro.Activities.AccountRenter;
import com.mitetro.Beans.AccountItems;
import com.mitetro.R;
import com.mitetro.Utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MyRenterAccountListItemAdapter extends BaseAdapter implements View.OnClickListener {
    private Activity activity;
    /**
     * This is the caller's list, held by reference, so addItem and clear change the caller's list
     * as well.
     */
    private ArrayList data;
    private LayoutInflater inflater = null;
    public Resources res;
    AccountItems tempValues = null;
    int i = 0;
    /**
     * "MyCars" switches on the edit label and the status text, and the value is passed unchanged
     * to getDetail.
     */
    private String Type;

    public MyRenterAccountListItemAdapter(Activity a, ArrayList d, Resources resLocal, String type) {
        activity = a;
        data = d;
        res = resLocal;
        Type = type;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(AccountItems item) {
        data.add(item);
    }

    public void clear() {
        data.clear();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    public AccountItems getAccountItems(int position) {
        return (AccountItems) data.get(position);
    }

    /**
     * Returns the position, not the element; getAccountItems gives the item.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * A recycled convertView reuses its tagged ViewHolder, and inflation plus lookups happen only
     * for new rows.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.account_list_item, null);
            holder = new ViewHolder();
            holder.PhotoIem = (ImageView) vi.findViewById(R.id.PhotoIem);
            holder.text = (TextView) vi.findViewById(R.id.TxtTitleItem);
            holder.text1 = (TextView) vi.findViewById(R.id.TxtDetailItem);
            holder.cbxAccountItem = (TextView) vi.findViewById(R.id.cbxAccountItem);
            holder.TxtUrlItem = (TextView) vi.findViewById(R.id.TxtUrlItem);
            holder.btnActiveListing = (TextView) vi.findViewById(R.id.btnActiveListing);
            // The label is set once when the row is inflated, because it depends only on the
            // adapter's Type, and recycled rows keep it.
            if (Type.equals("MyCars")) {
                holder.TxtUrlItem.setText(activity.getString(R.string.edit_vehicle));
            }
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }
        if (data.size() <= 0) {
            holder.ItemMarkerInfo.setVisibility(View.GONE);
        } else {
            tempValues = null;
            tempValues = (AccountItems) data.get(position);
            // Null items or items without a status are not bound and get no listeners.
            if (!(tempValues == null || tempValues.getStatus() == null)) {
                if (!tempValues.getImage().equals("")) {
                    Picasso.with(activity).load(tempValues.getImage()).placeholder(R.drawable.ic_placeholder_parking4x).into(holder.PhotoIem);
                } else {
                    // With no image, the car placeholder is loaded directly. With an image, the
                    // parking placeholder shows while the image loads.
                    Picasso.with(activity).load(R.drawable.ic_placeholder_car).placeholder(R.drawable.ic_placeholder_car).into(holder.PhotoIem);
                }
                holder.text.setText(tempValues.getTitle());
                holder.text1.setText(tempValues.getDetail());
                // Stores the item id on the button view as its tag.
                holder.btnActiveListing.setTag(tempValues.getId());
                if (Type.equals("MyCars")) {
                    // Status is already non-null at this point, so only an empty string shows
                    // no_type, and any other status is shown as it is.
                    if (tempValues.getStatus() == null || tempValues.getStatus().equals("")) {
                        holder.cbxAccountItem.setText(activity.getString(R.string.no_type));
                    } else {
                        holder.cbxAccountItem.setText(tempValues.getStatus());
                    }
                }
                // Click and long-click listeners are rebuilt per bind so that a recycled view
                // targets the position it now shows.
                vi.setOnClickListener(new OnItemClickListener(position));
                vi.setOnLongClickListener(new OnItemLongClickListener(position));
            }
        }
        return vi;
    }

    /**
     * Only logs. Row actions are handled by the inner listener classes.
     */
    public void onClick(View v) {
        Utils.log("=====Row button clicked=====");
    }

    /**
     * Caches a row's child views so that rebinding skips lookups.
     */
    public static class ViewHolder {
        public GridLayout ItemMarkerInfo;
        public TextView TxtUrlItem;
        public TextView btnActiveListing;
        public TextView cbxAccountItem;
        public ImageView PhotoIem;
        public TextView text;
        public TextView text1;
    }

    /**
     * Passes the item id and the adapter's Type to getDetail. The activity must be an
     * AccountRenter, or the cast throws.
     */
    private class OnItemClickListener implements View.OnClickListener {
        private int mPosition;

        OnItemClickListener(int position) {
            mPosition = position;
        }

        public void onClick(View arg0) {
            AccountRenter sct = (AccountRenter) activity;
            sct.getDetail(MyRenterAccountListItemAdapter.this.getAccountItems(mPosition).getId(), MyRenterAccountListItemAdapter.this.Type);
        }
    }

    /**
     * Deletes through DeleteVehicle with the row's item id, whatever the Type is.
     */
    private class OnItemLongClickListener implements View.OnLongClickListener {
        private int mPosition;

        OnItemLongClickListener(int position) {
            mPosition = position;
        }

        /**
         * Returning true consumes the long press so that no click follows it.
         */
        public boolean onLongClick(View arg0) {
            AccountRenter sct = (AccountRenter) activity;
            sct.DeleteVehicle(MyRenterAccountListItemAdapter.this.getAccountItems(mPosition).getId());
            return true;
        }
    }
}
