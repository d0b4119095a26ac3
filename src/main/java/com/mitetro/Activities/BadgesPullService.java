/*
 * Polls the badges endpoint until a reply arrives, stores the badges and announces them on the
 * default EventBus. onHandleIntent loads the preferences that supply the bearer token, then starts
 * a thread-pool AsyncTask that sleeps, issues a blocking GET to "/notifications/badges" and
 * doubles its wait up to 128000 ms. A JSON object reply, even one that fails to parse, cancels the
 * loop, stops the service and posts a sticky BadgesReceivedEvent holding Badge.getAll(). Error
 * replies only log, so polling goes on.
 */
package com.mitetro.Activities;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.Badge;
import com.mitetro.CustomClass.BadgesManager;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;

public class BadgesPullService extends IntentService {

    AsyncTask taskBadges;
    /**
     * Created in onHandleIntent before the task starts, since invokeWS_loadBadges reads the token
     * from it on the polling thread.
     */
    AppPreferences appPreferences;
    int timer = 1000;

    public BadgesPullService() {
        super(BadgesPullService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        appPreferences = new AppPreferences(this);
        AsyncTaskReadBadges();
    }

    private void AsyncTaskReadBadges() {
        Utils.log("BadgesPullService Run!!");
        taskBadges = new AsyncTask<Integer, Integer, Long>(){
            @Override
            protected Long doInBackground(Integer... params) {
                long return_msg = 0;
                while(!isCancelled()) {
                    SystemClock.sleep(timer);

                    Utils.log("Intentar obtener currencies.");
                    invokeWS_loadBadges();

                    // Waits run 1000, 2000, 4000 ... 64000 ms, then 128000 ms for every later try,
                    // because doubling stops once the limit is reached.
                    if (timer<128000)
                        timer = timer * 2;
                }
                return return_msg;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    public void invokeWS_loadBadges() {
        // SyncHttpClient runs the request and its callback on the polling thread, so the cancel()
        // below is called from inside the loop it ends.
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

        // Sends "bearer " followed by the saved TOKEN preference, or by an empty token when none
        // is stored.
        client.addHeader("Authorization", "bearer "+ appPreferences.getString("TOKEN", ""));

        String req_url = getString(R.string.ws_url_base) + "/notifications/badges";

        client.get(BadgesPullService.this, req_url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try
                {
                    JSONArray jsonArray = response.getJSONArray("_data");

                    // Each extra_data object is replaced by its JSON text. For example,
                    // {"extra_data":{"id":5}} becomes {"extra_data":"{\"id\":5}"}. An item lacking
                    // that object is left as it is.
                    for (int i=0; i<jsonArray.length(); i++) {
                        // Store extra_data as a JSON string
                        JSONObject extraObj = jsonArray.getJSONObject(i).optJSONObject("extra_data");
                        if (extraObj == null) continue;
                        String extra_data = extraObj.toString();
                        jsonArray.getJSONObject(i).remove("extra_data");
                        jsonArray.getJSONObject(i).put("extra_data", extra_data);
                    }

                    // Stored only after every extra_data object has been turned into a string.
                    Badge.addAll(jsonArray);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                Utils.log("Se obtuvieron los badges.");

                // Runs even when parsing threw, so any JSON object reply ends polling.
                if (!taskBadges.isCancelled())
                    taskBadges.cancel(true);
                stopSelf();

                // Posted as sticky, so a subscriber that registers after this post still receives
                // the latest list. The list is read back from Badge storage, so it is not limited
                // to this reply.
                EventBus.getDefault().postSticky(new BadgesManager.BadgesReceivedEvent(Badge.getAll()));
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
