/*
 * Activates a newly registered account from a link opened in the app. When a VIEW intent starts
 * the activity and its path contains "/confirmation/", the second path segment is taken as the
 * token and posted to the activation endpoint while a blocking progress dialog is shown. A
 * successful reply opens MainActivity and finishes this screen. Each failure callback dismisses
 * the progress dialog and shows an error dialog whose only button finishes the activity through
 * close(true). The two password fields are only checked for matching entries.
 */
package com.mitetro.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.generic_response;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.iangclifton.android.floatlabel.FloatLabel;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ActivateAccount extends AppCompatActivity {

    /**
     * Indeterminate, non-cancelable dialog built in onCreate; invokeWS shows it and each response
     * callback dismisses it, so it must exist before invokeWS runs.
     */
    MaterialDialog MaterialProgressbar;
    private AppPreferences appPreferences;
    Button btnValidate;
    ScrollView main_container;
    LinearLayout error_container;
    ImageView btnReload;
    TextView btnClose;
    FloatLabel etPassword1;
    FloatLabel etPassword2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.log("ActivateAccount.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_account);
        appPreferences = new AppPreferences(this);

        main_container = (ScrollView) findViewById(R.id.main_container);
        error_container = (LinearLayout) findViewById(R.id.error_container);
        btnReload = (ImageView) findViewById(R.id.btnReload);
        // Hides the error panel again; nothing is reloaded.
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
                close(true);
            }
        });

        // Built before the intent is inspected because invokeWS, which may run later in this same
        // onCreate, calls show() on it at once.
        MaterialProgressbar = new MaterialDialog.Builder(this)
                                .content(getString(R.string.loading_text))
                                .cancelable(false)
                                .progress(true, 0)
                                .build();

        etPassword1 = (FloatLabel) findViewById(R.id.etPassword1);
        etPassword2 = (FloatLabel) findViewById(R.id.etPassword2);

        final Intent intent = getIntent();
        String action = intent.getAction();

        // Token extraction, traced: a link with path "/confirmation/abc123" gives segments
        // ["confirmation", "abc123"], passes both checks and sends "abc123". A path with one
        // segment fails the size check, no request is made and the password form stays open.
        if (Intent.ACTION_VIEW.equals(action)) {
            List<String> segments = intent.getData().getPathSegments();
            String confirmation_token = "";
            if (intent.getData().getEncodedPath().contains("/confirmation/") && segments.size()>1) {
                confirmation_token = segments.get(1);
                Utils.log("Activar Registro del Usuario");
                invokeWS(confirmation_token);
            }
        }

        btnValidate = (Button) findViewById(R.id.btnValidate);
        // Hides the keyboard, then compares the two entries; a mismatch shows a long toast, and
        // equal entries lead to no further action here.
        btnValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                String p1 = etPassword1.getEditText().getText().toString();
                String p2 = etPassword2.getEditText().getText().toString();
                if (!p1.equals(p2)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.password_not_match), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Made visible whatever the intent held, so the form shows even when no token was found.
        main_container.setVisibility(View.VISIBLE);
        Utils.sendAnalyticsScreenName(getApplication(), "ActivateAccount");
    }

    private void hideKeyboard() {
        // Only hide the keyboard when a view has focus
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts the token with no body to the base URL plus "/authapi/register/activation/<token>".
     * The loopj client retries up to 3 times with 3000 ms between tries and gives each attempt a
     * 60000 ms timeout.
     */
    public void invokeWS(String confirmation_token) {

        MaterialProgressbar.show();

        AsyncHttpClient client = new AsyncHttpClient();
        String Timestamp = Utils.getTimestamp().toString();
        // Set headers for authentication
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", Timestamp);
        // The key hash is the MD5 of the same timestamp sent in X-wstimestamp followed by a fixed
        // salt, so both headers must be built from the one Timestamp value.
        client.addHeader("X-wskeyhash", Utils.MD5(Timestamp + "YOUR_WS_KEY_SALT"));
        client.addHeader("X-wsapikey", "YOUR_WS_API_KEY");
        // Lets the server localize any message it returns, such as the one shown from
        // generic_response below.
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);

        String req_url = getString(R.string.ws_url_base) + "/authapi/register/activation/" + confirmation_token;

        client.post(req_url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.log("response: "+response);
                MaterialProgressbar.dismiss();
                close(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                // Any exception here, including a null errorResponse, is logged and a generic
                // error dialog is shown instead.
                try
                {
                    Gson gson = new GsonBuilder().create();
                    generic_response r = gson.fromJson(errorResponse.toString(), generic_response.class);

                    new MaterialDialog.Builder(ActivateAccount.this)
                            .title(getString(R.string.validate_account))
                            .iconRes(R.drawable.ic_error)
                            .content(r.get_message())
                            .positiveText(getString(R.string.close))
                            .dividerColorRes(R.color.fleck_text_active)
                            .positiveColorRes(R.color.fleck_salmon)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    dialog.dismiss();
                                    // Closing the dialog finishes the activity without opening
                                    // MainActivity, unlike a successful activation.
                                    close(true);
                                }
                            })
                            .show();
                }
                catch (Exception e) {
                    Utils.log("Error: "+e.toString());
                    new MaterialDialog.Builder(ActivateAccount.this)
                            .title(getString(R.string.validate_account))
                            .iconRes(R.drawable.ic_error)
                            .content(getString(R.string.validate_account_error))
                            .positiveText(getString(R.string.close))
                            .dividerColorRes(R.color.fleck_text_active)
                            .positiveColorRes(R.color.fleck_salmon)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    dialog.dismiss();
                                    close(true);
                                }
                            })
                            .show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                MaterialProgressbar.dismiss();
                new MaterialDialog.Builder(ActivateAccount.this)
                        .title(getString(R.string.validate_account))
                        .iconRes(R.drawable.ic_error)
                        .content(getString(R.string.validate_account_error))
                        .positiveText(getString(R.string.close))
                        .dividerColorRes(R.color.fleck_text_active)
                        .positiveColorRes(R.color.fleck_salmon)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                dialog.dismiss();
                                close(true);
                            }
                        })
                        .show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                MaterialProgressbar.dismiss();
                new MaterialDialog.Builder(ActivateAccount.this)
                        .title(getString(R.string.validate_account))
                        .iconRes(R.drawable.ic_error)
                        .content(getString(R.string.validate_account_error))
                        .positiveText(getString(R.string.close))
                        .dividerColorRes(R.color.fleck_text_active)
                        .positiveColorRes(R.color.fleck_salmon)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                dialog.dismiss();
                                close(true);
                            }
                        })
                        .show();
            }

        });
    }

    /**
     * true only finishes, returning to whatever screen lies below; false first starts MainActivity
     * so the user lands there after activation.
     */
    public void close(boolean closeApp) {
        if (closeApp) {
            finish();
        } else {
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
