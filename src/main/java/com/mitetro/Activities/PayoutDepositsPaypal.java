/*
 * Lets the user view, set or remove one payout method of the carrier sent as "paypal", talking to
 * the payments web service through loopj async clients. onCreate reads ptype and country from the
 * intent and closes at once if either is empty; otherwise it fetches the methods list. The fetch's
 * success handler keeps the first entry whose ptype is one of the three known kinds in payment.
 * That field then decides whether a save posts to the collection or to the method's own path, and
 * whether delete has an id. Each request shows the shared progress dialog first and each handler
 * dismisses it. JSON error bodies go to showError, which also ends the session on a 401.
 */
package com.mitetro.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.PaymentDepositsPaypal;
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

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Screen to view, create, update or delete the user's PayPal payout method (extras ptype, one of
 * PAYPAL_EMAIL, PAYPAL_PHONE or PAYPAL_ID, and country). The account is named by one identifier,
 * whose kind picks the ptype that is saved. The form locks once the method is APPROVED.
 */
public class PayoutDepositsPaypal
        extends AppCompatActivity {
    /**
     * Holds the bearer token read by getClient, and is cleared by showError on a 401.
     */
    private AppPreferences appPreferences;

    /**
     * Hidden when a fetch fails with any code but 400, so only the reload view shows, and made
     * visible after a successful fetch.
     */
    private ScrollView main_container;
    /**
     * Built non-cancelable so the user cannot dismiss it while a request runs. Every response path
     * dismisses it.
     */
    private MaterialDialog MaterialProgressbar;

    private Spinner spIdentifierType;
    private EditText etIdentifier;

    /**
     * Parallel arrays: paypal_ptypes holds the ptypes sent to the server, and paypal_ptypes_texts
     * the labels shown in the spinner.
     */
    private final String[] paypal_ptypes = {"PAYPAL_EMAIL", "PAYPAL_PHONE", "PAYPAL_ID"};
    /**
     * Filled in onCreate because getString needs the activity's resources; its order must match
     * paypal_ptypes, since one spinner position indexes both arrays.
     */
    private String[] paypal_ptypes_texts;

    private TextView txtStatus;

    private Button btnSave;

    /**
     * Reload view, shown in place of main_container after a failed fetch and hidden again when
     * btnReload is tapped.
     */
    private LinearLayout errorContainer;
    private ImageView btnReload;

    /**
     * The loaded PayPal method, or null while the user has none.
     */
    private PaymentDepositsPaypal._dataEntity payment;

    /**
     * Shown as the text of the custom action bar title by ActionBarCenterTitle.
     */
    private String title;

    /**
     * Read from the intent extras; both are sent with the fetch, and country with every save.
     */
    private String ptype   = "";
    private String country = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("PayoutDepositsPaypal.onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_payment_deposits_paypal);

        appPreferences = new AppPreferences(this);

        title = getString(R.string.payout_paypal_title);

        main_container = (ScrollView)findViewById(R.id.main_container);

        txtStatus = (TextView)findViewById(R.id.txtStatus);
        spIdentifierType = (Spinner)findViewById(R.id.spIdentifierType);
        etIdentifier = (EditText)findViewById(R.id.etIdentifier);

        errorContainer = (LinearLayout)findViewById(R.id.error_container);
        btnReload = (ImageView)findViewById(R.id.btnReload);

        // Built once and reused by every request; each web-service call shows it before sending.
        MaterialProgressbar = new MaterialDialog.Builder(this).content(getString(R.string.loading_text))
                                                              .cancelable(false).progress(true, 0).build();
        btnSave = (Button)findViewById(R.id.btnSave);

        // Labels in the same order as paypal_ptypes, so spinner position n stands for ptype
        // paypal_ptypes[n], e.g. position 1 is PAYPAL_PHONE.
        paypal_ptypes_texts = new String[]{
                getString(R.string.payout_paypal_email),
                getString(R.string.payout_paypal_phone),
                getString(R.string.payout_paypal_id)};

        ArrayAdapter<String> spinnerArrayTypeAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, paypal_ptypes_texts);
        spinnerArrayTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spIdentifierType.setAdapter(spinnerArrayTypeAdapter);
        // Retunes the identifier field whenever the chosen kind changes, so keyboard and hint
        // follow the spinner.
        spIdentifierType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setIdentifierInput(paypal_ptypes[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // this will reload the failed request
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden before the retry; a failed retry shows it again.
                errorContainer.setVisibility(View.GONE);

                // Same parameters as the first fetch in onCreate, built from the ptype and country
                // kept in the fields.
                RequestParams params = new RequestParams();
                params.put("ptype", ptype);
                params.put("country", country);

                invokeWS_getPaymentsDeposits(params);
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation comes first: savePayment runs only when the identifier fits the
                // selected kind.
                if (canSentPayment()) {
                    savePayment();
                }
            }
        });

        //Get Bundle
        Bundle extras = getIntent().getExtras();
        // Missing extras leave both fields at their empty defaults, which the next check treats
        // like empty values.
        if (extras != null) {
            ptype = extras.getString("ptype", "");
            country = extras.getString("country", "");
        }
        // Without a ptype or a country nothing can be fetched or saved, so the screen closes
        // before any request; the return keeps the rest of onCreate from running.
        if (ptype.equals("") || country.equals("")) {
            finish();
            return;
        }
        Utils.log("ptype: " + ptype + "  -  country: " + country);

        // The identifier kind starts as the one the payout list asked for.
        int index = Arrays.asList(paypal_ptypes).indexOf(ptype);
        // indexOf gives -1 for a ptype outside the three kinds, so the spinner falls back to
        // position 0, the email kind.
        spIdentifierType.setSelection(index >= 0 ? index : 0);

        RequestParams params = new RequestParams();
        params.put("ptype", ptype);
        params.put("country", country);

        // The form is filled only when this fetch answers; until then the progress dialog is
        // shown.
        invokeWS_getPaymentsDeposits(params);

        // Analytics SCREEN
        Utils.sendAnalyticsScreenName(getApplication(), "MyAccount/Settings/PaymentDeposits");
    }

    /**
     * Matches the keyboard and hint of the identifier field to its kind.
     */
    private void setIdentifierInput(String type) {
        // Any type other than the email and phone kinds, PAYPAL_ID included, gets plain text
        // input.
        switch (type) {
            case "PAYPAL_EMAIL":
                etIdentifier.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                etIdentifier.setHint(R.string.payout_paypal_email);
                break;
            case "PAYPAL_PHONE":
                etIdentifier.setInputType(InputType.TYPE_CLASS_PHONE);
                etIdentifier.setHint(R.string.payout_paypal_phone);
                break;
            default:
                etIdentifier.setInputType(InputType.TYPE_CLASS_TEXT);
                etIdentifier.setHint(R.string.payout_paypal_id);
                break;
        }
    }

    /**
     * Shows a toast when the identifier does not fit its kind and returns false.
     */
    public boolean canSentPayment() {
        // Trimmed, so an identifier of only spaces counts as empty and is rejected.
        String identifier = etIdentifier.getText().toString().trim();
        // The kind comes from the spinner, not from the ptype extra, so the user may switch kinds
        // before saving.
        String type = paypal_ptypes[spIdentifierType.getSelectedItemPosition()];

        // Only email and phone are checked, against the platform Patterns regexes; a PAYPAL_ID
        // passes with any non-empty text. Example: kind PAYPAL_EMAIL and text "abc" fails the
        // email pattern, so the toast shows and nothing is sent.
        if (identifier.equals("")
                || (type.equals("PAYPAL_EMAIL") && !Patterns.EMAIL_ADDRESS.matcher(identifier).matches())
                || (type.equals("PAYPAL_PHONE") && !Patterns.PHONE.matcher(identifier).matches())) {
            Toast.makeText(this, getString(R.string.payout_identifier_not_valid), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Sends the identifier as extra_data {"identifier": ...} with the ptype of its kind.
     */
    private void savePayment() {
        try {
            // The identifier is wrapped in a JSON object and sent as a single string parameter.
            JSONObject eData = new JSONObject();
            eData.put("identifier", etIdentifier.getText().toString().trim());

            RequestParams params = new RequestParams();
            params.put("carrier", "paypal");
            params.put("country", country);
            // The ptype sent is the spinner's current kind, which may differ from the ptype extra
            // used for the fetch.
            params.put("ptype", paypal_ptypes[spIdentifierType.getSelectedItemPosition()]);
            params.put("extra_data", eData.toString());

            invokeWS_AddPaymentsDeposits(params);
        }
        catch (Exception  ex) {
            // Any exception here means no request is sent; it is only printed.
            ex.printStackTrace();
        }
    }

    /**
     * Builds a new client for each request, with the client, version, timestamp and hash headers,
     * the device language and the stored bearer token. The hash is the MD5 of the timestamp joined
     * to a constant string, so each client carries a matching pair. Up to 3 retries with a 3000 ms
     * pause between them, and a 60000 ms timeout.
     */
    private AsyncHttpClient getClient() {
        AsyncHttpClient client = new AsyncHttpClient();

        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient",        "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp",     timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "WS_SECRET_KEY_PLACEHOLDER"));
        client.addHeader("X-wsapikey", "WS_API_KEY_PLACEHOLDER");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        return client;
    }

    /**
     * Deletes the method with the given id, then closes the screen on success.
     */
    public void invokeWS_DeletePaymentsDeposits(String id) {
        // Blocks the screen until one of the handlers below dismisses it.
        MaterialProgressbar.show();

        // The id is appended to the path as is, e.g. id 42 gives the base URL plus
        // /payments/methods/42.
        getClient().delete(getString(R.string.ws_url_base) + "/payments/methods/" + id, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    MaterialProgressbar.dismiss();
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(response.toString(), generic_response.class);
                    Toast.makeText(getApplicationContext(), r.get_message(), Toast.LENGTH_LONG).show();
                    // Closes the screen only after a successful parse; if parsing the reply
                    // throws, the catch logs it and the screen stays open.
                    finish();
                }
                catch (Exception ex) {
                    Utils.log("Error: " + ex.toString());
                }
            }

            // A JSON error body goes through showError, which can also end the session on a 401;
            // text or array bodies only get the generic server error.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                showError(statusCode, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                MaterialProgressbar.dismiss();
                showMessage(getString(R.string.internal_error_server));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                showMessage(getString(R.string.internal_error_server));
            }
        });
    }

    /// post /payments/methods
    public void invokeWS_AddPaymentsDeposits(RequestParams params) {
        // With a loaded method the post goes to its own path, otherwise to the collection.
        String id = "";
        if (payment != null && payment.getId() != null && !payment.getId().equals("")) {
            // Example: a loaded method with id 42 makes the post go to /payments/methods/42, while
            // no loaded method posts to /payments/methods.
            id = "/" + payment.getId();
        }

        MaterialProgressbar.show();

        getClient().post(getString(R.string.ws_url_base) + "/payments/methods" + id, params
                , new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            MaterialProgressbar.dismiss();
                            Gson gson = new GsonBuilder().create();
                            generic_response r = gson.fromJson(response.toString(), generic_response.class);

                            Utils.log("response onSuccess add: " + response);

                            Toast.makeText(getApplicationContext(), r.get_message(), Toast.LENGTH_LONG).show();

                            // Mix Panel
                            ((ApplicationFleck) getApplication()).sendMixPanelEvent("Set Payout Method", "Method", "PayPal");
                            // Analytics
                            Utils.sendAnalyticsEvent(getApplication(), "Payout", "Set Payout Method", "Method", "PayPal");
                        }
                        catch (Exception ex) {
                            Utils.log("Error: " + ex.toString());
                        }
                        // Outside the try, so the screen closes on any successful JSON reply, even
                        // if parsing it or sending the events fails.
                        finish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        MaterialProgressbar.dismiss();
                        showError(statusCode, errorResponse);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        MaterialProgressbar.dismiss();
                        showMessage(getString(R.string.internal_error_server));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        MaterialProgressbar.dismiss();
                        showMessage(getString(R.string.internal_error_server));
                    }
                });
    }

    /**
     * Fetches the user's payout methods for ptype and country and fills the form from the PayPal
     * one, if any.
     */
    public void invokeWS_getPaymentsDeposits(RequestParams params) {

        MaterialProgressbar.show();

        getClient().get(getString(R.string.ws_url_base) + "/payments/methods", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            MaterialProgressbar.dismiss();

                            Gson gson = new GsonBuilder().create();
                            // Gson fills the bean from the response; a reply it cannot parse
                            // throws into the catch below, which shows the reload view.
                            PaymentDepositsPaypal deposits = gson.fromJson(response.toString(), PaymentDepositsPaypal.class);

                            // The user has at most one PayPal method, of any of the three kinds.
                            payment = null;
                            // The first entry whose ptype is one of the three kinds wins; entries
                            // with other ptypes are skipped.
                            for (PaymentDepositsPaypal._dataEntity item : deposits.get_data()) {
                                if (Arrays.asList(paypal_ptypes).contains(item.getPtype())) {
                                    payment = item;
                                    break;
                                }
                            }

                            if (payment != null) {
                                // A non-empty status shows the server's status_detail text; a null
                                // or empty status shows the pending label.
                                if (payment.getStatus() != null && !payment.getStatus().equals("")) {
                                    txtStatus.setText(getString(R.string.payment_status) + ": " + payment.getStatus_detail());
                                }
                                else {
                                    txtStatus.setText(getString(R.string.payment_status) + ": " + getString(R.string.PENDING));
                                }

                                // Never -1 here, because payment was chosen only when its ptype is
                                // in paypal_ptypes.
                                int index = Arrays.asList(paypal_ptypes).indexOf(payment.getPtype());
                                spIdentifierType.setSelection(index);
                                // Also called directly, so the field matches the loaded kind
                                // without relying on the spinner listener.
                                setIdentifierInput(payment.getPtype());

                                // A missing extra_data or identifier leaves the field as it was.
                                if (payment.getExtra_data() != null && payment.getExtra_data().getIdentifier() != null) {
                                    etIdentifier.setText(payment.getExtra_data().getIdentifier());
                                }

                                // An approved method cannot be changed any more.
                                enableComponents(payment.getStatus() == null || !payment.getStatus().equals("APPROVED"));
                            }
                            else {
                                // DOESN'T HAVE A PAYMENT METHOD
                                txtStatus.setText(getString(R.string.payment_status) + ": " + getString(R.string.PENDING));
                                // No saved method yet, so the form is open for a first entry, and
                                // a save will post to the collection path.
                                enableComponents(true);
                            }

                            // Reached only when parsing and filling the form both succeeded.
                            main_container.setVisibility(View.VISIBLE);
                        } catch (Exception ex) {
                            // Any exception while parsing or filling swaps the form for the reload
                            // view.
                            MaterialProgressbar.dismiss();
                            main_container.setVisibility(View.GONE);
                            errorContainer.setVisibility(View.VISIBLE);
                            Utils.log("Error: " + ex.getMessage());
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        MaterialProgressbar.dismiss();
                        // A 400 only shows the server's message and keeps the form. Any other code
                        // hides the form and shows the reload view.
                        if (statusCode != 400) {
                            main_container.setVisibility(View.GONE);
                            errorContainer.setVisibility(View.VISIBLE);
                        }
                        // showError runs for every code, 400 included, and closes the screen on a
                        // 401.
                        showError(statusCode, errorResponse);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        MaterialProgressbar.dismiss();
                        // Unlike the JSON case, a 400 with a text or array body changes nothing on
                        // screen and shows no message.
                        if (statusCode != 400) {
                            main_container.setVisibility(View.GONE);
                            errorContainer.setVisibility(View.VISIBLE);
                            showMessage(getString(R.string.internal_error_server));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        MaterialProgressbar.dismiss();
                        if (statusCode != 400) {
                            main_container.setVisibility(View.GONE);
                            errorContainer.setVisibility(View.VISIBLE);
                            showMessage(getString(R.string.internal_error_server));
                        }
                    }
                });
    }

    /**
     * Shows the server's _message. A 401 means the token expired: the session is cleared and the
     * screen closes with "Status" = "canceled", as in the other payout screens.
     */
    private void showError(int statusCode, JSONObject errorResponse) {
        // The error body is parsed for its message; a null or unparseable body throws into the
        // catch, so only the log is written, but the 401 check below still runs.
        try {
            Gson gson = new GsonBuilder().create();
            generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
            showMessage(r.get_message());
        }
        catch (Exception ex) {
            Utils.log("Error: " + ex.toString());
        }

        // Runs after the message, so the snackbar is shown before the screen closes.
        if (statusCode==401){
            appPreferences.logout();

            Intent returnIntent = new Intent();
            returnIntent.putExtra("Status", "canceled");
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Shows text in a multi-line snackbar that stays until the user taps the OK action, attached
     * to this activity.
     */
    private void showMessage(String text) {
        SnackbarManager.show(
                Snackbar.with(getApplicationContext())
                        .text(text)
                        .type(SnackbarType.MULTI_LINE).actionLabel(getString(R.string.ok))
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        })
                , PayoutDepositsPaypal.this);
    }

    /**
     * Locks or unlocks all inputs together. The save button is shown only while editing is
     * allowed.
     */
    private void enableComponents(boolean isEnabled) {
        spIdentifierType.setEnabled(isEnabled);
        etIdentifier.setEnabled(isEnabled);

        // Hiding the button, rather than disabling it, removes the only way to save while the
        // method is locked.
        if (!isEnabled) {
            btnSave.setVisibility(View.GONE);
        }
        else {
            btnSave.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from onCreateOptionsMenu, so the action bar is styled once the menu is built;
     * ActionBarCenterTitle then replaces the default title with a centred custom view.
     */
    public void restoreActionBar() {
        ActionBar actionBar = (ActionBar)getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_previous_50);
        actionBar.setIcon(R.drawable.ic_action_previous_50);
        actionBar.setLogo(R.drawable.ic_action_previous_50);
        actionBar.setDisplayUseLogoEnabled(true);
        ActionBarCenterTitle(actionBar);
    }

    /**
     * Inflates the custom title view, sets its font from assets and its text from title, and hides
     * the default title. Any exception, e.g. a missing font asset, skips the remaining steps and
     * is only logged.
     */
    public void ActionBarCenterTitle(ActionBar mActionBar) {
        try {
            View mCustomView = getLayoutInflater().inflate(R.layout.action_bar_title, null);
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
            TextView MyTitle = (TextView) mCustomView.findViewById(R.id.MyTitle);
            Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
            MyTitle.setTypeface(face);
            mActionBar.setCustomView(mCustomView, layout);
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            // Sets a transparent colour resource as the icon, replacing the arrow icon set in
            // restoreActionBar.
            mActionBar.setIcon(R.color.caldroid_transparent);
            mActionBar.setHomeButtonEnabled(true);
            MyTitle.setText(title);
        } catch (Exception e) {
            Utils.log("" + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu holds only a delete action, handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.delete_only, menu);
        restoreActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_delete) {
            // Delete needs the id of a loaded method; with none, only a toast shows and no request
            // is sent.
            if (payment == null || payment.getId() == null || payment.getId().equals("")) {
                Toast.makeText(getApplicationContext(), getString(R.string.nothing_delete), Toast.LENGTH_LONG).show();
            }
            else {
                invokeWS_DeletePaymentsDeposits(payment.getId());
            }
            // Returning true marks the item as handled in both branches.
            return true;
        }
        else if (id == android.R.id.home) {
            // The home arrow closes the screen without setting a result.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font settings apply to this screen's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
