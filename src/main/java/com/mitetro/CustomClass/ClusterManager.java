/*
 * Requests map clusters from the /clusters endpoint under the configured web-service base URL.
 * Either loadClusters overload packs its query values into RequestParams and runs a
 * LoadClustersTask. The task's background step adds client, hash, key, language and bearer-token
 * headers and issues an asynchronous GET through AsyncHttpClient. Responses are only logged, and
 * nothing is handed back to callers.
 */
package com.mitetro.CustomClass;

import android.content.Context;
import android.os.AsyncTask;

import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.generic_response;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClusterManager {

    private AppPreferences appPreferences;
    Context context;

    public ClusterManager(Context context, AppPreferences appPreferences) {
        this.appPreferences = appPreferences;
        this.context = context;
    }

    /**
     * Sends latlon, maxdst, offset, limit and level; the one-argument overload sends latlon alone.
     */
    public void loadClusters(String latlon, int maxdst, String offset, int limit, int level) {
        RequestParams params = new RequestParams();
        params.put("latlon", latlon);
        params.put("maxdst", maxdst);
        params.put("offset", offset);
        params.put("limit", limit);
        params.put("level", level);

        new LoadClustersTask().execute(params);
    }

    public void loadClusters(String latlon) {
        RequestParams params = new RequestParams();
        params.put("latlon", latlon);

        new LoadClustersTask().execute(params);
    }

    private class LoadClustersTask extends AsyncTask<RequestParams, Integer, Long> {

        protected Long doInBackground(RequestParams... params) {

            // Only the first RequestParams is used; any further arguments to execute are ignored.
            RequestParams requestParams = params[0];

            AsyncHttpClient client = new AsyncHttpClient();
            // The timestamp string is read once and used both in X-wstimestamp and in the MD5 for
            // X-wskeyhash, so the two headers always come from the same value.
            String timeStampHeader = Utils.getTimestamp().toString();
            client.addHeader("X-wsclient", "ANDROID");
            client.addHeader("X-wsclientversion", "1.2.8");
            client.addHeader("X-wstimestamp", timeStampHeader);
            client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "API_KEY_SALT_PLACEHOLDER"));
            client.addHeader("X-wsapikey", "API_KEY_PLACEHOLDER");
            client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
            // This allows up to 3 retries with 3000 ms between attempts, and setTimeout then sets
            // a 60000 ms (60 s) connect and response timeout.
            client.setMaxRetriesAndTimeout(3, 3000);
            client.setTimeout(60000);

            // With no stored TOKEN the header is just "bearer " with nothing after it.
            client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

            // AsyncHttpClient.get returns at once and runs the request on its own threads, so
            // doInBackground returns null before any callback fires, and onPostExecute receives
            // that null.
            client.get(context.getString(R.string.ws_url_base) + "/clusters", requestParams, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        Utils.log("response: " + response);
                    } catch (Exception e) {
                        Utils.log("Error: " + e.getMessage());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                      JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    // If errorResponse is null, toString below throws NullPointerException, which
                    // the catch logs instead of parsing.
                    Utils.log("errorResponse:" + errorResponse);
                    try {

                        Gson gson = new GsonBuilder()
                                .create();
                        generic_response generic_response1 = gson.fromJson(errorResponse.toString(), generic_response.class);

                    } catch (Exception e) {
                        Utils.log("Error: " + e.toString());
                    }
                }

                // Failures whose body is a plain string or a JSON array get only the default
                // handler behaviour through super.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString,
                                      Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                      JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }

            });

            return null;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        protected void onPostExecute(Long result) {

        }
    }
}
