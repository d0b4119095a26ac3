/*
 * Registers this device's push id with the server when no account is used. onHandleIntent gets an
 * id from GoogleCloudMessaging using the sender id resource and passes it to
 * invokeWS_registerDevice, which posts it to /devices. The registration_id preference is read to
 * build prev_token and written only after a successful answer. A failed post therefore leaves the
 * old id stored, and the next run reports it again as prev_token.
 */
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
 * Registers this device's push id on the server for a device used without an account, so it can
 * still receive pushes. Started with no extras by SplashScreenActivity when nobody is signed in.
 * No Authorization header is sent. Runs blocking on the service's worker thread.
 */
public class PullServiceTokensNoLogged extends IntentService {

    AppPreferences appPreferences;

    public PullServiceTokensNoLogged() {
        super(PullServiceTokensNoLogged.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Must be set before invokeWS_registerDevice runs, since that method reads registration_id
        // and the success callback writes it.
        appPreferences = new AppPreferences(this);

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String regid;
        try {
            // register blocks on the network. Any exception is logged and ends the run, with no
            // request sent.
            regid = gcm.register(getString(R.string.push_notification_sender_id));
        } catch (Exception e) {
            Utils.log("PullServiceTokensNoLogged: registration failed: " + e.toString());
            return;
        }
        Utils.log("PullServiceTokensNoLogged: registration_id " + regid);
        invokeWS_registerDevice(regid);
    }

    /**
     * Same extra_data as the signed-in registration: {"gcm": {"prev_token", "new_token"}, "os",
     * "os_version"}; prev_token is the id stored before when it differs.
     */
    public void invokeWS_registerDevice(final String regid) {
        // Example: stored "A" and new id "B" give prev_token "A" and new_token "B". If stored and
        // new are both "B", prev_token is "".
        String prev = appPreferences.getString("registration_id", "");
        UserExtraDataGcm extra_gcm = new UserExtraDataGcm();
        extra_gcm.setPrev_token(prev.equals(regid) ? "" : prev);
        extra_gcm.setNew_token(regid);
        ExtraData extra_data = new ExtraData();
        extra_data.setOs("ANDROID");
        extra_data.setOs_version(Utils.getAndroidVersion());
        extra_data.setGcm(extra_gcm);

        RequestParams params = new RequestParams();
        // The whole ExtraData object is serialized by Gson into one JSON string, sent as the
        // single form field extra_data.
        params.put("extra_data", new Gson().toJson(extra_data));

        // Blocking client: the callbacks below run on this worker thread before
        // invokeWS_registerDevice returns.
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

        // The path is /devices, outside /authapi, matching the request that carries no
        // Authorization header.
        client.post(getString(R.string.ws_url_base) + "/devices", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.log("PullServiceTokensNoLogged: " + statusCode + " - response: " + response);
                // Stored only here, so prev_token on the next run names the id the server last
                // accepted.
                appPreferences.setString("registration_id", regid);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // There is no 401 handling here because no session exists to clear. Failures only
                // log and keep registration_id.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Utils.log("PullServiceTokensNoLogged - Error code: " + statusCode + " errorResponse: " + errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Utils.log("PullServiceTokensNoLogged - Error code: " + statusCode + " responseString: " + responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Utils.log("PullServiceTokensNoLogged - Error code: " + statusCode + " errorResponse: " + errorResponse);
            }
        });
    }
}
