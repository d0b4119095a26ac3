/*
 * Shows a payout-method form built from a JSON schema passed in the launching intent, loads any
 * stored record for the given ptype and country from the web service, and lets the user save or
 * delete it. onCreate reads the intent extras, builds the form and starts the GET. The GET's
 * success handler fills the form from the first record and decides whether the form stays
 * editable. Saving serializes the form values into an extra_data field and posts them, putting the
 * loaded record's id in the URL when there is one. The payment field carries that record between
 * the load, save and delete paths, and every request sends the same signed headers with the stored
 * bearer token.
 */
package com.mitetro.Activities;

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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.PaymentDepositsCustom;
import com.mitetro.Beans.generic_response;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.JsonSchemaForm;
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
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity that loads nothing unless its extras carry both ptype and country; schema and details
 * are optional and fall back to an empty schema and an English-only details entry.
 */
public class PayoutDepositsCustom extends AppCompatActivity {

    /**
     * Holds the reload button. It is shown when loading fails with any status except 400 or when
     * the success body can't be processed, and hidden again when reload is tapped.
     */
    private LinearLayout errorContainer;
    /**
     * Made visible only after a successful load and hidden again on load errors.
     */
    private ScrollView main_container;
    private ImageView btnReload;
    private AppPreferences appPreferences;
    /**
     * Indeterminate, non-cancelable dialog shown at the start of each request and dismissed inside
     * that request's handlers.
     */
    private MaterialDialog MaterialProgressbar;
    /**
     * Last record known for this method, set from the GET response or rebuilt with just the id
     * returned by a save. Its first entry's id selects both the update URL and the delete target;
     * it stays null until one of those succeeds.
     */
    private PaymentDepositsCustom payment;
    /**
     * Request filters copied from the intent extras. Both must be non-empty for the initial load,
     * and both are sent again by reload and save.
     */
    private String ptype = "", country = "";
    private TextView txtStatus;
    private Button btnSave;
    private LinearLayout layoutForm;
    /**
     * Action bar text: it starts as the payout_method string and is replaced by the localized name
     * from the details extra.
     */
    private String title;
    /**
     * Builds the form view from the schema and provides its validation, value export, filling and
     * enabling.
     */
    private JsonSchemaForm jsonSchemaForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("PayoutDepositsCustom.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_payment_deposits_custom);
        appPreferences = new AppPreferences(this);
        title = getString(R.string.payout_method);

        main_container = (ScrollView) findViewById(R.id.main_container);
        txtStatus = (TextView) findViewById(R.id.txtStatus);
        layoutForm = (LinearLayout) findViewById(R.id.layoutForm);



        // With no extras there is nothing to load, so the activity closes before any view is
        // wired.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        // Missing extras fall back to an empty schema and to a details object with only an en
        // entry.
        String jsonSchema = extras.getString("schema","{}");
        String jsonDetails = extras.getString("details","{\"en\": {\"title\": \"Payout Method\"}}");
        try {
            JSONObject detailsObj = new JSONObject(jsonDetails);
            JSONObject languageDetails;
            // Picks the entry for the device language, else en. If neither key exists,
            // getJSONObject throws, the exception is swallowed, and title keeps its
            // string-resource value. If the chosen entry has no name key, optString sets title to
            // an empty string.
            if(detailsObj.has(ApplicationFleck.getDeviceLanguage())){
                languageDetails = detailsObj.getJSONObject(ApplicationFleck.getDeviceLanguage());
            }else{
                languageDetails = detailsObj.getJSONObject("en");
            }
            title = languageDetails.optString("name");
        }catch (JSONException e){

        }
        // The form is built before the GET starts, so the success handler has a form to fill and
        // enable or lock.
        jsonSchemaForm = new JsonSchemaForm(jsonSchema,this);
        LinearLayout jsonForm = jsonSchemaForm.getFormView();
        layoutForm.addView(jsonForm);

        errorContainer = (LinearLayout) findViewById(R.id.error_container);
        btnReload = (ImageView) findViewById(R.id.btnReload);

        MaterialProgressbar = new MaterialDialog.Builder(this)
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0).build();
        btnSave = (Button) findViewById(R.id.btnSave);

        // Retry after a load error: hides the error view and repeats the GET with the ptype and
        // country read from the extras further down in onCreate.
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorContainer.setVisibility(View.GONE);
                RequestParams params = new RequestParams();
                params.put("ptype", ptype);
                params.put("country", country);
                invokeWS_getPaymentsDeposits(params);
            }
        });
        // Saving proceeds only when the schema form's validate returns true.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(canSentPayment()){
                    savePayment();
                }
            }
        });
        if (extras != null) {
            ptype = extras.getString("ptype", "");
            country = extras.getString("country", "");
            // The initial GET runs only when both values are non-empty. Otherwise the form is
            // shown without a stored record, and main_container keeps whatever visibility the
            // layout gives it.
            if (!ptype.equals("") && !country.equals("")) {
                Utils.log("ptype: " + ptype + "  -  country: " + country);
                RequestParams params = new RequestParams();
                params.put("ptype", ptype);
                params.put("country", country);
                invokeWS_getPaymentsDeposits(params);
            }
        } else {
            finish();
        }
        // Reports this screen to analytics under a fixed screen path.
        Utils.sendAnalyticsScreenName(getApplication(), "MyAccount/Settings/PaymentDeposits");

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the schema form's validate result; the save button uses it as the gate before
     * sending.
     */
    public boolean canSentPayment(){
        return jsonSchemaForm.validate();
    }

    /**
     * Collects the form values as one JSON object and sends them as a string in extra_data,
     * together with the fixed carrier value custom, country and ptype. Any exception while
     * building the parameters is only printed, so no request is sent and no message is shown.
     */
    private void savePayment(){
        try {
            JSONObject eData = jsonSchemaForm.getFormJSONObject();
            String extra_data = eData.toString();
            RequestParams params = new RequestParams();
            params.put("carrier","custom");
            params.put("country",country);
            params.put("ptype",ptype);
            params.put("extra_data",extra_data);
            invokeWS_AddPaymentsDeposits(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends DELETE to /payments/methods/{id}. On success it shows the server message and closes
     * the activity; on failure it shows a snackbar and stays open.
     */
    public void invokeWS_DeletePaymentsDeposits(String id) {
        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        // One timestamp feeds both X-wstimestamp and the MD5 in X-wskeyhash, so the two headers
        // always come from the same value within a request.
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_WS_HASH_KEY"));
        client.addHeader("X-wsapikey", "YOUR_WS_API_KEY");
        client.addHeader("Accept-Language",ApplicationFleck.getDeviceLanguage());
        // Up to three retries with 3000 ms between attempts, then a separate 60000 ms socket
        // timeout.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        // The token is read from preferences. With none stored, the header is just the bearer
        // prefix and a space.
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        client.delete(getString(R.string.ws_url_base) + "/payments/methods/" + id, new JsonHttpResponseHandler() {

            // Parses the body into generic_response only for its message. Any exception, such as a
            // body Gson can't map, is logged, and the activity stays open with the dialog already
            // dismissed.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    MaterialProgressbar.dismiss();
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(response.toString(), generic_response.class);
                    Toast.makeText(getApplicationContext(), r.get_message(), Toast.LENGTH_LONG).show();
                    finish();
                } catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                }
            }

            // JSON-object error body: the server's message goes into an indefinite snackbar that
            // its OK action dismisses. A null body makes toString throw inside the try, so only a
            // log line results.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,  org.json.JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                try {
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(
                            Snackbar.with(getApplicationContext())
                                    .text(r.get_message())
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    }), PayoutDepositsCustom.this);
                } catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                }

                // Rejected token: after the snackbar, the session is cleared and the caller gets
                // RESULT_OK with Status canceled before the activity closes.
                if (statusCode == 401) {
                    appPreferences.logout();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Status", "canceled");
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }


            // Text or unparseable error body: shows a generic server-error snackbar, with no
            // status-code check.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                MaterialProgressbar.dismiss();
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                }), PayoutDepositsCustom.this);
            }

            // A JSON array error body gets the same generic snackbar as a text body.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                }), PayoutDepositsCustom.this);
            }
        });
    }

    /**
     * Creates or updates the payout record. Example: after a load that returned a record with id
     * 42, the POST goes to /payments/methods/42; with no loaded record, or with an empty id, it
     * goes to /payments/methods.
     */
    public void invokeWS_AddPaymentsDeposits(RequestParams params) {

        String id = "";
        if (payment != null && payment.get_data().length > 0 && !payment.get_data()[0].getId().equals("")) {
            id = "/" + payment.get_data()[0].getId();
        }
        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        // Headers are built the same way as in the other two requests, with a fresh timestamp and
        // hash for each call.
        String timeStampHeader = Utils.getTimestamp().toString();


        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_WS_HASH_KEY"));
        client.addHeader("X-wsapikey", "YOUR_WS_API_KEY");
        client.addHeader("Accept-Language",ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

        client.post(getString(R.string.ws_url_base) + "/payments/methods"+id, params, new JsonHttpResponseHandler() {

            // On success, the server message is toasted, the new id from _data.id replaces
            // payment, the form is locked, tracking events are sent and the activity finishes. If
            // the body lacks _data or id, the toast may already have shown, but the catch still
            // finishes the activity.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    MaterialProgressbar.dismiss();
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(response.toString(), generic_response.class);
                    Utils.log("response onSuccess add: " + response);
                    Toast.makeText(getApplicationContext(), r.get_message(), Toast.LENGTH_LONG).show();
                    String id = response.getJSONObject("_data").getString("id");
                    Utils.log("id: " + id);

                    // payment is replaced with a one-entry record that holds only the returned id;
                    // no status or extra_data is kept.
                    payment = new PaymentDepositsCustom();
                    PaymentDepositsCustom._dataEntity[] data = new PaymentDepositsCustom._dataEntity[1];
                    data[0] = new PaymentDepositsCustom._dataEntity();
                    data[0].setId(id);
                    payment.set_data(data);
                    if (payment.get_data().length > 0) {
                        enableComponents(false);
                    }
                    ((ApplicationFleck) getApplication()).sendMixPanelEvent("Set Payout Method", "Method", "Custom: " + ptype);
                    Utils.sendAnalyticsEvent(
                            getApplication(),
                            "Payout",
                            "Set Payout Method",
                            "Method",
                            "Custom: " + ptype
                    );
                    finish();
                } catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                    e.printStackTrace();
                    finish();
                }
            }

            // JSON-object error body: shows the server message. A 401 also clears the session and
            // returns Status canceled with RESULT_OK; for other statuses the activity stays open
            // with the form contents intact.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                try {
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    SnackbarManager.show(
                            Snackbar.with(getApplicationContext())
                                    .text(r.get_message())
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    }), PayoutDepositsCustom.this);
                } catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                }
                if (statusCode == 401) {
                    appPreferences.logout();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Status", "canceled");
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }

            // Text or missing body: generic server-error snackbar, and the form keeps its
            // contents.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                MaterialProgressbar.dismiss();
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                }), PayoutDepositsCustom.this);
            }

            // A JSON array body is handled like a text body.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();

                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) {
                                        snackbar.dismiss();
                                    }
                                }), PayoutDepositsCustom.this);
            }
        });
    }

    /**
     * Loads stored payout records matching the params. The success handler decides whether the
     * form is filled, editable or locked, and the failure handlers choose between the error view
     * and a message.
     */
    public void invokeWS_getPaymentsDeposits(RequestParams params) {
        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_WS_HASH_KEY"));
        client.addHeader("X-wsapikey", "YOUR_WS_API_KEY");
        client.addHeader("Accept-Language",ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        client.get(getString(R.string.ws_url_base) + "/payments/methods", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    MaterialProgressbar.dismiss();
                    Gson gson = new GsonBuilder().create();

                    try {
                        // Each nested extra_data object is replaced in place by its JSON text, so
                        // the bean receives a string that can be passed to fillFormWithJsonString.
                        // For example, {"a":1} becomes the string "{\"a\":1}". The items are
                        // changed inside response, so the later response.toString() carries the
                        // flattened values. A JSONException stops the loop and leaves later items
                        // unconverted.
                        JSONArray data = response.optJSONArray("_data");
                        if(data!=null){
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);
                                if(item.has("extra_data")){
                                    String extra_data = item.getJSONObject("extra_data").toString();
                                    item.remove("extra_data");
                                    item.put("extra_data",extra_data);
                                }
                            }
                        }

                    }catch (JSONException e){

                    }
                    // Only the first record is used below. If get_data() returns null, the length
                    // check throws and the outer catch shows the error view.
                    payment = gson.fromJson(response.toString(), PaymentDepositsCustom.class);

                    if (payment.get_data().length > 0) {
                        try {
                            // A non-empty status shows status_detail, and an empty status leaves
                            // txtStatus unchanged. A null status makes equals throw, and the catch
                            // shows PENDING instead.
                            if (!payment.get_data()[0].getStatus().equals("")) {
                                txtStatus.setText(getString(R.string.payment_status) + ": " + payment.get_data()[0].getStatus_detail());
                            }
                        } catch (Exception e) {
                            txtStatus.setText(getString(R.string.payment_status) + ": " + getString(R.string.PENDING));
                        }
                        // The form is filled from the stored extra_data text before deciding
                        // whether it stays editable.
                        if(payment.get_data()[0].getExtra_data()!=null) {
                            jsonSchemaForm.fillFormWithJsonString(payment.get_data()[0].getExtra_data());
                        }
                        // Any status other than APPROVED, including null, keeps the form editable
                        // and resubmits its filled values through savePayment. Because payment is
                        // now set, that post targets the record's id URL when the id is non-empty,
                        // and on success it finishes the activity. An APPROVED record is locked
                        // with the save button hidden.
                        if (!"APPROVED".equals(payment.get_data()[0].getStatus())) {
                            savePayment();
                            enableComponents(true);
                        } else {
                            enableComponents(false);
                        }
                    } else {
                        // An empty record list leaves the form as built, and the status reads
                        // PENDING.
                        txtStatus.setText(getString(R.string.payment_status) + ": " + getString(R.string.PENDING));
                    }
                    main_container.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    // Any failure while processing the body hides the form and shows the reload
                    // view.
                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.GONE);
                    errorContainer.setVisibility(View.VISIBLE);
                    Utils.log("Error: " + e.getMessage());
                    e.printStackTrace();
                }

            }

            // A 400 keeps the form visible and shows only the server message from the body. Any
            // other status swaps in the error view, and a 401 also logs out and returns Status
            // canceled with RESULT_OK.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,  org.json.JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (statusCode != 400) {
                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.GONE);
                    errorContainer.setVisibility(View.VISIBLE);

                    if (statusCode == 401) {
                        appPreferences.logout();
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("Status", "canceled");
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }
                } else {
                    try {
                        MaterialProgressbar.dismiss();
                        Gson gson = new GsonBuilder().create();
                        generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                        SnackbarManager.show(
                                Snackbar.with(getApplicationContext())
                                        .text(r.get_message())
                                        .type(SnackbarType.MULTI_LINE)
                                        .actionLabel(getString(R.string.ok))
                                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                        .actionListener(new ActionClickListener() {
                                            @Override
                                            public void onActionClicked(Snackbar snackbar) {
                                                snackbar.dismiss();
                                            }
                                        }), PayoutDepositsCustom.this);
                    } catch (Exception e) {
                        Utils.log("Error: " + e.toString());
                    }

                }
            }

            // Text body: for statuses other than 400, the error view plus a generic snackbar. For
            // 400 only the dialog is dismissed, and the screen stays as it was.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (statusCode != 400) {
                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.GONE);
                    errorContainer.setVisibility(View.VISIBLE);

                    SnackbarManager.show(
                            Snackbar.with(getApplicationContext())
                                    .text(getString(R.string.internal_error_server))
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    }), PayoutDepositsCustom.this);
                } else {
                    try {
                        MaterialProgressbar.dismiss();

                    } catch (Exception e) {
                        Utils.log("Error: " + e.toString());
                    }

                }
            }

            // A JSON array body follows the same 400 split as the text body.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (statusCode != 400) {
                    MaterialProgressbar.dismiss();
                    main_container.setVisibility(View.GONE);
                    errorContainer.setVisibility(View.VISIBLE);

                    SnackbarManager.show(
                            Snackbar.with(getApplicationContext())
                                    .text(getString(R.string.internal_error_server))
                                    .type(SnackbarType.MULTI_LINE)
                                    .actionLabel(getString(R.string.ok))
                                    .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                    .actionListener(new ActionClickListener() {
                                        @Override
                                        public void onActionClicked(Snackbar snackbar) {
                                            snackbar.dismiss();
                                        }
                                    }), PayoutDepositsCustom.this);
                } else {
                    try {
                        MaterialProgressbar.dismiss();

                    } catch (Exception e) {
                        Utils.log("Error: " + e.toString());
                    }

                }
            }
        });
    }

    /**
     * true enables the form and shows the save button. false disables the form and removes the
     * button from layout with GONE, rather than just disabling it.
     */
    private void enableComponents(boolean isEnabled) {
        jsonSchemaForm.setFormEnabled(isEnabled);


        if(!isEnabled){
            btnSave.setVisibility(View.GONE);
        }else{
            btnSave.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from onCreateOptionsMenu, so it runs after onCreate has set title from the details
     * extra. It puts the back arrow drawable in the home, icon and logo slots, then swaps the
     * title for the centered custom view.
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
     * Inflates action_bar_title, sets its font from the Gotham-Medium asset, and centers it with
     * wrap-content width before replacing the icon with a transparent color. Any failure, such as
     * a missing font asset, is only logged and leaves the bar without the custom title view.
     */
    public void ActionBarCenterTitle(ActionBar actionBar) {
        try {
            View viewActionBar = getLayoutInflater().inflate(R.layout.action_bar_title, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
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
            MyTitle.setText(title);
        } catch (Exception e) {
            Utils.log("" + e.toString());
        }

    }

    /**
     * Back closes the activity without setting a result here.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Inflates the delete_only menu and restyles the action bar each time the options menu is
     * created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.delete_only, menu);
        restoreActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        boolean r = true;

        // A delete is sent only when a record with a non-empty id has been loaded or saved;
        // otherwise a nothing-to-delete toast is shown. Home closes the activity, and other items
        // go to the superclass.
        if (id == R.id.action_delete) {
            if (payment != null && payment.get_data() != null && payment.get_data().length > 0 && !payment.get_data()[0].getId().equals("")) {
                invokeWS_DeletePaymentsDeposits(payment.get_data()[0].getId());
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.nothing_delete), Toast.LENGTH_LONG).show();
            }
        } else {
            if (id == android.R.id.home) {
                finish();
            } else {
                r = super.onOptionsItemSelected(item);
            }
        }

        return r;

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Wraps the base context with the calligraphy library's wrapper so that its font handling
     * applies to this activity's inflated views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

}
