/*
 * Lists the signed-in user's payout methods and lets them open an add or edit screen for one, make
 * one the default, or log out, using asynchronous HTTP calls to a web service. Each resume runs
 * two GET requests in a fixed order. The custom-methods catalogue is parsed first into
 * customPayments and the parallel customPayouts list, and only its success starts the request for
 * saved methods. Saved methods are then merged into the fixed bank, pay and fleck objects or into
 * the matching custom entry, and the rows kept for the stored account country feed a new list
 * adapter. The "from" extra switches on a mode with skip and done menu items and a reminder toast
 * on exit.
 */
package com.mitetro.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Adapters.PayoutListAdapter;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.Payouts;
import com.mitetro.Beans.PayoutsApi;
import com.mitetro.Beans.PayoutsCustomApi;
import com.mitetro.Beans.generic_response;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;
import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * All state lives in fields that the lifecycle methods and the HTTP response handlers share.
 * Handlers created on the main thread report back on that thread, which is why the callbacks below
 * touch views, dialogs and toasts directly.
 */
public class PayoutList extends AppCompatActivity {

    /**
     * Appended to each request's timestamp and MD5-hashed to build the X-wskeyhash header, so the
     * hash changes with every request; the value itself only ever goes into that hash.
     */
    private static final String WebServicesKeyHash = "YOUR_WS_KEYHASH_SALT";
    /**
     * Sent unchanged as the X-wsapikey header by each of the five request methods in this class.
     */
    private static final String API_KEY = "YOUR_WS_API_KEY";

    //Strings
    private String from = "";
    //ArrayLists
    ArrayList<Payouts> customPayouts;

    /**
     * Receives a newly built adapter after every successful load of saved methods.
     */
    private ListView list;

    /**
     * Null until the first successful saved-methods load, which is why the response handlers check
     * it before calling getCount or clear.
     */
    PayoutListAdapter adapter;

    //Custom
    public ArrayList<Payouts> CustomListViewValuesArr = new ArrayList<Payouts>();

    //Progress Dialog
    private MaterialDialog MaterialProgressbar;

    /**
     * Supplies the bearer token, the account country (default "US") and the push registration id,
     * and its logout() ends the local session on 401 responses and logout replies.
     */
    private AppPreferences appPreferences;

    /**
     * Sets up views, the dialog and the fixed payout objects but sends no request; the first load
     * starts in onResume, which runs after onCreate when the screen comes up.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        Utils.log("PayoutList.onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_list);

        // Starts as an empty list, so it is not null before the first catalogue response replaces
        // it.
        customPayouts = new ArrayList<>();

        //Intent extras
        Bundle extras = getIntent().getExtras();
        // Without extras, from stays "" and the screen runs in normal mode; "ListingCrud" is the
        // only value the code ever tests for.
        if(extras != null) {
            from = extras.getString("from", "");
        }

        // Must be created before setDefaultPayout below, which reads ACCOUNT_COUNTRY from it;
        // moving this later would make that call throw a NullPointerException.
        appPreferences  = new AppPreferences(this);

        //Linear layout
        main_container = (LinearLayout)findViewById(R.id.main_container);
        errorContainer = (LinearLayout)findViewById(R.id.error_container);

        //Reload
        btnReload = (ImageView)findViewById(R.id.btnReload);
        // The reload button only appears with the error container. Clicking it hides the container
        // and restarts the two-step load; main_container becomes visible again only when the whole
        // chain succeeds.
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorContainer.setVisibility(View.GONE);
                setListData();
            }
        });

        //Progress dialog
        MaterialProgressbar = new MaterialDialog.Builder(this)
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0).build();

        // The fixed objects have to exist before any response handler or addPaymentItem reads
        // their fields, so they are built here as well as on each saved-methods load.
        setDefaultPayout();

        getResources();
        list= ( ListView )findViewById( R.id.list );

        //Google analytics
        Utils.sendAnalyticsScreenName(getApplication(), "Payment");

    }

    /**
     * The last parsed catalogue. Its _data array and customPayouts are built in the same order, so
     * index i in one matches index i in the other; addPaymentItem and the country filter rely on
     * this.
     */
    private PayoutsCustomApi customPayments;
    /**
     * The last parsed saved-methods response; the length of its _data decides which of skip and
     * done is visible in "ListingCrud" mode.
     */
    private PayoutsApi payments;
    /**
     * Fixed entries for the built-in method types. setDefaultPayout replaces all four objects, and
     * the saved-methods handler then copies id, status, default flag, extra data and country into
     * bank, pay and fleck; venmo is never merged or listed by the code here.
     */
    Payouts bank, venmo, fleck, pay;
    //Set default payout methods
    public void setDefaultPayout() {
        // The stored country, defaulting to "US", goes into venmo, pay and fleck, while bank is
        // always set to "US". All four start with empty id and status and no default flag, meaning
        // no saved method is linked to them yet.
        String country = appPreferences.getString("ACCOUNT_COUNTRY", "US");

        bank    = new Payouts();
        bank.setId("");
        bank.setStatus("");
        bank.setCountry("US");
        bank.setCarrier("synapsepay");
        bank.setPtype("SYNAPSEPAY_ACH");
        bank.setImage(R.drawable.bank_logo);
        bank.set_default(false);

        // venmo gets no image, unlike the other three fixed objects.
        venmo = new Payouts();
        venmo.setId("");
        venmo.setStatus("");
        venmo.setCountry(country);
        venmo.setCarrier("braintree");
        venmo.setPtype("VENMO_EMAIL");
        venmo.set_default(false);

        pay = new Payouts();
        pay.setId("");
        pay.setStatus("");
        pay.setCountry(country);
        pay.setCarrier("paypal");
        pay.setPtype("PAYPAL_EMAIL");
        pay.setImage(R.drawable.logo_paypal);
        pay.set_default(false);

        //Flek
        fleck    = new Payouts();
        fleck.setId("");
        fleck.setStatus("");
        fleck.setCountry(country);
        fleck.setCarrier("fleck");
        fleck.setPtype("FLECK_BANK_ACCOUNT");
        fleck.setImage(R.drawable.transferencia);
        fleck.set_default(false);
    }

    /**
     * Posts to /authapi/logout. What happens next depends on the outcome: success, or a failure
     * that hands back a JSON object, clears the stored session and finishes the screen. A
     * plain-text or JSON-array failure only shows a generic message and keeps both the session and
     * the screen.
     */
    public void invokeWS_LogOut(){
        //Show Progress
        MaterialProgressbar.show();

        RequestParams params = new RequestParams();
        // Sends the previous push token only when one is stored. For example, a stored
        // registration_id of "abc123" gives extra_data {"gcm": {"prev_token": "abc123"}}; with
        // none stored the POST carries no parameters.
        if(appPreferences != null && !appPreferences.getString("registration_id","").equals("")){
            String gcm_token = "{\"gcm\": {\"prev_token\": \""+appPreferences.getString("registration_id","")+"\"}}";
            params.put("extra_data", gcm_token);
        }

        AsyncHttpClient client = new AsyncHttpClient();

        // Read once and used for both the X-wstimestamp header and the hash, so the two are built
        // from the same string; reading the clock twice could make them differ.
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        // The client version is a literal repeated in every request method, so a change must be
        // made in all five header blocks.
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + WebServicesKeyHash));
        client.addHeader("X-wsapikey", API_KEY);
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Up to 3 retries with 3000 ms between attempts, and a 60-second limit on connecting and
        // on waiting for a response.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        // With no stored TOKEN the header is just "bearer " followed by nothing.
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

        client.post(getString(R.string.ws_url_base) + "/authapi/logout", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {

                    // The dialog is dismissed before finish() so its window is not left attached
                    // to an activity that is closing.
                    MaterialProgressbar.dismiss();
                    appPreferences.logout();
                    finish();

                } catch (Exception e) {
                    MaterialProgressbar.dismiss();
                    finish();
                    Utils.log("Error: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                try {
                    final Gson gson = new GsonBuilder().create();
                    // If the body cannot be read as a generic_response, the exception is only
                    // logged and the logout below still runs.
                    final generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(Snackbar.with(getApplicationContext())
                                    .text(r.get_message())
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    })
                            , PayoutList.this);
                }catch (Exception e){
                    Utils.log("Error: " + e.toString());
                }
                // Runs whether or not the message could be shown, so a logout request rejected
                // with a JSON body still ends the local session and closes the screen.
                appPreferences.logout();
                finish();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Unlike the JSON-object failure, this path keeps the session and leaves the
                // screen open.
                super.onFailure(statusCode, headers, responseString, throwable);
                MaterialProgressbar.dismiss();
                SnackbarManager.show(Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                })
                        , PayoutList.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                SnackbarManager.show(Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                })
                        , PayoutList.this);
            }
        });
    }

    //Open login activity
    public void login(int pos){
        // Opens the login screen for a result under request code 1.
        Intent i = new Intent(this, Login.class);
        startActivityForResult(i, 1);
    }

    /**
     * Assigned only when onCreateOptionsMenu inflates the skip/done menu in "ListingCrud" mode;
     * otherwise both stay null and the visibility code after a load leaves them alone.
     */
    private MenuItem menu_skip, menu_done;

    /**
     * Called from onCreateOptionsMenu, so the bar is set up when the menu is created rather than
     * in onCreate. The back-arrow drawable is set as up indicator, icon and logo before
     * ActionBarCenterTitle swaps in the custom title view.
     */
    public void restoreActionBar() {
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_previous_50);
        actionBar.setIcon(R.drawable.ic_action_previous_50);
        actionBar.setLogo(R.drawable.ic_action_previous_50);
        actionBar.setDisplayUseLogoEnabled(true);
        ActionBarCenterTitle(actionBar);
    }

    /**
     * Replaces the standard title with an inflated view centred by Gravity.CENTER, in a font
     * loaded from the app's assets. Any exception, such as a missing font file, is logged and
     * skips the remaining steps, so the bar keeps only what was applied before it.
     */
    public void ActionBarCenterTitle(android.support.v7.app.ActionBar actionBar){
        try {
            final View viewActionBar = getLayoutInflater().inflate(R.layout.action_bar_title, null);
            android.support.v7.app.ActionBar.LayoutParams params = new android.support.v7.app.ActionBar.LayoutParams(
                    android.support.v7.app.ActionBar.LayoutParams.WRAP_CONTENT,
                    android.support.v7.app.ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            TextView MyTitle = (TextView) viewActionBar.findViewById(R.id.MyTitle);
            Typeface face=Typeface.createFromAsset(getAssets(),"fonts/Gotham-Medium.otf");
            MyTitle.setTypeface(face);
            actionBar.setCustomView(viewActionBar, params);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // A colour resource replaces the arrow icon that restoreActionBar set, while the home
            // button stays enabled.
            actionBar.setIcon(R.color.caldroid_transparent);
            actionBar.setHomeButtonEnabled(true);

            // In "ListingCrud" mode up navigation is turned off, so the only ways out are back,
            // skip and done.
            if(from.equals("ListingCrud")) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(false);
            }

            MyTitle.setText(getString(R.string.payout_list));
        }catch (Exception e){
            Utils.log(""+e.toString());
        }
    }

    @Override
    public void onBackPressed() {

        // In "ListingCrud" mode back goes through close() so the reminder toast is shown; in any
        // other mode it does the default back action.
        if(from.equals("ListingCrud")) {
            close();
        }
        else {
            super.onBackPressed();
        }

    }

    /**
     * Both branches finish the activity; only "ListingCrud" mode first shows the long
     * add_payout_method_msg toast.
     */
    public void close() {
        if(from.equals("ListingCrud")) {
            Toast.makeText(this, getString(R.string.add_payout_method_msg), Toast.LENGTH_LONG).show();
            finish();
        }
        else{
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if(from.equals("ListingCrud")) {
            // getItem reads by position, so skip is expected at index 0 and done at index 1 of
            // menu_skip_done; reordering the menu resource would swap the two fields.
            getMenuInflater().inflate(R.menu.menu_skip_done, menu);
            menu_skip = menu.getItem(0);
            menu_done = menu.getItem(1);
        }

        // Runs in both modes; only the menu inflation depends on from.
        restoreActionBar();

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Skip goes through close() and may show the toast, while done finishes at once without
        // it; both still reach the super call, whose result is returned.
        if (id == R.id.action_skip) {
            close();
        }
        else if(id == R.id.action_done) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private LinearLayout main_container, errorContainer;
    private ImageView btnReload;

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume means a method added or edited on a screen opened from here
        // shows up when the user comes back.
        setListData();
    }

    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Builds a bottom sheet from payout_list_actions, with the method id captured by the listener.
     * Only the set-default item sends a request; any other item, or dismissing the sheet, does
     * nothing.
     */
    public void actionPaymentItem(final String id){

        new BottomSheet.Builder(this, R.menu.payout_list_actions).setTitle(R.string.actions).setTitleColorRes(R.color.fleck_text_inactive).setListener(new BottomSheetListener() {
            @Override
            public void onSheetShown() {}

            @Override
            public void onSheetItemSelected(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_set_default) {
                    invokeWS_SetDefaultPaymentItem(id);
                }
            }

            @Override
            public void onSheetDismissed() {}
        }).show();
    }

    /**
     * Turns a ptype string into the screen that adds or edits that kind of method, always passing
     * "ptype" and a "country" extra. Built-in types are matched by exact string against the
     * literals below; any other string is treated as a custom catalogue type. For example,
     * "PAYPAL_PHONE" opens PayoutDepositsPaypal with pay's country.
     */
    public void addPaymentItem(String type){

        if(type.equals("BTREE_BANK_ACCOUNT")){
            Intent intent = new Intent(getApplicationContext(), PayoutDepositsBraintree.class);
            intent.putExtra("ptype", "BTREE_BANK_ACCOUNT");
            // bank's country is "US" from setDefaultPayout unless a saved method merged a
            // different country into bank.
            intent.putExtra("country", bank.getCountry());
            startActivity(intent);
        }
        else if(type.equals("VENMO_EMAIL")){
            Intent intent = new Intent(getApplicationContext(), PayoutDepositsBraintree.class);
            intent.putExtra("ptype", "VENMO_EMAIL");
            // Both venmo ptypes take venmo's country, which only comes from the stored account
            // country because venmo is never merged with saved methods.
            intent.putExtra("country", venmo.getCountry());
            startActivity(intent);
        }
        else if(type.equals("VENMO_MOBILE_PHONE")){
            Intent intent = new Intent(getApplicationContext(), PayoutDepositsBraintree.class);
            intent.putExtra("ptype", "VENMO_MOBILE_PHONE");
            intent.putExtra("country", venmo.getCountry());
            startActivity(intent);
        }
        else if(type.equals("PAYPAL_PHONE")){
            Intent intent = new Intent(getApplicationContext(), PayoutDepositsPaypal.class);
            intent.putExtra("ptype", "PAYPAL_PHONE");
            intent.putExtra("country", pay.getCountry());
            startActivity(intent);
        }
        else if(type.equals("PAYPAL_EMAIL")){
            Intent intent = new Intent(getApplicationContext(), PayoutDepositsPaypal.class);
            intent.putExtra("ptype", "PAYPAL_EMAIL");
            intent.putExtra("country", pay.getCountry());
            startActivity(intent);
        }
        else if(type.equals("PAYPAL_ID")){
            Intent intent = new Intent(getApplicationContext(), PayoutDepositsPaypal.class);
            intent.putExtra("ptype", "PAYPAL_ID");
            intent.putExtra("country", pay.getCountry());
            startActivity(intent);
        }
        else if(type.equals("SYNAPSEPAY_ACH")){
            Intent intent = new Intent(getApplicationContext(), PayoutDepositsSynapsepay.class);
            intent.putExtra("ptype", "SYNAPSEPAY_ACH");
            intent.putExtra("country", bank.getCountry());
            startActivity(intent);
        }
        else if (type.equals("FLECK_BANK_ACCOUNT")) {//Flek
            Intent intent = new Intent(getApplicationContext(), PayoutDepositsFleck.class);
            intent.putExtra("ptype", "FLECK_BANK_ACCOUNT");
            intent.putExtra("country", fleck.getCountry());
            startActivity(intent);
        }
        else{
            // Finds the first catalogue entry with this ptype and uses the same index into
            // customPayouts, which holds because both were built in the same order during the
            // load. It passes the saved method's id ("" when none is saved), its country, the
            // catalogue's schema and details strings and the saved extra data as JSON. If no
            // catalogue entry matches, no screen opens.
            Intent intent = new Intent(getApplicationContext(), PayoutDepositsCustom.class);
            intent.putExtra("ptype", type);
            for(int i=0;i<customPayments.get_data().length;i++){
                if(customPayments.get_data()[i].getPtype().equals(type)){
                    intent.putExtra("pid", customPayouts.get(i).getId());
                    intent.putExtra("country", customPayouts.get(i).getCountry());
                    intent.putExtra("schema", customPayments.get_data()[i].getSchema());
                    intent.putExtra("details", customPayments.get_data()[i].getDetails());
                    try {
                        // Gson decodes untyped JSON objects as LinkedTreeMap, so the cast fits
                        // extra data read from a response; if the cast or conversion throws,
                        // "values" is left out and the screen still opens.
                        intent.putExtra("values", new JSONObject((LinkedTreeMap)customPayouts.get(i).getExtra_data()).toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    startActivity(intent);
                    break;
                }
            }

        }
    }

    /**
     * The single reload entry point, used by onResume, the reload button and the delete and
     * set-default handlers. It starts the two-step chain, and the second request is sent only
     * after the first succeeds.
     */
    public void setListData(){

        invokeWS_getCustomPaymentsDeposits();

    }

    /**
     * Fetches the catalogue of method types from /payments/methods/custom. It rewrites
     * object-valued schema and details fields into strings, parses the body into PayoutsCustomApi
     * and builds one Payouts entry per catalogue item, then chains to
     * invokeWS_getPaymentsDeposits. Any failure here ends the chain, so the list is not rebuilt.
     */
    public void invokeWS_getCustomPaymentsDeposits() {

        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + WebServicesKeyHash));
        client.addHeader("X-wsapikey", API_KEY);
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

        client.get(getString(R.string.ws_url_base) + "/payments/methods/custom", null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {

                    MaterialProgressbar.dismiss();
                    Utils.log("response: " + response);


                    if (adapter != null) {
                        // Rows are cleared only when there are some; on the first load the adapter
                        // is still null and this step is skipped.
                        if (adapter.getCount() > 0) {
                            adapter.clear();
                        }
                    }

                    // Store schema and details as JSON strings so Gson can map them to String fields
                    try {
                        // optJSONArray returns null when _data is missing or not an array; then
                        // nothing is rewritten and Gson gets the body unchanged.
                        JSONArray data = response.optJSONArray("_data");
                        if (data != null) {
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);
                                // Only object values are converted. A null or string schema or
                                // details is left as it is, which Gson maps to a String field.
                                if(item.optJSONObject("schema") != null){
                                    String schema = item.getJSONObject("schema").toString();
                                    // Removing the key and putting it back swaps the nested object
                                    // for its JSON text; for example {"schema":{"a":1}} becomes
                                    // {"schema":"{\"a\":1}"}.
                                    item.remove("schema");
                                    item.put("schema", schema);
                                }
                                if(item.optJSONObject("details") != null){
                                    String details = item.getJSONObject("details").toString();
                                    item.remove("details");
                                    item.put("details", details);
                                }

                            }
                        }

                    } catch (JSONException e) {
                    }
                    // The rewrite happens in place on the response object, so items handled before
                    // a JSONException stay converted; the body is still passed to Gson here even
                    // if the rewrite stopped early.
                    final Gson gson = new GsonBuilder().create();
                    customPayments = gson.fromJson(response.toString(), PayoutsCustomApi.class);
                    // If parsing gives null, or _data is empty, customPayouts is not replaced and
                    // keeps the previous load's entries, or the empty list from onCreate.
                    if(customPayments != null) {
                        if (customPayments.get_data().length > 0) {
                            String country = appPreferences.getString("ACCOUNT_COUNTRY", "US");

                            // Each catalogue item gets a Payouts with carrier "custom", empty id
                            // and status and the stored country. Index i here matches index i in
                            // customPayments._data, and the saved-methods handler later fills in
                            // id and status for the ones the user has saved.
                            customPayouts = new ArrayList<>();
                            for(int i=0;i<customPayments.get_data().length;i++){
                                Payouts pout = new Payouts();
                                pout.setId("");
                                pout.setStatus("");
                                pout.setCountry(country);
                                pout.setCarrier("custom");
                                pout.setImage(R.drawable.app_logo_splash);
                                pout.setName(customPayments.get_data()[i].getName());
                                pout.setPtype(customPayments.get_data()[i].getPtype());
                                pout.setImageUrl(customPayments.get_data()[i].getImage());
                                pout.set_default(false);

                                customPayouts.add(pout);
                            }
                        }
                    }

                    // Sent only after customPayments and customPayouts are stored, because the
                    // merge and the country filter in that request's handler read both.
                    invokeWS_getPaymentsDeposits();

                } catch (Exception e) {
                    // Any exception while parsing or building the entries hides the list and shows
                    // the error container with its reload button; the saved-methods request is
                    // then not sent.
                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.GONE);
                    errorContainer.setVisibility(View.VISIBLE);
                    Utils.log("Error: " + e.getMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A 400 is shown as the server's message and leaves both containers as they are.
                // Any other code swaps the list for the error container; a 401 also clears the
                // session and finishes with RESULT_OK and a "Status" extra of "canceled".
                if(statusCode != 400) {
                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.GONE);
                    errorContainer.setVisibility(View.VISIBLE);
                    if (statusCode == 401) {
                        appPreferences.logout();
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("Status", "canceled");
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }
                }
                else{
                    try {
                        MaterialProgressbar.dismiss();
                        final Gson gson = new GsonBuilder().create();
                        // If the body is null or not a generic_response, the exception is only
                        // logged; the dialog was already dismissed on the line before.
                        final generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                        SnackbarManager.show(Snackbar.with(getApplicationContext())
                                        .text(r.get_message())
                                        .type(SnackbarType.MULTI_LINE)
                                        .actionLabel(getString(R.string.ok))
                                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                        .actionListener(new ActionClickListener() {
                                            @Override
                                            public void onActionClicked(Snackbar snackbar) {
                                                snackbar.dismiss();
                                            }
                                        })
                                , PayoutList.this);
                    }catch (Exception e){
                        Utils.log("Error: " + e.toString());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // For failures without a JSON-object body, a 400 only dismisses the dialog and
                // shows nothing, while any other code shows the error container and a generic
                // server-error snackbar.
                if(statusCode != 400) {
                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.GONE);
                    errorContainer.setVisibility(View.VISIBLE);
                    SnackbarManager.show(Snackbar.with(getApplicationContext())
                                    .text(getString(R.string.internal_error_server))
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    })
                            , PayoutList.this);
                }
                else{
                    try {
                        MaterialProgressbar.dismiss();
                    }catch (Exception e){
                        Utils.log("Error: " + e.toString());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if(statusCode != 400) {
                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.GONE);
                    errorContainer.setVisibility(View.VISIBLE);
                    SnackbarManager.show(Snackbar.with(getApplicationContext())
                                    .text(getString(R.string.internal_error_server))
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    })
                            , PayoutList.this);
                }
                else{
                    try {
                        MaterialProgressbar.dismiss();
                    }catch (Exception e){
                        Utils.log("Error: " + e.toString());
                    }
                }
            }
        });

    }

    /**
     * Fetches the user's saved methods from /payments/methods and merges them into the fixed
     * objects and the custom entries. It then builds the rows for the stored account country and
     * installs a new adapter. It must run after the catalogue load, because it reads
     * customPayments and customPayouts.
     */
    public void invokeWS_getPaymentsDeposits(){

        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + WebServicesKeyHash));
        client.addHeader("X-wsapikey", API_KEY);
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

        client.get(getString(R.string.ws_url_base) + "/payments/methods", null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {

                    MaterialProgressbar.dismiss();
                    Utils.log("response: " + response);


                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            adapter.clear();
                        }
                    }

                    final Gson gson = new GsonBuilder().create();
                    // A null parse skips the merge, but the filter below still runs, so the list
                    // then shows the catalogue rows with freshly reset fixed objects.
                    payments = gson.fromJson(response.toString(), PayoutsApi.class);
                    // The fixed objects are rebuilt with empty ids and status and no default flag
                    // before the saved methods are merged, so one deleted since the last load
                    // does not keep its old id.
                    setDefaultPayout();
                    if (payments != null && payments.get_data().length > 0) {
                        for(int i=0;i<payments.get_data().length;i++){
                            // Saved methods are matched by ptype. The three ptypes handled by pay
                            // share one object, so when several are saved the last one in the
                            // array wins, and pay takes on that ptype; for example, a saved
                            // "PAYPAL_PHONE" changes pay's ptype from the default "PAYPAL_EMAIL"
                            // to "PAYPAL_PHONE".
                            if(payments.get_data()[i].getPtype().equals("SYNAPSEPAY_ACH")){
                                bank.setId(payments.get_data()[i].getId());
                                bank.setStatus(payments.get_data()[i].getStatus());
                                bank.set_default(payments.get_data()[i].isIs_default());
                                bank.setExtra_data(payments.get_data()[i].getExtra_data());
                                bank.setCountry(payments.get_data()[i].getCountry());
                            }
                            else if (payments.get_data()[i].getPtype().equals("PAYPAL_PHONE") || payments.get_data()[i].getPtype().equals("PAYPAL_EMAIL") || payments.get_data()[i].getPtype().equals("PAYPAL_ID")){
                                pay.setId(payments.get_data()[i].getId());
                                pay.setStatus(payments.get_data()[i].getStatus());
                                pay.set_default(payments.get_data()[i].isIs_default());
                                pay.setExtra_data(payments.get_data()[i].getExtra_data());
                                pay.setCountry(payments.get_data()[i].getCountry());
                                pay.setPtype(payments.get_data()[i].getPtype());
                            }
                            else if(payments.get_data()[i].getPtype().equals("FLECK_BANK_ACCOUNT")){ //Flek
                                fleck.setId(payments.get_data()[i].getId());
                                fleck.setStatus(payments.get_data()[i].getStatus());
                                fleck.set_default(payments.get_data()[i].isIs_default());
                                fleck.setExtra_data(payments.get_data()[i].getExtra_data());
                                fleck.setCountry(payments.get_data()[i].getCountry());
                                fleck.setPtype(payments.get_data()[i].getPtype());
                            }
                            else {
                                // Other saved methods are linked to custom entries by comparing
                                // the saved carrier_id, not its ptype, with the catalogue ptype.
                                // Only the first matching entry is updated, and a saved method
                                // that matches none is not shown.
                                for(int j=0;j<customPayouts.size();j++){
                                    if(payments.get_data()[i].getCarrier_id().equals(customPayouts.get(j).getPtype())){
                                        PayoutsApi._dataEntity data = payments.get_data()[i];
                                        Payouts pout = customPayouts.get(j);
                                        pout.setId(data.getId());
                                        pout.setStatus(data.getStatus());
                                        pout.set_default(data.isIs_default());
                                        pout.setExtra_data(data.getExtra_data());
                                        pout.setCountry(data.getCountry());
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Read again here so the row filter uses the current stored country, which may
                    // have changed since the fixed objects were built.
                    String country = appPreferences.getString("ACCOUNT_COUNTRY", "US");

                    //Agrgar datso predeterminados
                    for(int i=0;i<customPayments.get_data().length;i++){
                        // The catalogue sets both the order of the rows and which ones appear: an
                        // item is shown only if its countries array contains the stored country.
                        // System items map to fixed objects by catalogue ptype, with "PAYPAL"
                        // selecting pay whatever pay's saved ptype is; a system item with any
                        // other ptype adds no row. For example, with country "PY", a system
                        // "FLECK_BANK_ACCOUNT" item listing ["PY"] adds fleck, while one listing
                        // ["US"] adds nothing.
                        PayoutsCustomApi._dataEntity item = customPayments.get_data()[i];
                        if (Arrays.asList(item.getCountries()).contains(country)) {
                            if(item.isSystem()){
                                if (item.getPtype().equals("SYNAPSEPAY_ACH")) {
                                    CustomListViewValuesArr.add(bank);
                                }
                                if (item.getPtype().equals("PAYPAL")) {
                                    CustomListViewValuesArr.add(pay);
                                }
                                if (item.getPtype().equals("FLECK_BANK_ACCOUNT")) {
                                    CustomListViewValuesArr.add(fleck);
                                }
                            }
                            else{
                                // A non-system item adds the customPayouts object at the same
                                // index, which already holds any saved id and status merged above.
                                CustomListViewValuesArr.add(customPayouts.get(i));
                            }
                        }
                    }

                    /**************** Create Custom Adapter *********/
                    adapter = new PayoutListAdapter(PayoutList.this, CustomListViewValuesArr, getResources());
                    list.setAdapter(adapter);

                    // The list becomes visible only here, at the end of a fully successful chain;
                    // the error handlers hide it again.
                    main_container.setVisibility(View.VISIBLE);

                    // In "ListingCrud" mode, once at least one saved method exists, done replaces
                    // skip. In every other case skip is shown and done hidden. The null check
                    // covers normal mode, where the menu was never inflated.
                    if(from.equals("ListingCrud") && payments.get_data().length > 0) {
                        if(menu_skip != null && menu_done != null) {
                            menu_skip.setVisible(false);
                            menu_done.setVisible(true);
                        }
                    }
                    else{
                        if(menu_skip != null && menu_done != null) {
                            menu_skip.setVisible(true);
                            menu_done.setVisible(false);
                        }
                    }

                } catch (Exception e) {
                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.GONE);
                    errorContainer.setVisibility(View.VISIBLE);
                    Utils.log("Error: " + e.getMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Handled the same way as the catalogue request, so a 401 on either step clears
                // the session and closes the screen with the same result.
                if(statusCode != 400) {
                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.GONE);
                    errorContainer.setVisibility(View.VISIBLE);
                    if (statusCode == 401) {
                        appPreferences.logout();
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("Status", "canceled");
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }
                }
                else{
                    try {
                        MaterialProgressbar.dismiss();
                        final Gson gson = new GsonBuilder().create();
                        final generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                        SnackbarManager.show(Snackbar.with(getApplicationContext())
                                        .text(r.get_message())
                                        .type(SnackbarType.MULTI_LINE)
                                        .actionLabel(getString(R.string.ok))
                                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                        .actionListener(new ActionClickListener() {
                                            @Override
                                            public void onActionClicked(Snackbar snackbar) {
                                                snackbar.dismiss();
                                            }
                                        })
                                , PayoutList.this);
                    }catch (Exception e){
                        Utils.log("Error: " + e.toString());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if(statusCode != 400) {
                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.GONE);
                    errorContainer.setVisibility(View.VISIBLE);
                    SnackbarManager.show(Snackbar.with(getApplicationContext())
                                    .text(getString(R.string.internal_error_server))
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    })
                            , PayoutList.this);
                }
                else{
                    try {
                        MaterialProgressbar.dismiss();
                    }catch (Exception e){
                        Utils.log("Error: " + e.toString());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if(statusCode != 400) {
                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.GONE);
                    errorContainer.setVisibility(View.VISIBLE);
                    SnackbarManager.show(Snackbar.with(getApplicationContext())
                                    .text(getString(R.string.internal_error_server))
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    })
                            , PayoutList.this);
                }
                else{
                    try {
                        MaterialProgressbar.dismiss();
                    }catch (Exception e){
                        Utils.log("Error: " + e.toString());
                    }
                }
            }
        });

    }

    /**
     * Deletes a saved method with DELETE /payments/methods/{id}. On success the server's message
     * is shown as a toast and both lists are reloaded. On a 401 the server's message is shown,
     * when readable, and then invokeWS_LogOut runs.
     */
    public void invokeWS_DeletePaymentItem(String id){

        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + WebServicesKeyHash));
        client.addHeader("X-wsapikey", API_KEY);
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

        client.delete(getString(R.string.ws_url_base) + "/payments/methods/" + id, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {

                    MaterialProgressbar.dismiss();
                    final Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(response.toString(), generic_response.class);
                    Toast.makeText(getApplicationContext(), r.get_message(), Toast.LENGTH_LONG).show();
                    // Reloading fetches the catalogue and saved methods again, so the removed
                    // method's row goes back to its reset state.
                    setListData();

                } catch (Exception e) {
                    MaterialProgressbar.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                try {
                    final Gson gson = new GsonBuilder().create();
                    final generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(Snackbar.with(getApplicationContext())
                                    .text(r.get_message())
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    })
                            , PayoutList.this);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Checked after the message attempt, so a 401 both shows the server's text, when
                // readable, and starts the logout request, which ends the session and closes the
                // screen.
                if(statusCode == 401){
                    invokeWS_LogOut();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                MaterialProgressbar.dismiss();
                SnackbarManager.show(Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                })
                        , PayoutList.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                SnackbarManager.show(Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                })
                        , PayoutList.this);
            }
        });
    }

    /**
     * Marks a saved method as default by posting is_default=1 to /payments/methods/{id}/default,
     * with the id coming from the bottom sheet. Success and failure are handled as in
     * invokeWS_DeletePaymentItem, including a reload so the new default flags are read back from
     * the server.
     */
    public void invokeWS_SetDefaultPaymentItem(String id){

        RequestParams params = new RequestParams();
        params.put("is_default",1);

        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + WebServicesKeyHash));
        client.addHeader("X-wsapikey", API_KEY);
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

        client.post(getString(R.string.ws_url_base) + "/payments/methods/" + id + "/default", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {

                    MaterialProgressbar.dismiss();
                    final Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(response.toString(), generic_response.class);
                    Toast.makeText(getApplicationContext(), r.get_message(), Toast.LENGTH_LONG).show();
                    // The reload is what updates the default flag on every row; the local objects
                    // are not changed here.
                    setListData();

                } catch (Exception e) {
                    MaterialProgressbar.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                try {
                    final Gson gson = new GsonBuilder().create();
                    final generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(Snackbar.with(getApplicationContext())
                                    .text(r.get_message())
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    })
                            , PayoutList.this);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Like the delete request, a 401 here starts the logout request after the message
                // attempt, so the session ends even if the body could not be read.
                if(statusCode == 401){
                    invokeWS_LogOut();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                MaterialProgressbar.dismiss();
                SnackbarManager.show(Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                })
                        , PayoutList.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                SnackbarManager.show(Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                })
                        , PayoutList.this);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wrapping the base context lets Calligraphy apply its configured fonts to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    //Return if specified country is supported by the api
    public boolean isCountrySupported (String ptype) {

        // The table is parsed again on every call; any exception, including one from a malformed
        // table, is printed and the method returns false.
        try {

            //Determina is country is supported
            String country = appPreferences.getString("ACCOUNT_COUNTRY", "US");
            // Keys are ptype strings and values are arrays of two-letter country codes. For
            // example, with ACCOUNT_COUNTRY "US", "SYNAPSEPAY_ACH" finds "US" in its one-item
            // array and returns true, while "FLECK_BANK_ACCOUNT" holds only "PY" and returns
            // false.
            JSONObject supported_countries = new JSONObject("{\"BTREE_BANK_ACCOUNT\":[\"US\"],\"PAYPAL_PHONE\":[\"AL\",\"DZ\",\"AD\",\"AG\",\"AR\",\"BS\",\"BH\",\"BB\",\"BZ\",\"BM\",\"BA\",\"BW\",\"KY\",\"CL\",\"CN\",\"CO\",\"CR\",\"HR\",\"DM\",\"DO\",\"EC\",\"SV\",\"FO\",\"FJ\",\"PF\",\"GL\",\"GD\",\"GT\",\"HN\",\"HK\",\"IS\",\"IN\",\"ID\",\"IL\",\"JM\",\"JP\",\"JO\",\"KE\",\"KW\",\"LS\",\"MW\",\"MY\",\"MX\",\"MA\",\"MZ\",\"NC\",\"NZ\",\"NO\",\"OM\",\"PW\",\"PA\",\"PE\",\"PH\",\"QA\",\"RU\",\"KN\",\"LC\",\"SA\",\"SC\",\"SG\",\"ZA\",\"TW\",\"TH\",\"TT\",\"TR\",\"TC\",\"AE\",\"UY\",\"VE\",\"VN\",\"US\"],\"PAYPAL_EMAIL\":[\"AL\",\"DZ\",\"AD\",\"AG\",\"AR\",\"BS\",\"BH\",\"BB\",\"BZ\",\"BM\",\"BA\",\"BW\",\"KY\",\"CL\",\"CN\",\"CO\",\"CR\",\"HR\",\"DM\",\"DO\",\"EC\",\"SV\",\"FO\",\"FJ\",\"PF\",\"GL\",\"GD\",\"GT\",\"HN\",\"HK\",\"IS\",\"IN\",\"ID\",\"IL\",\"JM\",\"JP\",\"JO\",\"KE\",\"KW\",\"LS\",\"MW\",\"MY\",\"MX\",\"MA\",\"MZ\",\"NC\",\"NZ\",\"NO\",\"OM\",\"PW\",\"PA\",\"PE\",\"PH\",\"QA\",\"RU\",\"KN\",\"LC\",\"SA\",\"SC\",\"SG\",\"ZA\",\"TW\",\"TH\",\"TT\",\"TR\",\"TC\",\"AE\",\"UY\",\"VE\",\"VN\",\"US\"],\"PAYPAL_ID\":[\"AL\",\"DZ\",\"AD\",\"AG\",\"AR\",\"BS\",\"BH\",\"BB\",\"BZ\",\"BM\",\"BA\",\"BW\",\"KY\",\"CL\",\"CN\",\"CO\",\"CR\",\"HR\",\"DM\",\"DO\",\"EC\",\"SV\",\"FO\",\"FJ\",\"PF\",\"GL\",\"GD\",\"GT\",\"HN\",\"HK\",\"IS\",\"IN\",\"ID\",\"IL\",\"JM\",\"JP\",\"JO\",\"KE\",\"KW\",\"LS\",\"MW\",\"MY\",\"MX\",\"MA\",\"MZ\",\"NC\",\"NZ\",\"NO\",\"OM\",\"PW\",\"PA\",\"PE\",\"PH\",\"QA\",\"RU\",\"KN\",\"LC\",\"SA\",\"SC\",\"SG\",\"ZA\",\"TW\",\"TH\",\"TT\",\"TR\",\"TC\",\"AE\",\"UY\",\"VE\",\"VN\",\"US\"],\"SYNAPSEPAY_ACH\":[\"US\"],\"FLECK_BANK_ACCOUNT\":[\"PY\"]}");
            // A ptype that is not in the table, such as a custom catalogue type, returns false
            // without an error.
            if (supported_countries.has(ptype)) {
                JSONArray sC = supported_countries.getJSONArray(ptype);

                for (int i = 0; i < sC.length(); i++) {
                    // opt returns the raw array element, and String.equals is true only for an
                    // equal string, so an element that is not a string never matches.
                    if (country.equals(sC.opt(i))) {
                        return true;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when the ptype is not in the table, the country is not in its list or parsing
        // failed.
        return false;
    }

}
