package com.mitetro.Activities;

import android.app.IntentService;
import android.content.Intent;

import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.ExtraData;
import com.mitetro.Beans.UserExtraDataGcm;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gets this device's push registration id and, when the signed-in user's account does not list
 * it yet, registers it on the server (replacing the id stored before, if it changed). Started
 * with no extras by SplashScreenActivity and Register. onHandleIntent runs on a worker thread,
 * so the registration and both requests block here.
 */
public class PullServiceTokens extends IntentService {

    AppPreferences appPreferences;
    /**
     * Set by the profile request: true when the server already lists this device's id.
     */
    boolean serverHasToken = false;
    /**
     * Set when a request answered 401, so the second request is not sent.
     */
    boolean loggedOut = false;

    public PullServiceTokens() {
        super(PullServiceTokens.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        appPreferences = new AppPreferences(this);
        serverHasToken = false;
        loggedOut = false;
        if (!appPreferences.isLogged()) {
            Utils.log("PullServiceTokens: no session");
            return;
        }

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String regid;
        try {
            regid = gcm.register(getString(R.string.push_notification_sender_id));
        } catch (Exception e) {
            Utils.log("PullServiceTokens: registration failed: " + e.toString());
            return;
        }
        Utils.log("PullServiceTokens: registration_id " + regid);

        invokeWS_getUserTokens(regid);
        if (loggedOut)
            return;

        // The id stored on the device must also be this one; otherwise the server is told which
        // old id it replaces.
        if (serverHasToken && regid.equals(appPreferences.getString("registration_id", ""))) {
            Utils.log("El servidor ya tiene mi token.");
            return;
        }

        invokeWS_registerDevice(gcm, regid);
    }

    /**
     * Reads the push ids the server keeps for the signed-in user (extra_data.gcm.tokens of the
     * profile).
     */
    public void invokeWS_getUserTokens(final String regid) {
        AsyncHttpClient client = new SyncHttpClient();
        String Timestamp = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", Timestamp);
        client.addHeader("X-wskeyhash", Utils.MD5(Timestamp + "YOUR_WS_KEY_SALT"));
        client.addHeader("X-wsapikey", "YOUR_WS_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

        client.get(getString(R.string.ws_url_base) + "/authapi/users", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    JSONArray tokens = response.getJSONObject("_data").getJSONObject("extra_data")
                            .getJSONObject("gcm").getJSONArray("tokens");
                    for (int i = 0; i < tokens.length(); i++) {
                        if (regid.equals(tokens.getString(i)))
                            serverHasToken = true;
                    }
                } catch (Exception e) {
                    // No list means the server has no id for this device.
                    serverHasToken = false;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Utils.log("PullServiceTokens - Error code: " + statusCode + " errorResponse: " + errorResponse);
                if (statusCode == 401) {
                    loggedOut = true;
                    appPreferences.logout();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Utils.log("PullServiceTokens - Error code: " + statusCode + " responseString: " + responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Utils.log("PullServiceTokens - Error code: " + statusCode + " errorResponse: " + errorResponse);
            }
        });
    }

    /**
     * Sends the device's id as extra_data {"gcm": {"prev_token", "new_token"}, "os", "os_version"},
     * the same shape Register sends. prev_token is the id stored before when it differs.
     */
    public void invokeWS_registerDevice(final GoogleCloudMessaging gcm, final String regid) {
        String prev = appPreferences.getString("registration_id", "");
        UserExtraDataGcm extra_gcm = new UserExtraDataGcm();
        extra_gcm.setPrev_token(prev.equals(regid) ? "" : prev);
        extra_gcm.setNew_token(regid);
        ExtraData extra_data = new ExtraData();
        extra_data.setOs("ANDROID");
        extra_data.setOs_version(Utils.getAndroidVersion());
        extra_data.setGcm(extra_gcm);

        RequestParams params = new RequestParams();
        params.put("extra_data", new Gson().toJson(extra_data));

        AsyncHttpClient client = new SyncHttpClient();
        String Timestamp = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", Timestamp);
        client.addHeader("X-wskeyhash", Utils.MD5(Timestamp + "YOUR_WS_KEY_SALT"));
        client.addHeader("X-wsapikey", "YOUR_WS_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

        client.post(getString(R.string.ws_url_base) + "/authapi/users/devices", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.log("PullServiceTokens: " + statusCode + " - response: " + response);
                appPreferences.setString("registration_id", regid);
                // The push id also goes to Mixpanel once a profile is registered there.
                ((ApplicationFleck) getApplication()).registerPushMixPanel(gcm);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Utils.log("PullServiceTokens - Error code: " + statusCode + " errorResponse: " + errorResponse);
                if (statusCode == 401)
                    appPreferences.logout();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Utils.log("PullServiceTokens - Error code: " + statusCode + " responseString: " + responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Utils.log("PullServiceTokens - Error code: " + statusCode + " errorResponse: " + errorResponse);
            }
        });
    }
}
