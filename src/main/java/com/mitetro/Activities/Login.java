/*
 * Signs a user in with e-mail and password against the web service, stores the returned account in
 * AppPreferences, and then either answers a waiting caller or opens RootActivity. The sign-in
 * button builds a login bean, copies its fields into RequestParams and hands them to
 * invokeWS_Login. Its success handler writes the session, profile and preference values and ends
 * in close. The forgot-password link opens a dialog whose input goes through invokeWS_Recovery.
 * Both requests take their headers from newClient and share the one MaterialProgressbar dialog.
 * activity_from, read in onCreate, decides through returnsResult how the screen is left, both
 * after a sign-in and after coming back from Register.
 */
package com.mitetro.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.UserExtraDataGcm;
import com.mitetro.Beans.generic_response;
import com.mitetro.Beans.login;
import com.mitetro.Beans.login_response;
import com.mitetro.Beans.recovery;
import com.mitetro.R;
import com.mitetro.SQLite.DatabaseHandler;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.iangclifton.android.floatlabel.FloatLabel;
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
 * E-mail and password sign-in. The session is stored in AppPreferences under the same keys
 * Register uses. A caller that started this screen for a result (or with from="garage_step")
 * gets RESULT_OK back; any other caller goes on to RootActivity, as after a sign-up. It also
 * leads to Register and sends the "forgot password" e-mail.
 */
public class Login extends AppCompatActivity {
    /**
     * One dialog for both requests. It is built in onCreate, so invokeWS_Login and
     * invokeWS_Recovery need onCreate to have run.
     */
    MaterialDialog MaterialProgressbar;

    /**
     * Error panel; btnReload only hides it again.
     */
    LinearLayout error_container;
    ScrollView main_container;
    ImageView btnReload;
    TextView btnClose, txtForgotPassword, txtRegister;
    Button btnLogin;
    FloatLabel etEmail, etPassword;

    /**
     * Created first in onCreate, before the e-mail field is prefilled from it and before any
     * listener or response handler can read or write it.
     */
    private AppPreferences appPreferences;
    /**
     * The "from" extra, or "" when it is absent, so returnsResult can call equals on it without a
     * null check.
     */
    private String activity_from = "";

    /**
     * The order matters: appPreferences must exist before LAST_EMAIL_USED is read, and the
     * progress dialog must be built before any click can start a request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("Login.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        appPreferences = new AppPreferences(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // getExtras is null when the intent carries no extras at all; getString with a default
        // still gives "" when only the "from" key is missing.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            activity_from = extras.getString("from", "");
        }

        main_container = (ScrollView) findViewById(R.id.main_container);
        error_container = (LinearLayout) findViewById(R.id.error_container);
        btnReload = (ImageView) findViewById(R.id.btnReload);
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                error_container.setVisibility(View.GONE);
            }
        });

        btnClose = (TextView) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A caller waiting for a result learns that no sign-in happened; a caller started
                // without a result ignores the code.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Not cancelable: every response path of the requests below dismisses it.
        MaterialProgressbar = new MaterialDialog.Builder(this)
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0)
                .build();

        etEmail = (FloatLabel) findViewById(R.id.etEmail);
        etPassword = (FloatLabel) findViewById(R.id.etPassword);
        // The address of the last sign-in is offered again.
        etEmail.getEditText().setText(appPreferences.getString("LAST_EMAIL_USED", ""));

        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // The fields go to the server as typed; a refusal (empty field, wrong password)
                // comes back as the server's message.
                String gcm_id = appPreferences.getString("registration_id", "");
                // Written in full: inside an AppCompatActivity the simple name ExtraData means the
                // support library's SupportActivity.ExtraData.
                com.mitetro.Beans.ExtraData extra_data = new com.mitetro.Beans.ExtraData();
                UserExtraDataGcm extra_gcm = new UserExtraDataGcm();
                extra_gcm.setNew_token("");
                extra_gcm.setPrev_token(gcm_id);
                extra_data.setOs("ANDROID");
                extra_data.setOs_version(Utils.getAndroidVersion());
                extra_data.setGcm(extra_gcm);

                // The bean only gathers the values; each one is copied into params below under the
                // server's field name.
                login data = new login();
                data.setEmail(etEmail.getEditText().getText().toString().trim());
                data.setPassword(etPassword.getEditText().getText().toString());
                data.setClient("ANDROID");
                // This timestamp is read separately from the one newClient puts in the
                // X-wstimestamp header, so the two can differ by the time between the calls.
                data.setTimestamp(Utils.getTimestamp().intValue());
                data.setSsign(Utils.getSsign());
                // extra_data travels as a single form field holding the Gson JSON of os,
                // os_version and the gcm tokens.
                data.setExtraData(new Gson().toJson(extra_data));

                RequestParams params = new RequestParams();
                params.put("email", data.getEmail());
                params.put("password", data.getPassword());
                params.put("client", data.getClient());
                params.put("timestamp", data.getTimestamp());
                params.put("ssign", data.getSsign());
                params.put("extra_data", data.getExtraData());
                invokeWS_Login(params);
            }
        });

        txtForgotPassword = (TextView) findViewById(R.id.txtForgotPassword);
        // OR-ing in the flag keeps the paint flags the view already had.
        txtForgotPassword.setPaintFlags(txtForgotPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecoveryDialog();
            }
        });

        txtRegister = (TextView) findViewById(R.id.txtRegister);
        txtRegister.setPaintFlags(txtRegister.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Register hands RESULT_OK back instead of going on to RootActivity only when its
                // "from" is "garage_step"; "PreLogin" brings the user back here when closed
                // without an account.
                Intent i = new Intent(Login.this, Register.class);
                i.putExtra("from", returnsResult() ? "garage_step" : "PreLogin");
                // Request code 2 is the one onActivityResult checks.
                startActivityForResult(i, 2);
            }
        });

        Utils.sendAnalyticsScreenName(getApplication(), "Login");
    }

    /**
     * True when the caller waits for this screen's result instead of being sent to RootActivity.
     */
    private boolean returnsResult() {
        // getCallingActivity is non-null only when the caller used startActivityForResult.
        // Example: started with startActivity and no "from" extra, this gives false, so close
        // opens RootActivity.
        return activity_from.equals("garage_step") || getCallingActivity() != null;
    }

    private void hideKeyboard() {
        // getCurrentFocus is null when no view has focus; then there is no window token and
        // nothing to hide.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Register's result code is not read. Only whether a session now exists decides, so even a
        // cancelled Register that left a session behind closes this screen.
        if (requestCode == 2) {
            // Back from Register: once it holds a session there is nothing left to do here.
            if (appPreferences.isLogged()) {
                if (returnsResult()) {
                    Intent i = new Intent();
                    // The "fom" extra holds the screen that produced the session: "Register" here
                    // and "Login" in close.
                    i.putExtra("fom", "Register");
                    setResult(Activity.RESULT_OK, i);
                }
                // Without a session the user stays on this screen and can still sign in.
                finish();
            }
        }
    }

    /**
     * Asks for the e-mail of the account and posts it to /authapi/recovery; the server e-mails a
     * link to choose a new password.
     */
    public void showRecoveryDialog() {
        // The dialog's input starts with whatever is typed in the e-mail field, trimmed.
        new MaterialDialog.Builder(this)
                .title(R.string.login_forgot_password_title)
                .content(R.string.login_forgot_password_msg)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                .input(getString(R.string.login_email_hint), etEmail.getEditText().getText().toString().trim(), new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        recovery data = new recovery();
                        // The text is trimmed again after editing. No check is made here, so the
                        // server decides whether the address is accepted.
                        data.setEmail(input.toString().trim());
                        data.setClient("ANDROID");
                        data.setTimestamp(Utils.getTimestamp().intValue());
                        data.setSsign(Utils.getSsign());

                        RequestParams params = new RequestParams();
                        params.put("email", data.getEmail());
                        params.put("client", data.getClient());
                        params.put("timestamp", data.getTimestamp());
                        params.put("ssign", data.getSsign());
                        invokeWS_Recovery(params);
                    }
                })
                .positiveText(R.string.login_send)
                .negativeText(R.string.cancel)
                .positiveColorRes(R.color.fleck_text_active)
                .negativeColorRes(R.color.fleck_text_inactive)
                .show();
    }

    /**
     * Each request gets a fresh client. Its timestamp is read once, so the header and the key hash
     * agree. Unlike MainActivity's client, it sends no Authorization header, since there is no
     * session yet.
     */
    private AsyncHttpClient newClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        // The key hash and X-wstimestamp come from the same timestamp value.
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_WS_KEY_SALT"));
        client.addHeader("X-wsapikey", "YOUR_WS_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Up to three retries with 3000 ms between them, and a 60-second limit set on the line
        // after.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        return client;
    }

    /**
     * Posts the e-mail and password to /authapi/login and stores the session it answers.
     */
    public void invokeWS_Login(RequestParams params) {
        // Shown before the post; every handler below dismisses it.
        MaterialProgressbar.show();
        AsyncHttpClient client = newClient();
        client.post(getString(R.string.ws_url_base) + "/authapi/login", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Utils.log("response: " + statusCode);
                    // Dismissed first, so the dialog goes away even when a later step throws into
                    // the catch below.
                    MaterialProgressbar.dismiss();

                    // As in Register: the preferences object is stored as its JSON text and handed
                    // to Gson as a string.
                    String preferences = response.getJSONObject("_data").getJSONObject("preferences").toString();
                    response.getJSONObject("_data").remove("preferences");
                    response.getJSONObject("_data").put("preferences", preferences);
                    appPreferences.setString("ACCOUNT_PREFERENCES", preferences);

                    Gson gson = new GsonBuilder().create();
                    // Parsed from the response after the preferences object was swapped for its
                    // text.
                    login_response user = gson.fromJson(response.toString(), login_response.class);
                    appPreferences.setString("ACCOUNT_ID", user.get_data().getUser());
                    appPreferences.setString("TOKEN", user.get_data().getAccesstoken());
                    appPreferences.setString("TOKEN_REFRESH", user.get_data().getRefresh_token());
                    appPreferences.setString("EXPIRATION", user.get_data().getExpiration());
                    appPreferences.setBoolean("ACCOUNT_ACTIVATED", user.get_data().isActivated());

                    // Example: first "" and last "Ruiz" gives "Ruiz"; first "Ana" and last "Ruiz"
                    // gives "Ana Ruiz". A null first name throws here, after the tokens above are
                    // already stored.
                    String user_name = user.get_data().getFirst_name();
                    if (user_name.equals("")) user_name = user.get_data().getLast_name();
                    else user_name += " " + user.get_data().getLast_name();
                    String location = Utils.formatLocation(user.get_data().getCity(),
                            user.get_data().getState(),
                            user.get_data().getCountry());

                    appPreferences.setString("ACCOUNT_FULL_NAME", user_name);
                    appPreferences.setString("ACCOUNT_FIRST_NAME", user.get_data().getFirst_name());
                    appPreferences.setString("ACCOUNT_LAST_NAME", user.get_data().getLast_name());
                    appPreferences.setString("ACCOUNT_ADDRESS", user.get_data().getAddress());
                    appPreferences.setString("ACCOUNT_COUNTRY", user.get_data().getCountry());
                    appPreferences.setString("ACCOUNT_STATE", user.get_data().getState());
                    appPreferences.setString("ACCOUNT_CITY", user.get_data().getCity());
                    appPreferences.setString("ACCOUNT_LOCATION", location);
                    appPreferences.setString("ACCOUNT_PHONE", user.get_data().getPhone());
                    appPreferences.setString("ACCOUNT_DESCRIPTION", user.get_data().getDescription());
                    appPreferences.setString("ACCOUNT_EMAIL", user.get_data().getEmail());
                    appPreferences.setString("ACCOUNT_RATING", user.get_data().getRating());
                    // Saved from the server's copy of the address, so onCreate prefills this field
                    // next time.
                    appPreferences.setString("LAST_EMAIL_USED", user.get_data().getEmail());

                    ////////// Save user type(owners or renters), Images, Preferences, Etc
                    // An existing account keeps the profile already chosen on this device, as in
                    // Register's Facebook sign-in.
                    if (appPreferences.getString("ACCOUNT_PROFILE", "").equals("")) {
                        DatabaseHandler db = new DatabaseHandler(getApplicationContext());
                        String first_run_profile = db.getAppConfigByName("first_run_profile");
                        if (first_run_profile != null && first_run_profile.equals("DRIVER")) {
                            appPreferences.setString("ACCOUNT_PROFILE", "PROFILE_RENTER");
                        } else {
                            appPreferences.setString("ACCOUNT_PROFILE", "PROFILE_OWNER");
                        }
                    }
                    // Only the small size of the first image is kept. With no images, any
                    // ACCOUNT_IMAGE already stored stays as it was.
                    if (user.get_data().getImages() != null && user.get_data().getImages().length > 0)
                        appPreferences.setString("ACCOUNT_IMAGE", user.get_data().getImages()[0].getSmall());

                    // If the key is missing or holds a value that is not a string, getString
                    // throws and the default "mi" is stored.
                    try {
                        appPreferences.setString("ACCOUNT_METRICS", new JSONObject(preferences).getString("metrics"));
                    } catch (Exception e) {
                        appPreferences.setString("ACCOUNT_METRICS", "mi");
                    }
                    // A missing key, or a value that is not a boolean, falls back to "yes"; true
                    // gives "yes" and false gives "no".
                    try {
                        appPreferences.setString("ACCOUNT_PUSH_NOTIFICAIONS", new JSONObject(preferences).getBoolean("push_notifications") ? "yes" : "no");
                    } catch (Exception e) {
                        appPreferences.setString("ACCOUNT_PUSH_NOTIFICAIONS", "yes");
                    }

                    ((ApplicationFleck) getApplication()).registerProfileMixPanel(user.get_data().getId(), user.get_data().getEmail(), user.get_data().getFirst_name(), user.get_data().getLast_name(), user.get_data().getPhone());
                    ((ApplicationFleck) getApplication()).sendMixPanelEvent("Sign Into Account", "Method", "Email");
                    Utils.sendAnalyticsEvent(getApplication(), "Account", "Sign Into Account", "", "");

                    ////////// Verify if the Server has my GCM Token
                    String[] tokens = null;
                    String token = appPreferences.getString("registration_id", "");
                    try {
                        tokens = user.get_data().getExtra_data().getGcm().getTokens();
                    } catch (Exception e) {
                    }
                    // PullServiceTokens starts when the server sent no token list, when this
                    // device has no token yet ("" never matches), or when its token is not in the
                    // list.
                    if (tokens != null && !token.equals("") && Arrays.asList(tokens).contains(token)) {
                        Utils.log("El servidor ya tiene mi token.");
                    } else {
                        Utils.log("El servidor no tiene mi token.");
                        Intent mServiceIntent = new Intent(Login.this, PullServiceTokens.class);
                        startService(mServiceIntent);
                    }

                    // first_login decides in close whether the drawer hint is reset.
                    close(user.get_data().isFirst_login());
                } catch (Exception e) {
                    // Any failure above ends silently, with no snackbar, and the keys written
                    // before the failure stay written.
                    MaterialProgressbar.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                try {
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    showMessage(r.get_message());
                } catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                }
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
     * Posts the e-mail to /authapi/recovery and shows the server's answer.
     */
    public void invokeWS_Recovery(RequestParams params) {
        // The same dialog as in invokeWS_Login; each of the four handlers dismisses it.
        MaterialProgressbar.show();
        AsyncHttpClient client = newClient();
        client.post(getString(R.string.ws_url_base) + "/authapi/recovery", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Dismissed before parsing, so a parse failure leaves no dialog but shows nothing
                // either.
                MaterialProgressbar.dismiss();
                try {
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(response.toString(), generic_response.class);
                    // The answer goes into a dialog that stays until OK is pressed, titled like
                    // the request dialog.
                    new MaterialDialog.Builder(Login.this)
                            .title(R.string.login_forgot_password_title)
                            .content(r.get_message())
                            .positiveText(R.string.ok)
                            .positiveColorRes(R.color.fleck_text_active)
                            .show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                try {
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    showMessage(r.get_message());
                } catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                }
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
     * LENGTH_INDEFINITE keeps the message until OK is tapped, unlike MainActivity's LENGTH_LONG.
     */
    private void showMessage(String text) {
        SnackbarManager.show(
                Snackbar.with(getApplicationContext())
                        .text(text)
                        .type(SnackbarType.MULTI_LINE)
                        .actionLabel(getString(R.string.ok))
                        .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                        .actionListener(new ActionClickListener() {
                            @Override
                            public void onActionClicked(Snackbar snackbar) {
                                snackbar.dismiss();
                            }
                        }), Login.this);
    }

    /**
     * Leaves after a sign-in the way Register does: clears a pending pre-signup profile, resets
     * the drawer hint on a first login, schedules ValidationsPullService, then hands RESULT_OK
     * back to a waiting caller or goes on to RootActivity.
     */
    public void close(final boolean firstLogin) {
        // A profile saved before sign-up no longer applies once a session exists.
        if (!appPreferences.getString("ACCOUNT_PROFILE_PRESIGNUP", "").equals("")) {
            appPreferences.setString("ACCOUNT_PROFILE_PRESIGNUP", "");
        }
        if (firstLogin) {
            // Setting this false lets the drawer hint show again for a new account.
            appPreferences.setBoolean("navigation_drawer_learned", false);
            ((ApplicationFleck) getApplication()).sendMixPanelEvent("First Sign Into Account", "", "");
        }

        // The Handler is created on the thread running this callback. The service starts 5000 ms
        // later, after finish() below has already run.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Utils.log("ValidationsPullService in close Login");
                // The intent is built on the application context rather than on this finished
                // activity.
                Intent mServiceIntent = new Intent(getApplicationContext(), ValidationsPullService.class);
                startService(mServiceIntent);
            }
        }, 5000);

        // A waiting caller gets RESULT_OK with "fom"="Login". Otherwise FIRST_LOGIN is stored as
        // the text "true" or "false" before RootActivity starts.
        if (returnsResult()) {
            Intent i = new Intent();
            i.putExtra("fom", "Login");
            setResult(Activity.RESULT_OK, i);
            finish();
        } else {
            Intent i = new Intent(Login.this, RootActivity.class);
            appPreferences.setString("FIRST_LOGIN", firstLogin ? "true" : "false");
            startActivity(i);
            // Finishing removes Login from the back stack, so Back from RootActivity does not
            // return here.
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so Calligraphy can apply its fonts to this screen's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
