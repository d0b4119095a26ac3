/*
 * Fetches the currency codes per country from the web service in the background, retrying with
 * growing pauses until one request succeeds. onHandleIntent only starts an AsyncTask on the thread
 * pool, and its loop sleeps, sends a blocking request, then doubles the pause until the success
 * handler cancels the task. On success the "_data" object is turned into an array of country/codes
 * entries and handed to Currency.addAll, and the service stops itself.
 */
package com.mitetro.Activities;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.Currency;
import com.mitetro.R;
import com.mitetro.Utils.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurrenciesPullService extends IntentService {

    /**
     * Kept as a field so the response handler can cancel the retry loop that started it.
     */
    AsyncTask taskCurrencies;

    /**
     * Pause in milliseconds before each attempt; it starts at 1000 ms, or at 25000 ms when
     * Currency already reports currencies.
     */
    int timer = 1000;

    public CurrenciesPullService() {
        super(CurrenciesPullService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        AsyncTaskReadCurrenciesVariables();
    }

    private void AsyncTaskReadCurrenciesVariables() {
        // With currencies already present the first retry waits longer, since the app already has
        // data to work with.
        if (Currency.isCurrencies()) timer = 25000;

        taskCurrencies = new AsyncTask<Integer, Integer, Long>() {

            protected Long doInBackground(Integer... params) {
                long return_msg = 0;
                // Retry with exponential backoff until the request succeeds and cancels this task
                while (!this.isCancelled()) {
                    // The first request is sent only after the first pause, not at once.
                    SystemClock.sleep(timer);
                    Utils.log("Intentar obtener currencies.");

                    // The request is synchronous, so this call returns only after a handler has
                    // run; after a success the task is cancelled and the loop condition ends it.
                    invokeWS_loadCurrencies();

                    // The pause doubles while below 128000 ms: from 1000 it goes 2000, 4000, up to
                    // 128000 and stays there; from 25000 it goes 50000, 100000, 200000 and stays
                    // there.
                    if (timer < 128000) {
                        timer = timer * 2;
                    }
                }
                return return_msg;
            }
            //onPostExecute() could be implemented to return
            //messages to UI thread from doinBackground()
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    public void invokeWS_loadCurrencies() {
        // SyncHttpClient runs the request on the calling background thread, which lets the loop
        // above wait for each attempt.
        AsyncHttpClient client = new SyncHttpClient();

        // Generamos nuestra Timestamp y Key
        String timestamp = Utils.getTimestamp().toString();
        String key = Utils.MD5(timestamp + "YOUR_KEY_HASH_SALT");

        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timestamp);
        client.addHeader("X-wskeyhash", key);
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);

        client.get(this, getString(R.string.ws_url_base) + "/currencies", null, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {

                        try {
                            // "_data" maps each country key to a JSON array of currency codes.
                            JSONObject jsonObject = response.getJSONObject("_data");
                            JSONArray jsonArray = new JSONArray();
                            Iterator<String> jkeys = jsonObject.keys();
                            while (jkeys.hasNext()) {
                                String key = jkeys.next();
                                // A key whose value is not an array throws inside this try and is
                                // skipped silently, so the other countries are still added.
                                try {
                                    JSONObject item = new JSONObject();
                                    item.put("country", key);
                                    // join(",") keeps the quotes of string elements, so an array
                                    // ["A","B"] becomes "\"A\",\"B\"" and then "A,B" once the
                                    // quotes are removed.
                                    item.put("codes", jsonObject.getJSONArray(key).join(",").replaceAll("\"", ""));
                                    jsonArray.put(item);
                                } catch (Exception ex) {
                                }
                            }
                            // If "_data" is missing the exception is only printed, yet the code
                            // below still cancels the loop and stops the service.
                            Currency.addAll(jsonArray);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Utils.log("Se obtuvieron los currencies.");

                        // Ending the loop here is what stops the retries; without it the task
                        // would keep requesting even after the data arrived.
                        if (!taskCurrencies.isCancelled()) taskCurrencies.cancel(true);
                        stopSelf();
                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // Failures only log, so the loop keeps going and tries again after the
                        // next, longer pause.
                        Utils.log("Error code: " + statusCode + " errorResponse: " + errorResponse);
                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Utils.log("Error code: " + statusCode + " responseString: " + responseString);

                    }

                    @Override
                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Utils.log("Error code: " + statusCode + " errorResponse: " + errorResponse);
                    }

                }

        );
    }
}
