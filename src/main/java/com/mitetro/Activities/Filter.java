/*
 * Lets the user set parking search filters (a maximum hourly price, a distance, a garage type and
 * a set of amenities), posts them as one string on the EventBus and then closes. onCreate reads
 * the price ceiling from the local database and resets the bars through initFilterOptions. It then
 * overwrites the bars with any values passed in the launching Intent, and fills the garage-type
 * spinner and the amenity list. Amenity check states live in the _selection array, which MyAdapter
 * rows share and write into directly, so setAmenityList must run before setAmenitySelected. The
 * options menu either resets every control, or reads them all back, posts them and finishes.
 */
package com.mitetro.Activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.mitetro.Beans.Amenities;
import com.mitetro.Beans.Amenity;
import com.mitetro.Beans.GarageTypes;
import com.mitetro.R;
import com.mitetro.SQLite.DatabaseHandler;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.List;

public class Filter extends AppCompatActivity {
    /**
     * Comma-separated amenity codes, built only when the filter action is chosen; it is appended
     * to and never cleared, but the activity finishes right after.
     */
    public String filterAmenities = "";
    /**
     * Price bar position in dollars; set from filter_price_init by initFilterOptions and from the
     * "price" extra when one is passed.
     */
    public int progressPrice = 500;
    /**
     * Price ceiling and price bar maximum; stays 500 when the database value cannot be read or
     * parsed.
     */
    public int filter_price_init = 500;
    /**
     * Distance bar position in the range 0..10; the label shows getConvertedValue(progressDistance
     * + 10), not this raw value.
     */
    public int progressDistance = 10;
    /**
     * Garage type id from the "garage_type" extra, compared with each type id to pick the
     * spinner's initial row.
     */
    String gTypeDefault="";
    /*****************************/
    private SeekBar seekBarPrice;
    private TextView txtPriceFilter;
    private TextView txtDistance;
    private SeekBar seekBarDistance;
    private Spinner spGaragesType;

    /**
     * Amenity codes from the "amenities" extra; stays null when that extra is absent or empty.
     */
    private String[] selectedAmenities;
    /*****************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("Filter.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        list = (ListView) findViewById(R.id.amenities_list);
        spGaragesType = (Spinner) findViewById(R.id.spGaragesType);

        DatabaseHandler db = new DatabaseHandler(getApplicationContext());
        AppPreferences preferences = new AppPreferences(getApplicationContext());
        try {
            // The stored value is split on ':' and its second part is parsed as the ceiling. A
            // value without ':' or with a non-number there throws, and the default 500 is kept.
            filter_price_init = Integer.parseInt(Utils.getGlobalVariableValue(db, "maximum_garage_perhour_price", preferences.getString("ACCOUNT_COUNTRY", "US"), "", "").split(":")[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs once the ceiling is known, so the price bar's max and start use it, and before the
        // extras are read, so passed values replace these defaults.
        initFilterOptions();

        Bundle bundleAddToCalendar = getIntent().getExtras();
        if (bundleAddToCalendar != null) {
            // Zero counts as "not passed", so an explicit distance of 0 keeps the default 10.
            if (bundleAddToCalendar.getInt("distance", 0) != 0) {
                progressDistance = bundleAddToCalendar.getInt("distance", 10);
                // Example: a passed distance of 4 shows 0.5 * (4 + 10) = 7.0.
                txtDistance.setText(String.valueOf(getConvertedValue(progressDistance + 10)));
            }
            // Same rule for price: 0 means absent, and the bar keeps filter_price_init.
            if (bundleAddToCalendar.getInt("price", 0) != 0) {
                progressPrice = bundleAddToCalendar.getInt("price", 500);
                txtPriceFilter.setText("$" + progressPrice);
            }
            if (!bundleAddToCalendar.getString("amenities", "").equals("")) {
                // String.split drops trailing empty strings, so the trailing comma in a posted
                // list such as "A,C," still gives just two codes.
                selectedAmenities = bundleAddToCalendar.getString("amenities", "").split(",");
                for(int i=0;i<selectedAmenities.length;i++) {
                    Utils.log("Element "+i+"="+selectedAmenities[i]);
                }
            }
            if (!bundleAddToCalendar.getString("garage_type", "").equals("")) {
                gTypeDefault=bundleAddToCalendar.getString("garage_type", "");
            }

        }//END IF

        /*****************REFERENCE SEEK BAR********************/
        seekBarPrice.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                progressPrice = progresValue;
                txtPriceFilter.setText("$" + progressPrice);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                txtPriceFilter.setText("$" + progressPrice);
            }
        });
        seekBarDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                progressDistance = progresValue;
                txtDistance.setText(String.valueOf(getConvertedValue(progressDistance + 10)));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                txtDistance.setText(String.valueOf(getConvertedValue(progressDistance + 10)));
            }
        });
        /*****************************************/
        seekBarPrice.setProgress(progressPrice);
        seekBarDistance.setProgress(progressDistance);

        /*****************/
        String garage_types = Utils.getGlobalVariableValue(new DatabaseHandler(this), "garage_types", "", "", "");
        // Spinner row 0 is the placeholder, so 0 means no specific type was preselected.
        int defaultSelection = 0;
        if (!(garage_types == null || garage_types.equals(""))) {
            garage_types = "{\"types\":" + garage_types + "}";
            Gson gson = new GsonBuilder().create();
            garageTypes = gson.fromJson(garage_types, GarageTypes.class);
            if (garageTypes.getTypes().length > 0) {
                // Both arrays get one extra slot, so index 0 holds the placeholder and type j sits
                // at j + 1. This keeps names and codes aligned with spinner positions.
                garages_type = new String[garageTypes.getTypes().length + 1];//Agregamos el Placeholder
                garages_type[0] = getString(R.string.filter_placeholder);//Agregamos el Placeholder
                garageTypeCodes = new String[garageTypes.getTypes().length + 1];//Agregamos el Placeholder
                garageTypeCodes[0] = getString(R.string.filter_placeholder);//Agregamos el Placeholder
                int k = 1;
                for (int j = 0; j < garageTypes.getTypes().length; j++) {
                    if(garageTypes.getTypes()[j].getId().equals(gTypeDefault)){
                        // Example: when the passed id matches the third type (j = 2), the spinner
                        // opens on row 3.
                        defaultSelection=j+1;
                    }
                    garages_type[k] = garageTypes.getTypes()[j].getName();
                    garageTypeCodes[k] = garageTypes.getTypes()[j].getId();
                    k++;
                }
            }
        }
        /*****************/

        if (garages_type == null) {
            garages_type = new String[]{getString(R.string.filter_placeholder)};
            garageTypeCodes = new String[]{getString(R.string.filter_placeholder)};
        }
        // setAmenityList creates amenities and _selection, which setAmenitySelected reads and
        // marks; the spinner is filled last with the chosen row.
        setAmenityList();
        setAmenitySelected();
        setSpinnerFilters(defaultSelection);
    }

    private void setSpinnerFilters(int defaultSelection) {
        // The position picked in this spinner indexes garageTypeCodes when the filter action runs.
        spinnerArrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, garages_type);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spGaragesType.setAdapter(spinnerArrayAdapter);
        spGaragesType.setSelection(defaultSelection); //preselect the requested garage type
    }

    /**
     * Resets both bars to their defaults. Also used by the reset menu action. Price range is
     * 0..filter_price_init; distance progress is 0..10.
     */
    public void initFilterOptions() {
        // Price restarts at its maximum, filter_price_init; this method also looks up the bar and
        // label views, so it must run before any listener is attached to them.
        progressPrice = filter_price_init;
        txtPriceFilter = (TextView) findViewById(R.id.txtPriceFilter);
        seekBarPrice = (SeekBar) findViewById(R.id.seekBarPrice);
        txtPriceFilter.setText("$" + filter_price_init);
        seekBarPrice.setMax(filter_price_init);
        seekBarPrice.setProgress(filter_price_init);

        progressDistance = 10;
        txtDistance = (TextView) findViewById(R.id.txtDistance);
        seekBarDistance = (SeekBar) findViewById(R.id.seekBarDistance);
        // With progressDistance 10 the label shows 0.5 * 20 = 10.0; the bar's 0..10 range maps to
        // labels 5.0..10.0.
        txtDistance.setText(String.valueOf(getConvertedValue(progressDistance + 10)));
        seekBarDistance.setMax(10);
        seekBarDistance.setProgress(progressDistance);
    }

    /**
     * Halves its argument. Callers pass progress + 10, so progress 0 gives 5.0 and progress 10
     * gives 10.0.
     */
    public float getConvertedValue(int intVal) {
        return (float) 0.5 * intVal;
    }

    public void restoreActionBar() {
        // Called from onCreateOptionsMenu; sets the home/up icons, then replaces the plain title
        // with a centered custom view.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_previous_50);
        actionBar.setIcon(R.drawable.ic_action_previous_50);
        actionBar.setLogo(R.drawable.ic_action_previous_50);
        actionBar.setDisplayUseLogoEnabled(true);

        ActionBarCenterTitle(actionBar);
    }

    public void ActionBarCenterTitle(ActionBar actionBar) {
        try {
            // Inflates action_bar_title, gives its text view a font loaded from assets and
            // installs it centered as the custom view, hiding the standard title. Any failure,
            // such as a missing font asset, is only logged and leaves the default bar.
            View viewActionBar = getLayoutInflater().inflate(R.layout.action_bar_title, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(//Center the textview in the ActionBar !
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
            TextView MyTitle = (TextView) viewActionBar.findViewById(R.id.MyTitle);
            Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
            MyTitle.setTypeface(face);
            actionBar.setCustomView(viewActionBar, params);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(R.color.caldroid_transparent);
            actionBar.setHomeButtonEnabled(true);
            MyTitle.setText(getString(R.string.filter_accept));

        } catch (Exception e) {
            Utils.log("" + e.toString());
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflating the menu also calls restoreActionBar, so the custom title is set up when the
        // menu is built.
        getMenuInflater().inflate(R.menu.filter_menu, menu);
        restoreActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Reset restores the bar defaults, clears every amenity flag and puts the spinner back on
        // the placeholder row.
        if (id == R.id.action_reset) {
            initFilterOptions();
            Arrays.fill(_selection, false);
            // A new adapter over the cleared _selection array redraws every row unchecked.
            adapter = new MyAdapter(this, amenities_values, _selection, amenities_images);
            list.setAdapter(adapter);
            spGaragesType.setSelection(0);
        } else if (id == R.id.action_filter) {
            // This is the same array as _selection, written by the row check boxes and row taps.
            boolean[] item_selected = adapter.getSelectedList();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (item_selected[i]) {
                    // Indexes line up because amenities_values was built from amenities_list in
                    // the same order. Example: with rows 0 and 2 checked and codes A and C, the
                    // result is "A,C,".
                    filterAmenities += amenities_list.get(i).getCode() + ",";
                }
            }
            Utils.log("setFilterValues::" + progressDistance + "::" + progressPrice + "::" + filterAmenities + "::" + garageTypeCodes[spGaragesType.getSelectedItemPosition()]);
             // Format: setFilterValues::distance progress::price::garage type code::amenity codes.
             // The distance is the raw 0..10 progress, not the converted label value.
             EventBus.getDefault().post("setFilterValues::"
                                                + progressDistance + "::"
                                                + progressPrice + "::"
                                                + garageTypeCodes[spGaragesType.getSelectedItemPosition()] + "::"
                                                + filterAmenities);
            finish();
        } else if (id == android.R.id.home) {
            // The up arrow closes without posting anything.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    /*******************************/

    Amenities amenities;
    List<Amenity> amenities_list;
    ListView list;
    MyAdapter adapter;
    /**
     * Parallel arrays of amenity names and image URLs, in amenities_list order.
     */
    String[] amenities_values, amenities_images;
    private String[] garages_type;
    /*************************/
    private String[] garageTypeCodes;
    private GarageTypes garageTypes;
    ArrayAdapter<String> spinnerArrayAdapter;
    /* Declare & Initialize our array */
    boolean[] _selection = null;

    /*************************/

    public void setAmenityList() {
        // Builds the name and image arrays from Amenities.getValues(), then allocates an all-false
        // selection array of the same length and attaches a new adapter.
        amenities = new Amenities();
        amenities_list = amenities.getValues();
        int count_amenities = amenities_list.size();
        amenities_values = new String[count_amenities];
        amenities_images = new String[count_amenities];
        for (int i = 0; i < count_amenities; i++) {
            amenities_values[i] = amenities_list.get(i).getName();
            amenities_images[i] = amenities_list.get(i).getImage();
        }
        /**************************/
        _selection = new boolean[amenities_values.length];
        Arrays.fill(_selection, false);
        adapter = new MyAdapter(this, amenities_values, _selection, amenities_images);
        list.setAdapter(adapter);
        /**************************/
    }

    public void setAmenitySelected() {
        // Marks _selection for each passed code whose index from getValuesIndex is in range;
        // negative or too-large indexes are skipped. When no amenities extra arrived,
        // selectedAmenities is null and the resulting exception is caught, so nothing is marked.
        // The adapter holds this same array, so the marks show without setting a new adapter.
        try {
            int[] selectedIndex = new int[selectedAmenities.length];
            for (int i= 0 ;i<selectedAmenities.length;i++){
                selectedIndex[i]=amenities.getValuesIndex(selectedAmenities[i]);
            }

            for (int index : selectedIndex) {
                if(index>=0) {
                    if (index < _selection.length) {
                        _selection[index] = true;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**************************/

    public static class MyAdapter extends BaseAdapter implements View.OnClickListener {
        private Context context;
        /**
         * The caller's array itself is stored here: check-box changes and row taps write into it,
         * and getSelectedList returns that same array.
         */
        private boolean[] selectedList;
        private String[] arrayList;
        private String[] arrayImge;

        public boolean[] getSelectedList() {
            return selectedList;
        }

        public MyAdapter(Context context, String[] arrayList, boolean[] selectedList, String[] arrayImge) {
            this.arrayList = arrayList;
            this.arrayImge = arrayImge;
            this.selectedList = selectedList;
            this.context = context;
        }

        @Override
        public int getCount() {
            // Row count follows the name array, so arrayImge and selectedList must be at least as
            // long.
            return arrayList.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row and ignores convertView, so rows are never recycled.
            // The check box is set before its listener is attached, so that initial set records
            // nothing.
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view_root = layoutInflater.inflate(R.layout.spinner_custom_list_items, parent, false);
            /*****************/
            ImageView ivIcon = (ImageView) view_root.findViewById(R.id.ivIcon);
            // An empty image string shows the placeholder drawable directly; otherwise Picasso
            // loads the URL and shows the same placeholder while it fetches.
            if (!arrayImge[position].equals("")) {
                Picasso.with(context).load(arrayImge[position]).placeholder(R.drawable.ic_placeholder_parking4x).into(ivIcon);
            } else {
                ivIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_placeholder_parking4x));
            }
            /*****************/
            TextView text1 = (TextView) view_root.findViewById(R.id.text1);
            text1.setTag(position);
            /*****************/
            CheckBox cbItem = (CheckBox) view_root.findViewById(R.id.cbItem);
            cbItem.setTag(position);
            if (selectedList != null) {
                cbItem.setChecked(selectedList[position]);
            }
            cbItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The row position is read back from the tag to find which flag to update.
                    selectedList[(Integer) buttonView.getTag()] = isChecked;
                }
            });
            /*****************/
            text1.setText(arrayList[position]);
            // Tapping anywhere on the row toggles its flag as well.
            view_root.setOnClickListener(new OnItemClickListener(position));
            return view_root;
        }

        @Override
        public void onClick(View v) {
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
                // Flips the stored flag, then sets the box to match it. setChecked fires the
                // check-box listener, which writes the same value again.
                selectedList[mPosition] = !selectedList[mPosition];
                CheckBox cbItem = ((CheckBox) (arg0.findViewById(R.id.cbItem)));
                cbItem.setChecked(selectedList[mPosition]);
                // Redraws the list so every row reflects selectedList.
                notifyDataSetChanged();
            }
        }
    }
}
