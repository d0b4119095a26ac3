/*
 * Adapts a list of GaragesAllDetails into rows, each with a title and a grid of small icons.
 * getView gives the first row a fixed resource title and the others their description. It then
 * fills the grid from the amenity codes in the item's extra data JSON and from its vehicle type
 * ids. The grid's column count is set only after a short delay on the main thread, from the grid's
 * measured width, and the grid is made visible at that point.
 */
package com.mitetro.Adapters;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitetro.Beans.Amenities;
import com.mitetro.Beans.GaragesAllDetails;
import com.mitetro.Beans.VehicleTypes;
import com.mitetro.R;
import com.mitetro.Utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpecialOptionListAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Stores the caller's list reference, so later changes to that list show once the list view is
     * notified.
     */
    private final ArrayList<GaragesAllDetails> mItems;

    public SpecialOptionListAdapter(Context context, ArrayList<GaragesAllDetails> items) {
        mContext = context;
        mItems = items;

    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public GaragesAllDetails getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reports stable ids even though getItemId returns the row position, so an id follows the
     * position rather than the item.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View itemView;
        if (convertView == null) {
            itemView = View.inflate(mContext, R.layout.activity_special_option_list_item, null);
        } else {
            itemView = convertView;
        }

        GaragesAllDetails special = mItems.get(position);

        TextView txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
        // Position 0 always gets the fixed resource title, whatever that item's description holds.
        if(position == 0){
            txtTitle.setText(mContext.getString(R.string.special_option_normal));
        }
        else{
            txtTitle.setText(special.getDescription());
        }

        ImageView imgVwAmenities;
        final GridLayout glIcons = (GridLayout) itemView.findViewById(R.id.glIcons);
        // A recycled row still holds the previous item's icons, so the grid is emptied before it
        // is refilled.
        glIcons.removeAllViews();

        try
        {
            int count_amenities = 0;
            Amenities ameni = new Amenities();
            JSONArray amenities;

            // extra_data is turned into text and parsed again. If it is not a JSON object or lacks
            // an amenities array, the catch below skips every icon and the delayed column step for
            // this row.
            JSONObject jObj = new JSONObject (special.getExtra_data().toString());
            amenities = jObj.getJSONArray("amenities");

            final float scale = mContext.getResources().getDisplayMetrics().density;
            // Converts 30 dp and 5 dp to pixels, rounding to nearest. At density 2.0 this gives
            // (int)(60.5) = 60 px per icon and (int)(10.5) = 10 px of padding.
            final int pixels = (int) (30 * scale + 0.5f);
            final int padding = (int) (5 * scale + 0.5f);



            for (int index = 0; index < amenities.length(); index++)
            {
                // Codes whose Amenities description is empty get no icon, and count_amenities
                // counts only the icons added.
                if (!ameni.getValuesDescription(amenities.getString(index)).equals("")){
                    imgVwAmenities = new ImageView(mContext);
                    imgVwAmenities.setLayoutParams(new AbsListView.LayoutParams(pixels, pixels));
                    imgVwAmenities.setPadding(padding, padding, padding, padding);
                    Picasso.with(mContext).load(ameni.getValuesIcon(amenities.getString(index))).placeholder(R.drawable.ic_placeholder_parking4x).into(imgVwAmenities);
                    glIcons.addView(imgVwAmenities);
                    count_amenities++;
                }
            }

            //Vehicle Types
            VehicleTypes vtypes = new VehicleTypes();
            String[] vtype = special.getVehicle_types();

            Utils.log("vehiclesTypes: " + TextUtils.join("-", vtype));
            if (vtype.length > 0){
                // Each vehicle type has its own try, so a type whose icon lookup or drawable fails
                // is skipped and the other types still get icons.
                for (String typeId : vtype) {
                    try {
                        imgVwAmenities = new ImageView(mContext);
                        imgVwAmenities.setLayoutParams(new AbsListView.LayoutParams(pixels, pixels));
                        imgVwAmenities.setPadding(padding, padding, padding, padding);
                        imgVwAmenities.setImageDrawable(mContext.getResources().getDrawable(vtypes.getValuesIcon( typeId ) ) );
                        glIcons.addView(imgVwAmenities);
                    } catch (Exception e){
                    }
                }

            }

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 100 ms after posting and uses the width the grid has by then. A width
                    // of 300 px with 60 px icons gives 5 columns, while a width of 0 gives 0
                    // columns and leaves the column count unchanged.
                    int columns = glIcons.getWidth() / pixels;
                    if(columns > 0){
                        glIcons.setColumnCount(columns);
                    }
                    Utils.log("Column Count: " + columns);
                    glIcons.setVisibility(View.VISIBLE);
                }
            }, 100);

            Utils.log("count_amenities: " + count_amenities);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        return itemView;
    }
}
