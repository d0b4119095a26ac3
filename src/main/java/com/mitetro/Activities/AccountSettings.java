/*
 * Account settings screen where the signed-in user changes notification switches, the distance
 * metric, a payout minimum for each currency and start-screen visibility, and can sign out or
 * close the account. onCreate restores switch and spinner states from the JSON string stored under
 * ACCOUNT_PREFERENCES, then attaches listeners so that later user changes call save(false). save
 * rebuilds that JSON, posts it to the users endpoint through invokeWS and writes it back to local
 * preferences. Leaving by back, home or close calls save(true), which finishes the activity only
 * after a successful post. Sign-out and account closing post to their own endpoints and, on every
 * response path, clear the local session and restart at RootActivity through closeSession. All
 * three requests build the same header set and share one progress dialog.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.Currency;
import com.mitetro.Beans.generic_response;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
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

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AccountSettings extends AppCompatActivity {

    /**
     * Indeterminate, non-cancelable progress dialog built in onCreate. invokeWS,
     * invokeWS_CloseAccount and invokeWS_LogOut each show it before posting and dismiss it in
     * their callbacks, so the user cannot interact while a request is pending.
     */
    MaterialDialog MaterialProgressbar;
    Spinner spMetrics;
    LinearLayout error_container;
    ImageView btnReload;
    ScrollView main_container;
    Button btnAddPayment, btnCloseAccount;
    Button btnCloseSession;
    LinearLayout layRenterPayments, layOwnerPayments;
    /**
     * Reused: it first holds the currency adapter and is then replaced by the metrics adapter.
     * Each spinner keeps the adapter it was given.
     */
    ArrayAdapter<String> spinnerArrayAdapter;
    /**
     * Parallel arrays from resources. metris_value holds the labels shown in spMetrics and
     * metris_key the stored codes at the same index, so a spinner position maps directly to a key
     * in save and in getValuePos. The two arrays must keep the same length and order.
     */
    String[] metris_value, metris_key;
    /**
     * True until spMetrics reports its first selection. That selection comes from setSelection in
     * onCreate and must not trigger a save.
     */
    boolean inicial_selection = true;
    /**
     * These three flags mirror the notification switches and are what save writes into the
     * preferences JSON. They start true, the same default onCreate uses when a key is missing from
     * the stored JSON.
     */
    boolean push_notifications = true;
    boolean push_email_notifications = true;
    boolean push_sms_notifications = true;

    private Button btnAddPaymentRenter;
    private String UrlPhotoProfile = "";
    /**
     * Set in onCreate, first from the launch extra "from" and then from the stored ACCOUNT_PROFILE
     * value.
     */
    private String from = "";
    /**
     * Raw JSON string read from ACCOUNT_PREFERENCES in onCreate. save parses it as its starting
     * point, so keys this screen does not edit are kept in what it sends and stores.
     */
    private String preferences = "";
    /**
     * Country code from ACCOUNT_COUNTRY, defaulting to US. It selects the currency list and is the
     * outer key in payoutAmounts.
     */
    private String country;
    /**
     * Currency code currently selected in spCurrency. The text in etPayoutAmount is stored under
     * this code, both by the currency listener and by save.
     */
    private String currency;
    /**
     * Currency codes offered in spCurrency. After onCreate the array is never empty, because a
     * failed or empty lookup falls back to a single USD entry.
     */
    private String[] currencies;
    private EditText etPayoutAmount;
    private Button btnAboutUs;
    private Spinner spCurrency;
    /**
     * Nested object taken from min_amount_payout in the stored preferences: country code, then
     * currency code, mapping to a string "CODE:amount". It stays null when the stored JSON lacks
     * that object, and then no amount is recorded anywhere.
     */
    private JSONObject payoutAmounts;
    private TextView txtPayoutAmountCurrency;
    private Switch swActiveNotification;
    private Switch swActiveEmailNotification;
    private Switch swActiveSmsNotification;
    private Switch swShowStartScreen;

    private Button btnYourBalance;
    private AppPreferences appPreferences;
    /**
     * Lets the first spCurrency callback, caused by setting its adapter, load the amount without
     * first storing the field's current text under the previous currency.
     */
    private Boolean firstRun=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("AccountSettings.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);

        appPreferences = new AppPreferences(this);
        layRenterPayments = (LinearLayout) findViewById(R.id.layRenterPayments);
        layOwnerPayments = (LinearLayout) findViewById(R.id.layOwnerPayments);
        spCurrency = (Spinner) findViewById(R.id.spCurrency);
        // The stored country decides which currencies appear; US is used when nothing is stored.
        country = appPreferences.getString("ACCOUNT_COUNTRY","US");
        try{
            // An exception from the lookup or an empty code list both end in the catch, which
            // substitutes a single USD entry.
            Currency _Currency = Currency.getByCountry(country);
            currencies = _Currency.getCodesArray();
            if(currencies.length == 0){
                throw new Exception();
            }
        }catch (Exception e){
            currencies = new String[1];
            currencies[0] = "USD";
        }
        
        // The first code is the spinner's initial selection, so currency starts in step with what
        // spCurrency shows.
        currency = currencies[0];
        spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, currencies);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCurrency.setAdapter(spinnerArrayAdapter);
        // The listener reads etPayoutAmount, txtPayoutAmountCurrency and payoutAmounts, which are
        // assigned further down in onCreate. Its body relies on its first call coming after
        // onCreate has set them.
        spCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                try{
                    // Example: codes [USD, EUR], currency USD, payoutAmounts {US:{USD:"USD:50"}}
                    // and 70 typed. Picking EUR first stores US.USD as "USD:70", then shows EUR's
                    // stored amount, or 0 if none is stored.
                    String curr = currencies[position];
                    // Keep the amount typed for the previous currency before switching
                    if(!(curr.equals(currency)) && !firstRun && payoutAmounts != null){
                        JSONObject ctry;
                        try {
                            // A country without an entry gets a new empty object. It is added to
                            // payoutAmounts so later stores and save see it.
                            ctry = payoutAmounts.getJSONObject(country);
                        }catch(Exception e){
                            ctry = new JSONObject();
                            payoutAmounts.put(country,ctry);
                        }
                        // The stored form repeats the code before a colon. Readers take
                        // split(":")[1] as the amount, so "USD:70" yields 70.
                        ctry.put(currency,currency+":"+etPayoutAmount.getText().toString());
                    }
                    // Cleared on every call, so only the very first selection skips the store
                    // step.
                    firstRun=false;
                    currency=curr;

                    try{
                        // A null payoutAmounts, a missing country or currency, an empty string or
                        // a value without a colon all throw here. Each ends in the catch, which
                        // shows 0.
                        String aux = payoutAmounts.getJSONObject(country).getString(currency);
                        if(aux.equals("")){
                            throw new Exception();
                        }
                        etPayoutAmount.setText(aux.split(":")[1]);
                        // The currency label always follows the newly selected code, on both the
                        // success and fallback paths.
                        txtPayoutAmountCurrency.setText(currency);
                    }catch (Exception e){
                        etPayoutAmount.setText("0");
                        txtPayoutAmountCurrency.setText(currency);
                        e.printStackTrace();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        etPayoutAmount = (EditText) findViewById(R.id.etPayoutAmount);
        txtPayoutAmountCurrency = (TextView) findViewById(R.id.txtPayoutAmountCurrency);
        spMetrics = (Spinner) findViewById(R.id.spMetrics);

        metris_value = getResources().getStringArray(R.array.metris_values);
        metris_key = getResources().getStringArray(R.array.metris_key);
        spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, metris_value);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spMetrics.setAdapter(spinnerArrayAdapter);

        // Restores the stored metric. This setSelection produces the first onItemSelected, which
        // inicial_selection swallows.
        spMetrics.setSelection(getValuePos());

        btnAboutUs = (Button) findViewById(R.id.btnAboutUs);
        btnAboutUs.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), AboutUs.class);
                startActivity(intent);
            }
        });

        btnYourBalance = (Button) findViewById(R.id.btnYourBalance);
        btnYourBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.requestBalanceAccount(AccountSettings.this, appPreferences);
            }
        });

        main_container = (ScrollView) findViewById(R.id.main_container);
        error_container = (LinearLayout) findViewById(R.id.error_container);
        btnReload = (ImageView) findViewById(R.id.btnReload);
        // The reload button only hides the error panel; it does not repeat any request.
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                error_container.setVisibility(View.GONE);
            }
        });

        MaterialProgressbar = new MaterialDialog.Builder(this)
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0)
                .build();

        btnAddPayment = (Button) findViewById(R.id.btnAddPayment);
        btnAddPayment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PayoutList.class);
                startActivity(intent);
            }
        });

        btnAddPaymentRenter = (Button) findViewById(R.id.btnAddPaymentRenter);
        btnAddPaymentRenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Payment_List.class);
                startActivity(intent);
            }
        });

        btnCloseSession = (Button) findViewById(R.id.btnCloseSession);
        btnCloseSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Track the sign-out
                ((ApplicationFleck) AccountSettings.this.getApplication()).sendMixPanelEvent("Sign Out of Account","","");
                // Both analytics events are sent before the logout request starts.
                Utils.sendAnalyticsEvent(AccountSettings.this.getApplication(),"Account","Sign Out of Account","","");
                // invokeWS_LogOut posts asynchronously and returns at once, so resetMixPanel below
                // runs before the logout response arrives.
                invokeWS_LogOut();
                ((ApplicationFleck) AccountSettings.this.getApplication()).resetMixPanel();
            }
        });

        btnCloseAccount = (Button) findViewById(R.id.btnCloseAccount);
        btnCloseAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Records the screen as soon as the confirmation dialog opens, whether or not the
                // user confirms.
                Utils.sendAnalyticsScreenName(AccountSettings.this.getApplication(),"MyAccount/CloseAccount");
                new MaterialDialog.Builder(AccountSettings.this)
                        .title(AccountSettings.this.getString(R.string.notice))
                        .iconRes(R.drawable.ic_error)
                        .content(AccountSettings.this.getString(R.string.delete_account_msg))
                        .positiveText(AccountSettings.this.getString(R.string.yes))
                        .negativeText(R.string.cancel)
                        .dividerColorRes(R.color.fleck_text_active)
                        .positiveColorRes(R.color.fleck_text_active)
                        .negativeColorRes(R.color.fleck_text_inactive)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                RequestParams params = new RequestParams();
                                // cancel_account=1 is the only field sent. It goes to the same
                                // users endpoint that save uses for preferences.
                                params.put("cancel_account","1");

                                // Track the sign-out
                                ((ApplicationFleck) AccountSettings.this.getApplication()).sendMixPanelEvent("Sign Out of Account","","");
                                Utils.sendAnalyticsEvent(AccountSettings.this.getApplication(),"Account","Sign Out of Account","","");
                                invokeWS_CloseAccount(params);
                            }
                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                // Cancelling only dismisses the dialog; nothing is sent.
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        swActiveNotification = (Switch) findViewById(R.id.swActiveNotification);
        swActiveEmailNotification = (Switch) findViewById(R.id.swActiveEmailNotification);
        swActiveSmsNotification = (Switch) findViewById(R.id.swActiveSmsNotification);

        // Handling show/hide start screen
        swShowStartScreen = (Switch) findViewById(R.id.swShowStartScreen);
        // The preference stores the opposite of the switch. A checked switch means the start
        // screen is shown, so dont_show_start_screen is false.
        boolean dontShowStartScreen = appPreferences.getBoolean("dont_show_start_screen");
        swShowStartScreen.setChecked(!dontShowStartScreen);
        swShowStartScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Example: unchecking the switch stores dont_show_start_screen = true. This is
                // written straight to local preferences and never sent by save.
                appPreferences.setBoolean("dont_show_start_screen",!isChecked);
            }
        });

        // These defaults are applied before the stored JSON is read, and they stay if there is no
        // stored string or it fails to parse. The switch listeners are attached only after these
        // setChecked calls, so restoring state sends no analytics and calls no save.
        swActiveNotification.setChecked(true);
        push_notifications = true;
        swActiveEmailNotification.setChecked(true);
        swActiveSmsNotification.setChecked(true);
        push_email_notifications = true;
        push_sms_notifications = true;
        preferences = appPreferences.getString("ACCOUNT_PREFERENCES");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            from = extras.getString("from", "");
        }

        // A null or empty string skips restoring. All three switches then stay on and
        // payoutAmounts stays null.
        if (preferences != null && !preferences.equals("")) {
            Utils.log(preferences);
            try {
                JSONObject pref = new JSONObject(preferences);
                try {
                    // optBoolean returns the fallback true when the key is absent or cannot be
                    // read as a boolean. Notifications therefore count as on unless the stored
                    // value says false.
                    if (pref.optBoolean("push_notifications", true)) {
                        swActiveNotification.setChecked(true);
                        push_notifications = true;
                    } else {
                        swActiveNotification.setChecked(false);
                        push_notifications = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (pref.optBoolean("email_notifications", true)) {
                        swActiveEmailNotification.setChecked(true);
                        push_email_notifications = true;
                    } else {
                        swActiveEmailNotification.setChecked(false);
                        push_email_notifications = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (pref.optBoolean("sms_notifications", true)) {
                        swActiveSmsNotification.setChecked(true);
                        push_sms_notifications = true;
                    } else {
                        swActiveSmsNotification.setChecked(false);
                        push_sms_notifications = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // This local shadows the field but holds the same first code, matching the
                // spinner's initial selection.
                String currency = currencies[0];
                try{
                    // getJSONObject throws when min_amount_payout is missing, leaving
                    // payoutAmounts null. The catch then shows 0 for the first currency.
                    payoutAmounts = pref.getJSONObject("min_amount_payout");
                    String aux = payoutAmounts.getJSONObject(country).getString(currency);
                    if(aux.equals("")){
                        throw new Exception();
                    }
                    etPayoutAmount.setText(aux.split(":")[1]);
                    txtPayoutAmountCurrency.setText(currency);
                }catch (Exception e){
                    etPayoutAmount.setText("0");
                    txtPayoutAmountCurrency.setText(currency);
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Each switch change updates its flag, records an enabled or disabled analytics event, and
        // saves at once without closing the screen.
        swActiveNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    push_notifications = true;
                    // push notification enabled -> send Analytics event
                    Utils.sendAnalyticsEvent(AccountSettings.this.getApplication(),"Notification","pushNotificationEnabled","","");
                } else {
                    push_notifications = false;
                    // push notification disabled -> send Analytics event
                    Utils.sendAnalyticsEvent(AccountSettings.this.getApplication(),"Notification","pushNotificationDisabled","","");
                }
                save(false);
            }
        });
        swActiveEmailNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    push_email_notifications = true;
                    // email notification enabled -> send Analytics event
                    Utils.sendAnalyticsEvent(AccountSettings.this.getApplication(),"Notification","pushEmailNotificationEnabled","","");
                } else {
                    push_email_notifications = false;
                    // email notification disabled -> send Analytics event
                    Utils.sendAnalyticsEvent(AccountSettings.this.getApplication(),"Notification","pushEmailNotificationDisabled","","");
                }
                save(false);
            }
        });
        swActiveSmsNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    push_sms_notifications = true;
                    // sms notification enabled -> send Analytics event
                    Utils.sendAnalyticsEvent(AccountSettings.this.getApplication(),"Notification","pushSmsNotificationEnabled","","");
                } else {
                    push_sms_notifications = false;
                    // sms notification disabled -> send Analytics event
                    Utils.sendAnalyticsEvent(AccountSettings.this.getApplication(),"Notification","pushSmsNotificationDisabled","","");
                }
                save(false);
            }
        });
        // Metric changes save immediately, except the first callback, which comes from the
        // setSelection above.
        spMetrics.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The first selection comes from setSelection and is not saved
                if (!inicial_selection) {
                    save(false);
                } else
                    inicial_selection = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        main_container.setVisibility(View.VISIBLE);

        // Replaces any value taken from the launch extras above.
        from = appPreferences.getString("ACCOUNT_PROFILE"); // get account profile

        // Both payment sections are shown whatever the stored profile holds.
        layOwnerPayments.setVisibility(View.VISIBLE);
        layRenterPayments.setVisibility(View.VISIBLE);

        Utils.sendAnalyticsScreenName(getApplication(), "MyAccount/Settings");
    }

    /**
     * Called from onCreateOptionsMenu. Sets the back arrow as home indicator, icon and logo, then
     * ActionBarCenterTitle replaces the title with a centred custom view.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_previous_50);
        actionBar.setIcon(R.drawable.ic_action_previous_50);
        actionBar.setLogo(R.drawable.ic_action_previous_50);
        actionBar.setDisplayUseLogoEnabled(true);
        ActionBarCenterTitle(actionBar);
    }

    /**
     * Inflates action_bar_title, applies a font loaded from the assets folder to its MyTitle text,
     * and installs the view centred, hiding the default title. Any failure, such as a missing font
     * asset, is only logged and leaves whatever steps already ran in place.
     */
    public void ActionBarCenterTitle(ActionBar actionBar) {
        try {
            View viewActionBar = getLayoutInflater().inflate(
                    R.layout.action_bar_title, null);

            ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
            TextView MyTitle = (TextView) viewActionBar
                    .findViewById(R.id.MyTitle);

            Typeface face = Typeface.createFromAsset(getAssets(),
                    "fonts/Gotham-Medium.otf");
            MyTitle.setTypeface(face);

            actionBar.setCustomView(viewActionBar, params);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Replacing the icon with a transparent colour hides the arrow icon set by
            // restoreActionBar, leaving the home-as-up indicator.
            actionBar.setIcon(R.color.caldroid_transparent);
            actionBar.setHomeButtonEnabled(true);
            MyTitle.setText(getString(R.string.account_settings_title));

        } catch (Exception e) {
            Utils.log("" + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.close_only, menu);
        // Action bar setup runs each time the options menu is created.
        restoreActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Close saves and closes but still falls through to the superclass result. Home returns
        // true itself.
        if (id == R.id.action_close) {
            save(true);
        } else if (id == android.R.id.home) {
            save(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts params to /authapi/users and, when close is true, finishes the activity after a
     * successful response. Without a connection it only shows a snackbar and sends nothing, so the
     * screen stays open even when close is true.
     */
    public void invokeWS(RequestParams params, final boolean close) {
        if (!Utils.checkInternetConncetion(this)) {
            SnackbarManager.show(
                    Snackbar.with(getApplicationContext())
                            .text(getString(R.string.no_internet_connection))
                            .type(SnackbarType.MULTI_LINE)
                            .actionLabel(getString(R.string.ok))
                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                            .actionListener(new ActionClickListener() {

                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    snackbar.dismiss();
                                }
                            }), this);

        } else {
            MaterialProgressbar.show();
            AsyncHttpClient client = new AsyncHttpClient();
            // The one timestamp string feeds both X-wstimestamp and the X-wskeyhash digest, so the
            // two headers always match.
            final String timeStampHeader = Utils.getTimestamp().toString();
            client.addHeader("X-wsclient", "ANDROID");
            client.addHeader("X-wsclientversion", "1.2.8");
            client.addHeader("X-wstimestamp", timeStampHeader);
            client.addHeader("X-wskeyhash", Utils
                    .MD5(timeStampHeader
                            + "YOUR_WS_KEY_SALT"));
            client.addHeader("X-wsapikey",
                    "YOUR_WS_API_KEY");
            client.addHeader("Accept-Language",
                    ApplicationFleck.getDeviceLanguage());
            // Up to 3 retries with 3000 ms between them, and a 60 s timeout per attempt.
            client.setMaxRetriesAndTimeout(3, 3000);
            client.setTimeout(60 * 1000);
            // The bearer token comes from the stored TOKEN; when none is stored, just "bearer " is
            // sent.
            client.addHeader("Authorization",
                    "bearer " + appPreferences.getString("TOKEN", ""));

            client.post(getString(R.string.ws_url_base) + "/authapi/users",
                    params, new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              JSONObject response) {

                            try {
                                Utils.log(response.toString());
                                MaterialProgressbar.dismiss();

                                // Only a success with close set ends the screen; saves from
                                // switches and the metric spinner pass false and leave it open.
                                if(close){
                                    finish();
                                }
                            } catch (Exception e) {
                                MaterialProgressbar.dismiss();
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable throwable, JSONObject errorResponse) {
                            // Shows the server's message from the error body. A null body, or one
                            // Gson cannot map, throws and shows the generic server-error text
                            // instead.
                            super.onFailure(statusCode, headers, throwable,
                                    errorResponse);
                            MaterialProgressbar.dismiss();
                            try {
                                Gson gson = new GsonBuilder()
                                        .create();
                                generic_response r = gson.fromJson(
                                        errorResponse.toString(),
                                        generic_response.class);

                                SnackbarManager.show(
                                        Snackbar.with(getApplicationContext())
                                                .text(r.get_message())
                                                .type(SnackbarType.MULTI_LINE)
                                                .actionLabel(getString(R.string.ok))
                                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                                .actionListener(new ActionClickListener() {

                                                    @Override
                                                    public void onActionClicked(
                                                            Snackbar snackbar) {
                                                        snackbar.dismiss();
                                                    }
                                                }), AccountSettings.this);
                            } catch (Exception e) {
                                SnackbarManager.show(
                                        Snackbar.with(getApplicationContext())
                                                .text(getString(R.string.internal_error_server))
                                                .type(SnackbarType.MULTI_LINE)
                                                .actionLabel(getString(R.string.ok))
                                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                                .actionListener(new ActionClickListener() {

                                                    @Override
                                                    public void onActionClicked(
                                                            Snackbar snackbar) {
                                                        snackbar.dismiss();
                                                    }
                                                }), AccountSettings.this);
                            }
                            // A 401 also clears the session, reports Status=canceled with
                            // RESULT_OK to the caller and restarts at RootActivity. Other codes
                            // leave the user on this screen.
                            if(statusCode == 401){
                                // Close session
                                appPreferences.logout();
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("Status","canceled");
                                setResult(Activity.RESULT_OK,returnIntent);
                                closeSession();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              String responseString, Throwable throwable) {
                            // Error bodies that are plain text or a JSON array only show the
                            // generic error; the screen stays open and the session is kept.
                            super.onFailure(statusCode, headers, responseString,
                                    throwable);
                            MaterialProgressbar.dismiss();
                            SnackbarManager.show(
                                    Snackbar.with(getApplicationContext())
                                            .text(getString(R.string.internal_error_server))
                                            .type(SnackbarType.MULTI_LINE)
                                            .actionLabel(getString(R.string.ok))
                                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                            .actionListener(new ActionClickListener() {

                                                @Override
                                                public void onActionClicked(
                                                        Snackbar snackbar) {
                                                    snackbar.dismiss();
                                                }
                                            }), AccountSettings.this);

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable throwable, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, throwable,
                                    errorResponse);
                            MaterialProgressbar.dismiss();
                            SnackbarManager.show(
                                    Snackbar.with(getApplicationContext())
                                            .text(getString(R.string.internal_error_server))
                                            .type(SnackbarType.MULTI_LINE)
                                            .actionLabel(getString(R.string.ok))
                                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                            .actionListener(new ActionClickListener() {

                                                @Override
                                                public void onActionClicked(
                                                        Snackbar snackbar) {
                                                    snackbar.dismiss();
                                                }
                                            }), AccountSettings.this);
                        }
                    });

        }

    }

    /**
     * Posts params to /authapi/users with the same headers as invokeWS. On success or on any of
     * the three failure kinds, it clears the local session, returns Status=canceled with RESULT_OK
     * and restarts at RootActivity; only a JSON error body shows a message first. With no
     * connection it shows a snackbar and the session is kept.
     */
    public void invokeWS_CloseAccount(RequestParams params) {
        if (!Utils.checkInternetConncetion(this)) {
            SnackbarManager.show(
                    Snackbar.with(getApplicationContext())
                            .text(getString(R.string.no_internet_connection))
                            .type(SnackbarType.MULTI_LINE)
                            .actionLabel(getString(R.string.ok))
                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                            .actionListener(new ActionClickListener() {

                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    snackbar.dismiss();
                                }
                            }), this);

        } else {
            MaterialProgressbar.show();
            AsyncHttpClient client = new AsyncHttpClient();
            final String timeStampHeader = Utils.getTimestamp().toString();
            client.addHeader("X-wsclient", "ANDROID");
            client.addHeader("X-wsclientversion", "1.2.8");
            client.addHeader("X-wstimestamp", timeStampHeader);
            client.addHeader("X-wskeyhash", Utils
                    .MD5(timeStampHeader
                            + "YOUR_WS_KEY_SALT"));
            client.addHeader("X-wsapikey",
                    "YOUR_WS_API_KEY");
            client.addHeader("Accept-Language",
                    ApplicationFleck.getDeviceLanguage());
            client.setMaxRetriesAndTimeout(3, 3000);
            client.setTimeout(60 * 1000);
            client.addHeader("Authorization",
                    "bearer " + appPreferences.getString("TOKEN", ""));

            client.post(getString(R.string.ws_url_base) + "/authapi/users",
                    params, new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              JSONObject response) {

                            // The catch repeats the same sequence, so an exception part-way still
                            // attempts the logout, the result and the restart.
                            try {
                                MaterialProgressbar.dismiss();
                                // Close session
                                appPreferences.logout();
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("Status", "canceled");
                                setResult(Activity.RESULT_OK,returnIntent);
                                closeSession();
                            } catch (Exception e) {
                                e.printStackTrace();
                                MaterialProgressbar.dismiss();
                                // Close session
                                appPreferences.logout();
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("Status", "canceled");
                                setResult(Activity.RESULT_OK, returnIntent);
                                closeSession();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable,
                                    errorResponse);
                            MaterialProgressbar.dismiss();
                            // The message is queued first; the session is then ended below for
                            // every status code, not only 401 as in invokeWS.
                            try {
                                Gson gson = new GsonBuilder()
                                        .create();
                                generic_response r = gson.fromJson(
                                        errorResponse.toString(),
                                        generic_response.class);

                                SnackbarManager.show(
                                        Snackbar.with(getApplicationContext())
                                                .text(r.get_message())
                                                .type(SnackbarType.MULTI_LINE)
                                                .actionLabel(getString(R.string.ok))
                                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                                .actionListener(new ActionClickListener() {

                                                    @Override
                                                    public void onActionClicked(
                                                            Snackbar snackbar) {
                                                        snackbar.dismiss();
                                                    }
                                                }), AccountSettings.this);
                            } catch (Exception e) {
                                SnackbarManager.show(
                                        Snackbar.with(getApplicationContext())
                                                .text(getString(R.string.internal_error_server))
                                                .type(SnackbarType.MULTI_LINE)
                                                .actionLabel(getString(R.string.ok))
                                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                                .actionListener(new ActionClickListener() {

                                                    @Override
                                                    public void onActionClicked(
                                                            Snackbar snackbar) {
                                                        snackbar.dismiss();
                                                    }
                                                }), AccountSettings.this);
                            }
                            // Close session
                            appPreferences.logout();
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("Status","canceled");
                            setResult(Activity.RESULT_OK, returnIntent);
                            closeSession();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString,
                                    throwable);
                            MaterialProgressbar.dismiss();
                            // Close session
                            appPreferences.logout();
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("Status","canceled");
                            setResult(Activity.RESULT_OK, returnIntent);
                            closeSession();

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable throwable, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, throwable,
                                    errorResponse);
                            MaterialProgressbar.dismiss();
                            // Close session
                            appPreferences.logout();
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("Status",
                                    "canceled");
                            setResult(Activity.RESULT_OK, returnIntent);
                            closeSession();
                        }
                    });

        }

    }

    /**
     * Returns the index of the stored ACCOUNT_METRICS code in metris_key; if it equals
     * metris_key[2], the result is 2. No match, including an unset value, gives 0, the first
     * entry. The stored value is read again on each loop pass and the first match wins.
     */
    public int getValuePos() {
        int value = 0;
        for (int i = 0; i < metris_key.length; i++) {
            if (metris_key[i].equals(appPreferences.getString("ACCOUNT_METRICS"))) {
                value = i;
                break;
            }
        }
        return value;
    }

    /**
     * Tries to parse amount as a float, printing a parse failure to the log. save goes on only
     * when this returns true.
     */
    public boolean chekPayoutAmount(String amount) {
        try {
            float number = Float.parseFloat(amount);
        }
        catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling applies to views inflated
        // in this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Back does not call super. It saves with close=true, so the activity finishes only when
     * invokeWS gets a success response; offline or after a server error the user stays on the
     * screen.
     */
    @Override
    public void onBackPressed() {
        save(true);
    }

    /**
     * Builds the full preferences JSON from the stored string plus the current screen state, posts
     * it through invokeWS, then writes the metric code, a yes/no push flag and the same JSON to
     * local preferences. The local writes follow the call to invokeWS immediately; they neither
     * wait for nor depend on the server's answer.
     */
    public void save(boolean close){

        boolean chekPayoutAmount = chekPayoutAmount(etPayoutAmount.getText().toString());
        try {
            if (chekPayoutAmount) {

                // An empty stored preferences string starts from an empty object. If it is not
                // valid JSON, this throws and the outer catch skips the rest of the method. No
                // request is sent and the screen does not close.
                JSONObject pref = (preferences == null || preferences.equals(""))
                        ? new JSONObject() : new JSONObject(preferences);
                Utils.log("Pre. Preferences: " + preferences);
                try {
                    pref.remove("push_notifications");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pref.put("push_notifications", push_notifications);
                try {
                    pref.remove("email_notifications");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pref.put("email_notifications", push_email_notifications);
                try {
                    pref.remove("sms_notifications");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pref.put("sms_notifications", push_sms_notifications);
                try {
                    pref.remove("metrics");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // If the spinner has no valid selection, the index lookup throws and "mi" is
                    // stored instead.
                    pref.put("metrics", metris_key[spMetrics.getSelectedItemPosition()]);
                } catch (Exception e) {
                    pref.put("metrics", "mi");
                    e.printStackTrace();
                }


                // Records the current field text under the selected currency, as the currency
                // listener does on a switch; currency EUR and text 25 store "EUR:25". A null
                // payoutAmounts makes this throw silently, and nothing is recorded.
                try {
                    JSONObject ctry;
                    try {
                        ctry = payoutAmounts.getJSONObject(country);
                    }catch(Exception e){
                        ctry = new JSONObject();
                        payoutAmounts.put(country, ctry);
                    }
                    ctry.put(currency, currency+":"+etPayoutAmount.getText().toString());
                }catch(Exception e){
                    // Nothing
                }

                try {
                    // The whole nested object is written back, including amounts kept for other
                    // countries and currencies.
                    pref.put("min_amount_payout", payoutAmounts);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //Send WS
                RequestParams params = new RequestParams();
                // The server receives one form field, preferences, holding the serialized JSON.
                params.put("preferences", pref.toString());

                // invokeWS returns before the response. With close true, the finish happens later
                // in its success callback.
                invokeWS(params, close);

                // Update Local Pref.
                appPreferences.setString("ACCOUNT_METRICS", metris_key[spMetrics.getSelectedItemPosition()]);

                // ACCOUNT_PUSH_NOTIFICAIONS holds "yes" or "no" as text and reflects only the push
                // switch, not email or SMS.
                if (push_notifications) {
                    appPreferences.setString("ACCOUNT_PUSH_NOTIFICAIONS", "yes");

                } else {
                    appPreferences.setString("ACCOUNT_PUSH_NOTIFICAIONS", "no");
                }

                // The preferences field itself is not updated, so the next save again starts from
                // the string read in onCreate. The keys this method sets are rewritten on every
                // save, so they stay current.
                appPreferences.setString("ACCOUNT_PREFERENCES",
                        pref.toString());
                Utils.log("Pos. Preferences: " + pref.toString());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts to /authapi/logout and, on every outcome, clears the local session and restarts at
     * RootActivity through closeSession. There is no connection check, so the progress dialog is
     * shown and the request is attempted even offline.
     */
    public void invokeWS_LogOut() {
        MaterialProgressbar.show();
        final RequestParams params = new RequestParams();

        // Token for push notification
        if (appPreferences != null) {
            // Only a non-empty stored registration_id adds extra_data: a JSON string of the form
            // {"gcm": {"prev_token": "<id>"}} built by concatenation.
            if (!appPreferences.getString("registration_id", "").equals("")) {
                String gcm_token = "{\"gcm\": {\"prev_token\": \""
                        + appPreferences.getString("registration_id", "")
                        + "\"}}";
                params.put("extra_data", gcm_token);
            }
        }

        // prepare WS request
        AsyncHttpClient client = new AsyncHttpClient();
        final String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash",
                Utils.MD5(timeStampHeader
                        + "YOUR_WS_KEY_SALT"));
        client.addHeader("X-wsapikey",
                "YOUR_WS_API_KEY");
        client.addHeader("Accept-Language",
                ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60 * 1000);
        client.addHeader("Authorization",
                "bearer " + appPreferences.getString("TOKEN", ""));

        // do WS request/call
        client.post(getString(R.string.ws_url_base) + "/authapi/logout",
                params, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {

                        // The empty catch lets a failure in logout or dismiss still reach
                        // closeSession.
                        try {
                            // Close session
                            appPreferences.logout();
                            MaterialProgressbar.dismiss();
                        } catch (Exception e) {
                        }
                        closeSession();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        // A JSON error body shows the server message, or the generic error if it
                        // cannot be mapped, before the session is ended below.
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        try {
                            Gson gson = new GsonBuilder()
                                    .create();
                            generic_response r = gson.fromJson(
                                    errorResponse.toString(),
                                    generic_response.class);

                            SnackbarManager.show(
                                    Snackbar.with(getApplicationContext())
                                            .text(r.get_message())
                                            .type(SnackbarType.MULTI_LINE)
                                            .actionLabel(getString(R.string.ok))
                                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                            .actionListener(new ActionClickListener() {

                                                @Override
                                                public void onActionClicked(
                                                        Snackbar snackbar) {
                                                    snackbar.dismiss();
                                                }
                                            }), AccountSettings.this);
                        } catch (Exception e) {
                            SnackbarManager.show(
                                    Snackbar.with(getApplicationContext())
                                            .text(getString(R.string.internal_error_server))
                                            .type(SnackbarType.MULTI_LINE)
                                            .actionLabel(getString(R.string.ok))
                                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                            .actionListener(new ActionClickListener() {

                                                @Override
                                                public void onActionClicked(
                                                        Snackbar snackbar) {
                                                    snackbar.dismiss();
                                                }
                                            }), AccountSettings.this);
                        }
                        // After any message, the session is cleared and the screen restarted for
                        // every JSON error status.
                        MaterialProgressbar.dismiss();
                        appPreferences.logout();
                        closeSession();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                        // Plain-text and JSON-array failures skip the message and go straight to
                        // ending the session.
                        MaterialProgressbar.dismiss();
                        // Close session
                        appPreferences.logout();
                        closeSession();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        MaterialProgressbar.dismiss();
                        // Close session
                        appPreferences.logout();
                        Intent returnIntent = new Intent();
                        closeSession();
                    }
                });

    }

    /**
     * Starts RootActivity with NEW_TASK, CLEAR_TOP and CLEAR_TASK, so it replaces the whole task
     * as its only activity, then finishes this one. Callers clear stored credentials through
     * appPreferences.logout before calling it.
     */
    public void closeSession() {
        Intent intent = new Intent(this, RootActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
