/*
 * A screen where the user enters, views or removes one bank payout method for the ptype and
 * country passed in the launching Intent. On start it loads any existing method from the web
 * service with a GET and fills the form from the first entry. The Save button validates the fields
 * and POSTs them as a JSON extra_data string. The delete menu item sends a DELETE for the stored
 * id. All three requests share the same headers, token and progress dialog. Their callbacks update
 * the payment field, lock or unlock the form, or close the activity, and an HTTP 401 on any of
 * them logs the user out.
 */
package com.mitetro.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.mitetro.Beans.PaymentDepositsFleck;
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

public class PayoutDepositsFleck
        extends AppCompatActivity {
    /**
     * Gives the bearer token read under "TOKEN" for every request, and is used to log out when the
     * server answers 401.
     */
    private AppPreferences appPreferences;

    /**
     * Holds the whole form; load errors hide it and show errorContainer so the reload button can
     * be reached.
     */
    private ScrollView main_container;
    /**
     * One non-cancelable, indeterminate progress dialog shared by all three requests. Each request
     * shows it before sending, and each callback path dismisses it.
     */
    private MaterialDialog MaterialProgressbar;

    private EditText etFirstName;
    private EditText etLastName;
    private EditText etBankName;
    /**
     * A Spinner despite the et prefix; its position indexes into fleckbank_class to pick the
     * account_class value that is sent.
     */
    private Spinner  etClass;
    private EditText etAccount;

    /**
     * Values sent to and compared with the server, parallel by index to fleckbank_class_texts,
     * which the spinner displays.
     */
    String[] fleckbank_class;
    String[] fleckbank_class_texts;

    private TextView txtStatus;

    private Button btnSave;

    private LinearLayout errorContainer;
    private ImageView btnReload;

    /**
     * The last method loaded by GET or returned by a successful POST. A non-empty id in its first
     * data entry makes saving go to /payments/methods/{id} and enables delete; null means nothing
     * is known yet.
     */
    private PaymentDepositsFleck payment;

    /**
     * Set in onCreate and read later by ActionBarCenterTitle, which runs from onCreateOptionsMenu,
     * so it must be set before the menu is built.
     */
    private String title;

    /**
     * Both come from the Intent extras and are reused by the initial load, the reload button and
     * every save; empty means the load is skipped.
     */
    private String ptype   = "";
    private String country = "";

    /**
     * Built over the display texts only, so the spinner's selected position is the one link back
     * to fleckbank_class.
     */
    ArrayAdapter<String> spinnerArrayClassAdapter;


    /**
     * Wires views and listeners first, then starts the load, then fills the spinner. The load is
     * asynchronous, so its callback runs after the adapter below is set, and setSelection from the
     * response works.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("PayoutDepositsSynapsepay.onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_payment_deposits_fleck);

        appPreferences = new AppPreferences(this);

        title = getString(R.string.bank_transfer);

        main_container = (ScrollView)findViewById(R.id.main_container);

        txtStatus = (TextView)findViewById(R.id.txtStatus);
        etFirstName = (EditText)findViewById(R.id.etFirstName);
        etLastName = (EditText)findViewById(R.id.etLastName);
        etBankName = (EditText)findViewById(R.id.etBankName);
        etClass = (Spinner)findViewById(R.id.etClass);
        etAccount = (EditText)findViewById(R.id.etAccount);

        errorContainer = (LinearLayout)findViewById(R.id.error_container);
        btnReload = (ImageView)findViewById(R.id.btnReload);

        // cancelable(false) keeps the user from dismissing the dialog by hand; only a request
        // callback closes it.
        MaterialProgressbar = new MaterialDialog.Builder(this).content(getString(R.string.loading_text))
                                                              .cancelable(false).progress(true, 0).build();
        btnSave = (Button)findViewById(R.id.btnSave);

        // this will reload the failed request
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the error view first means a second failure shows it again cleanly. The
                // GET is rebuilt from the stored ptype and country, because the original params
                // object is not kept.
                errorContainer.setVisibility(View.GONE);

                RequestParams params = new RequestParams();
                params.put("ptype", ptype);
                params.put("country", country);

                invokeWS_getPaymentsDeposits(params);
            }
        });

        // A save is sent only after canSentPayment passes. Each failed check shows its own toast
        // and stops at the first problem.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Save the data
                if (canSentPayment()) {
                    savePayment();
                }
            }
        });

        //Get Bundle
        Bundle extras = getIntent().getExtras();
        // getString with a default turns a missing key into "", so the load below runs only when
        // both values were really supplied.
        if (extras != null) {
            ptype = extras.getString("ptype", "");
            country = extras.getString("country", "");

            if (!ptype.equals("") && !country.equals("")) {
                Utils.log("ptype: " + ptype + "  -  country: " + country);


                RequestParams params = new RequestParams();
                params.put("ptype", ptype);
                params.put("country", country);

                invokeWS_getPaymentsDeposits(params);
            }
        }
        else {
            // finish() only schedules closing the activity; the spinner setup and analytics call
            // below still run for this instance.
            finish();
        }



        // The two arrays are read by position together. The load callback picks index 0 or 1, so
        // each array needs at least two entries.
        fleckbank_class = getResources().getStringArray(R.array.fleckbank_class);
        fleckbank_class_texts = getResources().getStringArray(R.array.fleckbank_class_texts);


        spinnerArrayClassAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, fleckbank_class_texts);
        spinnerArrayClassAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        etClass.setAdapter(spinnerArrayClassAdapter);

        // Starts on the first class. A loaded method can later move this to 0 or 1.
        etClass.setSelection(0);


        // Analytics SCREEN
        Utils.sendAnalyticsScreenName(getApplication(), "MyAccount/Settings/PaymentDeposits");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true only when first name, last name and bank name are non-empty and the account
     * number is non-empty and all digits. Whitespace counts as content for the three name fields.
     */
    public boolean canSentPayment() {
        if (etFirstName.getText().toString().equals("")) {
            Toast.makeText(this,getString(R.string.name_not_empty), Toast.LENGTH_LONG).show();
            return false;
        }

        if (etLastName.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.last_name_not_empty), Toast.LENGTH_LONG).show();
            return false;
        }

        if (etBankName.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.bank_name_not_empty), Toast.LENGTH_LONG).show();
            return false;
        }

        // isDigitsOnly returns true for "", so the explicit empty check is needed. "12345" passes;
        // "12 34", "12-34" and the masked "********" fail, so a masked account must be typed again
        // before saving.
        if (etAccount.getText().toString().equals("") || !TextUtils.isDigitsOnly(etAccount.getText().toString())) {
            Toast.makeText(this, getString(R.string.account_number_not_empty), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Collects the form into a JSON object and hands it to invokeWS_AddPaymentsDeposits as a form
     * field. It does not validate, so callers must run canSentPayment first when validation is
     * wanted.
     */
    private void savePayment() {
        try{


            JSONObject eData = new JSONObject();
            try {

                // ArrayAdapter item ids equal positions. Position 1 therefore sends
                // fleckbank_class[1], not the text shown for it.
                String account_class = fleckbank_class[(int)etClass.getSelectedItemId()];

                eData.put("first_name", this.etFirstName.getText().toString());
                eData.put("last_name", this.etLastName.getText().toString());

                eData.put("bank_name", this.etBankName.getText().toString());

                eData.put("account_class", account_class);

                eData.put("account_num", this.etAccount.getText().toString());

            }
            catch (Exception ex) {
            }

            // The server gets the bank details as one JSON string under extra_data, with keys
            // first_name, last_name, bank_name, account_class and account_num, for example
            // {"first_name":"Ana",...,"account_num":"12345"}.
            String extra_data = eData.toString();

            RequestParams params = new RequestParams();
            // carrier is fixed, while country and ptype repeat the values this screen was opened
            // with.
            params.put("carrier", "fleck");
            params.put("country", country);
            params.put("ptype", ptype);
            params.put("extra_data", extra_data);

            invokeWS_AddPaymentsDeposits(params);
        }
        catch (Exception  ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the method with the given id and closes the screen once the server confirms. The
     * server's message is shown as a toast after the close is requested.
     */
    public void invokeWS_DeletePaymentsDeposits(String id) {
        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();

        // The timestamp is sent in clear and also hashed with a fixed string into X-wskeyhash, so
        // the hash changes with every request's timestamp.
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient",        "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp",     timeStampHeader);

        // Utils.MD5 takes the timestamp followed by the fixed string. The same build is repeated
        // in the add and get methods and must stay identical across them.
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "WS_SECRET_KEY_PLACEHOLDER"));
        client.addHeader("X-wsapikey", "WS_API_KEY_PLACEHOLDER");

        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());

        // Up to 3 retries with 3000 ms between them, and a 60000 ms socket timeout per attempt.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);

        // With no stored token this sends "bearer " with an empty value, and the server's 401
        // branch then logs the user out.
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

        // The id is appended as a path segment, for example id "42" becomes
        // {ws_url_base}/payments/methods/42.
        client.delete(getString(R.string.ws_url_base) + "/payments/methods/" + id, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    MaterialProgressbar.dismiss();

                    //have to set the name of the json item that has the success message
                    Gson gson = new GsonBuilder().create();
                    // Only the message field of generic_response is used, as the toast text.
                    generic_response r = gson.fromJson(response.toString(), generic_response.class);
                    Toast.makeText(getApplicationContext(), r.get_message(), Toast.LENGTH_LONG).show();

                    // /payments/methods/:id	DELETE
                    // this will close the activity
                    finish();
                }
                catch (Exception ex) {
                    Utils.log("Error: " + ex.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // This handles an error response whose body parsed as a JSON object. A null
                // errorResponse makes toString throw, which is caught and logged, so no snackbar
                // shows, but the 401 check below still runs.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                try {
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);

                    SnackbarManager.show(
                            Snackbar.with(getApplicationContext()) // context
                                    .text(r.get_message()) // text to display
                                    .type(SnackbarType.MULTI_LINE).actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    }) // optional action
                            , PayoutDepositsFleck.this); // activity where it is displayed
                }
                catch (Exception ex) {
                    Utils.log("Error: " + ex.toString());
                }

                // On 401 the session is cleared, and the caller receives RESULT_OK with Status
                // "canceled" so it can tell a logout from a normal close.
                if (statusCode==401){
                    // this means the token has expired
                    appPreferences.logout();

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Status", "canceled");
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // This handles a body that was not JSON, so there is no server message and a
                // generic error text is shown instead.
                super.onFailure(statusCode, headers, responseString, throwable);
                MaterialProgressbar.dismiss();
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext()) // context
                                .text(getString(R.string.internal_error_server)) // text to display
                                .type(SnackbarType.MULTI_LINE).actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                }) // optional action
                        , PayoutDepositsFleck.this); // activity where it is displayed
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // This handles an error body that is a JSON array, which carries no message field,
                // so the generic error text is used.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();

                SnackbarManager.show(
                        Snackbar.with(getApplicationContext()) // context
                                .text(getString(R.string.internal_error_server)) // text to display
                                .type(SnackbarType.MULTI_LINE).actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                }) // optional action
                        , PayoutDepositsFleck.this); // activity where it is displayed
            }
        });
    }

    /// post /payments/methods
    public void invokeWS_AddPaymentsDeposits(RequestParams params) {
        // /payments/methods/id

        String id = "";
        // Chooses create or update. With no loaded id the POST goes to /payments/methods; with id
        // "42" it goes to /payments/methods/42.
        if (payment != null && payment.get_data().length>0 && !payment.get_data()[0].getId().equals("")) {
            id="/" + payment.get_data()[0].getId();
        }


        // Headers here match the delete and get requests; see invokeWS_DeletePaymentsDeposits for
        // the hash and retry settings.
        MaterialProgressbar.show();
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

        // params carries carrier, country, ptype and extra_data as form fields.
        client.post(getString(R.string.ws_url_base) + "/payments/methods" + id, params
                , new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            MaterialProgressbar.dismiss();
                            //have to set the name of the json item that has the success message
                            Gson gson = new GsonBuilder().create();
                            generic_response r = gson.fromJson(response.toString(), generic_response.class);

                            Utils.log("response onSuccess add: " + response);


                            Toast.makeText(getApplicationContext(), r.get_message(), Toast.LENGTH_LONG).show();

                            // The new or updated id is read from the response's _data object. A
                            // missing key throws into the catch below, which still closes the
                            // screen.
                            String id = response.getJSONObject("_data").getString("id");
                            Utils.log("id: " + id);

                            // payment is replaced by a one-entry object that holds only the id,
                            // enough for later update or delete calls while this instance lives.
                            payment = new PaymentDepositsFleck();
                            PaymentDepositsFleck._dataEntity[] data =
                                    new PaymentDepositsFleck._dataEntity[]{
                                            new PaymentDepositsFleck._dataEntity()
                                    };

                            data[0].setId(id);

                            payment.set_data(data);

                            // The array built above has one entry, so the form is locked and Save
                            // hidden before the screen closes.
                            if (payment.get_data().length>0) {
                                // if there is a payment method
                                enableComponents(false);
                            }

                            // Mix Panel
                            ((ApplicationFleck) getApplication()).sendMixPanelEvent("Set Payout Method", "Method", "Fleck Bank Account");
                            // Analytics
                            Utils.sendAnalyticsEvent(getApplication(), "Payout", "Set Payout Method", "Method", "Fleck Bank Account");

                            // A successful save closes the screen without calling setResult.
                            finish();
                        }
                        catch (Exception ex) {
                            Utils.log("Error: " + ex.toString());
                            ex.printStackTrace();
                            // The save already succeeded at the HTTP level, so a parse problem
                            // here still closes the screen rather than leaving the form open.
                            finish();
                        }
                    }


                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // The server's message is shown, and the form stays editable so the user
                        // can correct and resend.
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        MaterialProgressbar.dismiss();
                        try {
                            Gson gson = new GsonBuilder().create();
                            generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);

                            SnackbarManager.show(
                                    Snackbar.with(getApplicationContext()) // context
                                            .text(r.get_message()) // text to display
                                            .type(SnackbarType.MULTI_LINE).actionLabel(getString(R.string.ok))
                                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                            .actionListener(new ActionClickListener() {
                                                @Override
                                                public void onActionClicked(Snackbar snackbar) {
                                                    snackbar.dismiss();
                                                }
                                            }) // optional action
                                    , PayoutDepositsFleck.this); // activity where it is displayed
                        }
                        catch (Exception ex) {
                            Utils.log("Error: " + ex.toString());
                        }

                        // The same 401 handling as delete: log out, return Status "canceled", and
                        // close.
                        if (statusCode==401){
                            // this means the token has expired
                            appPreferences.logout();

                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("Status", "canceled");
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Non-JSON error bodies get the generic error text, and the form stays
                        // open.
                        super.onFailure(statusCode, headers, responseString, throwable);
                        MaterialProgressbar.dismiss();
                        SnackbarManager.show(
                                Snackbar.with(getApplicationContext()) // context
                                        .text(getString(R.string.internal_error_server)) // text to display
                                        .type(SnackbarType.MULTI_LINE).actionLabel(getString(R.string.ok))
                                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                        .actionListener(new ActionClickListener() {
                                            @Override
                                            public void onActionClicked(Snackbar snackbar) {
                                                snackbar.dismiss();
                                            }
                                        }) // optional action
                                , PayoutDepositsFleck.this); // activity where it is displayed
                    }


                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        // JSON array error bodies get the generic error text, as in the delete
                        // request.
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        MaterialProgressbar.dismiss();

                        SnackbarManager.show(
                                Snackbar.with(getApplicationContext()) // context
                                        .text(getString(R.string.internal_error_server)) // text to display
                                        .type(SnackbarType.MULTI_LINE).actionLabel(getString(R.string.ok))
                                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                        .actionListener(new ActionClickListener() {
                                            @Override
                                            public void onActionClicked(Snackbar snackbar) {
                                                snackbar.dismiss();
                                            }
                                        }) // optional action
                                , PayoutDepositsFleck.this); // activity where it is displayed
                    }
                });
    }

    /**
     * Loads the saved method for the ptype and country in params, then fills and locks or unlocks
     * the form from the first entry. Any exception while applying the response hides the form and
     * shows the reload view.
     */
    public void invokeWS_getPaymentsDeposits(RequestParams params) {

        MaterialProgressbar.show();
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

        // GET sends params as query-string values.
        client.get(getString(R.string.ws_url_base) + "/payments/methods", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            MaterialProgressbar.dismiss();

                            Gson gson = new GsonBuilder().create();
                            // payment now holds the full server response. A null data array makes
                            // the length check throw, which ends in the error view.
                            payment = gson.fromJson(response.toString(), PaymentDepositsFleck.class);

                            // Only the first entry is used; extra entries are ignored.
                            if (payment.get_data().length>0) {
                                try {
                                    // status_detail is shown only when status is non-empty. A null
                                    // status makes equals throw, and the catch shows PENDING
                                    // instead.
                                    if (!payment.get_data()[0].getStatus().equals("")) {
                                        txtStatus.setText(getString(R.string.payment_status) + ": " + payment.get_data()[0].getStatus_detail());
                                    }
                                }
                                catch (Exception ex) {
                                    txtStatus.setText(getString(R.string.payment_status) + ": " + getString(R.string.PENDING));
                                }

                                // A null class leaves the spinner where it was. Any value other
                                // than fleckbank_class[0] selects position 1.
                                if (payment.get_data()[0].getExtra_data().getAccount_class()!=null) {
                                    if (payment.get_data()[0].getExtra_data().getAccount_class().equals(fleckbank_class[0])) {
                                        etClass.setSelection(0);
                                    }
                                    else {
                                        etClass.setSelection(1);
                                    }
                                }

                                etFirstName.setText(payment.get_data()[0].getExtra_data().getFirst_name());
                                etLastName.setText(payment.get_data()[0].getExtra_data().getLast_name());

                                etBankName.setText(payment.get_data()[0].getExtra_data().getBank_name());

                                // An empty account_num displays eight asterisks, which
                                // canSentPayment rejects, so a masked account has to be retyped
                                // before a manual save.
                                if (payment.get_data()[0].getExtra_data().getAccount_num().equals("")) {
                                    etAccount.setText("********");
                                }
                                else {
                                    etAccount.setText(payment.get_data()[0].getExtra_data().getAccount_num());
                                }

                                // "APPROVED".equals stays false for a null status without
                                // throwing. A method that is not approved is re-sent at once
                                // through savePayment, without canSentPayment, using the values
                                // just filled in. Because payment now has an id, that POST goes to
                                // /payments/methods/{id}, and the form is unlocked. An approved
                                // method locks the form and hides Save.
                                if (!"APPROVED".equals(payment.get_data()[0].getStatus())) {
                                    // it exists but it is not approved
                                    // still in edit mode

                                    // re-send the payment data
                                    savePayment();

                                    enableComponents(true);
                                }
                                else {
                                    // OR has a payment method that is approved
                                    // thus cannot be changed
                                    enableComponents(false);
                                }

                            }
                            else  {
                                // DOESN'T HAVE A PAYMENT METHOD
                                txtStatus.setText(getString(R.string.payment_status) + ": " + getString(R.string.PENDING));
                            }

                            // Reached after either branch, so the form shows both with and without
                            // a saved method.
                            main_container.setVisibility(View.VISIBLE);
                        } catch (Exception ex) {
                            // Dismissed here as well, because the exception may come before the
                            // dismiss at the top of the try.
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
                        // Any non-400 error hides the form and offers reload. A 400 instead shows
                        // the server's message and leaves the form as it was.
                        if (statusCode != 400) {
                            MaterialProgressbar.dismiss();
                            main_container.setVisibility(View.GONE);
                            errorContainer.setVisibility(View.VISIBLE);

                            // On 401 the session is cleared, the caller gets Status "canceled",
                            // and the screen closes.
                            if (statusCode==401){
                                // this means the token has expired
                                appPreferences.logout();

                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("Status", "canceled");
                                setResult(RESULT_OK, returnIntent);
                                finish();
                            }
                        }
                        else { // 400
                            // A null 400 body makes toString throw; that is caught and logged, so
                            // no snackbar shows.
                            try {
                                MaterialProgressbar.dismiss();

                                Gson gson = new GsonBuilder().create();
                                generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);

                                SnackbarManager.show(
                                        Snackbar.with(getApplicationContext()) // context
                                                .text(r.get_message()) // text to display
                                                .type(SnackbarType.MULTI_LINE).actionLabel(getString(R.string.ok))
                                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                                .actionListener(new ActionClickListener() {
                                                    @Override
                                                    public void onActionClicked(Snackbar snackbar) {
                                                        snackbar.dismiss();
                                                    }
                                                }) // optional action
                                        , PayoutDepositsFleck.this); // activity where it is displayed
                            }
                            catch (Exception ex) {
                                Utils.log("Error: " + ex.toString());
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);

                        // Non-JSON errors other than 400 hide the form, offer reload and show the
                        // generic error text.
                        if (statusCode != 400) {
                            MaterialProgressbar.dismiss();
                            main_container.setVisibility(View.GONE);
                            errorContainer.setVisibility(View.VISIBLE);

                            SnackbarManager.show(
                                    Snackbar.with(getApplicationContext()) // context
                                            .text(getString(R.string.internal_error_server)) // text to display
                                            .type(SnackbarType.MULTI_LINE).actionLabel(getString(R.string.ok))
                                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                            .actionListener(new ActionClickListener() {
                                                @Override
                                                public void onActionClicked(Snackbar snackbar) {
                                                    snackbar.dismiss();
                                                }
                                            }) // optional action
                                    , PayoutDepositsFleck.this); // activity where it is displayed
                        }
                        else { // 400
                            // A non-JSON 400 only closes the progress dialog, with no message and
                            // no change to the form.
                            try{
                                MaterialProgressbar.dismiss();
                            }
                            catch (Exception ex) {
                                Utils.log("Error: " + ex.toString());
                            }
                        }
                    }


                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);

                        // The same split as the other failure handlers: non-400 shows the reload
                        // view and the generic text, and 400 only dismisses the dialog.
                        if (statusCode != 400) {
                            MaterialProgressbar.dismiss();
                            main_container.setVisibility(View.GONE);
                            errorContainer.setVisibility(View.VISIBLE);

                            SnackbarManager.show(
                                    Snackbar.with(getApplicationContext()) // context
                                            .text(getString(R.string.internal_error_server)) // text to display
                                            .type(SnackbarType.MULTI_LINE).actionLabel(getString(R.string.ok))
                                            .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                            .actionListener(new ActionClickListener() {
                                                @Override
                                                public void onActionClicked(Snackbar snackbar) {
                                                    snackbar.dismiss();
                                                }
                                            }) // optional action
                                    , PayoutDepositsFleck.this); // activity where it is displayed
                        }
                        else { // 400
                            try{
                                MaterialProgressbar.dismiss();
                            }
                            catch (Exception ex) {
                                Utils.log("Error: " + ex.toString());
                            }
                        }
                    }
                });
    }

    /**
     * true makes all five inputs editable and shows Save. false locks them and hides Save, which
     * is used once a method is approved or just saved.
     */
    private void enableComponents(boolean isEnabled) {
        etFirstName.setEnabled(isEnabled);
        etLastName.setEnabled(isEnabled);
        etBankName.setEnabled(isEnabled);
        etClass.setEnabled(isEnabled);
        etAccount.setEnabled(isEnabled);

        // not editable, hide save
        if (!isEnabled) {
            btnSave.setVisibility(View.GONE);
        }
        else {
            btnSave.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from onCreateOptionsMenu. getSupportActionBar returns null when the theme has no
     * action bar, and the calls below would then throw.
     */
    public void restoreActionBar() {
        ActionBar actionBar = (ActionBar)getSupportActionBar();

        // The back arrow drawable is set as home indicator, icon and logo, so it appears whichever
        // one the bar shows.
        actionBar.setHomeButtonEnabled(true);

        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_previous_50);

        actionBar.setIcon(R.drawable.ic_action_previous_50);

        actionBar.setLogo(R.drawable.ic_action_previous_50);


        actionBar.setDisplayUseLogoEnabled(true);
        ActionBarCenterTitle(actionBar);
    }

    /**
     * Replaces the standard title with a custom view centred in the bar, showing title in the
     * bundled font. Any failure, such as a missing font asset, is logged, and the bar keeps
     * whatever was already applied.
     */
    public void ActionBarCenterTitle(ActionBar mActionBar) {
        try {
            //This is the layout of the New Custom Action Bar View
            View mCustomView = getLayoutInflater().inflate(R.layout.action_bar_title, null);

            //Parameters of the Layout
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);

            //This is the TextView where the title of the screen will be shown
            TextView MyTitle = (TextView) mCustomView.findViewById(R.id.MyTitle);

            // Typeface.createFromAsset throws when the file is missing, which lands in the catch
            // below.
            Typeface face = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
            MyTitle.setTypeface(face);

            //Apply the Layout parameters to the new Custom Action Bar and change it
            mActionBar.setCustomView(mCustomView, layout);
            // The custom view shows only with this flag, and the default title is turned off next
            // so the text does not appear twice.
            mActionBar.setDisplayShowCustomEnabled(true);

            //This will remove the icon of the Action Bar and will show the Tittle
            mActionBar.setDisplayShowTitleEnabled(false);

            // Keeps the up arrow, while the icon is set to a transparent colour resource so only
            // the arrow and the centred title are visible.
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setIcon(R.color.caldroid_transparent);
            mActionBar.setHomeButtonEnabled(true);

            //Set the title (text) to the Custom Action bar
            MyTitle.setText(title);

        } catch (Exception e) {
            Utils.log("" + e.toString());
        }
    }

    /**
     * Closes without setting a result, so the caller sees the default cancelled result.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The menu holds only the delete action. The action bar is styled here rather than in
     * onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.delete_only, menu);
        restoreActionBar();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Delete is sent only when a saved method with a non-empty id is known; otherwise a toast
        // says there is nothing to delete. The request itself closes the screen on success.
        if (id == R.id.action_delete) {
            // send delete from WS and then come back here

            if (payment == null || payment.get_data()==null || payment.get_data().length==0 || payment.get_data()[0].getId().equals("")) {
                Toast.makeText(getApplicationContext(), getString(R.string.nothing_delete), Toast.LENGTH_LONG).show();
            }
            else {
                invokeWS_DeletePaymentsDeposits(payment.get_data()[0].getId());

            }
            return true;
        }
        else if (id == android.R.id.home) {
            // The up arrow behaves like back and returns no result.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Wraps the base context with Calligraphy so that font settings in this screen's layouts are
     * applied when views are inflated.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
