/*
 * Backs a list of an owner's account entries (AccountItems), inflating account_list_item rows that
 * show an image, a title, a detail line, optional status text and a per-entry badge count.
 * parseBadges counts every stored Badge of type OWNER_RESERVATION, keyed by the GARAGE value in
 * the badge's extra JSON, and getView looks those counts up by each item's id. The constructor
 * builds the counts once, and updateList rebuilds them and refreshes the list after items or
 * badges change. Taps and long presses on a row call back into the hosting activity, which must be
 * an AccountOwner.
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

import com.mitetro.Activities.AccountOwner;
import com.mitetro.Beans.AccountItems;
import com.mitetro.Beans.Badge;
import com.mitetro.R;
import com.mitetro.Utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyOwnerAccountListItemAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Maps garage id strings to their number of owner-reservation badges. Each parseBadges call
     * replaces the whole object.
     */
    JSONObject badgeItems;
    private Activity activity;
    /**
     * This is the caller's own list, held by reference, so addItem and clear change the caller's
     * list too.
     */
    private ArrayList data;
    private LayoutInflater inflater = null;
    public Resources res;
    /**
     * Holds the item bound by the most recent getView call and is reassigned on every bind.
     */
    AccountItems tempValues = null;
    int i = 0;
    /**
     * Compared with "MyListings" to decide whether status text is shown, and passed unchanged to
     * the activity's actions.
     */
    private String Type;

    /**
     * parseBadges runs here so badgeItems is already built when getView first reads it.
     */
    public MyOwnerAccountListItemAdapter(Activity a, ArrayList d, Resources resLocal, String type) {
        activity = a;
        data = d;
        res = resLocal;
        Type = type;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parseBadges();
    }

    /**
     * Does not notify the list, so callers follow it with updateList or notifyDataSetChanged.
     */
    public void addItem(AccountItems item) {
        data.add(item);
    }

    public void clear() {
        data.clear();
    }

    /**
     * Recounts before notifying, so the redrawn rows show badge numbers from the current Badge
     * store.
     */
    public void updateList() {
        parseBadges();
        notifyDataSetChanged();
    }

    /**
     * Example: three OWNER_RESERVATION badges, two with GARAGE "12" and one with GARAGE "7", give
     * {"12":2,"7":1}. Badges of other types are ignored. A badge whose extra data is not valid
     * JSON or has no GARAGE key throws inside the try, and the empty catch skips it.
     */
    private void parseBadges() {
        List<Badge> badges = Badge.getAll();
        badgeItems = new JSONObject();
        for (int i = 0; i < badges.size(); i++) {
            Badge badge = badges.get(i);
            if (badge.getBtype().equals("OWNER_RESERVATION")) {
                try {
                    JSONObject edata = new JSONObject(badge.getExtra_data());
                    // optInt yields 0 for a garage not seen yet, so the first badge for a garage
                    // stores 1.
                    int count = badgeItems.optInt(edata.getString("GARAGE"), 0);
                    count ++;
                    if (badgeItems.has(edata.getString("GARAGE"))) {
                        badgeItems.remove(edata.getString("GARAGE"));
                    }
                    badgeItems.put(edata.getString("GARAGE"), count);
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * Listeners use this to turn their saved position back into the item.
     */
    public AccountItems getAccountItems(int position) {
        return (AccountItems) data.get(position);
    }

    /**
     * Returns the position itself, not the element, so code that needs the item calls
     * getAccountItems.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * A recycled convertView carries its ViewHolder as a tag, so findViewById runs only when a row
     * is first inflated.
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
            holder.txtBadge = (TextView) vi.findViewById(R.id.txtBadge);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }
        if (data.size() <= 0) {
            holder.ItemMarkerInfo.setVisibility(View.GONE);
        } else {
            tempValues = null;
            tempValues = (AccountItems) data.get(position);
            // Items that are null or have no status are left unbound: no text, image or listeners
            // are set for them.
            if (!(tempValues == null || tempValues.getStatus() == null)) {
                // An empty image string loads the placeholder drawable directly, so a recycled
                // ImageView is always given a new image.
                if (!tempValues.getImage().equals("")) {
                    Picasso.with(activity).load(tempValues.getImage()).placeholder(R.drawable.ic_placeholder_parking4x).into(holder.PhotoIem);
                } else {
                    Picasso.with(activity).load(R.drawable.ic_placeholder_parking4x).placeholder(R.drawable.ic_placeholder_parking4x).into(holder.PhotoIem);
                }
                holder.text.setText(tempValues.getTitle());
                holder.text1.setText(tempValues.getDetail());
                // Both of these views are hidden on every bound row in this adapter.
                holder.TxtUrlItem.setVisibility(View.GONE);
                holder.btnActiveListing.setVisibility(View.GONE);
                // Item ids are matched against the GARAGE keys from parseBadges. For example, a
                // count of 2 shows "2", and 0 hides the badge.
                int count = badgeItems.optInt(tempValues.getId(), 0);
                if (count > 0) {
                    holder.txtBadge.setText(String.valueOf(count));
                    holder.txtBadge.setVisibility(View.VISIBLE);
                } else {
                    holder.txtBadge.setVisibility(View.GONE);
                }
                // Only the "MyListings" type writes status detail into this view.
                if (Type.equals("MyListings")) {
                    holder.cbxAccountItem.setText(tempValues.getStatusDetail());
                }
                // Fresh listeners are attached on each bind so that a recycled view acts on the
                // position it now shows.
                vi.setOnClickListener(new OnItemClickListener(position));
                vi.setOnLongClickListener(new OnLongItemClickListener(position));
            }
        }
        return vi;
    }

    /**
     * The adapter-level listener only logs. Row actions go through the inner listener classes.
     */
    public void onClick(View v) {
        Utils.log("=====Row button clicked=====");
    }

    /**
     * Caches a row's child views so that rebinding skips view lookups.
     */
    public static class ViewHolder {
        public GridLayout ItemMarkerInfo;
        public TextView TxtUrlItem;
        public TextView btnActiveListing;
        public TextView cbxAccountItem;
        public ImageView PhotoIem;
        public TextView text;
        public TextView text1;
        public TextView txtBadge;

        public ViewHolder() {
        }
    }

    /**
     * A tap toggles publishing: status "ENABLED" calls actionDisableGarageItem, and any other
     * status calls actionPublishGarageItem, each with the item's id, address and the adapter's
     * Type.
     */
    private class OnItemClickListener implements View.OnClickListener, View.OnLongClickListener {
        private int mPosition;

        OnItemClickListener(int position) {
            mPosition = position;
        }

        public void onClick(View arg0) {
            // The cast requires the adapter's activity to be an AccountOwner; any other activity
            // throws ClassCastException.
            AccountOwner sct = (AccountOwner) activity;
            AccountItems item = MyOwnerAccountListItemAdapter.this.getAccountItems(mPosition);
            String item_id = item.getId();
            String item_address = item.getAddress();
            if (item.getStatus().equals("ENABLED")) {
                sct.actionDisableGarageItem(item_id, item_address, MyOwnerAccountListItemAdapter.this.Type);
            } else {
                sct.actionPublishGarageItem(item_id, item_address, MyOwnerAccountListItemAdapter.this.Type);
            }
        }

        /**
         * Starts the same payment action as OnLongItemClickListener and returns true to consume
         * the long press.
         */
        public boolean onLongClick(View arg0) {
            AccountOwner sct = (AccountOwner) activity;
            sct.actionPaymentItem(MyOwnerAccountListItemAdapter.this.getAccountItems(mPosition).getId());
            return true;
        }
    }

    /**
     * A long press starts the payment action for the row's item id. Returning true stops a click
     * from following.
     */
    private class OnLongItemClickListener implements View.OnLongClickListener {
        private int mPosition;

        OnLongItemClickListener(int position) {
            mPosition = position;
        }

        public boolean onLongClick(View arg0) {
            AccountOwner sct = (AccountOwner) activity;
            sct.actionPaymentItem(MyOwnerAccountListItemAdapter.this.getAccountItems(mPosition).getId());
            return true;
        }
    }
}
