/*
 * Sends the device language to the users endpoint of the web service. On success it records that
 * language as deviceLastLanguage, so the splash stops requesting the update. The IntentService
 * worker thread runs an AsyncTask on the thread-pool executor and blocks on get() until the task
 * completes. Inside the task, a SyncHttpClient performs the POST synchronously, so the response
 * callbacks run before invokeWS_updateUserLanguage returns.
 */
package com.mitetro.Activities;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;

import com.mitetro.ApplicationFleck;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserUpdateService extends IntentService {

    AppPreferences appPreferences;
    AsyncTask task_update_user_language;

    protected void onHandleIntent(Intent paramIntent)
    {
        appPreferences = new AppPreferences(this);
        doUpdateUserLanguage();
    }

    public UserUpdateService() { super(UserUpdateService.class.getName()); }
    private void doUpdateUserLanguage() {
        task_update_user_language = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                invokeWS_updateUserLanguage();
                return null;
            }
        };

        try {
            // get() waits for the background task; an interruption or an exception thrown by the
            // task is caught and logged, and the service then simply ends.
            task_update_user_language.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0).get();
        } catch (Exception e) {
            Utils.log("UserUpdateService - Error: " + e);
        }
    }

    public void invokeWS_updateUserLanguage() {
        RequestParams params = new RequestParams();
        params.put("language", ApplicationFleck.getDeviceLanguage());

        AsyncHttpClient client = new SyncHttpClient();
        String timestampString = Utils.getTimestamp().toString();
        // X-wskeyhash is the MD5 of the timestamp string followed by the API salt; the same
        // timestamp is sent alongside it in X-wstimestamp.
        String hash = Utils.MD5(timestampString + "YOUR_API_SALT");
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timestampString);
        client.addHeader("X-wskeyhash", hash);
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Allows up to 3 retries with 3000 ms between them; the next line sets the connection and
        // response timeouts to 60 seconds.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        // Uses the stored TOKEN as a bearer token; the splash starts this service only for logged
        // users.
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN",""));

        client.post(getString(R.string.ws_url_base) + "/authapi/users", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.log("UserUpdateService: " + statusCode + " - response: " + response);
                // Only a success with a JSONObject body records the language; until that happens,
                // the splash starts this service again on each launch.
                appPreferences.setString("deviceLastLanguage",ApplicationFleck.getDeviceLanguage());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Utils.log("UserUpdateService - Error code: " + statusCode + " errorResponse: " + errorResponse);
                stopSelf();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Utils.log("UserUpdateService - Error code: " + statusCode + " responseString: " + responseString);
                stopSelf();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Utils.log("UserUpdateService - Error code: " + statusCode + " errorResponse: " + errorResponse);
                stopSelf();
            }
        });
    }
}
