/*
 * Fetches the garage amenities list in the background and retries with growing waits until one
 * reply is stored. onHandleIntent starts a thread-pool AsyncTask whose loop sleeps, then makes a
 * blocking GET to "/garages_amenities". Because SyncHttpClient runs the callbacks on that same
 * thread, a successful store cancels the task and the loop ends at its next check. The wait, kept
 * in the timer field, starts at 1000 ms, or at 25000 ms when Amenity.isAmenities() returns true.
 */
package com.mitetro.Activities;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.Amenity;
import com.mitetro.R;
import com.mitetro.Utils.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class AmenitiesPullService extends IntentService {

    AsyncTask taskAmenities;
    /**
     * Wait before each attempt, in milliseconds; read and doubled by the polling thread.
     */
    int timer = 1000;

    public AmenitiesPullService() {
        super(AmenitiesPullService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        AsyncTaskReadAmenitiesVariables();
    }

    private void AsyncTaskReadAmenitiesVariables() {
        if (Amenity.isAmenities())
            timer = 25000;

        taskAmenities = new AsyncTask<Integer, Integer, Long>(){
            @Override
            protected Long doInBackground(Integer... params) {
                long return_msg = 0;
                // The sleep comes before the request, so even the first attempt waits timer ms.
                while(!isCancelled()) {
                    SystemClock.sleep(timer);

                    Utils.log("Intentar obtener amenities.");
                    invokeWS_loadAmenities();

                    // Doubling stops once timer reaches 128000. From 1000 the waits are 1000,
                    // 2000, ... 64000, then 128000 for every later try. From 25000 they are 25000,
                    // 50000, 100000, then 200000, because 100000 is still below the limit.
                    if (timer<128000)
                        timer = timer * 2;
                }
                return return_msg;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    public void invokeWS_loadAmenities() {
        // A synchronous client is needed here: the call returns only after a callback has run, so
        // each loop iteration handles one full request.
        final AsyncHttpClient client = new SyncHttpClient();

        String Timestamp = Utils.getTimestamp().toString();
        // Set headers for authentication
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", Timestamp);
        client.addHeader("X-wskeyhash", Utils.MD5(Timestamp + "YOUR_WS_KEY_SALT"));
        client.addHeader("X-wsapikey", "YOUR_WS_API_KEY");

        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);

        String req_url = getString(R.string.ws_url_base) + "/garages_amenities";
        client.get(AmenitiesPullService.this, req_url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try
                {
                    // The list is read from the reply's "_data" array; a missing key throws and is
                    // caught below.
                    JSONArray jsonArray = response.getJSONArray("_data");
                    Amenity.addAll(jsonArray);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return;
                }
                Utils.log("Se obtuvieron los amenities.");

                // A success stops polling once "_data" is stored. Parse errors and failures only log,
                // so the loop tries again.
                if (!taskAmenities.isCancelled())
                    taskAmenities.cancel(true);
                stopSelf();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Utils.log("Error code: " + statusCode + " errorResponse: " + errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Utils.log("Error code: "+statusCode+" responseString: "+responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Utils.log("Error code: "+statusCode+" errorResponse: "+errorResponse);
            }
        });
    }
}
