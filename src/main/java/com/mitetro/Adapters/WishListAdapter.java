/*
 * Adapts a list of MarkerItems into wish list rows showing a photo, title, detail, price or free
 * label, rating and a book button. getView reuses rows through a ViewHolder kept in the view tag
 * and rebinds every field for the current item. Taps are handed back to the hosting activity,
 * which must be a WishList. The book button passes the item id stored in its tag to getBookNow,
 * and a tap on the row passes the item id to getDetail. addAll, addItem and clear change the
 * backing list directly.
 */
package com.mitetro.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitetro.Activities.WishList;
import com.mitetro.Beans.MarkerItems;
import com.mitetro.R;
import com.mitetro.Utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class WishListAdapter extends BaseAdapter implements View.OnClickListener {

    private Activity activity;
    /**
     * This is the list passed to the constructor. The add and clear methods below change it in
     * place without notifying observers, so the caller must call notifyDataSetChanged afterwards.
     */
    private ArrayList<MarkerItems> data;
    /**
     * Per instance, so each adapter uses the inflater of the activity passed to its constructor.
     */
    private LayoutInflater inflater=null;
    public Resources res;
    /**
     * Shared across getView calls; it holds the item currently being bound.
     */
    MarkerItems tempValues=null;
    int i=0;

    public WishListAdapter(Activity a, ArrayList<MarkerItems> d, Resources resLocal) {
        activity = a;
        data = d;
        res = resLocal;

        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public void addAll(ArrayList<MarkerItems> lst) {
        for (MarkerItems sr: lst) {
            addItem(sr);
        }
    }
    public void addItem(MarkerItems item) {
        data.add(item);
    }

    public void clear() {
        data.clear();
    }

    public int getCount() {
        return data.size();
    }

    public MarkerItems getMarkerItems(int position) {
        return data.get(position);
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        // Ids come from each item's hashCode, so two items with equal hash codes get the same id.
        return data.get(position).hashCode();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A fresh holder is built on every call, but when a row is reused it is replaced by the
        // holder stored in the row's tag.
        ViewHolder holder = new ViewHolder();

        if(convertView == null){
            vi = inflater.inflate(R.layout.activity_wish_list_item, parent, false);
            holder.PhotoMarker = (ImageView)vi.findViewById(R.id.PhotoMarker);
            holder.priceType = (TextView)vi.findViewById(R.id.priceType);
            holder.text = (TextView)vi.findViewById(R.id.titleMarker);
            holder.text1 = (TextView)vi.findViewById(R.id.detailMarker);
            holder.txtPrice = (TextView)vi.findViewById(R.id.txtPrice);
            holder.txtFreePrice = (TextView)vi.findViewById(R.id.txtFreePrice);
            holder.btnBookNow = (Button)vi.findViewById(R.id.btnBookNow);
            holder.ItemMarkerInfo = (RelativeLayout)vi.findViewById(R.id.ItemMarkerInfo);
            holder.ratingBar = (RatingBar)vi.findViewById(R.id.ratingBar);

            // Saving the holder in the tag lets a recycled row skip the findViewById lookups.
            vi.setTag(holder);

        }
        else{
            holder = (ViewHolder)vi.getTag();
        }

        try{
            tempValues = data.get(position);
        } catch (Exception e){
            e.printStackTrace();
        }

        if( tempValues != null){
            tempValues = null;
            tempValues = data.get(position);

            holder.text1.setVisibility(View.VISIBLE);

            // When there is an image URL, Picasso loads it with a placeholder. When there is none,
            // any pending load into this recycled view is cancelled first, so an older request
            // cannot overwrite the placeholder.
            if(!tempValues.getImage().equals("")){
                Picasso.with(activity).load(tempValues.getImage()).placeholder(R.drawable.ic_placeholder_parking4x).into(holder.PhotoMarker);
            }else{
                Picasso.with(activity).cancelRequest(holder.PhotoMarker);
                holder.PhotoMarker.setImageResource(R.drawable.ic_placeholder_parking4x);
            }

            holder.text.setText(tempValues.getTitle());
            // The detail line is hidden when empty so it takes no space. Otherwise it is shown
            // again, because a recycled row may have hidden it.
            if(tempValues.getDetail().equals(""))
            {
                holder.text1.setVisibility(View.GONE);
            }
            else
            {
                holder.text1.setVisibility(View.VISIBLE);
            }
            holder.text1.setText(tempValues.getDetail());

            String sPrice = tempValues.getPreferredPriceValue(tempValues.getPriceType());
            String sType = tempValues.getPreferredPriceType(tempValues.getPriceType(), activity);
            boolean isFree = tempValues.isFree();
            // Free items hide the price and unit and show the free label. The price texts below
            // are still set in both cases.
            if(isFree)
            {
                holder.priceType.setVisibility(View.GONE);
                holder.txtPrice.setVisibility(View.GONE);
                holder.txtFreePrice.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.priceType.setVisibility(View.VISIBLE);
                holder.txtPrice.setVisibility(View.VISIBLE);
                holder.txtFreePrice.setVisibility(View.GONE);
            }
            // The unit is shown after a slash, so a type of "day" reads "/day".
            holder.priceType.setText(String.format("/%s", sType));
            holder.txtPrice.setText(sPrice);

            // getRating must return a numeric string; Float.parseFloat throws on anything else,
            // including an empty string.
            holder.ratingBar.setRating(Float.parseFloat(tempValues.getRating()));

            // Only leasable items show the book button. The item id goes in the button's tag so
            // the click handler can read it back from the clicked view.
            if(tempValues.getLeasable()){
                holder.btnBookNow.setTag(tempValues.getId());
                holder.btnBookNow.setVisibility(View.VISIBLE);
                holder.btnBookNow.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                // Because of this cast, a host activity other than WishList fails
                                // with ClassCastException only when the button is tapped.
                                final WishList sct = ((WishList)activity);
                                sct.getBookNow( v.getTag().toString() );
                            }
                        }
                );
            }else{
                holder.btnBookNow.setVisibility(View.GONE);
            }

            // A new listener holding this position replaces whatever listener a recycled row still
            // carries.
            vi.setOnClickListener(new OnItemClickListener( position ));
        }

        return vi;
    }

    @Override
    public void onClick(View v) {
        Utils.log("=====Row button clicked=====");
    }

    /**
     * Looks the item up by the stored position at click time. If the list changes before the tap,
     * the id comes from whatever item is at that position now.
     */
    private class OnItemClickListener  implements View.OnClickListener {
        private int mPosition;

        OnItemClickListener(int position){
            mPosition = position;
        }

        @Override
        public void onClick(View arg0) {
            final WishList sct = ((WishList)activity);
            sct.getDetail(data.get(mPosition).getId());
        }
    }

    public static class ViewHolder{
        public ImageView PhotoMarker;
        public TextView priceType, text, text1, txtPrice, txtFreePrice;
        public RelativeLayout ItemMarkerInfo;
        public RatingBar ratingBar;
        public Button btnBookNow;

    }
}
