/*
 * Lets a user manage one Braintree payout method, of the kind chosen by the ptype extra. onCreate
 * reads ptype and country, hides the fields that kind does not use and fetches the user's methods.
 * The fetch handler keeps the entry of the same ptype in payment, fills the form through
 * setPaymentInfo, and has enableComponents lock the form when that entry's status is APPROVED.
 * Saving runs canSentPayment first; savePayment then builds the JSON and
 * invokeWS_AddPaymentsDeposits posts it to the loaded method's path or to the collection, closing
 * the screen on success. The options menu deletes the loaded method through
 * invokeWS_DeletePaymentsDeposits, while every request shares getClient's headers, the one
 * progress dialog and showError, which calls appPreferences.logout on 401.
 */
package com.mitetro.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.PaymentDepositsBraintree;
import com.mitetro.Beans.generic_response;
import com.mitetro.CustomClass.MaskedWatcher;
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

/**
 * Screen to view, create, update or delete the user's Braintree payout method, for the ptype
 * given in the extras (with country): BTREE_BANK_ACCOUNT (the owner's details, address and US
 * bank account), VENMO_EMAIL or VENMO_MOBILE_PHONE (a Venmo account named by e-mail or phone).
 * The data is sent as extra_data in the Braintree marketplace shape {individual{...},
 * funding{destination, ...}, tos_accepted}. The form locks once the method is APPROVED.
 */
public class PayoutDepositsBraintree
        extends AppCompatActivity {
    /**
     * Supplies the stored TOKEN for the Authorization header in getClient, and showError calls its
     * logout when a request returns 401.
     */
    private AppPreferences appPreferences;

    /**
     * Made visible only after a fetch response is parsed. It is hidden, with errorContainer shown,
     * when the fetch response cannot be parsed or the fetch fails with any status other than 400.
     */
    private ScrollView main_container;
    /**
     * Built non-cancelable so the user cannot dismiss it while a request runs. Every response path
     * dismisses it.
     */
    private MaterialDialog MaterialProgressbar;

    private EditText etFirstName;
    private EditText etLastName;
    private EditText etEmail;
    private EditText etPhone;
    private EditText etDateBirth;
    private EditText etAddress;
    private EditText etCity;
    private EditText etState;
    private EditText etZipCode;
    private EditText etAccount;
    private EditText etRouting;
    private CheckBox chkTerms;

    /**
     * Sections shown only for a bank account: date of birth and address, and the bank numbers.
     */
    private LinearLayout layIndividual;
    private LinearLayout layBank;

    /**
     * After each fetch this reads "<payment_status>: <status>". It uses the PENDING string when
     * the user has no method of this ptype, or when that method's status is null or empty.
     */
    private TextView txtStatus;

    /**
     * Its click runs canSentPayment and then savePayment. enableComponents hides it for an
     * APPROVED method, so a locked form has no way to post.
     */
    private Button btnSave;

    /**
     * errorContainer and btnReload form the reload view that the fetch failure handlers show in
     * place of main_container. A reload click hides the view again and repeats the fetch with the
     * same ptype and country.
     */
    private LinearLayout errorContainer;
    private ImageView btnReload;

    /**
     * The loaded method of this ptype, or null while the user has none.
     */
    private PaymentDepositsBraintree._dataEntity payment;

    /**
     * Set in onCreate from the ptype. ActionBarCenterTitle shows it once the options menu is
     * built; it stays null when onCreate finishes early.
     */
    private String title;

    /**
     * Read from the intent extras; both are sent with the fetch and every save.
     */
    private String ptype   = "";
    private String country = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every view, the dialog and both click listeners are set up before the extras are read.
        // The first fetch starts only after ptype has matched one of the three handled values.
        Utils.log("PayoutDepositsBraintree.onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_payment_deposits_braintree);

        appPreferences = new AppPreferences(this);

        main_container = (ScrollView)findViewById(R.id.main_container);

        txtStatus = (TextView)findViewById(R.id.txtStatus);
        etFirstName = (EditText)findViewById(R.id.etFirstName);
        etLastName = (EditText)findViewById(R.id.etLastName);
        etEmail = (EditText)findViewById(R.id.etEmail);
        etPhone = (EditText)findViewById(R.id.etPhone);
        etDateBirth = (EditText)findViewById(R.id.etDateBirth);
        etAddress = (EditText)findViewById(R.id.etAddress);
        etCity = (EditText)findViewById(R.id.etCity);
        etState = (EditText)findViewById(R.id.etState);
        etZipCode = (EditText)findViewById(R.id.etZipCode);
        etAccount = (EditText)findViewById(R.id.etAccount);
        etRouting = (EditText)findViewById(R.id.etRouting);
        chkTerms = (CheckBox)findViewById(R.id.chkTerms);
        layIndividual = (LinearLayout)findViewById(R.id.layIndividual);
        layBank = (LinearLayout)findViewById(R.id.layBank);

        // "MM/DD/YYYY"; sent as "YYYY-MM-DD".
        etDateBirth.addTextChangedListener(new MaskedWatcher("##/##/####"));

        errorContainer = (LinearLayout)findViewById(R.id.error_container);
        btnReload = (ImageView)findViewById(R.id.btnReload);

        // progress(true, 0) makes an indeterminate spinner. Each invoke method shows this one
        // dialog at its start, and its callbacks dismiss it.
        MaterialProgressbar = new MaterialDialog.Builder(this).content(getString(R.string.loading_text))
                                                              .cancelable(false).progress(true, 0).build();
        btnSave = (Button)findViewById(R.id.btnSave);

        // this will reload the failed request
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the reload view first means a second failure makes it reappear through
                // the fetch's own failure handlers.
                errorContainer.setVisibility(View.GONE);

                // Builds fresh params from the current fields: the same ptype and country pair
                // that onCreate sends at startup.
                RequestParams params = new RequestParams();
                params.put("ptype", ptype);
                params.put("country", country);

                invokeWS_getPaymentsDeposits(params);
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // canSentPayment shows its own toast when a check fails, so on false the form is
                // simply left as it is for the user to correct.
                if (canSentPayment()) {
                    savePayment();
                }
            }
        });

        //Get Bundle
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The "" defaults turn a missing key into an empty string, which the check below
            // treats the same as no extras at all.
            ptype = extras.getString("ptype", "");
            country = extras.getString("country", "");
        }
        // The screen closes before any request when either value is missing, since both are
        // required by the fetch and by every save.
        if (ptype.equals("") || country.equals("")) {
            finish();
            return;
        }
        Utils.log("ptype: " + ptype + "  -  country: " + country);

        // Each ptype shows only the fields its funding needs.
        switch (ptype) {
            case "BTREE_BANK_ACCOUNT":
                title = getString(R.string.bank_account);
                break;
            case "VENMO_EMAIL":
                title = getString(R.string.payout_venmo_title);
                // VENMO_EMAIL hides the individual and bank sections and the phone field.
                // canSentPayment skips the phone check because that field is not visible, and it
                // skips the bank checks by ptype.
                layIndividual.setVisibility(View.GONE);
                layBank.setVisibility(View.GONE);
                etPhone.setVisibility(View.GONE);
                break;
            case "VENMO_MOBILE_PHONE":
                title = getString(R.string.payout_venmo_title);
                // VENMO_MOBILE_PHONE mirrors the e-mail case: it hides the e-mail field, so only
                // the phone is validated and sent as the Venmo destination.
                layIndividual.setVisibility(View.GONE);
                layBank.setVisibility(View.GONE);
                etEmail.setVisibility(View.GONE);
                break;
            default:
                finish();
                return;
        }

        // Startup fetch. The form is filled, and locked or unlocked, only when the response
        // arrives.
        RequestParams params = new RequestParams();
        params.put("ptype", ptype);
        params.put("country", country);

        invokeWS_getPaymentsDeposits(params);

        // Analytics SCREEN
        Utils.sendAnalyticsScreenName(getApplication(), "MyAccount/Settings/PaymentDeposits");
    }

    /**
     * Shows a toast for the first empty or invalid field and returns false. Only the fields shown
     * for this ptype are checked.
     */
    public boolean canSentPayment() {
        // Checks run in a fixed order and stop at the first failure. For example, with an empty
        // first name and a bad e-mail, only the first-name toast appears. Names are required for
        // all three ptypes.
        if (etFirstName.getText().toString().trim().equals("")) {
            Toast.makeText(this, getString(R.string.name_not_empty), Toast.LENGTH_LONG).show();
            return false;
        }
        if (etLastName.getText().toString().trim().equals("")) {
            Toast.makeText(this, getString(R.string.last_name_not_empty), Toast.LENGTH_LONG).show();
            return false;
        }
        // Applies only while the field is visible, which is for BTREE_BANK_ACCOUNT and
        // VENMO_EMAIL. It matches the trimmed text against Android's EMAIL_ADDRESS pattern.
        if (etEmail.getVisibility() == View.VISIBLE && !Patterns.EMAIL_ADDRESS.matcher(etEmail.getText().toString().trim()).matches()) {
            Toast.makeText(this, getString(R.string.email_not_empty), Toast.LENGTH_LONG).show();
            return false;
        }
        // Applies for BTREE_BANK_ACCOUNT and VENMO_MOBILE_PHONE, using Android's PHONE pattern on
        // the trimmed text.
        if (etPhone.getVisibility() == View.VISIBLE && !Patterns.PHONE.matcher(etPhone.getText().toString().trim()).matches()) {
            Toast.makeText(this, getString(R.string.payout_phone_not_valid), Toast.LENGTH_LONG).show();
            return false;
        }
        if (ptype.equals("BTREE_BANK_ACCOUNT")) {
            // Only the shape is tested: three slash-separated parts and ten characters in all.
            // "07/04/1990" passes, while "7/4/1990" is eight characters long and fails.
            // savePayment relies on this check to index date[2] safely.
            if (etDateBirth.getText().toString().split("/").length != 3 || etDateBirth.getText().toString().length() != 10) {
                Toast.makeText(this, getString(R.string.date_birth_not_empty), Toast.LENGTH_LONG).show();
                return false;
            }
            if (etAddress.getText().toString().trim().equals("") || etCity.getText().toString().trim().equals("")
                    || etState.getText().toString().trim().equals("")) {
                Toast.makeText(this, getString(R.string.address_not_empty), Toast.LENGTH_LONG).show();
                return false;
            }
            if (etZipCode.getText().toString().trim().equals("")) {
                Toast.makeText(this, getString(R.string.zip_code_not_empty), Toast.LENGTH_LONG).show();
                return false;
            }
            // TextUtils.isDigitsOnly returns true for an empty string, so the separate empty test
            // is needed. The text is not trimmed, so a stray space fails the digit test.
            if (etAccount.getText().toString().equals("") || !TextUtils.isDigitsOnly(etAccount.getText().toString())) {
                Toast.makeText(this, getString(R.string.account_number_not_empty), Toast.LENGTH_LONG).show();
                return false;
            }
            // A US routing number has nine digits.
            if (etRouting.getText().toString().length() != 9 || !TextUtils.isDigitsOnly(etRouting.getText().toString())) {
                Toast.makeText(this, getString(R.string.routing_number_not_empty), Toast.LENGTH_LONG).show();
                return false;
            }
        }
        // Checked for every ptype. Because savePayment runs only after this passes, tos_accepted
        // is always sent as true.
        if (!chkTerms.isChecked()) {
            Toast.makeText(this, getString(R.string.accept_terms_conditions), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Collects the form into the extra_data JSON of this ptype and posts it.
     */
    private void savePayment() {
        // Called only from the save click after canSentPayment returns true, so the date already
        // has three parts. A JSONException from any put is caught and printed, and no request is
        // sent.
        try {
            JSONObject individual = new JSONObject();
            individual.put("first_name", etFirstName.getText().toString().trim());
            individual.put("last_name", etLastName.getText().toString().trim());

            JSONObject funding = new JSONObject();
            switch (ptype) {
                case "BTREE_BANK_ACCOUNT":
                    // For a bank account, e-mail and phone go only inside individual. The Venmo
                    // cases below also copy their single contact value into funding as the
                    // destination.
                    individual.put("email", etEmail.getText().toString().trim());
                    individual.put("phone", etPhone.getText().toString().trim());
                    String[] date = etDateBirth.getText().toString().split("/");
                    // Reorders the displayed month/day/year into year-month-day. For example,
                    // "07/04/1990" splits into ["07","04","1990"] and is sent as "1990-07-04".
                    individual.put("date_of_birth", date[2] + "-" + date[0] + "-" + date[1]);
                    JSONObject address = new JSONObject();
                    address.put("street_address", etAddress.getText().toString().trim());
                    address.put("locality", etCity.getText().toString().trim());
                    address.put("region", etState.getText().toString().trim());
                    address.put("postal_code", etZipCode.getText().toString().trim());
                    individual.put("address", address);

                    funding.put("destination", "bank");
                    // Account and routing numbers are sent untrimmed, as exactly the text that
                    // canSentPayment checked to be digits only.
                    funding.put("account_number", etAccount.getText().toString());
                    funding.put("routing_number", etRouting.getText().toString());
                    break;
                case "VENMO_EMAIL":
                    individual.put("email", etEmail.getText().toString().trim());
                    funding.put("destination", "email");
                    funding.put("email", etEmail.getText().toString().trim());
                    break;
                case "VENMO_MOBILE_PHONE":
                    individual.put("phone", etPhone.getText().toString().trim());
                    funding.put("destination", "mobile_phone");
                    funding.put("mobile_phone", etPhone.getText().toString().trim());
                    break;
            }

            // The whole object travels as a single string form field, extra_data, next to the
            // plain carrier, country and ptype fields.
            JSONObject eData = new JSONObject();
            eData.put("individual", individual);
            eData.put("funding", funding);
            eData.put("tos_accepted", chkTerms.isChecked());

            RequestParams params = new RequestParams();
            params.put("carrier", "braintree");
            params.put("country", country);
            params.put("ptype", ptype);
            params.put("extra_data", eData.toString());

            invokeWS_AddPaymentsDeposits(params);
        }
        catch (Exception  ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the form from a loaded method. Missing parts leave their fields empty.
     */
    private void setPaymentInfo(PaymentDepositsBraintree._dataEntity.Extra_dataEntity data) {
        // The funding e-mail and phone are applied after the individual ones, so when both are
        // present the funding value is what the field shows.
        if (data == null) {
            return;
        }
        chkTerms.setChecked(data.isTos_accepted());
        if (data.getIndividual() != null) {
            etFirstName.setText(data.getIndividual().getFirst_name());
            etLastName.setText(data.getIndividual().getLast_name());
            etEmail.setText(data.getIndividual().getEmail());
            etPhone.setText(data.getIndividual().getPhone());
            String dob = data.getIndividual().getDate_of_birth();
            // This is the reverse of savePayment's conversion: "1990-07-04" is shown as
            // "07/04/1990". A value without three dash-separated parts leaves the date field as it
            // was.
            if (dob != null && dob.split("-").length == 3) {
                String[] date = dob.split("-");
                etDateBirth.setText(date[1] + "/" + date[2] + "/" + date[0]);
            }
            if (data.getIndividual().getAddress() != null) {
                etAddress.setText(data.getIndividual().getAddress().getStreet_address());
                etCity.setText(data.getIndividual().getAddress().getLocality());
                etState.setText(data.getIndividual().getAddress().getRegion());
                etZipCode.setText(data.getIndividual().getAddress().getPostal_code());
            }
        }
        if (data.getFunding() != null) {
            if (data.getFunding().getEmail() != null) {
                etEmail.setText(data.getFunding().getEmail());
            }
            if (data.getFunding().getMobile_phone() != null) {
                etPhone.setText(data.getFunding().getMobile_phone());
            }
            // Account and routing are set whenever funding exists, even for Venmo, where layBank
            // is hidden and these fields are neither checked nor sent.
            etAccount.setText(data.getFunding().getAccount_number());
            etRouting.setText(data.getFunding().getRouting_number());
        }
    }

    private AsyncHttpClient getClient() {
        // A new client is built for each request, so the timestamp header and the hash derived
        // from it are computed at the moment of the call.
        AsyncHttpClient client = new AsyncHttpClient();

        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient",        "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp",     timeStampHeader);
        // The hash is an MD5 over this same timestamp string followed by a fixed string, so both
        // headers must come from the one timeStampHeader value.
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "WS_SECRET_KEY_PLACEHOLDER"));
        client.addHeader("X-wsapikey", "WS_API_KEY_PLACEHOLDER");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Failed connections are retried up to three times with 3000 ms between tries. setTimeout
        // then gives each connection and response a 60-second limit.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        return client;
    }

    /**
     * Deletes the method with the given id, then closes the screen on success.
     */
    public void invokeWS_DeletePaymentsDeposits(String id) {
        // The dialog is non-cancelable, so the user cannot start a second delete while this one
        // runs.
        MaterialProgressbar.show();

        // Builds the path from the method id: for id "42" the request is a DELETE to ws_url_base +
        // "/payments/methods/42". On success the server's _message is shown as a toast and the
        // screen closes.
        getClient().delete(getString(R.string.ws_url_base) + "/payments/methods/" + id, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    MaterialProgressbar.dismiss();
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(response.toString(), generic_response.class);
                    Toast.makeText(getApplicationContext(), r.get_message(), Toast.LENGTH_LONG).show();
                    finish();
                }
                catch (Exception ex) {
                    Utils.log("Error: " + ex.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A JSON error body goes to showError, which shows the server's message and may
                // log out on 401. The two handlers below cover non-JSON and array bodies with the
                // generic server error.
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
        // payment comes from the last fetch, so the choice between updating and creating follows
        // what that fetch found for this ptype.
        if (payment != null && payment.getId() != null && !payment.getId().equals("")) {
            id = "/" + payment.getId();
        }

        MaterialProgressbar.show();

        // With a loaded id "42" the form posts to ws_url_base + "/payments/methods/42". With no
        // loaded method it posts to ws_url_base + "/payments/methods".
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

                            // Reduces the three ptypes to two labels: both Venmo kinds report
                            // "Venmo". The label is sent to both the MixPanel and the analytics
                            // events.
                            String method = ptype.equals("BTREE_BANK_ACCOUNT") ? "Braintree Bank Account" : "Venmo";
                            // Mix Panel
                            ((ApplicationFleck) getApplication()).sendMixPanelEvent("Set Payout Method", "Method", method);
                            // Analytics
                            Utils.sendAnalyticsEvent(getApplication(), "Payout", "Set Payout Method", "Method", method);
                        }
                        catch (Exception ex) {
                            Utils.log("Error: " + ex.toString());
                        }
                        // Sits outside the try, so the screen closes on any success response, even
                        // one whose body fails to parse.
                        finish();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Unlike the fetch, a failed save keeps the form visible for every status,
                        // so the user can correct the input and send again.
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
     * Fetches the user's payout methods for ptype and country and fills the form from the one of
     * this ptype, if any.
     */
    public void invokeWS_getPaymentsDeposits(RequestParams params) {

        MaterialProgressbar.show();

        // A GET with ptype and country as query parameters. Its response lists the user's methods
        // in _data.
        getClient().get(getString(R.string.ws_url_base) + "/payments/methods", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            MaterialProgressbar.dismiss();

                            Gson gson = new GsonBuilder().create();
                            PaymentDepositsBraintree deposits = gson.fromJson(response.toString(), PaymentDepositsBraintree.class);

                            // Cleared before the search so a reload never keeps an earlier method.
                            // The first entry whose ptype equals this screen's ptype wins, and any
                            // later entry of the same ptype is ignored.
                            payment = null;
                            for (PaymentDepositsBraintree._dataEntity item : deposits.get_data()) {
                                if (ptype.equals(item.getPtype())) {
                                    payment = item;
                                    break;
                                }
                            }

                            if (payment != null) {
                                if (payment.getStatus() != null && !payment.getStatus().equals("")) {
                                    txtStatus.setText(getString(R.string.payment_status) + ": " + payment.getStatus());
                                }
                                else {
                                    txtStatus.setText(getString(R.string.payment_status) + ": " + getString(R.string.PENDING));
                                }

                                // Fills the form before enableComponents runs, so a locked form
                                // still shows the saved values.
                                setPaymentInfo(payment.getExtra_data());

                                // An approved method cannot be changed any more.
                                enableComponents(payment.getStatus() == null || !payment.getStatus().equals("APPROVED"));
                            }
                            else {
                                // DOESN'T HAVE A PAYMENT METHOD
                                txtStatus.setText(getString(R.string.payment_status) + ": " + getString(R.string.PENDING));
                                // With no method of this ptype the form starts editable, and a
                                // save will post to the collection path.
                                enableComponents(true);
                            }

                            main_container.setVisibility(View.VISIBLE);
                        } catch (Exception ex) {
                            // A response that cannot be parsed or read is handled like a failed
                            // request: the form is hidden and the reload view is offered.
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
                        showError(statusCode, errorResponse);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        MaterialProgressbar.dismiss();
                        // A 400 with a non-JSON body only dismisses the dialog and leaves the form
                        // as it was. Any other status switches to the reload view with the generic
                        // server error.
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
        // When errorResponse is null, its toString throws inside this try and is caught, so only
        // the 401 handling below still runs.
        try {
            Gson gson = new GsonBuilder().create();
            generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
            showMessage(r.get_message());
        }
        catch (Exception ex) {
            Utils.log("Error: " + ex.toString());
        }

        // The result is RESULT_OK with "Status" = "canceled", so the caller has to read the extra,
        // not the result code, to see that the session ended.
        if (statusCode==401){
            appPreferences.logout();

            Intent returnIntent = new Intent();
            returnIntent.putExtra("Status", "canceled");
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * The snackbar stays until its OK action is tapped, because its duration is indefinite. It is
     * attached to this activity rather than shown as a toast.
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
                , PayoutDepositsBraintree.this);
    }

    /**
     * Locks or unlocks all inputs together. The save button is shown only while editing is
     * allowed.
     */
    private void enableComponents(boolean isEnabled) {
        // Called only from the fetch handler, so the lock state always follows the status of the
        // last loaded method. Hidden fields are toggled as well, with no visible effect.
        etFirstName.setEnabled(isEnabled);
        etLastName.setEnabled(isEnabled);
        etEmail.setEnabled(isEnabled);
        etPhone.setEnabled(isEnabled);
        etDateBirth.setEnabled(isEnabled);
        etAddress.setEnabled(isEnabled);
        etCity.setEnabled(isEnabled);
        etState.setEnabled(isEnabled);
        etZipCode.setEnabled(isEnabled);
        etAccount.setEnabled(isEnabled);
        etRouting.setEnabled(isEnabled);
        chkTerms.setEnabled(isEnabled);

        if (!isEnabled) {
            btnSave.setVisibility(View.GONE);
        }
        else {
            btnSave.setVisibility(View.VISIBLE);
        }
    }

    public void restoreActionBar() {
        // Called from onCreateOptionsMenu. It sets the back icon, then hands the bar to
        // ActionBarCenterTitle for the centered title.
        ActionBar actionBar = (ActionBar)getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_previous_50);
        actionBar.setIcon(R.drawable.ic_action_previous_50);
        actionBar.setLogo(R.drawable.ic_action_previous_50);
        actionBar.setDisplayUseLogoEnabled(true);
        ActionBarCenterTitle(actionBar);
    }

    public void ActionBarCenterTitle(ActionBar mActionBar) {
        try {
            // Swaps the default title for a custom view centered in the bar, set in a font loaded
            // from the app's assets. Any exception, such as a missing font asset, is logged and
            // the bar keeps what was set before.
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
            mActionBar.setIcon(R.color.caldroid_transparent);
            mActionBar.setHomeButtonEnabled(true);
            MyTitle.setText(title);
        } catch (Exception e) {
            Utils.log("" + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that holds the delete action handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.delete_only, menu);
        restoreActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_delete) {
            // Delete is offered only for a loaded method with a non-empty id. Otherwise a toast
            // says there is nothing to delete and no request is sent.
            if (payment == null || payment.getId() == null || payment.getId().equals("")) {
                Toast.makeText(getApplicationContext(), getString(R.string.nothing_delete), Toast.LENGTH_LONG).show();
            }
            else {
                invokeWS_DeletePaymentsDeposits(payment.getId());
            }
            return true;
        }
        else if (id == android.R.id.home) {
            // The Up button closes the screen without setting any result.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
