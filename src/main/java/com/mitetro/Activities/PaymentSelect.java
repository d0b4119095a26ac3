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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.PaymentCache;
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

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Adds a card as a payment (charge) method of the driver. The card goes to the backend once, to
 * POST /charges/nonces, which stands for the payment provider's tokenizer: it keeps the card and
 * answers a one-time nonce with the card's brand and last four digits; nothing is charged here.
 * A signed-in user then stores the method with POST /charges/methods (nonce, brand, last4). An
 * anonymous user (booking from Book_Now) has no account yet, so the nonce comes back as a
 * PaymentCache and BookNowConfirmDialog stores the method after creating the user. Either way the
 * screen closes with RESULT_OK, "Status" = "payment_added" and "payment_cache" (the PaymentCache
 * JSON, or "" when the method was stored). Book_Now opens it for result 19 with "from" =
 * "Confirm_Book_Now"; Payment_List opens it plainly and reloads on resume.
 */
public class PaymentSelect extends AppCompatActivity {

    private AppPreferences appPreferences;

    /**
     * Not cancelable; every response path dismisses it.
     */
    private MaterialDialog MaterialProgressbar;

    private EditText etCardName;
    private EditText etCardNumber;
    private EditText etCardExpiration;
    private EditText etCardCvv;
    private CheckBox chkDefault;
    private Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("PaymentSelect.onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_select);

        appPreferences = new AppPreferences(this);

        etCardName = (EditText) findViewById(R.id.etCardName);
        etCardNumber = (EditText) findViewById(R.id.etCardNumber);
        etCardExpiration = (EditText) findViewById(R.id.etCardExpiration);
        etCardCvv = (EditText) findViewById(R.id.etCardCvv);
        chkDefault = (CheckBox) findViewById(R.id.chkDefault);
        btnSave = (Button) findViewById(R.id.btnSave);

        // "MM/YY": the slash is written by the watcher.
        etCardExpiration.addTextChangedListener(new MaskedWatcher("##/##"));

        // An anonymous user can hold a single method, which is always the default one.
        if (!appPreferences.isLogged()) {
            chkDefault.setChecked(true);
            chkDefault.setVisibility(View.GONE);
        }

        MaterialProgressbar = new MaterialDialog.Builder(this).content(getString(R.string.loading_text))
                .cancelable(false).progress(true, 0).build();

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canSentPayment()) {
                    invokeWS_GetNonce();
                }
            }
        });

        Utils.sendAnalyticsScreenName(getApplication(), "MyAccount/Settings/PaymentSelect");
    }

    /**
     * Shows a toast for the first empty or invalid field and returns false.
     */
    public boolean canSentPayment() {
        if (etCardName.getText().toString().trim().equals("")) {
            Toast.makeText(this, getString(R.string.card_name_not_empty), Toast.LENGTH_LONG).show();
            return false;
        }

        String number = getCardNumber();
        if (number.length() < 12 || number.length() > 19 || !TextUtils.isDigitsOnly(number) || !luhnValid(number)) {
            Toast.makeText(this, getString(R.string.card_number_not_valid), Toast.LENGTH_LONG).show();
            return false;
        }

        // The card is valid up to the last day of its expiration month.
        String[] exp = etCardExpiration.getText().toString().split("/");
        boolean expOk = false;
        if (exp.length == 2 && exp[0].length() == 2 && exp[1].length() == 2) {
            int month = Integer.parseInt(exp[0]);
            int year = 2000 + Integer.parseInt(exp[1]);
            Calendar now = Calendar.getInstance();
            int thisYear = now.get(Calendar.YEAR);
            int thisMonth = now.get(Calendar.MONTH) + 1;
            expOk = month >= 1 && month <= 12 && (year > thisYear || (year == thisYear && month >= thisMonth));
        }
        if (!expOk) {
            Toast.makeText(this, getString(R.string.card_expiration_not_valid), Toast.LENGTH_LONG).show();
            return false;
        }

        String cvv = etCardCvv.getText().toString().trim();
        if (cvv.length() < 3 || cvv.length() > 4 || !TextUtils.isDigitsOnly(cvv)) {
            Toast.makeText(this, getString(R.string.card_cvv_not_valid), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * The typed number without the spaces or dashes people type between groups.
     */
    private String getCardNumber() {
        return etCardNumber.getText().toString().replace(" ", "").replace("-", "");
    }

    /**
     * Luhn check digit: from the right, every second digit is doubled (minus 9 above 9) and the
     * sum must be a multiple of 10.
     */
    private boolean luhnValid(String number) {
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int d = number.charAt(i) - '0';
            if (doubled) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    /**
     * The country of the method: the account's, else the device's.
     */
    private String getPaymentCountry() {
        String country = appPreferences.getString("ACCOUNT_COUNTRY", "");
        if (country == null || country.equals("")) {
            country = Locale.getDefault().getCountry();
        }
        return country;
    }

    private AsyncHttpClient getClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "WS_SECRET_KEY_PLACEHOLDER"));
        client.addHeader("X-wsapikey", "WS_API_KEY_PLACEHOLDER");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        // An anonymous user has no token; the nonce is given without an account.
        if (appPreferences.isLogged()) {
            client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        }
        return client;
    }

    /**
     * POST /charges/nonces: hands the card to the backend and gets back the nonce that stands for
     * it, with its brand and last four digits.
     */
    public void invokeWS_GetNonce() {
        MaterialProgressbar.show();

        String[] exp = etCardExpiration.getText().toString().split("/");

        RequestParams params = new RequestParams();
        params.put("ctype", "CREDIT_CARD");
        params.put("holder_name", etCardName.getText().toString().trim());
        params.put("number", getCardNumber());
        params.put("exp_month", exp[0]);
        params.put("exp_year", "20" + exp[1]);
        params.put("cvv", etCardCvv.getText().toString().trim());

        getClient().post(getString(R.string.ws_url_base) + "/charges/nonces", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("_data");
                    String nonce = data.getString("nonce");
                    String title = String.format("%s %s %s", data.getString("brand"), getString(R.string.ending_in_text), data.getString("last4"));

                    if (appPreferences.isLogged()) {
                        invokeWS_AddPaymentMethod(nonce, data.getString("brand"), data.getString("last4"));
                    }
                    else {
                        MaterialProgressbar.dismiss();
                        PaymentCache paymentCache = new PaymentCache("CREDIT_CARD", getPaymentCountry(), nonce, title, 1);
                        returnPaymentAdded(paymentCache.toString());
                    }
                }
                catch (Exception ex) {
                    MaterialProgressbar.dismiss();
                    showMessage(getString(R.string.internal_error_server));
                    Utils.log("Error: " + ex.toString());
                }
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
     * POST /charges/methods: stores the method for the signed-in user, with the brand and last
     * four digits the nonce answer gave.
     */
    public void invokeWS_AddPaymentMethod(String nonce, String brand, String last4) {
        RequestParams params = new RequestParams();
        params.put("ctype", "CREDIT_CARD");
        params.put("country", getPaymentCountry());
        params.put("nonce", nonce);
        params.put("is_default", chkDefault.isChecked() ? 1 : 0);
        try {
            params.put("extra_data", new JSONObject().put("brand", brand).put("last4", last4).toString());
        } catch (Exception ex) {
            Utils.log("Error: " + ex.toString());
        }

        getClient().post(getString(R.string.ws_url_base) + "/charges/methods", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                MaterialProgressbar.dismiss();
                try {
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(response.toString(), generic_response.class);
                    Toast.makeText(getApplicationContext(), r.get_message(), Toast.LENGTH_LONG).show();
                }
                catch (Exception ex) {
                    Utils.log("Error: " + ex.toString());
                }

                ((ApplicationFleck) getApplication()).sendMixPanelEvent("Add Payment Method", "Method", "Credit Card");
                Utils.sendAnalyticsEvent(getApplication(), "Payment", "Add Payment Method", "Method", "Credit Card");

                returnPaymentAdded("");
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
     * Closes with the result Book_Now reads for request 19 (Payment_List reloads on resume).
     */
    private void returnPaymentAdded(String paymentCache) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Status", "payment_added");
        returnIntent.putExtra("payment_cache", paymentCache);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Shows the server's _message. A 401 means the stored token was refused: the session is
     * cleared and the screen closes with "Status" = "canceled".
     */
    private void showError(int statusCode, JSONObject errorResponse) {
        try {
            Gson gson = new GsonBuilder().create();
            generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
            showMessage(r.get_message());
        }
        catch (Exception ex) {
            Utils.log("Error: " + ex.toString());
        }

        if (statusCode == 401) {
            appPreferences.logout();

            Intent returnIntent = new Intent();
            returnIntent.putExtra("Status", "canceled");
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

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
                , PaymentSelect.this);
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_previous_50);
        actionBar.setIcon(R.drawable.ic_action_previous_50);
        actionBar.setLogo(R.drawable.ic_action_previous_50);
        actionBar.setDisplayUseLogoEnabled(true);

        ActionBarCenterTitle(actionBar);
    }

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
            mActionBar.setIcon(R.color.caldroid_transparent);
            mActionBar.setHomeButtonEnabled(true);

            MyTitle.setText(getString(R.string.add_payment_method_title));
        } catch (Exception e) {
            Utils.log("" + e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cancel_only, menu);
        restoreActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaving without saving sets no result, so the caller keeps its list as it was.
        if (item.getItemId() == R.id.action_cancel || item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
