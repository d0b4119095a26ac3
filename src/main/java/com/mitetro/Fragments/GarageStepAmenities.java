/*
 * Shows the fixed amenity catalogue from Amenities as a checkbox list, pre-ticks the amenities a
 * garage already has, and turns the user's choices back into a small JSON object. onViewCreated
 * builds name and image arrays and one boolean flag per amenity, all in catalogue order.
 * setAmenitiesInfo ticks the flags named in the garage's extra data and attaches MyAdapter, which
 * edits that same flag array in place. getAmenitiesInfo reads the array back only when the static
 * isInfoChange flag shows a checkbox changed, so the three must run in that order.
 */
package com.mitetro.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Beans.Amenities;
import com.mitetro.Beans.Amenity;
import com.mitetro.Beans.GaragesDetails;
import com.mitetro.Beans.PaymentDataEntity;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GarageStepAmenities extends Fragment {

    private AppPreferences appPreferences;
    LinearLayout main_container,error_container;
    ListView list;
    Amenities amenities;
    List<Amenity> amenities_list;
    MaterialDialog MaterialProgressbar;
    public ArrayList<PaymentDataEntity> CustomListViewValuesArr = new ArrayList<PaymentDataEntity>();
    ImageView btnReload;

    MyAdapter adapter;
    /**
     * One flag per catalogue index; the same array object is handed to MyAdapter, so the adapter's
     * edits are exactly what getAmenitiesInfo reads.
     */
    boolean[] _selection = null;
    String[] amenities_values;
    String[] amenities_images;


    /**
     * Static, so it is shared by every instance; it turns true when any checkbox changes and is
     * cleared on resume and on each setAmenitiesInfo.
     */
    public static boolean isInfoChange = false;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        appPreferences = new AppPreferences(getActivity());
        return inflater.inflate(R.layout.activity_garage_step_amenities, container, false);
    }


    @Override
    public void onViewCreated(View _v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(_v, savedInstanceState);

        main_container = (LinearLayout) _v.findViewById(R.id.main_container);
        error_container = (LinearLayout) _v.findViewById(R.id.error_container);

        list = (ListView) _v.findViewById(R.id.amenities_list);

        btnReload = (ImageView) _v.findViewById(R.id.btnReload);
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reload button only hides the error panel; it starts no new load.
                error_container.setVisibility(View.GONE);
            }
        });

        MaterialProgressbar = new MaterialDialog.Builder(getActivity())
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0)
                .build();
        /***
         * Amenities
         */
        amenities = new Amenities();
        amenities_list = amenities.getValues();

        int count_amenities = amenities_list.size();
        amenities_values = new String[count_amenities];
        amenities_images = new String[count_amenities];

        // Index i in amenities_values, amenities_images, _selection and amenities_list always
        // refers to the same amenity, which is what lets a list position be mapped back to a code.
        for (int i = 0; i < count_amenities; i++) {
            amenities_values[i] = amenities_list.get(i).getName();
            amenities_images[i] = amenities_list.get(i).getImage();
        }
        //Creating the Array for selected Items
        _selection = new boolean[amenities_values.length];
        // New Java boolean arrays already start false; the fill keeps the "nothing selected" start
        // explicit.
        Arrays.fill(_selection, false);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag here means values loaded before the screen resumes are not counted as
        // user edits.
        isInfoChange = false;
    }

    public void setAmenitiesInfo(GaragesDetails garage) {
        isInfoChange = false;

        // With a null garage the list is shown with whatever flags are already set and nothing is
        // pre-ticked.
        if (garage != null) {
            try {
                //Get array of amenity codes from string
                JSONObject extra_data = new JSONObject(garage.getExtra_data().toString());
                JSONArray amenities_json = extra_data.getJSONArray("amenities");
                int[] amenities_class = new int[amenities_json.length()];

                for (int x = 0; x < amenities_json.length(); x++) {
                    String id = amenities_json.getString(x);
                    amenities_class[x] = amenities.getValuesIndex(id);

                }

                //Change selected items
                for (int index : amenities_class) {
                    // The bounds check drops any index outside the catalogue, so a code with no
                    // match cannot throw here. Flags are only set, never cleared, so earlier ticks
                    // survive a second call.
                    if (index >= 0 && index < _selection.length) {
                        _selection[index] = true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // A fresh adapter is built on each call but shares _selection, so no copying of selections
        // is needed.
        adapter = new MyAdapter(getActivity(), amenities_values, _selection, amenities_images);
        //Add final values for show in the list view
        list.setAdapter(adapter);
    }

    /**
     * Returns null when no checkbox changed, otherwise JSON text. With the items at indexes 0 and
     * 2 ticked and codes "A" and "C", the result is {"amenities": ["A", "C"]}; with nothing ticked
     * it is "{}".
     */
    public String getAmenitiesInfo() {
        String info_amenities = null;
        if (isInfoChange) {
            info_amenities = "";
            String amenities_list = "";
            // Needs setAmenitiesInfo to have created the adapter first.
            boolean[] item_selected = adapter.getSelectedList();
            List<Integer> item_selected_values = new LinkedList<Integer>();

            //Create the list of selected items
            for (int i = 0; i < adapter.getCount(); i++) {
                if (item_selected[i]) {
                    item_selected_values.add(i);
                }
            }

            boolean conjuncion = false;
            if (item_selected_values.size() > 0) {
                amenities_list += "\"amenities\": [";
                for (int i = 0; i < item_selected_values.size(); i++) {
                    if (conjuncion) {
                        amenities_list += ", ";
                    }
                    // The local string amenities_list shadows the field, so this.amenities_list is
                    // needed to reach the bean list and fetch the code.
                    amenities_list += "\"" + this.amenities_list.get(item_selected_values.get(i)).getCode() + "\"";
                    conjuncion = true;
                }
                amenities_list += "]";
            }

            info_amenities = "{" + amenities_list + "}";
        }

        return info_amenities;
    }


    /************************************************************/
    /********************** Class Adapter ***********************/

    public static class MyAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * Display names and image URLs, both indexed by list position.
         */
        private String[] arrayList;
        private String[] arrayImge;
        /**
         * The caller's array, stored without copying, so every toggle here is visible to the
         * fragment.
         */
        private boolean[] selectedList;
        private Context context;

        public boolean[] getSelectedList() {
            return selectedList;
        }

        public MyAdapter(Context context, String[] arrayList, boolean[] selectedList, String[] arrayImge) {
            super();
            this.arrayList = arrayList;
            this.arrayImge = arrayImge;
            this.selectedList = selectedList;

            this.context = context;
        }

        @Override
        public int getCount() {
            // The row count comes from the names, so the image and flag arrays must be at least as
            // long.
            return arrayList.length;
        }

        @Override
        public Object getItem(int position) {
            // Rows are only built through getView, so no item object or id is exposed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call instead of reusing convertView, so each row gets
            // fresh listeners.
            View rowView = LayoutInflater.from(context).inflate(R.layout.spinner_custom_list_items, parent, false);

            ImageView ivIcon = (ImageView) rowView.findViewById(R.id.ivIcon);

            // An empty URL shows the static empty icon; otherwise Picasso loads the URL and shows
            // the same icon until it arrives.
            if (!arrayImge[position].equals("")) {
                Picasso.with(context)
                        .load(arrayImge[position])
                        .placeholder(R.drawable.ic_amenity_empty)
                        .into(ivIcon);
            } else {
                ivIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_amenity_empty)); // Set the empty amenity image
            }

            TextView text1 = (TextView) rowView.findViewById(R.id.text1);
            text1.setTag(position);

            CheckBox cbItem = (CheckBox) rowView.findViewById(R.id.cbItem);
            // The tag carries the position so the shared listener code can find the right flag.
            cbItem.setTag(position);

            if (selectedList != null) {
                // The box is set before its listener is attached, so drawing a row never marks the
                // data as changed.
                cbItem.setChecked(selectedList[position]);
            }

            cbItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Writes the outer fragment's static flag so getAmenitiesInfo knows to rebuild
                    // the JSON.
                    isInfoChange = true;
                    int getPosition = (Integer) buttonView.getTag();
                    selectedList[getPosition] = isChecked;
                }
            });


            text1.setText(arrayList[position]);

            // Lets a tap anywhere on the row toggle the amenity, not just a tap on the checkbox.
            rowView.setOnClickListener(new OnItemClickListener(position));
            return rowView;
        }

        @Override
        public void onClick(View v) {
            // Only logs; selection changes go through the checkbox and row listeners.
            Utils.log("=====Row button clicked=====");

        }


        private class OnItemClickListener implements View.OnClickListener {

            private int mPosition;

            OnItemClickListener(int position) {

                mPosition = position;
            }

            @Override
            public void onClick(View arg0) {
                Utils.log("=====Row button clicked View=====");
                // Flips the flag first; setChecked then fires the checkbox listener, which writes
                // the same value and sets isInfoChange, and the redraw rebuilds rows from the
                // array.
                selectedList[mPosition] = !selectedList[mPosition];

                CheckBox cbItem = (CheckBox) arg0.findViewById(R.id.cbItem);
                cbItem.setChecked(selectedList[mPosition]);

                MyAdapter.this.notifyDataSetChanged();
            }


        }

    }
}
