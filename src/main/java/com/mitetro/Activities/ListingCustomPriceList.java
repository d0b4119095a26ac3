/*
 * Shows the special prices of one garage in a list and sends creates, edits and enable toggles for
 * them to the server. onCreate needs a garage_id extra and calls invokeWS_loadRules, which fetches
 * /garages/{id}/special_prices and refills the adapter. The add menu item and editRules open a
 * CalendarCustomPrice dialog. setRules and setEnableRules build request parameters and pass them
 * to invokeWS_InsertRules, which posts them and then reloads the list. Both requests share the
 * progress dialog, the signed headers and the stored bearer token. A 401 response logs the user
 * out and closes the activity.
 */
package com.mitetro.Activities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Adapters.ListingCustomPriceListAdapter;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.ItemListingCustomPrice;
import com.mitetro.Beans.generic_response;
import com.mitetro.R;
import com.mitetro.SQLite.DatabaseHandler;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ListingCustomPriceList extends AppCompatActivity  {

    MaterialDialog MaterialProgressbar;
    private ListView list;
    private ListingCustomPriceListAdapter adapter;

    private FragmentManager fragmentManager;
    private AppPreferences appPreferences;

    /**
     * Every request URL includes this id, so it must be non-empty before any request is sent.
     */
    private String garage_id = "";
    // The space's currency, in which CalendarCustomPrice writes each price.
    String currency;

    private SimpleDateFormat mFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    LinearLayout error_container, main_container;
    ImageView btnReload;

    /**
     * Backs both the adapter built in onCreate and each adapter built on reload.
     */
    public ArrayList<ItemListingCustomPrice> CustomListViewValuesArr = new ArrayList<ItemListingCustomPrice>();

    private DatabaseHandler db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("ListingCustomPriceList.onCreate");

        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // currency falls back to USD only when extras exist but lack the key. With no extras
            // it stays null.
            this.garage_id = extras.getString("garage_id", "");
            this.currency = extras.getString("currency", "USD");
        }

        // finish() only schedules the close, so the rest of onCreate still runs after the toast.
        if (extras == null || this.garage_id.equals("")) {
            Toast.makeText(this, this.getString(R.string.garage_customs_prices_not_empty), Toast.LENGTH_LONG).show();
            this.finish();
        }

        setContentView(R.layout.activity_restrictions_list);

        appPreferences = new AppPreferences(this);

        main_container = (LinearLayout) findViewById(R.id.main_container);
        error_container = (LinearLayout) findViewById(R.id.error_container);

        btnReload = (ImageView) findViewById(R.id.btnReload);
        // Hides the error panel and runs the load again. The load's own error path shows the panel
        // again if parsing fails.
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                error_container.setVisibility(View.GONE);
                invokeWS_loadRules();
            }
        });

        // Not cancelable, so every request path must call dismiss or the screen stays blocked.
        MaterialProgressbar = new MaterialDialog.Builder(this)
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0)
                .build();

        fragmentManager = getSupportFragmentManager();

        Resources res =getResources();
        list =  (ListView) findViewById(R.id.list);  // List defined in XML

        adapter=new ListingCustomPriceListAdapter(this, CustomListViewValuesArr, res);

        list.setAdapter(adapter);

        invokeWS_loadRules();
    }

    /**
     * Called from onCreateOptionsMenu, so the action bar is styled once the menu exists.
     */
    public void restoreActionBar() {
        ActionBar actionBar=getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);

        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_previous_50);

        actionBar.setIcon(R.drawable.ic_action_previous_50);
        actionBar.setLogo(R.drawable.ic_action_previous_50);
        actionBar.setDisplayUseLogoEnabled(true);

        ActionBarCenterTitle(actionBar);
    }

    /**
     * Replaces the standard title with a centred custom view that uses a font loaded from assets.
     * Any exception, such as a missing asset, is logged and leaves the action bar only partly set.
     */
    public void ActionBarCenterTitle(ActionBar actionBar) {
        try {
            View viewActionBar= getLayoutInflater().inflate(R.layout.action_bar_title, null);
            ActionBar.LayoutParams params= new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            TextView MyTitle = (TextView) viewActionBar.findViewById(R.id.MyTitle);
            Typeface face=Typeface.createFromAsset(getAssets(),"fonts/Gotham-Medium.otf");
            MyTitle.setTypeface(face);
            actionBar.setCustomView(viewActionBar, params);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(R.color.caldroid_transparent);
            actionBar.setHomeButtonEnabled(true);

            MyTitle.setText(this.getString(R.string.custom_prices_title));
        }catch (Exception e){
            Utils.log("" + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_only, menu);
        restoreActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The add item opens the dialog with no item set. editRules sets item before showing it.
        if (id == R.id.action_add) {
            CalendarCustomPrice lg = new CalendarCustomPrice();
            lg.show(fragmentManager, "CustomPrice");
        }else if(id == android.R.id.home) {
            finish();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * isEnabled is unboxed in the if, so a null value throws. The flag is sent as 1 or 0 to the
     * item's own URL, which targets an existing price.
     */
    public void setEnableRules(String id, Boolean isEnabled){
        RequestParams params = new RequestParams();
        if(isEnabled){
            Utils.log("enabled 1");
            params.put("enabled", 1);
        }else{
            Utils.log("enabled 0");
            params.put("enabled", 0);
        }

        invokeWS_InsertRules(params, this.getString(R.string.ws_url_base) + "/garages/" + this.garage_id + "/"+ "special_prices"+"/"+id);
    }

    /**
     * Uses the tag "Calendar", while the add action uses "CustomPrice".
     */
    public void editRules(ItemListingCustomPrice item){
        CalendarCustomPrice lg = new CalendarCustomPrice();
        lg.item = item;
        lg.show(fragmentManager, "Calendar");
    }

    /**
     * Every save is sent enabled with type DATETIME. An id of 0 posts to the collection URL to
     * create a price. Any other id posts to the item URL, so id 12 with garage_id 7 goes to base +
     * "/garages/7/special_prices/12".
     */
    public void setRules(String start, String end, String price, int id){
        RequestParams params = new RequestParams();
        params.put("start", start);
        params.put("end", end);
        params.put("price", price);
        params.put("enabled", 1);
        params.put("type", "DATETIME");

        String url = "";
        if(id == 0){
            url = this.getString(R.string.ws_url_base) + "/garages/" + this.garage_id + "/"+ "special_prices";
        } else {
            url = this.getString(R.string.ws_url_base) + "/garages/" + this.garage_id + "/"+ "special_prices" +"/" + id;
        }

        invokeWS_InsertRules(params, url);
    }

    /**
     * Shared by create, edit and toggle. Success and JSON errors other than 401 trigger a reload, so the
     * list reflects what the server holds.
     */
    public void invokeWS_InsertRules(RequestParams params, String url){

        // Dismissed in every callback below, including the catch in onSuccess.
        MaterialProgressbar.show();

        AsyncHttpClient client = new AsyncHttpClient();

        String timeStampHeader = Utils.getTimestamp().toString();

        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "WS_KEY_SALT_PLACEHOLDER"));
        client.addHeader("X-wsapikey", "WS_API_KEY_PLACEHOLDER");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());

        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(1 * 60 * 1000);

        // With no stored TOKEN the header is "bearer " with nothing after it, which can lead to
        // the 401 branch.
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

        client.post(url, params,new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    MaterialProgressbar.dismiss();

                    Utils.log("response: " + response);
                    // Reloading refreshes the list from the server instead of patching it locally.
                    invokeWS_loadRules();
                }catch (Exception e) {
                    MaterialProgressbar.dismiss();
                    Utils.log("Error: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                MaterialProgressbar.dismiss();

                // The reload starts before the snackbar, so its progress dialog and result may
                // overlap the message.
                if (statusCode != 401) {
                    invokeWS_loadRules();
                }

                try {
                    Gson gson = new GsonBuilder().create();

                    // Shows the server's message. A null or unparsable body throws, is only
                    // logged, and no snackbar appears.
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);

                    Snackbar snackbar = Snackbar.with(getApplicationContext()) // context
                            .text(r.get_message()) // text to show
                            .type(SnackbarType.MULTI_LINE)
                            .actionLabel(getString(R.string.ok))// action button label
                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                            .actionListener(new ActionClickListener() {
                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    snackbar.dismiss();
                                }
                            });

                    SnackbarManager.show(snackbar, ListingCustomPriceList.this);

                } catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                }

                // Runs after the snackbar attempt, so the message may flash just before the
                // activity closes.
                if (statusCode == 401) { // Sesion ha expirado
                    //  Session Expired Function
                    appPreferences.logout();

                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Plain-text failures show a generic error and do not reload the list.
                super.onFailure(statusCode, headers, responseString, throwable);

                MaterialProgressbar.dismiss();

                Snackbar snackbar = Snackbar.with(getApplicationContext()) // context
                        .text(getString(R.string.internal_error_server)) // text to show
                        .type(SnackbarType.MULTI_LINE)
                        .actionLabel(getString(R.string.ok))// action button label
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        });
                SnackbarManager.show(snackbar, ListingCustomPriceList.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // Array-body failures also show the generic error without a reload.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                Snackbar snackbar = Snackbar.with(getApplicationContext()) // context
                        .text(getString(R.string.internal_error_server)) // text to show
                        .type(SnackbarType.MULTI_LINE)
                        .actionLabel(getString(R.string.ok))// action button label
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        });
                SnackbarManager.show(snackbar, ListingCustomPriceList.this);
            }

        });

    }

    /**
     * Called from onCreate, from the reload button and after every save attempt that returns JSON, unless the session expired.
     */
    public void invokeWS_loadRules(){
        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();

        String timeStampHeader = Utils.getTimestamp().toString();

        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "WS_KEY_SALT_PLACEHOLDER"));
        client.addHeader("X-wsapikey", "WS_API_KEY_PLACEHOLDER");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());

        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(1 * 60 * 1000);

        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

        // The URL uses garage_id, which may still be empty when onCreate's finish() path falls
        // through.
        client.get(this.getString(R.string.ws_url_base) + "/garages/" + garage_id + "/special_prices" , null,  new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    MaterialProgressbar.dismiss();

                    // Expects the array under _data.special_prices. If either level is missing,
                    // the catch shows the error panel.
                    JSONArray jsonArray = response.getJSONObject("_data").getJSONArray("special_prices");
                    int objectsCount = jsonArray.length();

                    // A new adapter is built on each load but wraps the same
                    // CustomListViewValuesArr, then is emptied before the rows are added.
                    adapter = new ListingCustomPriceListAdapter(ListingCustomPriceList.this, CustomListViewValuesArr, getResources());

                    adapter.clear();

                    for(int i = 0; i < objectsCount; i++) {
                        JSONObject json = jsonArray.getJSONObject(i);

                        Gson gson = new GsonBuilder().create();

                        // Gson maps each server object straight onto ItemListingCustomPrice, so
                        // its field names must match the JSON keys.
                        ItemListingCustomPrice r = gson.fromJson(json.toString(), ItemListingCustomPrice.class);

                        adapter.addItem(r);

                        // Runs once per row, so the new adapter is attached only when at least one
                        // row arrives.
                        list.setAdapter(adapter);
                    }

                    adapter.notifyDataSetChanged();

                    main_container.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    // Any parse error swaps the list for the error panel, whose button retries the
                    // load.
                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.GONE);
                    error_container.setVisibility(View.VISIBLE);

                    Utils.log("Error1: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                MaterialProgressbar.dismiss();

                try {
                    Gson gson = new GsonBuilder().create();

                    // A null or unparsable error body throws and is only logged, with no message
                    // shown.
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);

                    Snackbar snackbar = Snackbar.with(getApplicationContext()) // context
                            .text(r.get_message()) // text to show
                            .type(SnackbarType.MULTI_LINE)
                            .actionLabel(getString(R.string.ok))// action button label
                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                            .actionListener(new ActionClickListener() {
                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    snackbar.dismiss();
                                }
                            });

                    SnackbarManager.show(snackbar, ListingCustomPriceList.this);
                } catch (Exception e) {
                    Utils.log("Error2: " + e.toString());
                }

                // An expired session clears the stored login through logout and closes the list.
                if (statusCode == 401) { // Sesion ha expirado
                    //  Session Expired Function
                    appPreferences.logout();

                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Load failures without JSON show a generic error and leave the current list
                // unchanged.
                super.onFailure(statusCode, headers, responseString, throwable);

                MaterialProgressbar.dismiss();

                Snackbar snackbar = Snackbar.with(getApplicationContext()) // context
                        .text(getString(R.string.internal_error_server)) // text to show
                        .type(SnackbarType.MULTI_LINE)
                        .actionLabel(getString(R.string.ok))// action button label
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        });
                SnackbarManager.show(snackbar, ListingCustomPriceList.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                MaterialProgressbar.dismiss();

                Snackbar snackbar = Snackbar.with(getApplicationContext()) // context
                        .text(getString(R.string.internal_error_server)) // text to show
                        .type(SnackbarType.MULTI_LINE)
                        .actionLabel(getString(R.string.ok))// action button label
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        });
                SnackbarManager.show(snackbar, ListingCustomPriceList.this);
            }

        });
    }

    /**
     * Shows the chosen date and time formatted with mFormatter's day/month/year 24-hour pattern,
     * or a cancel message.
     */
    private SlideDateTimeListener listener = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date date)
        {
            Toast.makeText(ListingCustomPriceList.this,
                    mFormatter.format(date), Toast.LENGTH_LONG).show();
        }

        // Optional cancel listener
        @Override
        public void onDateTimeCancel()
        {
            Toast.makeText(ListingCustomPriceList.this,
                    getString(R.string.canceled), Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply custom fonts to this
        // activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
