/*
 * Lists an owner's reservations in reservations_list_item rows with an image, a title, a detail
 * line, a status label styled by status, and a badge icon. The badge icon appears when
 * OWNER_RESERVATION badges exist whose Btype_id matches the reservation id. Badge counts are built
 * only in addAll, so addAll must run before the first getView reads badgeItems. Tapping a row asks
 * the hosting MyOwnerReservations activity for that reservation's detail.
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

import com.mitetro.Activities.MyOwnerReservations;
import com.mitetro.Beans.AccountItems;
import com.mitetro.Beans.Badge;
import com.mitetro.R;
import com.mitetro.Utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class MyOwnerReservationsListItemAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Maps Btype_id strings to badge counts. It stays null until the first addAll.
     */
    JSONObject badgeItems;
    private Activity activity;
    private ArrayList data;
    private LayoutInflater inflater = null;
    public Resources res;
    AccountItems tempValues = null;
    int i = 0;
    private String Type;

    public MyOwnerReservationsListItemAdapter(Activity a, ArrayList d, Resources resLocal, String type) {
        activity = a;
        data = d;
        res = resLocal;
        Type = type;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The parameter hides the field of the same name. Each element is appended to the adapter's
     * list through addItem, and then counts are rebuilt once. The list is not notified here.
     */
    public void addAll(ArrayList<AccountItems> data) {
        Iterator<AccountItems> it = data.iterator();
        while (it.hasNext()) {
            addItem(it.next());
        }
        parseBadges();
    }

    public void addItem(AccountItems item) {
        data.add(item);
    }

    public void clear() {
        data.clear();
    }

    /**
     * Counts OWNER_RESERVATION badges per Btype_id. For example, two badges with the same Btype_id
     * give that id the count 2. Badges of other types are ignored, and any exception is swallowed
     * by the empty catch.
     */
    private void parseBadges() {
        List<Badge> badges = Badge.getAll();
        badgeItems = new JSONObject();
        for (int i = 0; i < badges.size(); i++) {
            Badge badge = badges.get(i);
            if (badge.getBtype().equals("OWNER_RESERVATION")) {
                try {
                    int count = badgeItems.optInt(badge.getBtype_id(), 0);
                    count ++;
                    if (badgeItems.has(badge.getBtype_id())) {
                        badgeItems.remove(badge.getBtype_id());
                    }
                    badgeItems.put(badge.getBtype_id(), count);
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public int getCount() {
        return data.size();
    }

    public AccountItems getAccountItems(int position) {
        return (AccountItems) data.get(position);
    }

    /**
     * Unlike the account adapters, this returns the element itself.
     */
    public Object getItem(int position) {
        return data.get(position);
    }

    /**
     * The id comes from the element's hashCode, not its position, so it follows the item.
     */
    public long getItemId(int position) {
        return data.get(position).hashCode();
    }

    /**
     * Views are recycled through the ViewHolder tag, as in the other adapters in this package.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.reservations_list_item, null);
            holder = new ViewHolder();
            holder.PhotoIem = (ImageView) vi.findViewById(R.id.PhotoIem);
            holder.text = (TextView) vi.findViewById(R.id.TxtTitleItem);
            holder.text1 = (TextView) vi.findViewById(R.id.TxtDetailItem);
            holder.cbxAccountItem = (TextView) vi.findViewById(R.id.cbxAccountItem);
            holder.imgBadge = (ImageView) vi.findViewById(R.id.imgBadge);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }
        if (data.size() <= 0) {
            holder.ItemMarkerInfo.setVisibility(View.GONE);
        } else {
            tempValues = null;
            tempValues = (AccountItems) data.get(position);
            // Null items or items without a status get no text, image, style or listener.
            if (!(tempValues == null || tempValues.getStatus() == null)) {
                if (!tempValues.getImage().equals("")) {
                    Picasso.with(activity).load(tempValues.getImage()).placeholder(R.drawable.ic_placeholder_parking4x).into(holder.PhotoIem);
                } else {
                    Picasso.with(activity).load(R.drawable.ic_placeholder_parking4x).placeholder(R.drawable.ic_placeholder_parking4x).into(holder.PhotoIem);
                }
                holder.text.setText(tempValues.getTitle());
                holder.text1.setText(tempValues.getDetail());
                // Status detail is written on every bind, for every type.
                holder.cbxAccountItem.setText(tempValues.getStatusDetail());
                // Only whether a badge exists matters here; the count itself is not shown.
                if (badgeItems.optInt(tempValues.getId(), 0) > 0) {
                    holder.imgBadge.setVisibility(View.VISIBLE);
                } else {
                    holder.imgBadge.setVisibility(View.GONE);
                }
                // Five rejection and cancellation statuses share the cancelled style. For example,
                // "CANCELLED_RENTER" gets the fleck_disable color and the cancelled background.
                // "EXPIRED" is gray, "REQUESTED" and "CHARGE_REQUESTED" use the requested style,
                // and any other status falls through to the accepted style. Every branch sets both
                // the color and the background, so a recycled view never keeps a previous row's
                // style.
                if (tempValues.getStatus().equals("REJECTED") || tempValues.getStatus().equals("CANCELLED_OWNER") || tempValues.getStatus().equals("CANCELLED_RENTER") || tempValues.getStatus().equals("REJECTED_CARRIER") || tempValues.getStatus().equals("REJECTED_CARRIER_AUTH")) {
                    holder.cbxAccountItem.setTextColor(activity.getResources().getColor(R.color.fleck_disable));
                    holder.cbxAccountItem.setBackgroundResource(R.drawable.item_bg_status_cancelled);
                } else if (tempValues.getStatus().equals("EXPIRED")) {
                    holder.cbxAccountItem.setTextColor(activity.getResources().getColor(R.color.gray));
                    holder.cbxAccountItem.setBackgroundResource(R.drawable.item_bg_status_expired);
                } else if (tempValues.getStatus().equals("REQUESTED") || tempValues.getStatus().equals("CHARGE_REQUESTED")) {
                    holder.cbxAccountItem.setTextColor(activity.getResources().getColor(R.color.fleck_text_inactive));
                    holder.cbxAccountItem.setBackgroundResource(R.drawable.item_bg_status_requested);
                } else {
                    holder.cbxAccountItem.setTextColor(activity.getResources().getColor(R.color.fleck_text_active));
                    holder.cbxAccountItem.setBackgroundResource(R.drawable.item_bg_status_accepted);
                }
                // A new listener is attached per bind so that the saved position matches the row
                // being shown.
                vi.setOnClickListener(new OnItemClickListener(position));
            }
        }
        return vi;
    }

    public void onClick(View v) {
        Utils.log("=====Row button clicked=====");
    }

    /**
     * Caches a row's child views for reuse through the view tag.
     */
    public static class ViewHolder {
        public GridLayout ItemMarkerInfo;
        public TextView cbxAccountItem;
        public ImageView PhotoIem;
        public TextView text;
        public TextView text1;
        public ImageView imgBadge;

        public ViewHolder() {
        }
    }

    /**
     * Sends the item id and the adapter's Type to getDetail. The activity must be a
     * MyOwnerReservations, or the cast throws.
     */
    private class OnItemClickListener implements View.OnClickListener {
        private int mPosition;

        OnItemClickListener(int position) {
            mPosition = position;
        }

        public void onClick(View arg0) {
            MyOwnerReservations sct = (MyOwnerReservations) activity;
            sct.getDetail(MyOwnerReservationsListItemAdapter.this.getAccountItems(mPosition).getId(), MyOwnerReservationsListItemAdapter.this.Type);
        }
    }
}
