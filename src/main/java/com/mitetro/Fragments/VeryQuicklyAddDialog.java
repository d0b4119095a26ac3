/*
 * Lets a logged-in user create a parking space of type GARAGE, with an address, opening hours,
 * weekdays, a start date, a currency and hourly/daily/monthly prices, and posts it to the web
 * service. Typing an address runs item_place_adapter's Filter, which calls autocomplete() and
 * hands matching descriptions and place ids to the adapter. Picking a suggestion runs
 * getPlaceInfo() on a new thread, which stores the position and country and then rebuilds the
 * currency spinner on the UI thread; choosing a currency derives min_price, which seeds the price
 * fields. Save and Publish both reach save(), going through the login screen first when needed.
 * save() calls invokeWS_InsertGarage(), whose success handler records analytics and, for a
 * publish, shows a confirmation that switches the account profile and restarts the root activity.
 */
package com.mitetro.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Activities.Login;
import com.mitetro.Activities.RootActivity;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.Currency;
import com.mitetro.Beans.GaragesDetails;
import com.mitetro.Beans.Places;
import com.mitetro.Beans.generic_response;
import com.mitetro.CustomClass.DecimalDigitsInputFilter;
import com.mitetro.R;
import com.mitetro.SQLite.DatabaseHandler;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.splunk.mint.Mint;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VeryQuicklyAddDialog extends DialogFragment {
    /**
     * Weekday checkboxes, bound to chkMon through chkSun in onCreateDialog, plus the three
     * checkboxes that enable or disable the hourly, daily and monthly price fields.
     */
    private CheckBox swLun,swMar,swMie,swJue,swVie,swSab,swDom,chkPriceHourly,chkPriceDaily,chkPriceMonthly;
    private TextView btnSave,txtCurrency,txtDailyCurrency,txtMonthlyCurrency,txtSellerCode,lblSellerCode;
    private EditText etPrice,etPriceDaily,etPriceMonthly,etSellerCode;
    private Button etOpenFrom,etOpenTo,etStarting,btnPublish;
    private Spinner spCurrency;
    private String mainCountry;
    private String[] currencies;
    private EditText txtNumSpaces;
    ArrayAdapter<String> spinnerArrayAdapter;
    private AppPreferences appPreferences;
    private AutoCompleteTextView placeAutoCompView;
    item_place_adapter autoCompViewAdapter;
    /**
     * The server formatter is only used here to parse a fixed dummy date plus a 24-hour "HH:mm" so
     * it can be printed as "hh:mm a". For example, 14:05 is shown as 02:05 PM. Locale.US keeps the
     * AM/PM markers in English.
     */
    final SimpleDateFormat mFormatterTimeShow = new SimpleDateFormat("hh:mm a", Locale.US);
    final SimpleDateFormat mFormatterCloseServer = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
    /**
     * starting is kept in the dd/MM/yyyy server form and is converted to MM/dd/yyyy only for
     * display on etStarting.
     */
    final SimpleDateFormat mFormatterOpenShow = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    final SimpleDateFormat mFormatterOpenServer = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    /**
     * The opening hours start at 9:00 to 17:00, which matches the initial button texts. The
     * pickers reopen at these values, and save() formats them into time_starts and time_ends.
     */
    private int ini_hour=9,ini_minute=0,end_hour=17,end_minute=0;
    /**
     * starting must keep its day/month/year shape with '/' separators, because the date picker
     * splits it on '/' to find its initial date. address receives the description of the last
     * chosen suggestion.
     */
    private String starting,address="";
    /**
     * Written by the background thread in getPlaceInfo once a suggestion's details have been
     * fetched.
     */
    private LatLng myPosition=null;
    /**
     * Set in onCreateDialog to five years after the moment the dialog is built, and sent as
     * date_ends.
     */
    private Date ending;
    private DatabaseHandler db;
    /**
     * Set by whichever button was tapped. It is read later by save(), by the success handler and,
     * after a login round trip, again through onActivityResult.
     */
    private boolean publish=false;
    MaterialDialog MaterialProgressbar;
    /**
     * Place ids from the latest autocomplete() call, in the same order as the descriptions it
     * returned. The filter reads this list right after calling autocomplete() on the same thread.
     */
    private ArrayList<String> lista = null;
    /**
     * The minimum hourly price for the selected currency. It stays 0 until a currency selection
     * parses one, and falls back to 0 on any error.
     */
    private float min_price=0;

    /**
     * Queries the Places Autocomplete web service synchronously and returns the prediction
     * descriptions. As a side effect it replaces the field lista with the place ids, index for
     * index. It returns null on a URL or connection failure. On a JSON failure it returns whatever
     * list it had built so far, which is null if "predictions" was missing. Because it does
     * network I/O, it is only called from the filter's worker thread.
     */
    private ArrayList<String> autocomplete(String input) {
        ArrayList<String> resultList = null;
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            StringBuilder sb = new StringBuilder(getString(R.string.places_url_base) + "/autocomplete/json");
            sb.append("?sensor=false&key="+getActivity().getString(R.string.google_maps_key));
            // The input is URL-encoded so that spaces or '&' in a typed address cannot break the
            // query string.
            sb.append("&input=" + URLEncoder.encode(input, "utf8"));
            URL url = new URL(sb.toString());
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());
            char[] buff = new char[1024];
            int read;
            // Reads the body in 1024-char chunks until the end of the stream.
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Utils.log("Error processing Places API URL");
            // Returning null here is what makes performFiltering fall into its catch, leaving the
            // dropdown empty.
            return resultList;
        } catch (IOException e) {
            Utils.log("Error connecting to Places API");
            return resultList;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {
            // Create a JSON object hierarchy from the results
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");
            // Both lists are sized to the prediction count and filled in the same loop, so index i
            // of resultList and index i of lista describe the same place.
            resultList = new ArrayList<String>(predsJsonArray.length());
            lista = new ArrayList<String>(predsJsonArray.length());
            // A single Places object is reused for every prediction. Each string is added to the
            // lists before the next iteration overwrites the object, so the entries stay distinct.
            Places aux=new Places("", "");
            for (int i = 0; i < predsJsonArray.length(); i++) {
                aux.setDescription(predsJsonArray.getJSONObject(i).getString("description"));
                aux.setPlaceId(predsJsonArray.getJSONObject(i).getString("place_id"));
                lista.add(aux.getPlaceId());
                resultList.add(aux.getDescription());
            }
        } catch (JSONException e) {
            Utils.log("Cannot process JSON results");
        } catch (Exception e) {
            Utils.log(e.toString());
        }
        return resultList;
    }

    /**
     * A no-argument factory; the dialog needs no arguments because all its state is built in
     * onCreateDialog.
     */
    public static VeryQuicklyAddDialog create() {
        return new VeryQuicklyAddDialog();
    }

    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Utils.log("VeryQuicklyAddDialog.onCreateDialog");
        appPreferences = new AppPreferences(getActivity());
        db = new DatabaseHandler(getActivity());
        // A non-cancelable, indeterminate progress dialog. invokeWS_InsertGarage shows it, and
        // each response callback dismisses it.
        MaterialProgressbar = new MaterialDialog.Builder(getActivity())
                .content("Loading...")
                .cancelable(false)
                .progress(true, 0)
                .build();

        View customView = null;
        try {
            customView=LayoutInflater.from(getActivity()).inflate(R.layout.fragment_very_quickly_add, null);
        } catch (InflateException e) {
            // An inflation failure is rethrown as IllegalStateException, so dialog creation fails
            // instead of going on without a view.
            throw new IllegalStateException("This device does not support this Views.");
        }
        placeAutoCompView = (AutoCompleteTextView) customView.findViewById(R.id.txtPlace);
        autoCompViewAdapter = new item_place_adapter(getActivity());
        placeAutoCompView.setAdapter(autoCompViewAdapter);
        placeAutoCompView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                address = (String) parent.getAdapter().getItem(position);
                // The position is used to look up the place id in the adapter's placeIds, which was
                // published together with the shown descriptions and in the same order.
                getPlaceInfo(autoCompViewAdapter.placeIds.get(position));
                Utils.log(address);
            }
        });
        // The first currency list comes from the account country, defaulting to "US". It is
        // replaced by updateCountrySpiner once a place has been chosen.
        Currency currency = Currency.getByCountry(appPreferences.getString("ACCOUNT_COUNTRY","US"));
        currencies = currency.getCodesArray();
        spCurrency = (Spinner) customView.findViewById(R.id.spCurrency);
        spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, currencies);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCurrency.setAdapter(spinnerArrayAdapter);
        spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try{
                    // The position indexes currencies, which must be the same array the spinner's
                    // adapter was built from; updateCountrySpiner always replaces the two
                    // together.
                    String strCurrency=currencies[position];
                    // The stored value is a JSON object keyed by currency code. Each entry is
                    // split on ':', and the second part is parsed as the minimum. For example, an
                    // entry "A:2.50" gives 2.5. A missing code, a missing second part or an
                    // unparsable number lands in the catch.
                    JSONObject jObj=new JSONObject(Utils.getGlobalVariableValue(db,"minimum_garage_perhour_price",mainCountry,null,null));
                    min_price=Float.parseFloat(jObj.getString(strCurrency).split(":")[1]);
                }catch (Exception ex){
                    // Any failure resets the minimum to zero, so price fields seeded afterwards
                    // show "0.0".
                    min_price=0.00f;
                    ex.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        etPrice = (EditText) customView.findViewById(R.id.etPrice);
        etPriceDaily = (EditText) customView.findViewById(R.id.etPriceDaily);
        etPriceMonthly = (EditText) customView.findViewById(R.id.etPriceMonthly);
        etOpenFrom = (Button) customView.findViewById(R.id.etOpenFrom);
        etOpenTo = (Button) customView.findViewById(R.id.etOpenTo);
        etStarting = (Button) customView.findViewById(R.id.etStarting);
        btnPublish = (Button) customView.findViewById(R.id.btnPublish);
        btnSave = (TextView) customView.findViewById(R.id.btnSave);

        txtCurrency = (TextView) customView.findViewById(R.id.txtCurrency);
        txtDailyCurrency = (TextView) customView.findViewById(R.id.txtDailyCurrency);
        txtMonthlyCurrency = (TextView) customView.findViewById(R.id.txtMonthlyCurrency);
        lblSellerCode = (TextView) customView.findViewById(R.id.lblSellerCode);
        etSellerCode = (EditText) customView.findViewById(R.id.etSellerCode);
        txtSellerCode = (TextView) customView.findViewById(R.id.txtSellerCode);
        // Toggles the seller code field and its label together. save() only sends seller_code
        // while the field is visible and not empty.
        txtSellerCode.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(etSellerCode.getVisibility()== View.VISIBLE){
                    etSellerCode.setVisibility(View.GONE);
                    lblSellerCode.setVisibility(View.GONE);
                    txtSellerCode.setTextColor(getResources().getColor(R.color.gray_holo_dark));
                } else {
                    etSellerCode.setVisibility(View.VISIBLE);
                    lblSellerCode.setVisibility(View.VISIBLE);
                    txtSellerCode.setTextColor(getResources().getColor(R.color.fleck_text_active));
                }
            }
        });


        swLun= (CheckBox)customView.findViewById(R.id.chkMon);
        swMar= (CheckBox)customView.findViewById(R.id.chkTue);
        swMie= (CheckBox)customView.findViewById(R.id.chkWed);
        swJue= (CheckBox)customView.findViewById(R.id.chkThu);
        swVie= (CheckBox)customView.findViewById(R.id.chkFri);
        swSab= (CheckBox)customView.findViewById(R.id.chkSat);
        swDom= (CheckBox)customView.findViewById(R.id.chkSun);
        chkPriceDaily = (CheckBox) customView.findViewById(R.id.chkPriceDaily);
        chkPriceHourly = (CheckBox) customView.findViewById(R.id.chkPriceHourly);
        chkPriceMonthly = (CheckBox) customView.findViewById(R.id.chkPriceMonthly);
        txtNumSpaces=(EditText)customView.findViewById(R.id.txtNumSpaces);
        // Seeds the hourly price with the current min_price. The hourly checkbox listener re-seeds
        // it with the latest value whenever the box is checked again.
        etPrice.setText(String.valueOf(min_price));
        // The same DecimalDigitsInputFilter setting is applied to all three price fields.
        etPrice.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(5,2) });
        etPriceDaily.setText("0");
        // Daily and monthly prices start at "0" and disabled, to match their checkboxes, which are
        // left unchecked below.
        etPriceDaily.setEnabled(false);
        etPriceDaily.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(5,2) });
        etPriceMonthly.setText("0");
        etPriceMonthly.setEnabled(false);
        etPriceMonthly.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(5,2) });

        // The hand-written initial text matches the 9:00 default in ini_hour and ini_minute. It
        // does not come from mFormatterTimeShow, so it differs in style from the text shown after
        // a pick.
        etOpenFrom.setText("09:00 A. M.");
        etOpenFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // The 24-hour values are stored first so the picker reopens at them and
                        // save() sends them. The label is then rebuilt through the dummy-date
                        // parse. If parsing fails, the stored hour still changes while the label
                        // keeps its old text.
                        String time= Utils.numericNormalize(selectedHour) + ":" + Utils.numericNormalize(selectedMinute);
                        ini_hour=selectedHour;
                        ini_minute=selectedMinute;
                        try {
                            etOpenFrom.setText(mFormatterTimeShow.format(mFormatterCloseServer.parse("01/01/2000 " + time + ":00")));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, ini_hour, ini_minute, false);
                // The final false argument above asks for a 12-hour picker, while the callback
                // still receives a 0–23 hour.
                mTimePicker.setTitle(getString(R.string.select_time_modal_title));
                mTimePicker.show();
            }
        });

        // The hand-written initial text matches the 17:00 default in end_hour and end_minute.
        etOpenTo.setText("05:00 P. M.");
        etOpenTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // Same flow as the opening-time picker, but it writes end_hour and
                        // end_minute, which save() turns into time_ends.
                        String time=Utils.numericNormalize(selectedHour) + ":" + Utils.numericNormalize(selectedMinute);
                        end_hour=selectedHour;
                        end_minute=selectedMinute;
                        try {
                            etOpenTo.setText(mFormatterTimeShow.format(mFormatterCloseServer.parse("01/01/2000 "+time+":00")));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, end_hour, end_minute, false);
                mTimePicker.setTitle(getString(R.string.select_time_modal_title));
                mTimePicker.show();
            }
        });

        Calendar mcurrentDate=Calendar.getInstance();
        int mYear=mcurrentDate.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so March reads as 2 and +1 stores it as 3.
        int mMonth=mcurrentDate.get(Calendar.MONTH)+1;
        int mDay=mcurrentDate.get(Calendar.DAY_OF_MONTH);
        // The year is added only after today's day, month and year have been read, so starting
        // stays today while ending moves five years ahead.
        mcurrentDate.add(Calendar.YEAR,5);
        ending=mcurrentDate.getTime();
        starting=Utils.numericNormalize(mDay)+"/"+Utils.numericNormalize(mMonth)+"/"+Utils.numericNormalize(mYear);
        try {
            etStarting.setText(mFormatterOpenShow.format(mFormatterOpenServer.parse(starting)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        etStarting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the date parsed back from starting: part [2] is the year,
                // part [1] minus 1 is the zero-based month, and part [0] is the day.
                DatePickerDialog mDatePicker;
                mDatePicker=new DatePickerDialog(getActivity(),new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        // selectedmonth is zero-based, so +1 turns it back into a calendar month
                        // before it is stored in dd/MM/yyyy order.
                        starting= Utils.numericNormalize(selectedday)+"/"+Utils.numericNormalize(selectedmonth+1)+"/"+Utils.numericNormalize(selectedyear);
                        try {
                            etStarting.setText(mFormatterOpenShow.format(mFormatterOpenServer.parse(starting)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },Integer.parseInt(starting.split("/")[2]),Integer.parseInt(starting.split("/")[1])-1,Integer.parseInt(starting.split("/")[0]));
                mDatePicker.setTitle(getString(R.string.select_date_modal_title));
                mDatePicker.show();
            }
        });

        btnPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before either path, so save() reads it whether it runs now or
                // after the login screen returns.
                publish=true;
                if(appPreferences.isLogged()) {
                    save();
                }
                else{
                    Intent intent=new Intent(getActivity(),Login.class);
                    intent.putExtra("from","garage_step");
                    // Starting the activity from the fragment routes the result back to this
                    // fragment's onActivityResult, which matches request code 1.
                    startActivityForResult(intent, 1);
                }
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain save clears the flag, so no status is sent and no publish success dialog
                // appears.
                publish=false;
                if(appPreferences.isLogged()) {
                    save();
                }
                else{
                    Intent intent=new Intent(getActivity(),Login.class);
                    intent.putExtra("from","garage_step");
                    startActivityForResult(intent, 1);
                }
            }
        });
        // These initial states are set before the listeners are attached, so they do not trigger
        // the text and enable logic. The fields were already set to match above.
        chkPriceHourly.setChecked(true);
        chkPriceDaily.setChecked(false);
        chkPriceMonthly.setChecked(false);

        // Unchecking zeroes and disables the price field; checking re-seeds it with the current
        // min_price and enables it. The text is still sent either way, next to an enabled_* flag
        // of 0 or 1.
        chkPriceHourly.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    etPrice.setText("0");
                } else {
                    etPrice.setText(String.valueOf(min_price));
                }
                etPrice.setEnabled(isChecked);
            }
        });
        // Same pattern as the hourly checkbox, applied to the monthly price field.
        chkPriceMonthly.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    etPriceMonthly.setText("0");
                } else {
                    etPriceMonthly.setText(String.valueOf(min_price));
                }
                etPriceMonthly.setEnabled(isChecked);
            }
        });
        // Same pattern as the hourly checkbox, applied to the daily price field.
        chkPriceDaily.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    etPriceDaily.setText("0");
                } else {
                    etPriceDaily.setText(String.valueOf(min_price));
                }
                etPriceDaily.setEnabled(isChecked);
            }
        });

        // The returned dialog only wraps the form; saving and publishing come from btnSave and
        // btnPublish inside it.
        return new MaterialDialog.Builder(getActivity())
                .customView(customView, false)
                .build();
    }
    /**
     * Shows a toast and sends nothing if the address or the hourly price text is empty. Otherwise
     * it builds the schedule JSON and the request parameters, sends an analytics event and posts
     * the garage. An unchecked hourly box leaves "0" in the field, so only a cleared field fails
     * the price check.
     */
    private void save(){
        if(placeAutoCompView.getText().toString().isEmpty()){
            Toast.makeText(getActivity(), getString(R.string.address_not_empty), Toast.LENGTH_LONG).show();
        }else if (etPrice.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.hourly_price_not_empty), Toast.LENGTH_LONG).show();
        } else {
            // Opening times get ":00" seconds and closing times ":59". With the defaults, the
            // closing time is built from hour 17 and minute 0 with 59 seconds.
            String ini = Utils.numericNormalize(ini_hour)+":"+Utils.numericNormalize(ini_minute)+":00";
            String end = Utils.numericNormalize(end_hour)+":"+Utils.numericNormalize(end_minute)+":59";
            // Each day is added already wrapped in quotes, so joining with commas yields a valid
            // JSON array body. For example, Monday and Friday give "MON","FRI". The order starts
            // at Sunday, and no checked days give an empty array.
            ArrayList<String> dias=new ArrayList<String>();
            if(swDom.isChecked()){
                dias.add("\"SUN\"");
            }
            if(swLun.isChecked()){
                dias.add("\"MON\"");
            }
            if(swMar.isChecked()){
                dias.add("\"TUE\"");
            }
            if(swMie.isChecked()){
                dias.add("\"WED\"");
            }
            if(swJue.isChecked()){
                dias.add("\"THU\"");
            }
            if(swVie.isChecked()){
                dias.add("\"FRI\"");
            }

            if(swSab.isChecked()){
                dias.add("\"SAT\"");
            }

            // Weekly opening schedule sent to the server as a JSON string
            String restrictions ="{ " +
                    "        \"count\": 1, " +
                    "        \"restrictions\": [ " +
                    "          { " +
                    "            \"enabled\": true, " +
                    "            \"detail\": { " +
                    "              \"values\": [ " +
                    "                { " +
                    "                  \"time_starts\": [ " +
                    "                    \""+ini+"\" " +
                    "                  ], " +
                    "                  \"date_starts\": [\""+starting+"\"], " +
                    "                  \"date_ends\": [\""+mFormatterOpenServer.format(ending)+"\"], " +
                    "                  \"days\": ["+ TextUtils.join(",",dias.toArray(new String[dias.size()])) +"                   ], " +
                    "                  \"time_ends\": [ " +
                    "                    \""+end+"\" " +
                    "                  ] " +
                    "                } " +
                    "              ] " +
                    "            }, " +
                    "            \"order\": 1, " +
                    "            \"allow\": true, " +
                    "            \"type\": \"WEEKDAY\", " +
                    "            \"id\": 1 " +
                    "          } " +
                    "        ] " +
                    "      }";
            // status is only sent when publishing; a plain save omits the key entirely.
            RequestParams params=new RequestParams();
            if (publish) {
                params.put("status", "ENABLED");
            }
            // Only a visible, non-empty seller code is sent, so hiding the field drops any text
            // typed into it.
            if(etSellerCode.getVisibility() == View.VISIBLE && !etSellerCode.getText().toString().equals("")){
                params.put("seller_code",etSellerCode.getText().toString());
            }
            params.put("address",placeAutoCompView.getText().toString());
            // The spinner position indexes the current currencies array, which is kept in step
            // with the adapter by updateCountrySpiner.
            params.put("currency",currencies[spCurrency.getSelectedItemPosition()]);
            params.put("type","GARAGE");
            params.put("restrictions",restrictions);
            // The number of spaces is sent as raw text and is not validated here, so an empty
            // field is sent as an empty value.
            params.put("numspaces",txtNumSpaces.getText().toString());
            params.put("price_wofee_hourly",etPrice.getText().toString());
            params.put("price_wofee_daily",etPriceDaily.getText().toString());
            params.put("price_wofee_monthly",etPriceMonthly.getText().toString());
            if (chkPriceHourly.isChecked()) {
                params.put("enabled_hourly", 1);
            } else {
                params.put("enabled_hourly", 0);
            }
            if (chkPriceDaily.isChecked()) {
                params.put("enabled_daily", 1);
            } else {
                params.put("enabled_daily", 0);
            }
            if (chkPriceMonthly.isChecked()) {
                params.put("enabled_monthly", 1);
            } else {
                params.put("enabled_monthly", 0);
            }
            // This event fires before the request is made, so it is recorded whether or not the
            // post succeeds.
            sendEvent(etPrice.getText().toString(),etPriceDaily.getText().toString(),etPriceMonthly.getText().toString());
            Utils.log("restrictions: " + restrictions);
            invokeWS_InsertGarage(params);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case (1):
                // Back from the login screen: save if the user is now logged in
                if ((resultCode == Activity.RESULT_OK)||(resultCode == Activity.RESULT_CANCELED)) {
                    if (appPreferences.isLogged()) {
                        save();
                    }
                }
                break;
        }
    }
    /**
     * Shows the progress dialog and posts params to the web service's /garages endpoint. The
     * request carries client identification headers, a per-request timestamp and a hash, plus the
     * stored bearer token. Exactly one of the handler's callbacks dismisses the progress dialog.
     */
    public void invokeWS_InsertGarage(RequestParams params){
        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader=Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        // The hash is the MD5 of the timestamp header followed by a fixed suffix, so it changes
        // with every request.
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_WS_KEY_SALT"));
        client.addHeader("X-wsapikey", "YOUR_WS_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Up to 3 retries with a 3000 ms pause between them, and a 60000 ms timeout per request.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        // The token comes from preferences and is empty if none is stored.
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN",""));
        client.post(getString(R.string.ws_url_base)+"/garages", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.log("Response onSuccess: " + response);
                try {
                    MaterialProgressbar.dismiss();
                    Gson gson = new GsonBuilder().create();
                    try{
                        generic_response r = gson.fromJson(response.toString(), generic_response.class);
                        Toast.makeText(getActivity(), r.get_message(), Toast.LENGTH_LONG).show();
                    }catch(Exception ex){
                    }

                    // The nested restrictions object is replaced by its JSON text under the same
                    // key, and "owner" is removed, before the object is handed to Gson for
                    // GaragesDetails.
                    String restrictions=response.getJSONObject("_data").getJSONObject("restrictions").toString();
                    response.getJSONObject("_data").remove("restrictions");
                    response.getJSONObject("_data").put("restrictions",restrictions);
                    response.getJSONObject("_data").remove("owner");
                    GaragesDetails garage = gson.fromJson(response.getJSONObject("_data").toString(), GaragesDetails.class);

                    // If garage is null, props stays empty but the events below are still sent.
                    JSONObject props = new JSONObject();
                    if (garage != null) {
                        try {
                            props.put("Space Id", garage.getId());
                            props.put("Space Address", garage.getAddress());
                            props.put("Space City", garage.getCity());
                            props.put("Space State", garage.getState());
                            props.put("Space Country", garage.getCountry());
                            props.put("Space Type", garage.getType());
                            props.put("Price hourly", garage.getPrice());
                            props.put("Price diary", garage.getPrice_daily());
                            props.put("Price monthly", garage.getPrice_monthly());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // A publish records both the add and the publish events, while a plain save
                    // records only the add event.
                    if (publish) {
                        ((ApplicationFleck) getActivity().getApplication()).sendMixPanelJsonEvent("Add a Space", props);
                        Utils.sendAnalyticsEvent(getActivity().getApplication(), "Space", "Add a Space", "", "");
                        ((ApplicationFleck) getActivity().getApplication()).sendMixPanelJsonEvent("Publish a Space", props);
                        Utils.sendAnalyticsEvent(getActivity().getApplication(), "Space", "Publish a Space", "", "");
                    } else {
                        ((ApplicationFleck) getActivity().getApplication()).sendMixPanelJsonEvent("Add a Space", props);
                        Utils.sendAnalyticsEvent(getActivity().getApplication(), "Space", "Add a Space", "", "");
                    }
                    // Only a publish leads away from the form. After a plain save the dialog stays
                    // open with its fields as they were.
                    if(publish) {
                        showSuccessPublishDialog();
                    }

                }catch (Exception e){
                    MaterialProgressbar.dismiss();
                    Utils.log("Error: " + e.getMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                try{
                    Gson gson = new GsonBuilder().create();
                    // A null or unmappable error body throws here and is logged, and the user
                    // sees the generic server error toast in that case.
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    Toast.makeText(getActivity(), r.get_message(), Toast.LENGTH_LONG).show();
                }catch(Exception ex){
                    Utils.log("Error: " + ex.toString());
                    Toast.makeText(getActivity(), getString(R.string.internal_error_server), Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                MaterialProgressbar.dismiss();
                Toast.makeText(getActivity(), getString(R.string.internal_error_server), Toast.LENGTH_LONG).show();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                Toast.makeText(getActivity(), getString(R.string.internal_error_server), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Sends a "Edit a Space" analytics event with the three price texts as typed. If a put fails,
     * it is logged and the event is still sent with whatever was added.
     */
    private void sendEvent(String pHourly,String pDaily,String pMonthly){
        JSONObject params = new JSONObject();
        try {
            params.put("Price hourly", pHourly);
            params.put("Price diary", pDaily);
            params.put("Price monthly",pMonthly);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((ApplicationFleck)getActivity().getApplication()).sendMixPanelJsonEvent("Edit a Space",params);
    }

    /**
     * Shows the publish confirmation. Its OK button marks the account profile as owner, opens
     * RootActivity, finishes the hosting activity and dismisses this fragment. Dismissing the
     * alert any other way skips those steps and leaves the form open.
     */
    public void showSuccessPublishDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.publish_success_message)
                .setTitle(R.string.publish_success_title);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                appPreferences.setString("ACCOUNT_PROFILE","PROFILE_OWNER");
                Intent intent = new Intent(getActivity(), RootActivity.class);
                getActivity().startActivity(intent);
                getActivity().finish();
                dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Fetches Places Details for the chosen place on a new thread. It stores the coordinates in
     * myPosition and the country in mainCountry, then rebuilds the currency spinner on the UI
     * thread. On a network error the body stays empty, the JSON parse throws, and nothing is
     * updated.
     */
    private void getPlaceInfo(String place_id){
        // The parameter is copied into a final local so the anonymous Runnable can capture it.
        final String placeId=place_id;
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection conn = null;
                    StringBuilder jsonResults = new StringBuilder();
                    try {
                        StringBuilder sb = new StringBuilder(getString(R.string.places_url_base) + "/details/json");
                        sb.append("?sensor=false&key="+getActivity().getString(R.string.google_maps_key));
                        sb.append("&placeid=" + URLEncoder.encode(placeId, "utf8"));

                        URL url = new URL(sb.toString());
                        conn = (HttpURLConnection) url.openConnection();
                        InputStreamReader in = new InputStreamReader(conn.getInputStream());
                        char[] buff = new char[1024];
                        int read;
                        while ((read = in.read(buff)) != -1) {
                            jsonResults.append(buff, 0, read);
                        }
                    } catch (MalformedURLException e) {
                        Utils.log("Error processing Places API URL");
                    } catch (IOException e) {
                        Utils.log("Error connecting to Places API");
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                    try {
                        // Create a JSON object hierarchy from the results
                        JSONObject jsonObj = new JSONObject(jsonResults.toString());
                        // The coordinates are read as strings from result.geometry.location and
                        // then parsed to doubles.
                        Double latitude=Double.parseDouble(jsonObj.getJSONObject("result").getJSONObject("geometry").getJSONObject("location").getString("lat"));
                        Double longitude=Double.parseDouble(jsonObj.getJSONObject("result").getJSONObject("geometry").getJSONObject("location").getString("lng"));
                        // The account country is the fallback when no address component is typed
                        // "country".
                        String country=appPreferences.getString("ACCOUNT_COUNTRY","US");

                        JSONArray addrArr=jsonObj.getJSONObject("result").getJSONArray("address_components");
                        for(int i=0;i<addrArr.length();++i) {
                            JSONObject itemObj = addrArr.getJSONObject(i);
                            // The break only leaves the loop over types, so the outer loop keeps
                            // going and the last component typed "country" wins.
                            for(int j=0;j<itemObj.getJSONArray("types").length();++j) {
                                if (itemObj.getJSONArray("types").getString(j).equals("country")) {
                                    country = itemObj.getString("short_name");
                                    break;
                                }
                            }
                        }

                        myPosition=new LatLng(latitude,longitude);
                        mainCountry=country;
                        Utils.log("Country: " + mainCountry);
                        Utils.log("LatLng: " + latitude + ":" + longitude);
                        // Spinner changes must happen on the UI thread, so the update is posted
                        // there. mainCountry is already set, so the currency listener uses it when
                        // looking up min_price.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateCountrySpiner(mainCountry);
                            }
                        });
                    } catch (JSONException e) {
                        Utils.log("Cannot process JSON results");
                    } catch (Exception e) {
                        Utils.log(e.toString());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Replaces the currency list with the country's codes, falling back to a single "USD" when the
     * lookup throws or returns none. It rebuilds the adapter from the same array and selects the
     * first entry, so the selection listener's index into currencies matches the shown items.
     */
    private void updateCountrySpiner(String country){
        try {
            Currency currency = Currency.getByCountry(country);
            currencies = currency.getCodesArray();
            if(currencies.length==0){
                throw new Exception();
            }
        } catch (Exception e) {
            currencies = new String[1];
            currencies[0] = "USD";
        }
        spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, currencies);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCurrency.setAdapter(spinnerArrayAdapter);
        spCurrency.setSelection(0);
    }
    /**
     * Adapter behind the address field. Its rows are the descriptions from the latest filter run,
     * and placeIds holds the matching place ids in the same order.
     */
    private class item_place_adapter extends BaseAdapter implements Filterable {
        private Context context;
        /**
         * The adapter's own descriptions list. It is separate from the outer field of the same
         * name, which holds place ids.
         */
        private ArrayList<String> lista;
        /**
         * Filled in publishResults from the outer lista reference, so placeIds.get(position)
         * belongs to the description at the same position.
         */
        private ArrayList<String> placeIds;

        public item_place_adapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            return lista.size();
        }

        public Object getItem(int position) {
            return lista.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a places_list_item row and sets its text1 to the description at that position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater li = LayoutInflater.from(context);
            View rowView = li.inflate(R.layout.places_list_item, parent, false);
            TextView text1 = (TextView) rowView.findViewById(R.id.text1);
            try {
                text1.setText(lista.get(position));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return rowView;
        }

        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // A null constraint returns empty results with count 0, so the dropdown is
                    // invalidated.
                    if (constraint != null) {
                        try {
                            ArrayList<String> found = new ArrayList<String>(autocomplete(constraint.toString()));
                            // The results are copied into a new list that is handed to the adapter,
                            // with the matching place ids, in publishResults; autocomplete()
                            // returns null after a network error, so the copy throws, the catch
                            // logs it, and the empty results invalidate the dropdown.
                            filterResults.values = new Object[]{found, VeryQuicklyAddDialog.this.lista};
                            // The count decides in publishResults whether the dropdown is
                            // refreshed or invalidated.
                            filterResults.count = found.size();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Mint.logException(e);
                        }
                    }
                    return filterResults;
                }
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // When values is null, because of an error or a null constraint, the previous
                    // lists are kept, but the count of 0 still invalidates the dropdown.
                    if (results != null && results.values != null) {
                        Object[] found = (Object[]) results.values;
                        // The casts follow the array built in performFiltering: index 0 holds the
                        // descriptions and index 1 the place ids.
                        lista = (ArrayList<String>) found[0];
                        placeIds = (ArrayList<String>) found[1];
                    }
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }};
            return filter;
        }
    }
}
