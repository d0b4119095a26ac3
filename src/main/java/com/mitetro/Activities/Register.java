/*
 * Runs the sign-up screen, which offers an email and password form and a Facebook login button.
 * Either path gathers request parameters and posts them to its own web-service endpoint; invokeWS
 * and invokeWSFacebook add the same headers and retry settings. On success, the returned account
 * data is copied into AppPreferences and analytics events are sent. If the server's push-token
 * list lacks the device token, a token service is started. Control then passes through close into
 * the two-argument finish, which picks the next screen from the "from" extra. A location fix kept
 * in a field is added to either request when one exists.
 */
package com.mitetro.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.ExtraData;
import com.mitetro.Beans.FacebookProfile;
import com.mitetro.Beans.UserExtraDataGcm;
import com.mitetro.Beans.generic_response;
import com.mitetro.Beans.login_response;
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

import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implementing LocationListener lets the activity pass itself to requestLocationUpdates in
 * onCreate and to removeUpdates in onPause.
 */
public class Register extends AppCompatActivity implements LocationListener{
    /**
     * Built once in onCreate as an indeterminate dialog that cannot be cancelled. Each request
     * shows it first, and each success, failure or parse-error path dismisses it.
     */
    MaterialDialog MaterialProgressbar;

    LinearLayout error_container;
    ScrollView main_container;
    ImageView btnReload;
    TextView btnClose;
    Button btnRegister, btnFacebook;

    FloatLabel etEmail, etPassword1, etFirstName, etLastName, etSellerCode;
    CheckBox chkTerms;
    TextView txtTerms, txtPrivacy;
    TextView txtSellerCode;

    /**
     * Passed to requestLocationUpdates as the minimum distance in metres (1000) and the minimum
     * time in milliseconds (400) between updates.
     */
    private static final float MIN_DISTANCE = 1000;
    private static final long MIN_TIME = 400;
    private LocationManager locationManager;
    private AppPreferences appPreferences;
    /**
     * Stays true when the intent has no extras. If extras exist but lack the key, getBoolean
     * returns false.
     */
    private boolean sec_login = true;
    /**
     * Stays empty unless the "from" extra is given. The two-argument finish compares it with
     * "garage_step" and "PreLogin" to choose the exit route.
     */
    private String activity_from = "";
    CallbackManager callbackManager;
    /**
     * Both values are filled in the Facebook onSuccess callback, before the Graph request is sent.
     * They travel as provider_token and provider_token_expire.
     */
    String tokenFacebook = "";
    String tokenFacebookExpire = "";
    /**
     * Turns the Facebook token expiry into day/month/year with a 24-hour time.
     */
    private SimpleDateFormat mFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    /**
     * Null until a cached or delivered fix arrives. While it is null, both request builders leave
     * out latitude and longitude.
     */
    Location location = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("Register.onCreate");
        super.onCreate(savedInstanceState);
        // The SDK is initialised before the layout is inflated and before CallbackManager and
        // LoginManager are used further down.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_sign_up);
        appPreferences = new AppPreferences(this);

        // Extras are optional, so each field keeps its default when the activity starts without
        // them.
        Bundle extras = getIntent().getExtras();
        if( extras != null ){
            sec_login = extras.getBoolean("sec_login");
            activity_from = extras.getString("from", "");
        }

        main_container = (ScrollView) findViewById(R.id.main_container);
        error_container = (LinearLayout) findViewById(R.id.error_container);
        btnReload = (ImageView) findViewById(R.id.btnReload);
        // Only hides the error panel; no request is repeated.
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
                // close(false, false) means nobody signed in. When started from "PreLogin" this
                // goes back. With an empty "from" it still opens RootActivity with FIRST_LOGIN set
                // to "false".
                close(false, false);
            }
        });


        // progress(true, 0) makes the dialog indeterminate. cancelable(false) keeps it on screen
        // until a response handler dismisses it.
        MaterialProgressbar = new MaterialDialog.Builder(this)
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0)
                .build();


        etEmail = (FloatLabel) findViewById(R.id.etEmail);
        etFirstName = (FloatLabel) findViewById(R.id.etFirstName);
        etLastName = (FloatLabel) findViewById(R.id.etLastName);
        etPassword1 = (FloatLabel) findViewById(R.id.etPassword1);
        chkTerms = (CheckBox) findViewById(R.id.chkTerms);

        txtTerms = (TextView) findViewById(R.id.txtTerms);
        // OR-ing in the underline flag keeps the paint flags the view already had.
        txtTerms.setPaintFlags(txtTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), TermsConditions.class);
                startActivity(i);
            }
        });
        txtPrivacy = (TextView) findViewById(R.id.txtPrivacy);
        txtPrivacy.setPaintFlags(txtPrivacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), PrivacyPolicy.class);
                startActivity(i);
            }
        });

        etSellerCode = (FloatLabel) findViewById(R.id.etSellerCode);
        txtSellerCode = (TextView) findViewById(R.id.txtSellerCode);
        txtSellerCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field's visibility is the only switch for sending a seller code. Once it is
                // hidden, any text typed into it is ignored by the register click.
                if (etSellerCode.getVisibility() == View.VISIBLE) {
                    etSellerCode.setVisibility(View.GONE);
                    txtSellerCode.setTextColor(getResources().getColor(R.color.gray_holo_dark));
                } else {
                    etSellerCode.setVisibility(View.VISIBLE);
                    txtSellerCode.setTextColor(getResources().getColor(R.color.fleck_text_active));
                }
            }
        });

        btnRegister = (Button) findViewById(R.id.btnRegister);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                // The terms checkbox is the only check made here. Empty name, email or password
                // fields are still posted, and the server decides what to accept.
                if (chkTerms.isChecked() == false) {
                    Toast.makeText(getApplicationContext(), getString(R.string.accept_terms_conditions), Toast.LENGTH_LONG).show();
                } else {
                    RequestParams params = new RequestParams();
                    params.put("email", etEmail.getEditText().getText().toString());
                    params.put("password", etPassword1.getEditText().getText().toString());
                    params.put("client", "ANDROID");
                    params.put("first_name", etFirstName.getEditText().getText().toString());
                    params.put("last_name", etLastName.getEditText().getText().toString());
                    params.put("timestamp", Utils.getTimestamp());
                    params.put("ssign", Utils.getSsign());
                    // Coordinates are added only when a fix exists. Otherwise the request goes
                    // without them.
                    if (location != null) {
                        params.put("latitude", location.getLatitude());
                        params.put("longitude", location.getLongitude());
                    }

                    // seller_code is sent only if the field is visible and holds text. A visible
                    // but empty field sends nothing for that key.
                    if (etSellerCode.getVisibility() == View.VISIBLE && !etSellerCode.getEditText().getText().toString().equals("")) {
                        params.put("seller_code", etSellerCode.getEditText().getText().toString());
                    }
                    invokeWS(params);
                }
            }
        });

        // Must exist before registerCallback below and before onActivityResult forwards results to
        // it.
        callbackManager = CallbackManager.Factory.create();
        btnFacebook = (Button) findViewById(R.id.btnLoginFacebook);
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                // The email permission is requested because the Graph callback turns away any
                // profile that comes back without an email.
                LoginManager.getInstance()
                        .logInWithReadPermissions(Register.this, Arrays.asList("public_profile", "email"));
            }
        });
        // Registered once per activity instance. The outcome reaches this callback only because
        // onActivityResult forwards results to callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Utils.log("FacebookCallback.onSuccess");
                tokenFacebook = loginResult.getAccessToken().getToken();
                // Captured here, outside the Graph callback, so both token values are ready when
                // the request parameters are built.
                tokenFacebookExpire = mFormatter.format(loginResult.getAccessToken().getExpires()).toString();
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                try {
                                    Gson gson = new GsonBuilder().create();
                                    // If the Graph call returns no object, toString throws here.
                                    // The catch below swallows it, and the screen stays as it was.
                                    FacebookProfile fuser = gson.fromJson(object.toString(), FacebookProfile.class);

                                    ////////// Verify if facebook account has email assigned to it
                                    if( fuser.getEmail() == null || fuser.getEmail().equals("") ){
                                        // Shown when the profile's email is null or empty. Retry
                                        // starts the same login with the same permissions; Cancel
                                        // only closes the dialog.
                                        new MaterialDialog.Builder(Register.this)
                                                .title(R.string.facebook_login)
                                                .content(R.string.facebook_email_required)
                                                .negativeText(R.string.cancel)
                                                .negativeColorRes(R.color.fleck_boton_alt_bg)
                                                .positiveText(R.string.retry)
                                                .positiveColorRes(R.color.fleck_boton_df_bg)
                                                .callback(new MaterialDialog.ButtonCallback() {
                                                    @Override
                                                    public void onPositive(MaterialDialog dialog) {
                                                        super.onPositive(dialog);
                                                        hideKeyboard();
                                                        LoginManager.getInstance()
                                                                .logInWithReadPermissions(Register.this, Arrays.asList("public_profile", "email"));
                                                        dialog.dismiss();
                                                    }

                                                    @Override
                                                    public void onNegative(MaterialDialog dialog) {
                                                        super.onNegative(dialog);
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .show();
                                    }else{
                                        // A missing registration id becomes an empty string, so
                                        // prev_token is never null in the serialized extra_data.
                                        String gcm_id = appPreferences.getString("registration_id");
                                        if( gcm_id == null ) gcm_id = "";
                                        // Device details go to the server as one JSON string under
                                        // "extra_data": OS name, OS version, an empty new token
                                        // and the stored registration id as the previous token.
                                        com.mitetro.Beans.ExtraData extra_data = new com.mitetro.Beans.ExtraData();
                                        UserExtraDataGcm extra_gcm = new UserExtraDataGcm();
                                        extra_gcm.setNew_token("");
                                        extra_gcm.setPrev_token(gcm_id);
                                        extra_data.setOs("ANDROID");
                                        extra_data.setOs_version(Utils.getAndroidVersion());
                                        extra_data.setGcm(extra_gcm);
                                        Gson gson1 = new Gson();

                                        RequestParams params = new RequestParams();
                                        params.put("provider_uid", fuser.getId());
                                        params.put("provider_token", tokenFacebook);
                                        params.put("provider_token_expire", tokenFacebookExpire);
                                        params.put("first_name", fuser.getFirst_name());
                                        params.put("last_name", fuser.getLast_name());
                                        params.put("email", fuser.getEmail());
                                        params.put("client", "ANDROID");
                                        params.put("timestamp", Utils.getTimestamp());
                                        params.put("ssign", Utils.getSsign());
                                        params.put("extra_data", gson1.toJson(extra_data));
                                        if (location != null) {
                                            params.put("latitude", location.getLatitude());
                                            params.put("longitude", location.getLongitude());
                                        }
                                        ////////// Save the last email used
                                        appPreferences.setString("LAST_EMAIL_USED", fuser.getEmail());
                                        // Logs the stored search history before login, to compare
                                        // with the matching log in invokeWSFacebook after login.
                                        Utils.log("Historico antes del login: " + appPreferences.getString("ACCOUNT_HISTORIC_SEARCH_PLACES"));

                                        invokeWSFacebook(params);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                // Limits the Graph response to the four fields copied into the request parameters
                // above.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,first_name,last_name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }
            @Override
            public void onCancel() {
                // Cancelling only logs; the form stays usable.
                Utils.log("onCancel" );
            }
            @Override
            public void onError(FacebookException exception) {
                Utils.log("onError: " + exception.getMessage() );
                // The snackbar stays on screen until its OK action is tapped.
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(exception.getMessage())
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) { snackbar.dismiss(); }
                                }), Register.this);

                exception.printStackTrace();
            }
        });


        main_container.setVisibility(View.VISIBLE);
        Utils.sendAnalyticsScreenName(getApplication(), "Register");

        ////////// Start location listener
        try{
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            // The network provider is tried before GPS. Only the first enabled one is asked for a
            // cached fix.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            // With a cached fix, the value is stored and no updates are requested. Without one,
            // updates come from the first enabled provider, again network before GPS. Any
            // exception, such as a SecurityException when location permission is missing, is
            // printed, and sign-up carries on without coordinates.
            if (location != null) {
                onLocationChanged(location);
            } else {
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
                else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
            }
        }catch (Exception e){ e.printStackTrace(); }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Overwrites the field, so whichever request is built next uses the newest fix.
        this.location = location;
    }
    @Override
    public void onProviderEnabled(String provider) { }
    @Override
    public void onProviderDisabled(String provider) { }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }


    /**
     * Does nothing when no view has focus, because the focused view's window token is needed to
     * hide the input method.
     */
    private void hideKeyboard(){
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the Facebook login result never reaches the callback registered
        // in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts the email form to the register endpoint. The progress dialog is shown before the
     * client is built, so it covers the whole request.
     */
    public void invokeWS(RequestParams params) {
        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        // One timestamp string fills both the timestamp header and the MD5 input for the hash
        // header, so the two values match.
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8" );
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "WS_KEY_SALT_PLACEHOLDER"));
        client.addHeader("X-wsapikey",  "WS_API_KEY_PLACEHOLDER");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Up to 3 retries with a 3000 ms pause between them, then a 60000 ms timeout on each
        // connection.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.post(getString(R.string.ws_url_base) + "/authapi/register", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Utils.log("response: " + statusCode);
                    MaterialProgressbar.dismiss();

                    // This call has no effect beyond throwing JSONException when "_data" is
                    // missing, which the catch below handles.
                    response.getJSONObject("_data");
                    // The nested preferences object is swapped for its JSON text. Gson then
                    // receives preferences as a string, and the same text is stored as
                    // ACCOUNT_PREFERENCES.
                    String preferences = response.getJSONObject("_data").getJSONObject("preferences").toString();
                    response.getJSONObject("_data").remove("preferences");
                    response.getJSONObject("_data").put("preferences", preferences);
                    appPreferences.setString("ACCOUNT_PREFERENCES", preferences );

                    Gson gson = new GsonBuilder().create();
                    login_response user = gson.fromJson(response.toString(), login_response.class);
                    appPreferences.setString("ACCOUNT_ID", user.get_data().getUser());
                    appPreferences.setString("TOKEN", user.get_data().getAccesstoken());
                    appPreferences.setString("TOKEN_REFRESH",user.get_data().getRefresh_token());
                    appPreferences.setString("EXPIRATION", user.get_data().getExpiration());

                    appPreferences.setBoolean("ACCOUNT_ACTIVATED", user.get_data().isActivated());

                    // Joins the name parts with a space: first "A" and last "B" give "A B". An
                    // empty first name gives "B" alone, with no leading space.
                    String user_name = user.get_data().getFirst_name();
                    if( user_name.equals("") ) user_name = user.get_data().getLast_name();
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

                    ////////// Save user type(owners or renters), Images, Preferences, Etc
                    DatabaseHandler db = new DatabaseHandler(getApplicationContext());
                    // Always overwrites ACCOUNT_PROFILE. A stored first_run_profile of "DRIVER"
                    // gives PROFILE_RENTER; null or any other value gives PROFILE_OWNER.
                    String first_run_profile = db.getAppConfigByName("first_run_profile");
                    if( first_run_profile != null && first_run_profile.equals("DRIVER")){
                        appPreferences.setString("ACCOUNT_PROFILE", "PROFILE_RENTER");
                    }else{ // for "OWNER" or any other way
                        appPreferences.setString("ACCOUNT_PROFILE", "PROFILE_OWNER");
                    }
                    // Stores the small version of the first image, and only when the array is
                    // non-null and non-empty.
                    if (user.get_data().getImages() != null && user.get_data().getImages().length > 0)
                        appPreferences.setString("ACCOUNT_IMAGE", user.get_data().getImages()[0].getSmall());

                    // If preferences cannot be parsed or lack "metrics", the stored value falls
                    // back to "mi".
                    try{
                        appPreferences.setString("ACCOUNT_METRICS", new JSONObject(preferences).getString("metrics"));
                    }catch (Exception e){
                        appPreferences.setString("ACCOUNT_METRICS", "mi");
                    }
                    // The boolean becomes "yes" or "no". If it is missing or not a boolean, the
                    // fallback is "yes".
                    try{
                        appPreferences.setString("ACCOUNT_PUSH_NOTIFICAIONS", new JSONObject(preferences).getBoolean("push_notifications") ? "yes" : "no");
                    }catch (Exception e){
                        appPreferences.setString("ACCOUNT_PUSH_NOTIFICAIONS", "yes");
                    }

                    ((ApplicationFleck) getApplication()).registerProfileMixPanel(user.get_data().getId(), user.get_data().getEmail(), user.get_data().getFirst_name(), user.get_data().getLast_name(), user.get_data().getPhone());
                    ((ApplicationFleck) getApplication()).sendMixPanelEvent("Create an Account", "", "");
                    ((ApplicationFleck) getApplication()).sendMixPanelEvent("Sign Into Account", "Method", "Email");
                    Utils.sendAnalyticsEvent(getApplication(),"Account", "Create an Account", "", "");


                    ////////// Verify if the Server has my GCM Token
                    String token = appPreferences.getString("registration_id", "");
                    // Any exception while reading the server's token list, such as a null
                    // extra_data or gcm, counts as a missing token and starts PullServiceTokens.
                    // Unlike the Facebook path, an empty local token is still looked up in the
                    // list.
                    try{
                        String[] tokens = user.get_data().getExtra_data().getGcm().getTokens();
                        if( Arrays.asList(tokens).contains(token) ){
                            Utils.log("El servidor ya tiene mi token.");
                        }else{
                            Utils.log("El servidor no tiene mi token.");
                            Intent mServiceIntent = new Intent(Register.this, PullServiceTokens.class);
                            startService(mServiceIntent);
                        }
                    }catch (Exception e){
                        Utils.log("El servidor no tiene mi token.");
                        Intent mServiceIntent = new Intent(Register.this, PullServiceTokens.class);
                        startService(mServiceIntent);
                    }

                    // The server's first_login flag picks the first-login branch in close. isloged
                    // is true because the account data has been stored by this point.
                    close(user.get_data().isFirst_login(), true);
                } catch (Exception e) {
                    // Dismissing here keeps the dialog from staying up when the response cannot be
                    // parsed; the user stays on the form without a message.
                    MaterialProgressbar.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                try{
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
                                        public void onActionClicked(Snackbar snackbar) { snackbar.dismiss(); }
                                    }), Register.this);
                }catch (Exception e){
                    Utils.log("Error: " + e.toString());
                }
            }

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
                                    public void onActionClicked(Snackbar snackbar) { snackbar.dismiss(); }
                                }), Register.this);
            }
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
                                    public void onActionClicked(Snackbar snackbar) { snackbar.dismiss(); }
                                }), Register.this);
            }
        });
    }


    /**
     * On a first login with no pre-signup profile flag, navigation_drawer_learned is reset to
     * false. A non-empty flag is cleared instead, and the drawer flag is left as it was. Every
     * branch ends in the two-argument finish.
     */
    public void close(boolean firstLogin, boolean isloged){
        if( appPreferences.getString("ACCOUNT_PROFILE_PRESIGNUP", "").equals("") ){
            if( firstLogin ){
                appPreferences.setBoolean("navigation_drawer_learned", false);
                finish(firstLogin, isloged);
            }else {
                finish(firstLogin, isloged);
            }
        }else{
            appPreferences.setString("ACCOUNT_PROFILE_PRESIGNUP", "");
            finish(firstLogin, isloged);
        }
    }
    /**
     * Overloads Activity.finish(); the no-argument finish() calls inside the branches below are
     * the framework method.
     */
    public void finish( final boolean firstLogin, final boolean isloged ){
        ////////// Close
        Utils.log("Register.finish(" + firstLogin + ", " + isloged + ")" );
        // The first-sign-in event is sent only when the server flagged the login as the first one.
        if( firstLogin ) {
            ((ApplicationFleck) getApplication()).sendMixPanelEvent("First Sign Into Account", "", "");
        }

        // The Handler is created on the UI thread. ValidationsPullService starts 5000 ms later,
        // using the application context, whether or not this activity has finished by then.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Utils.log("ValidationsPullService in close Register");
                Intent mServiceIntent3 = new Intent(getApplicationContext(), ValidationsPullService.class);
                startService(mServiceIntent3);
            }
        }, 5000);

        // When opened from the garage step, the caller receives RESULT_OK with a "fom" extra set
        // to "Register", and no new screen is started.
        if( activity_from.equals("garage_step") ){
            Intent i = new Intent();
            i.putExtra("fom", "Register");
            setResult(Activity.RESULT_OK, i);
            finish();
        }else{
            // Coming from PreLogin without signing in, the back action returns to the previous
            // screen instead of opening RootActivity.
            if( activity_from.equals("PreLogin") && isloged==false  ){
                super.onBackPressed();
            }else{
                // Every other case opens RootActivity. FIRST_LOGIN is stored as the text "true" or
                // "false", and Register is finished so it leaves the back stack.
                Intent i = new Intent(Register.this, RootActivity.class);
                appPreferences.setString("FIRST_LOGIN", firstLogin?"true":"false");
                startActivity(i);
                finish();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // locationManager stays null if the location block in onCreate threw before assignment, so
        // the null check keeps this safe to call.
        if( locationManager != null ) locationManager.removeUpdates(Register.this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its custom fonts to views
        // inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Uses the same headers, hash, retries and timeouts as invokeWS, but posts to the Facebook
     * social-login path. Its success path leaves an existing ACCOUNT_PROFILE untouched.
     */
    public void invokeWSFacebook(RequestParams params) {
        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8" );
        client.addHeader("X-wstimestamp", timeStampHeader);
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "WS_KEY_SALT_PLACEHOLDER"));
        client.addHeader("X-wsapikey",  "WS_API_KEY_PLACEHOLDER");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.post(getString(R.string.ws_url_base) + "/authapi/login/social/facebook", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Utils.log("response: " + statusCode);
                    MaterialProgressbar.dismiss();

                    // The same swap as in invokeWS: the preferences object is replaced by its JSON
                    // text before Gson parses the response.
                    response.getJSONObject("_data");
                    String preferences = response.getJSONObject("_data").getJSONObject("preferences").toString();
                    response.getJSONObject("_data").remove("preferences");
                    response.getJSONObject("_data").put("preferences", preferences);
                    appPreferences.setString("ACCOUNT_PREFERENCES", preferences );

                    Gson gson = new GsonBuilder().create();
                    login_response user = gson.fromJson(response.toString(), login_response.class);
                    appPreferences.setBoolean("ACCOUNT_ACTIVATED", user.get_data().isActivated());
                    appPreferences.setString("ACCOUNT_ID", user.get_data().getUser());
                    appPreferences.setString("TOKEN", user.get_data().getAccesstoken());
                    appPreferences.setString("TOKEN_REFRESH",user.get_data().getRefresh_token());
                    appPreferences.setString("EXPIRATION", user.get_data().getExpiration());

                    appPreferences.setString("ACCOUNT_FIRST_NAME", user.get_data().getFirst_name());
                    appPreferences.setString("ACCOUNT_LAST_NAME", user.get_data().getLast_name());
                    appPreferences.setString("ACCOUNT_COUNTRY", user.get_data().getCountry());
                    appPreferences.setString("ACCOUNT_STATE", user.get_data().getState());
                    appPreferences.setString("ACCOUNT_CITY", user.get_data().getCity());

                    ////////// Save user type(owners or renters), Images, Preferences, Etc
                    if( appPreferences.getString("ACCOUNT_PROFILE", "").equals("") ){
                        DatabaseHandler db = new DatabaseHandler(getApplicationContext());
                        String first_run_profile = db.getAppConfigByName("first_run_profile");
                        if( first_run_profile != null && first_run_profile.equals("DRIVER")){
                            appPreferences.setString("ACCOUNT_PROFILE", "PROFILE_RENTER");
                        }else{ // for "OWNER" or any other way
                            appPreferences.setString("ACCOUNT_PROFILE", "PROFILE_OWNER");
                        }
                    }

                    ((ApplicationFleck) getApplication()).registerProfileMixPanel(user.get_data().getId(), user.get_data().getEmail(), user.get_data().getFirst_name(), user.get_data().getLast_name(), user.get_data().getPhone());
                    ((ApplicationFleck) getApplication()).sendMixPanelEvent("Create an Account", "", "");
                    ((ApplicationFleck) getApplication()).sendMixPanelEvent("Sign Into Account", "Method", "Facebook");
                    Utils.sendAnalyticsEvent(getApplication(),"Account", "Sign in with Facebook", "", "");

                    // Same name join as invokeWS: an empty first name leaves only the last name.
                    String user_name = user.get_data().getFirst_name();
                    if( user_name.equals("") ) user_name = user.get_data().getLast_name();
                    else user_name += " " + user.get_data().getLast_name();
                    String location = Utils.formatLocation(user.get_data().getCity(),
                            user.get_data().getState(),
                            user.get_data().getCountry());
                    appPreferences.setString("ACCOUNT_FULL_NAME", user_name);
                    appPreferences.setString("ACCOUNT_ADDRESS", user.get_data().getAddress());
                    appPreferences.setString("ACCOUNT_LOCATION", location);
                    appPreferences.setString("ACCOUNT_PHONE", user.get_data().getPhone());
                    appPreferences.setString("ACCOUNT_DESCRIPTION", user.get_data().getDescription());
                    appPreferences.setString("ACCOUNT_EMAIL", user.get_data().getEmail());
                    appPreferences.setString("ACCOUNT_RATING", user.get_data().getRating());
                    if (user.get_data().getImages() != null && user.get_data().getImages().length > 0)
                        appPreferences.setString("ACCOUNT_IMAGE", user.get_data().getImages()[0].getSmall());


                    // Same fallbacks as invokeWS: "mi" for metrics and "yes" for push
                    // notifications.
                    try{
                        appPreferences.setString("ACCOUNT_METRICS", new JSONObject(preferences).getString("metrics"));
                    }catch (Exception e){
                        appPreferences.setString("ACCOUNT_METRICS", "mi");
                    }
                    try{
                        appPreferences.setString("ACCOUNT_PUSH_NOTIFICAIONS", new JSONObject(preferences).getBoolean("push_notifications") ? "yes" : "no");
                    }catch (Exception e){
                        appPreferences.setString("ACCOUNT_PUSH_NOTIFICAIONS", "yes");
                    }

                    // Pairs with the log before the request so the stored search history can be
                    // compared across login.
                    Utils.log("Historico despues del login: " + appPreferences.getString("ACCOUNT_HISTORIC_SEARCH_PLACES"));

                    ////////// Verify if the Server has my GCM Token
                    String[] tokens = null;
                    String token = appPreferences.getString("registration_id", "");
                    try{
                        tokens = user.get_data().getExtra_data().getGcm().getTokens();
                    }catch (Exception e){}
                    if( tokens != null && token.equals("") == false && Arrays.asList(tokens).contains(token) ){
                        Utils.log("El servidor ya tiene mi token.");
                    }else{
                        Utils.log("El servidor no tiene mi token.");
                        Intent mServiceIntent = new Intent(Register.this, PullServiceTokens.class);
                        startService(mServiceIntent);
                    }


                    // Same hand-off as invokeWS, with the server's first_login flag and isloged
                    // set to true.
                    close(user.get_data().isFirst_login(), true);
                } catch (Exception e) {
                    MaterialProgressbar.dismiss();
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Utils.log("errorResponse: " + errorResponse );
                MaterialProgressbar.dismiss();
                try{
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
                                        public void onActionClicked(Snackbar snackbar) { snackbar.dismiss(); }
                                    }), Register.this);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) { snackbar.dismiss(); }
                                }), Register.this);
                MaterialProgressbar.dismiss();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                SnackbarManager.show(
                        Snackbar.with(getApplicationContext())
                                .text(getString(R.string.internal_error_server))
                                .type(SnackbarType.MULTI_LINE)
                                .actionLabel(getString(R.string.ok))
                                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                                .actionListener(new ActionClickListener() {
                                    @Override
                                    public void onActionClicked(Snackbar snackbar) { snackbar.dismiss(); }
                                }), Register.this);
                MaterialProgressbar.dismiss();
            }
        });
    }
}
