/*
 * Shows and edits the basic details of a garage record in a form: address, zip, description,
 * hourly, daily and monthly prices with a currency, number of spaces, garage type and accepted
 * vehicle types. onViewCreated binds the views and fills the garage-type and vehicle-type pickers
 * from stored settings. setBasicInfo must run after it, since it copies a record into the form and
 * remembers the record and the type position it showed. getBasicInfo compares the form with a
 * record and writes the form back only when something differs. Ticking a price checkbox writes
 * into its field the hourly minimum that the currency listener read for the chosen currency.
 */
package com.mitetro.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.Currency;
import com.mitetro.Beans.GarageTypes;
import com.mitetro.Beans.GaragesDetails;
import com.mitetro.Beans.VehicleType;
import com.mitetro.Beans.VehicleTypes;
import com.mitetro.CustomClass.DecimalDigitsInputFilter;
import com.mitetro.CustomClass.MultiSelectSpinnerDrawable;
import com.mitetro.R;
import com.mitetro.SQLite.DatabaseHandler;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.iangclifton.android.floatlabel.FloatLabel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class GarageStepBasicInfo extends Fragment {

    /**
     * Record last passed to setBasicInfo; the currency listener reads its country, state and city,
     * so until it is set that lookup fails and min_price falls back to 0.
     */
    private GaragesDetails garage;
    private FloatLabel etAddress, etZipaddr, etPrice, etPriceDaily, etPriceMonthly, etNumSpaces;
    private TextView txtCurrency, txtDailyCurrency, txtMonthlyCurrency;
    private Spinner spCurrency;
    private EditText etDescription;
    private CheckBox chkPriceDaily, chkPriceHourly, chkPriceMonthly;
    /**
     * Currency codes behind spCurrency; getBasicInfo indexes this array by spinner position, so it
     * must be replaced together with the spinner's adapter, as setBasicInfo does.
     */
    private String[] currencies;
    private String currency_price = "USD";
    /**
     * Minimum price for the selected currency, refreshed by the currency listener and written into
     * a price field whenever that field's checkbox is ticked.
     */
    private float min_price = 0;
    private Spinner spGaragesType;
    private MultiSelectSpinnerDrawable spVehiclesType;
    private DatabaseHandler db;
    /**
     * Starts empty so the type spinner still gets a valid array when no types are stored.
     */
    private String[] garages_types = new String[0];
    /**
     * After onViewCreated this holds only the enabled types, in the spinner's order, so a spinner
     * position is also an index into getTypes().
     */
    private GarageTypes garageTypesObj;
    /** The type entry that setBasicInfo left selected. */
    private int shownTypePosition = -1;

    private ScrollView mainContainer;
    private LinearLayout errorContainer;
    private ImageView btnReload;
    private MaterialDialog MaterialProgressbar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        appPreferences = new AppPreferences(getActivity());
        return inflater.inflate(R.layout.activity_garage_step_basic_info,container,false);
    }
    @Override

    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mainContainer = (ScrollView)view.findViewById(R.id.main_container);
        errorContainer = (LinearLayout)view.findViewById(R.id.error_container);
        btnReload = (ImageView)view.findViewById(R.id.btnReload);

        MaterialProgressbar = new MaterialDialog.Builder(getActivity())
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0)
                .build();

        this.etAddress = (FloatLabel) view.findViewById(R.id.etAddress);
        this.etZipaddr = (FloatLabel)view.findViewById(R.id.etZipaddr);
        this.etDescription= (EditText)view.findViewById(R.id.etDescription);
        this.spCurrency = (Spinner)view.findViewById(R.id.spCurrency);
        this.etPrice = (FloatLabel) view.findViewById(R.id.etPrice);
        this.etPriceDaily = (FloatLabel) view.findViewById(R.id.etPriceDaily);
        this.etPriceMonthly = (FloatLabel) view.findViewById(R.id.etPriceMonthly);
        this.txtCurrency = (TextView)view.findViewById(R.id.txtCurrency);
        this.txtDailyCurrency = (TextView)view.findViewById(R.id.txtDailyCurrency);
        this.txtMonthlyCurrency = (TextView)view.findViewById(R.id.txtMonthlyCurrency);
        this.etNumSpaces = (FloatLabel) view.findViewById(R.id.etNumSpaces);
        this.spGaragesType = (Spinner)view.findViewById(R.id.spGaragesType);
        // Only the hourly field gets DecimalDigitsInputFilter(5,2); the daily and monthly fields
        // have no such filter.
        this.etPrice.getEditText().setFilters(new InputFilter[] {
                new DecimalDigitsInputFilter(5,2)
        });

        // Until setBasicInfo loads a record, the list holds the codes for country "US";
        // setBasicInfo swaps in the codes for the record's country.
        Currency currency = Currency.getByCountry("US");
        currencies = currency.getCodesArray();
        spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, currencies);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCurrency.setAdapter(spinnerArrayAdapter);
        spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    String strCurrency = currencies[position];
                    // The setting is looked up for the garage's location and parsed as JSON keyed
                    // by currency code; the minimum is the second colon-separated piece of that
                    // entry, e.g. "x:2.5" gives 2.5.
                    JSONObject jObj = new JSONObject(Utils.getGlobalVariableValue(db, "minimum_garage_perhour_price",garage.getCountry(),garage.getState(),garage.getCity()));
                    min_price = Float.parseFloat(jObj.getString(strCurrency).split(":")[1]);
                }
                catch (Exception e) {
                    // Any failure, such as no garage yet, no db yet, a missing code or a bad
                    // format, leaves the minimum at 0.
                    min_price = 0;
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        String garage_types = Utils.getGlobalVariableValue(new DatabaseHandler(getActivity()), "garage_types","","","");
        // A missing setting is treated as an empty list, so it parses as no types.
        if (garage_types == null || garage_types.equals(""))
            garage_types = "[]";
        if (garage_types != null && !garage_types.equals("")){
            // Wrap the stored array so Gson can map it onto GarageTypes
            garage_types = "{\"types\":"+garage_types+"}";
            Gson gson = new GsonBuilder().create();
            garageTypesObj = gson.fromJson(garage_types, GarageTypes.class);
            // With no stored types, garages_types stays empty and garageTypesObj keeps its empty
            // array.
            if(garageTypesObj.getTypes().length > 0 ){
                ArrayList<String> garageTypesArr = new ArrayList<String>();
                ArrayList<GarageTypes.TypesEntity> enabledTypes = new ArrayList<GarageTypes.TypesEntity>();
                for (int i=0; i<garageTypesObj.getTypes().length; i++) {
                    // A type with no enabled flag counts as enabled; only types flagged false are
                    // dropped.
                    if (garageTypesObj.getTypes()[i].getEnabled()==null || garageTypesObj.getTypes()[i].getEnabled()) {
                        garageTypesArr.add(garageTypesObj.getTypes()[i].getName());
                        enabledTypes.add(garageTypesObj.getTypes()[i]);
                    }
                }
                // Spinner positions index the offered (enabled) types only.
                garageTypesObj.setTypes(enabledTypes.toArray(new GarageTypes.TypesEntity[0]));
                garages_types = new String[garageTypesArr.size()];
                for (int j=0; j<garageTypesArr.size(); j++)
                    garages_types[j] = garageTypesArr.get(j);
            }
        }

        // The same adapter field is reused for each spinner, so only the last adapter built stays
        // referenced.
        spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, garages_types);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spGaragesType.setAdapter(spinnerArrayAdapter);

        vehicleTypes = new VehicleTypes();
        vehicleTypesList = vehicleTypes.getValues();
        int count_vehicles_types = vehicleTypesList.size();
        String[] spinner_vehicles_values = new String[count_vehicles_types];
        int[] spinner_vehicles_images = new int[count_vehicles_types];
        // Spinner item i is vehicleTypesList entry i; getBasicInfo relies on this when it maps
        // selected indices back to codes.
        for(int i=0;i<count_vehicles_types;i++){
            spinner_vehicles_values[i] = vehicleTypesList.get(i).getName();
            spinner_vehicles_images[i]= vehicleTypesList.get(i).getImage();
        }

        spVehiclesType = (MultiSelectSpinnerDrawable)view.findViewById(R.id.spVehiclesType);
        spVehiclesType.setItems(spinner_vehicles_values, spinner_vehicles_images, getActivity().getString(R.string.vehicle_types), R.drawable.ic_amenities, getActivity().getString(R.string.vehicle_types));

        chkPriceDaily = (CheckBox)view.findViewById(R.id.chkPriceDaily);
        chkPriceHourly = (CheckBox)view.findViewById(R.id.chkPriceHourly);
        chkPriceMonthly = (CheckBox)view.findViewById(R.id.chkPriceMonthly);

        // The boxes are cleared before their listeners are attached, so this writes nothing into
        // the price fields.
        chkPriceHourly.setChecked(false);
        chkPriceDaily.setChecked(false);
        chkPriceMonthly.setChecked(false);

        chkPriceHourly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unticking writes "0", the value setBasicInfo reads as a disabled rate; ticking
                // writes min_price as text, e.g. "2.5", or "0.0" when no minimum was found.
                if(!isChecked)
                    etPrice.getEditText().setText("0");
                else
                    etPrice.getEditText().setText(""+min_price);

            }
        });

        // Same rule as the hourly box, applied to the monthly field; the daily box below does the
        // same for its field.
        chkPriceMonthly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked)
                    etPriceMonthly.getEditText().setText("0");
                else
                    etPriceMonthly.getEditText().setText(""+min_price);
            }
        });

        chkPriceDaily.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked)
                    etPriceDaily.getEditText().setText("0");
                else
                    etPriceDaily.getEditText().setText(""+min_price);
            }
        });

        // The currency listener reads db, so any lookup it makes before this assignment fails and
        // leaves min_price at 0.
        db = new DatabaseHandler(getActivity());

    }

    /**
     * Copies g into the form and keeps it in garage; a null g leaves the form untouched. Needs
     * garageTypesObj and vehicleTypes from onViewCreated.
     */
    public void setBasicInfo(GaragesDetails g){
        if(g!=null) {
            garage = g;
            etAddress.getEditText().setText(g.getAddress());
            etZipaddr.getEditText().setText(g.getZip());
            etDescription.setText(g.getDescription());
            etNumSpaces.getEditText().setText(String.valueOf(g.getNumspaces()));

            // A stored price of exactly "0" means that rate is off. Ticking a box fires its
            // listener, which is why the price texts are set only further down.
            if (g.getPrice_daily().equals("0"))
                chkPriceDaily.setChecked(false);
            else
                chkPriceDaily.setChecked(true);
            if (g.getPrice().equals("0"))
                chkPriceHourly.setChecked(false);
            else
                chkPriceHourly.setChecked(true);
            if (g.getPrice_monthly().equals("0"))
                chkPriceMonthly.setChecked(false);
            else
                chkPriceMonthly.setChecked(true);

            String strCurrency;
            try {
                // An exception or an empty code list falls back to just "USD", so currencies is
                // never empty after this block.
                Currency currency = Currency.getByCountry(g.getCountry());
                currencies = currency.getCodesArray();
                if(currencies.length==0)
                    throw new Exception();
            } catch (Exception e) {
                currencies = new String[1];
                currencies[0] = "USD";
            }

            strCurrency = g.getCurrency();
            // A record with no currency shows the first code of its country's list.
            if (strCurrency == null) {
                strCurrency = currencies[0];
            }


            // A new adapter is needed because currencies was replaced, and spinner positions must
            // index the new array.
            spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, currencies);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spCurrency.setAdapter(spinnerArrayAdapter);

            currency_price = strCurrency;

            // These overwrite whatever the checkbox listeners wrote above with the record's stored
            // Price_wofee values.
            etPrice.getEditText().setText(g.getPrice_wofee_hourly());
            etPriceDaily.getEditText().setText(g.getPrice_wofee_daily());
            etPriceMonthly.getEditText().setText(g.getPrice_wofee_monthly());

            // The labels show the record's currency even when it is not in the list; then the loop
            // below selects nothing and the spinner keeps its default position.
            txtCurrency.setText(strCurrency);
            txtDailyCurrency.setText(strCurrency);
            txtMonthlyCurrency.setText(strCurrency);

            for (int i = 0; i < currencies.length; i++) {
                if (strCurrency.equals(currencies[i])) {
                    spCurrency.setSelection(i);
                    break;
                }
            }

            // Positions line up because garageTypesObj holds only the types the spinner shows; a
            // type id with no match leaves the current selection.
            for(int i=0; i<garageTypesObj.getTypes().length; i++) {
                if (g.getType().equals(garageTypesObj.getTypes()[i].getId())){
                    if (garageTypesObj.getTypes()[i].getEnabled()==null || garageTypesObj.getTypes()[i].getEnabled()){
                        spGaragesType.setSelection(i);
                        break;
                    }
                }
            }
            // A type no longer offered leaves the spinner where it was, and getBasicInfo keeps that
            // type until the user picks another entry.
            shownTypePosition = spGaragesType.getSelectedItemPosition();

            // Stored vehicle codes become spinner indices through getValuesIndex.
            String[] vt = g.getVehicle_types();
            int[] v = new int[vt.length];
            for(int i=0; i<vt.length; i++)
                v[i] = vehicleTypes.getValuesIndex(vt[i]);
            spVehiclesType.setSelection(v);
        }
    }

    /**
     * Rejects the form when the number of spaces is not a whole number.
     */
    public boolean validateInfo(){
        try {
            // Empty text, surrounding spaces, decimals and values beyond int range all throw;
            // negative whole numbers pass.
            Integer.parseInt(etNumSpaces.getEditText().getText().toString());
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns g updated from the form if any field differs, otherwise null, so callers must treat
     * null as "nothing changed". The fields of g are compared as text, so a stored "2.5" against a
     * typed "2.50" counts as a change. An empty or non-numeric spaces field keeps the stored
     * number.
     */
    public GaragesDetails getBasicInfo(GaragesDetails g){
        boolean isChange = false;
        int numSpaces = validateInfo() ? Integer.parseInt(etNumSpaces.getEditText().getText().toString()) : g.getNumspaces();

        // Each check only sets the flag; all fields are written together below, so a single
        // difference rewrites every field.
        if (!g.getAddress().equals(etAddress.getEditText().getText().toString())){
            isChange = true;
        }
        if (!g.getZip().equals(etZipaddr.getEditText().getText().toString())){
            isChange = true;
        }
        if (!g.getDescription().equals(etDescription.getText().toString())){
            isChange = true;
        }
        // Unticking a box whose field already reads "0" changes no text, so it is not seen as a
        // change here.
        if (!g.getPrice_wofee_hourly().equals(etPrice.getEditText().getText().toString())){
            isChange = true;
        }
        if (!g.getPrice_wofee_daily().equals(etPriceDaily.getEditText().getText().toString())){
            isChange = true;
        }
        if (!g.getPrice_wofee_monthly().equals(etPriceMonthly.getEditText().getText().toString())){
            isChange = true;
        }
        // Relies on currencies matching the spinner's adapter; a record without a currency always
        // counts as changed.
        if (g.getCurrency() == null || !g.getCurrency().equals(currencies[spCurrency.getSelectedItemPosition()])){
            isChange = true;
        }
        // Example: with shownTypePosition 2 and the user picking 0, the id of entry 0 is compared
        // with the stored type; picking 2 again counts as no change.
        if (spGaragesType.getSelectedItemPosition() >= 0 && spGaragesType.getSelectedItemPosition() != shownTypePosition && !g.getType().equals(garageTypesObj.getTypes()[spGaragesType.getSelectedItemPosition()].getId())){
            isChange = true;
        }
        if (g.getNumspaces() != numSpaces){
            isChange = true;
        }
        String[] v_t = g.getVehicle_types();
        List<Integer> aux = spVehiclesType.getSelectedIndicies();
        boolean notFoundOne = false;
        // Checks that each selected code is in the stored list; with the length test below this
        // ignores order, so stored ["b","a"] against a selection of a then b is unchanged.
        for (int i=0; i<aux.size(); i++){
            if (!Arrays.asList(v_t).contains(vehicleTypesList.get(aux.get(i)).getCode())){
                notFoundOne = true;
                break;
            }
        }
        if (notFoundOne || v_t.length!=aux.size()){
            isChange = true;
            // Rebuilt in selection order from the codes of the selected entries.
            v_t = new String[aux.size()];
            for (int i=0; i<aux.size(); i++){
                v_t[i] = vehicleTypesList.get(aux.get(i)).getCode();
            }
        }

        if (isChange) {
            g.setAddress(etAddress.getEditText().getText().toString());
            g.setZip(etZipaddr.getEditText().getText().toString());
            g.setDescription(etDescription.getText().toString());

            // The enabled flags come straight from the boxes, although only the price texts were
            // compared.
            g.setEnabled_hourly(chkPriceHourly.isChecked());
            g.setEnabled_daily(chkPriceDaily.isChecked());
            g.setEnabled_monthly(chkPriceMonthly.isChecked());

            g.setCurrency(currencies[spCurrency.getSelectedItemPosition()]);
            // The prices and their Price_wofee counterparts below all get the same text from the
            // form.
            g.setPrice(etPrice.getEditText().getText().toString());
            g.setPrice_daily(etPriceDaily.getEditText().getText().toString());
            g.setPrice_monthly(etPriceMonthly.getEditText().getText().toString());
            g.setNumspaces(numSpaces);
            // Same guard as the comparison: the type is rewritten only when a real entry other
            // than the shown position is selected.
            if (spGaragesType.getSelectedItemPosition() >= 0 && spGaragesType.getSelectedItemPosition() != shownTypePosition)
                g.setType(garageTypesObj.getTypes()[spGaragesType.getSelectedItemPosition()].getId());

            g.setVehicle_types(v_t);

            g.setPrice_wofee_daily(etPriceDaily.getEditText().getText().toString());
            g.setPrice_wofee_monthly(etPriceMonthly.getEditText().getText().toString());
            g.setPrice_wofee_hourly(etPrice.getEditText().getText().toString());
        }
        else {
            // null tells the caller nothing changed; the passed record itself is left as it was.
            g = null;
        }

        return g;
    }

    /**
     * Built in onViewCreated; list position i is vehicle spinner item i.
     */
    VehicleTypes vehicleTypes;
    List<VehicleType> vehicleTypesList;
    int count;
    ArrayAdapter<String> spinnerArrayAdapter;
    private AppPreferences appPreferences;

    /**
     * Packs the three price strings under fixed keys and passes them as an "Edit a Space" event to
     * the application's sendMixPanelJsonEvent; a put failure is only logged, and the event still
     * goes out with whatever was added.
     */
    private void sendEvent(String pHourly, String pDaily, String pMonthly) {
        JSONObject params = new JSONObject();
        try {
            params.put("Price hourly",pHourly);
            params.put("Price diary", pDaily);
            params.put("Price monthly", pMonthly);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((ApplicationFleck) getActivity().getApplication()).sendMixPanelJsonEvent("Edit a Space", params);
    }


}
