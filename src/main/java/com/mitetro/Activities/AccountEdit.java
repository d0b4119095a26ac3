/*
 * Loads the profile fields from the launching intent's extras and the stored picture from
 * ACCOUNT_IMAGE, lets the user edit them and pick a new picture from the gallery, then sends the
 * form in one POST. The request carries client headers, a timestamp with an MD5 hash of it, and
 * the stored TOKEN as bearer. A non-cancelable progress dialog covers the screen while the request
 * runs. On success the profile the server answers with, not the typed values, is written to
 * preferences. Other failures show a snackbar and leave the form open for another try.
 */
package com.mitetro.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.AccountInfo;
import com.mitetro.Beans.generic_response;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.iangclifton.android.floatlabel.FloatLabel;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Edits the signed-in user's profile (names, e-mail, phone, address, city, state, country,
 * description and picture), started for request 13 by the owner's and the driver's profile tabs
 * with the stored values as extras. Saving posts to /authapi/users, stores the answered profile
 * under the ACCOUNT_* keys and returns RESULT_OK with Status "update"; a lost session returns
 * RESULT_OK with Status "canceled", which makes the caller close.
 */
public class AccountEdit extends AppCompatActivity {
    /**
     * Built non-cancelable in onCreate; every response handler below dismisses it before anything
     * else, the 401 path included.
     */
    MaterialDialog MaterialProgressbar;
    /**
     * Made visible only at the end of onCreate, after every field has been filled and every
     * listener set.
     */
    ScrollView main_container;
    LinearLayout error_container;
    ImageView btnReload;
    RoundedImageView imgAvatar;
    TextView btnChangePhoto;
    Button btnSave;
    FloatLabel etFirstName, etLastName, etEmail, etPhone, etAddress, etCity, etState, etCountry;
    EditText etDescription;

    /**
     * Source of the stored picture and the TOKEN, and destination of the answered profile in
     * storeAccount.
     */
    private AppPreferences appPreferences;
    /**
     * Content Uri of a newly picked picture; empty while the picture is unchanged.
     */
    private String imgAvatarUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("AccountEdit.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_edit);
        appPreferences = new AppPreferences(this);

        // Built once and reused by every save; show and dismiss are paired across
        // invokeWS_SaveAccount and its handlers.
        MaterialProgressbar = new MaterialDialog.Builder(this)
                .content(getString(R.string.loading_text))
                .cancelable(false)
                .progress(true, 0)
                .build();

        main_container = (ScrollView) findViewById(R.id.main_container);
        error_container = (LinearLayout) findViewById(R.id.error_container);
        btnReload = (ImageView) findViewById(R.id.btnReload);
        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                error_container.setVisibility(View.GONE);
            }
        });

        imgAvatar = (RoundedImageView) findViewById(R.id.imgAvatar);
        btnChangePhoto = (TextView) findViewById(R.id.btnChangePhoto);
        etFirstName = (FloatLabel) findViewById(R.id.etFirstName);
        etLastName = (FloatLabel) findViewById(R.id.etLastName);
        etEmail = (FloatLabel) findViewById(R.id.etEmail);
        etPhone = (FloatLabel) findViewById(R.id.etPhone);
        etAddress = (FloatLabel) findViewById(R.id.etAddress);
        etCity = (FloatLabel) findViewById(R.id.etCity);
        etState = (FloatLabel) findViewById(R.id.etState);
        etCountry = (FloatLabel) findViewById(R.id.etCountry);
        etDescription = (EditText) findViewById(R.id.etDescription);
        btnSave = (Button) findViewById(R.id.btnSave);

        Bundle extras = getIntent().getExtras();
        // Without extras the screen closes before any field or listener is set, and no result is
        // set, so the caller receives RESULT_CANCELED.
        if (extras == null) {
            finish();
            return;
        }
        // The callers put the stored preferences, which are null for keys never written;
        // getString with a default turns those into "".
        etFirstName.getEditText().setText(extras.getString("FirstName", ""));
        etLastName.getEditText().setText(extras.getString("LastName", ""));
        etEmail.getEditText().setText(extras.getString("Email", ""));
        etPhone.getEditText().setText(extras.getString("Phone", ""));
        etAddress.getEditText().setText(extras.getString("Address", ""));
        etCity.getEditText().setText(extras.getString("City", ""));
        etState.getEditText().setText(extras.getString("State", ""));
        etCountry.getEditText().setText(extras.getString("Country", ""));
        etDescription.setText(extras.getString("Description", ""));

        // The picture comes from preferences rather than from the extras; with none stored the
        // layout's own image stays, and a failed load shows the placeholder.
        String image = appPreferences.getString("ACCOUNT_IMAGE", "");
        if (!image.equals("")) {
            Picasso.with(getApplicationContext())
                    .load(image)
                    .placeholder(R.drawable.ic_placeholder_user4x)
                    .error(R.drawable.ic_placeholder_user4x)
                    .into(imgAvatar);
        }

        // One listener serves both the picture and its label, and request code 7 is the one
        // onActivityResult matches.
        View.OnClickListener pickPhoto = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(
                        Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, 7);
            }
        };
        imgAvatar.setOnClickListener(pickPhoto);
        btnChangePhoto.setOnClickListener(pickPhoto);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        main_container.setVisibility(View.VISIBLE);
        Utils.sendAnalyticsScreenName(getApplication(), "AccountEdit");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one returning no data Uri, leaves the earlier choice and
        // imgAvatarUrl as they were.
        if (requestCode == 7 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // Only the Uri is kept; the picture is resized into the three upload sizes on save.
            Picasso.with(getApplicationContext())
                    .load(data.getData())
                    .placeholder(R.drawable.ic_placeholder_user4x)
                    .into(imgAvatar);
            imgAvatarUrl = data.getData().toString();
        }
    }

    /**
     * Does nothing when no view has focus, since the window token is taken from the focused view.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Sends every field as typed (the server refuses an invalid e-mail) plus, when a new picture
     * was picked, its three sizes as img-0-large/mid/small.
     */
    public void save() {
        // The keyboard is closed before the request starts, whatever the outcome. Every text below
        // is trimmed, so a field of only spaces is sent as an empty value rather than left out.
        hideKeyboard();
        RequestParams params = new RequestParams();
        params.put("first_name", etFirstName.getEditText().getText().toString().trim());
        params.put("last_name", etLastName.getEditText().getText().toString().trim());
        params.put("email", etEmail.getEditText().getText().toString().trim());
        params.put("phone", etPhone.getEditText().getText().toString().trim());
        params.put("address", etAddress.getEditText().getText().toString().trim());
        params.put("city", etCity.getEditText().getText().toString().trim());
        params.put("state", etState.getEditText().getText().toString().trim());
        // Country is also upper-cased, so a typed " es " goes out as "ES".
        params.put("country", etCountry.getEditText().getText().toString().trim().toUpperCase());
        params.put("description", etDescription.getText().toString().trim());
        // All three sizes are read from the same Uri, and a size whose file comes back null is
        // simply not sent. An exception while reading any of them stops the save with the
        // server-error message, and no request is made.
        if (!imgAvatarUrl.equals("")) {
            try {
                File file_large = Utils.getImageFileFromUri(getApplicationContext(), Uri.parse(imgAvatarUrl), 800, 600);
                File file_mid = Utils.getImageFileFromUri(getApplicationContext(), Uri.parse(imgAvatarUrl), 320, 240);
                File file_small = Utils.getImageFileFromUri(getApplicationContext(), Uri.parse(imgAvatarUrl), 160, 120);
                if (file_large != null)
                    params.put("img-0-large", file_large);
                if (file_mid != null)
                    params.put("img-0-mid", file_mid);
                if (file_small != null)
                    params.put("img-0-small", file_small);
            } catch (Exception e) {
                Utils.log("Error: " + e.toString());
                showMessage(getString(R.string.internal_error_server));
                return;
            }
        }
        invokeWS_SaveAccount(params);
    }

    /**
     * Each save builds a new client. It allows up to three retries with 3000 ms between them and a
     * 60000 ms timeout for connecting and reading.
     */
    public void invokeWS_SaveAccount(RequestParams params) {
        MaterialProgressbar.show();
        AsyncHttpClient client = new AsyncHttpClient();
        String timeStampHeader = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        // The hash is MD5 over the very string sent in X-wstimestamp followed by a fixed salt, so
        // both headers must come from this one value.
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_WS_KEY_SALT"));
        client.addHeader("X-wsapikey", "YOUR_WS_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        // The stored TOKEN; with none stored the header is "bearer " alone.
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));
        client.post(getString(R.string.ws_url_base) + "/authapi/users", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                MaterialProgressbar.dismiss();
                try {
                    Gson gson = new GsonBuilder().create();
                    // The profile is read from the _data member. If that member is missing or not
                    // an object, the catch shows the server-error message and the form stays open
                    // unchanged.
                    AccountInfo user = gson.fromJson(response.getJSONObject("_data").toString(), AccountInfo.class);
                    storeAccount(user);
                    Utils.sendAnalyticsEvent(getApplication(), "Account", "Edit Account", "", "");

                    // Status "update" is set only after storeAccount has run, so the new ACCOUNT_*
                    // values are already stored when the caller resumes.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Status", "update");
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage(getString(R.string.internal_error_server));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                // A lost session closes this screen and tells the caller to close too.
                if (statusCode == 401) {
                    // appPreferences.logout() runs before the result is set, and no message is
                    // shown on this path.
                    appPreferences.logout();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Status", "canceled");
                    setResult(RESULT_OK, returnIntent);
                    finish();
                    return;
                }
                try {
                    Gson gson = new GsonBuilder().create();
                    // A null errorResponse throws here and falls into the catch, which shows the
                    // generic server-error message instead of the server's own text.
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);
                    showMessage(r.get_message());
                } catch (Exception e) {
                    Utils.log("Error: " + e.toString());
                    showMessage(getString(R.string.internal_error_server));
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
     * Writes the profile the server answered under the keys Register writes after a sign-up.
     */
    private void storeAccount(AccountInfo user) {
        // Every string is stored as "" rather than null. The full name joins first and last with
        // one space: "Ana" and "Ruiz" give "Ana Ruiz", an empty first name gives "Ruiz", and "Ana"
        // with an empty last name gives "Ana " with a trailing space.
        String first_name = user.getFirst_name() == null ? "" : user.getFirst_name();
        String last_name = user.getLast_name() == null ? "" : user.getLast_name();
        String user_name = first_name;
        if (user_name.equals("")) user_name = last_name;
        else user_name += " " + last_name;

        appPreferences.setString("ACCOUNT_FULL_NAME", user_name);
        appPreferences.setString("ACCOUNT_FIRST_NAME", first_name);
        appPreferences.setString("ACCOUNT_LAST_NAME", last_name);
        appPreferences.setString("ACCOUNT_ADDRESS", user.getAddress() == null ? "" : user.getAddress());
        appPreferences.setString("ACCOUNT_COUNTRY", user.getCountry() == null ? "" : user.getCountry());
        appPreferences.setString("ACCOUNT_STATE", user.getState() == null ? "" : user.getState());
        appPreferences.setString("ACCOUNT_CITY", user.getCity() == null ? "" : user.getCity());
        // The location is built from the raw city, state and country, which may still be null
        // here, unlike the single fields stored beside it.
        appPreferences.setString("ACCOUNT_LOCATION", Utils.formatLocation(user.getCity(), user.getState(), user.getCountry()));
        appPreferences.setString("ACCOUNT_PHONE", user.getPhone() == null ? "" : user.getPhone());
        appPreferences.setString("ACCOUNT_DESCRIPTION", user.getDescription() == null ? "" : user.getDescription());
        appPreferences.setString("ACCOUNT_EMAIL", user.getEmail() == null ? "" : user.getEmail());
        appPreferences.setString("ACCOUNT_RATING", String.valueOf(user.getRating()));
        // When the answer has no images the old ACCOUNT_IMAGE is kept. Otherwise the small size of
        // the first image is stored, and onCreate loads it the next time.
        if (user.getImages() != null && user.getImages().length > 0)
            appPreferences.setString("ACCOUNT_IMAGE", user.getImages()[0].getSmall());
    }

    /**
     * The snackbar stays until its OK action is tapped, and it is attached to this activity.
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
                        }), AccountEdit.this);
    }

    /**
     * Runs from onCreateOptionsMenu, so the bar is styled once the cancel menu has been inflated.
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
     * Failures such as a missing font asset or title view are only logged, and the default title
     * stays.
     */
    public void ActionBarCenterTitle(ActionBar actionBar) {
        try {
            View viewActionBar = getLayoutInflater().inflate(R.layout.action_bar_title, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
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
            MyTitle.setText(getString(R.string.account_edit_title));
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
        int id = item.getItemId();
        // Cancel and the up arrow set RESULT_CANCELED with no data intent, so nothing stored
        // changes and no Status extra reaches the caller.
        if (id == R.id.action_cancel || id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its font settings to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
