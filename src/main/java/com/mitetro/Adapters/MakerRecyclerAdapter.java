/*
 * Binds a list of dbMarkerItems into RecyclerView rows showing photo, title, distance, price,
 * rating and an optional booking button, and shows one placeholder row whenever the list is empty.
 * getItemCount and getItemViewType together report a single EMPTY_VIEW row for an empty list, and
 * remove, clear and addItem pick their change notifications so the reported count keeps to that
 * rule. Row taps and booking taps are sent to the host MainActivity, so the Context given to the
 * constructor must be a MainActivity. Each bind reads the date filter again from AppPreferences to
 * choose which price to show.
 */
package com.mitetro.Adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.mitetro.Activities.MainActivity;
import com.mitetro.Beans.FilterDate;
import com.mitetro.DBObject.dbMarkerItems;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Adapter para crear el elemento View por fila de un RecyclerView
 */
public class MakerRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Holder for the placeholder row that stands in for the whole list when mDataSet is empty; it
     * binds nothing.
     */
    static class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(View itemView) {
            super(itemView);

        }
    }

    /**
     * Holds the views of one item row and turns taps and long presses on the whole row into
     * ClickListener calls that carry the row's current adapter position.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {


        public SimpleDraweeView PhotoMarker;
        public TextView titleMarker;
        public TextView detailMarker;
        public TextView txtFreePrice;
        public TextView txtPrice;
        public TextView priceType;
        public RatingBar ratingBar;
        public Button btnBookNow;


        /**
         * Set by onBindViewHolder on every bind, so a recycled holder always reports to the
         * listener of its latest binding; a tap before the first bind would find it null.
         */
        private ClickListener clickListener;




        public ViewHolder(View itemView) {
            super(itemView);
            this.PhotoMarker = (SimpleDraweeView) itemView.findViewById(R.id.PhotoMarker);
            this.titleMarker = (TextView) itemView.findViewById(R.id.titleMarker);
            this.detailMarker = (TextView) itemView.findViewById(R.id.detailMarker);
            this.txtFreePrice = (TextView) itemView.findViewById(R.id.txtFreePrice);
            this.txtPrice = (TextView) itemView.findViewById(R.id.txtPrice);
            this.priceType = (TextView) itemView.findViewById(R.id.priceType);
            this.ratingBar = (RatingBar) itemView.findViewById(R.id.ratingBar);
            this.btnBookNow = (Button) itemView.findViewById(R.id.btnBookNow);


            // The row view itself is the target, so a tap anywhere in the row outside its own
            // clickable children, such as btnBookNow, reaches onClick below.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);


        }

        //Set the OnClickLister to View
        public void setClickListener(ClickListener clickListener){
            this.clickListener = clickListener;
        }


        @Override
        public void onClick(View v) {
            // The position is read when the tap happens, not when the row was bound, so it follows
            // moves and may be RecyclerView.NO_POSITION during a pending layout.
            clickListener.onClick(v, getAdapterPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onClick(v, getAdapterPosition(), true);
            // Returning true consumes the long press, so a plain click is not delivered after it.
            return true;
        }

        //Interface to send callbacks...
        public interface ClickListener{
            public void onClick(View v, int position, boolean isLongClick);

        }

    }


    /**
     * View type code for the placeholder row; it only has to differ from the default type 0 that
     * super.getItemViewType returns for item rows.
     */
    private static final int EMPTY_VIEW = 10;

    /**
     * Holds the item of the most recent bind; it is overwritten by every onBindViewHolder call.
     */
    private dbMarkerItems data;
    public ArrayList<dbMarkerItems> mDataSet=new ArrayList<dbMarkerItems>();
    private DecimalFormat df_distance = new DecimalFormat ("####0.00");

    /**
     * A res: URI built from the drawable's resource id, so the image view can load the local
     * placeholder the same way it loads a remote image.
     */
    Uri uri_holder = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.ic_placeholder_parking4x)).build();
    private Context mContext;
    private AppPreferences appPreferences;
    FilterDate filterDate;




    public MakerRecyclerAdapter(Context context) {
        mContext = context;
        // Created once here; onBindViewHolder reads the stored filter through it on every bind.
        appPreferences = new AppPreferences(mContext);
        filterDate = new FilterDate();

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // getItemViewType returns EMPTY_VIEW only when mDataSet is empty, so this branch runs at
        // most for the one placeholder row.
        if (viewType == EMPTY_VIEW) {
            //Creates the View for empty list, this can be a background or not.
            View v = LayoutInflater.from(mContext).inflate(R.layout.list_empty_view, parent, false);
            holder = new EmptyViewHolder(v);
        } else {
            //Creates the item View for each row
            View v = LayoutInflater.from(mContext).inflate(R.layout.marker_view_list_row, parent, false);
            holder = new ViewHolder(v);
        }
        return holder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(holder instanceof ViewHolder) {
            //Receive the filters...
            filterDate.toObject(appPreferences.getString("FILTER_DATE", ""));


            final ViewHolder vh = (ViewHolder) holder;
            data = mDataSet.get(position);

            try {

                // An empty image string shows the placeholder; a null string throws here and is
                // handled by the catch, which also shows the placeholder.
                if (!data.getImage().equals(""))  // check 'url' is not empty
                {
                    vh.PhotoMarker.setImageURI(Uri.parse(data.getImage()));
                }
                else {
                    //Set holder picture
                    vh.PhotoMarker.setImageURI(uri_holder);

                }
            } catch (Exception e) {

                //Set holder picture
                vh.PhotoMarker.setImageURI(uri_holder);

                e.printStackTrace();
            }




            vh.titleMarker.setText(data.getTitle());
            vh.detailMarker.setText(String.format("%s away", Utils.toLocalUserUnity(mContext, data.getDistance())));

            // Both price value and price unit depend on the filter type, so a row shows the price
            // matching the selected period.
            String sPrice = data.getPreferredPriceValue(filterDate.getType());
            String sType = data.getPreferredPriceType(filterDate.getType(), mContext);
            boolean free = data.isFree();

            if(free){
                vh.txtFreePrice.setVisibility(View.VISIBLE);
                vh.txtPrice.setVisibility(View.GONE);
                vh.priceType.setVisibility(View.GONE);
            } else{
                vh.txtFreePrice.setVisibility(View.GONE);
                vh.txtPrice.setVisibility(View.VISIBLE);
                vh.priceType.setVisibility(View.VISIBLE);
                // Prefixes the unit with a slash, so a unit text of "hour" is shown as "/hour".
                vh.priceType.setText(String.format("/%s", sType));

                vh.txtPrice.setText(sPrice);
            }


            // The rating goes through its text form before parsing, so a value of 4 becomes "4"
            // and then 4.0f.
            vh.ratingBar.setRating(Float.parseFloat(data.getRating()+""));

            if (data.getLeasable()) {
                // The tag carries the item id, so the click handler reads the id from the pressed
                // button rather than from a position that may have changed since binding.
                vh.btnBookNow.setTag(data.get_Id());
                vh.btnBookNow.setVisibility(View.VISIBLE);
                vh.btnBookNow.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        MainActivity sct = (MainActivity) mContext;
                        sct.getBookNow(v.getTag().toString());

                    }
                });
            } else {
                vh.btnBookNow.setVisibility(View.GONE);
            }


            // A new listener is set on each bind; it uses the position given at tap time and looks
            // the item up again through getItem.
            vh.setClickListener(new ViewHolder.ClickListener() {
                @Override
                public void onClick(View v, int pos, boolean isLongClick) {
                    // A row tapped while the list changes has no position until the next layout.
                    if(!isLongClick && pos != RecyclerView.NO_POSITION){

                        MainActivity sct = (MainActivity) mContext;
                        sct.getDetail(((dbMarkerItems) getItem(pos)).get_Id());

                    }

                }
            });

        }

    }

    @Override
    public int getItemCount() {

        // Reports one row for an empty list so the placeholder row can be shown; with 3 items it
        // reports 3.
        return mDataSet.size() > 0 ? mDataSet.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        // When the list is empty, position 0 is the placeholder; otherwise every row uses the
        // default item type.
        return mDataSet.size() == 0 ? EMPTY_VIEW : super.getItemViewType(position);
    }


    /**
     * Copies the given items into mDataSet, so later changes to the caller's list are not seen; an
     * empty list leads to the placeholder row after the full refresh.
     */
    public void updateList(ArrayList<dbMarkerItems> data) {
        mDataSet.clear();
        mDataSet.addAll(data);

        notifyDataSetChanged();
    }



    public void remove(int position) {
        mDataSet.remove(position);
        // The last row gives way to the placeholder row, so the count stays 1.
        if (mDataSet.size() > 0) notifyItemRemoved(position); else notifyItemChanged(position);
    }


    public void clear() {

        // For 3 items the loop removes index 2 and 1 with item-removed notifications and index 0
        // with item-changed, leaving the single placeholder row.
        final int count = mDataSet.size();
        // Removes from the end down to index 0, whose row gives way to the placeholder row.
        for(int i=count-1;i>=0;i--)
        {
            mDataSet.remove(i);
            if (i > 0) notifyItemRemoved(i); else notifyItemChanged(i);
        }
        Utils.log("Se limpio la lista de garages");

    }

    public void addItem(dbMarkerItems Item){
        mDataSet.add(Item);
        // The first row takes the placeholder row's place, so the count stays 1.
        if (mDataSet.size() > 1) notifyItemInserted(mDataSet.size()-1); else notifyItemChanged(0);
    }

    //Update Item...
    public void updateItem(dbMarkerItems Item, int pos){
        // The item is appended after removal, so an update moves it to the last row: with 3 items,
        // updating position 1 leaves the new item at index 2.
        this.remove(pos);
        this.addItem(Item);


    }

    /**
     * Callers cast the result to dbMarkerItems; any index outside mDataSet throws, including 0
     * while the placeholder row is showing.
     */
    public Object getItem(int position){
        return mDataSet.get(position);
    }





}
