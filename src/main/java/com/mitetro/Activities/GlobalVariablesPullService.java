/*
 * Downloads the system's global variables from the server's /adm/globals endpoint and stores them
 * in the local SQLite database, retrying with a growing delay until one download succeeds.
 * onHandleIntent opens the DatabaseHandler and starts a polling AsyncTask. Each round of that task
 * sleeps, then calls invokeWS_loadGlobalVariables, which makes a blocking HTTP request. A
 * successful response replaces each received row in the database, cancels the task and stops the
 * service. Failures leave the task running, so the next round retries. The db and
 * taskGlobalVariables fields are shared between the loop and the response callbacks.
 */
package com.mitetro.Activities;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.GlobalVariables;
import com.mitetro.Beans.generic_response;
import com.mitetro.R;
import com.mitetro.SQLite.DatabaseHandler;
import com.mitetro.Utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalVariablesPullService extends IntentService {

    /**
     * Assigned in onHandleIntent before the polling task starts, so the response callbacks can
     * always use it.
     */
    private DatabaseHandler db;

    // Timer para procesamiento. Pool -> Espero -> Espero....
    int timer = 1000;

    AsyncTask taskGlobalVariables; // Proceso que se encarga de pegarle al servidor y obtener las variables globales

    public GlobalVariablesPullService() {
        super(GlobalVariablesPullService.class.getName());
    }


    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Ejecución del procedimiento para cargar las variables globales

        db = new DatabaseHandler(this);

        // Se activa la tarea para obtener las variables globales con un lapsus de tiempo de recuperación
        AsyncTaskReadGlobalVariables();
    }

    /**
     * The first wait depends on the database: 1000 ms when no global variable is stored yet, 35000
     * ms when some already exist.
     */
    private void AsyncTaskReadGlobalVariables() {
        if(db.isGlobalVariable()){
            timer = 35000;  // Si ya existen variables globales, la primera espera es mayor
        }

        // Runs on the shared thread pool rather than the IntentService worker thread, so
        // onHandleIntent returns as soon as the task is queued while polling goes on.
        taskGlobalVariables = new AsyncTask<Integer, Integer, Long>() {
            long return_msg = 0;

            protected Long doInBackground(Integer... params) {
                // Only cancellation ends the loop, and only the success callback cancels the task.
                while (!isCancelled()) {
                    SystemClock.sleep(timer);

                    Utils.log("Intentar obtener variables globales del sistema.");
                    // The request is synchronous, so its callbacks finish before the loop checks
                    // isCancelled again.
                    invokeWS_loadGlobalVariables();

                    // Vamos incrementando
                    if(timer<128000){
                        // The delay doubles after each attempt while it is below 128000 ms. From
                        // 1000 it runs 1000, 2000, … 64000, 128000 and then stays at 128000. From
                        // 35000 it runs 35000, 70000 and then stays at 140000.
                        timer = timer * 2;
                    }
                }
                return return_msg;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);

    }

    public void invokeWS_loadGlobalVariables() {
        // SyncHttpClient blocks the polling thread and calls the handler on that same thread.
        AsyncHttpClient client = new SyncHttpClient();

        String timeStampHeader = Utils.getTimestamp().toString();

        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        // Built from the same timeStampHeader value sent in X-wstimestamp, so both headers must
        // use that one string.
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "WS_KEY_SALT_PLACEHOLDER"));
        client.addHeader("X-wsapikey", "WS_API_KEY_PLACEHOLDER");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());

        // Up to 3 retries, 3000 ms apart, each with a 60000 ms timeout.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(1 * 60 * 1000);

        client.get(this,this.getString(R.string.ws_url_base) + "/adm/globals" , null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    JSONArray jsonArray = response.getJSONArray("_data");
                    int objectsCount = jsonArray.length();

                    for(int i = 0; i < objectsCount; i++) {
                        Gson gson = new GsonBuilder().create();

                        // extra_data se guarda como texto JSON
                        String extra_data = jsonArray.getJSONObject(i).getJSONObject("extra_data").toString();
                        // If extra_data is missing or is not an object, getJSONObject throws. The
                        // catch then returns without cancelling, so items stored so far remain and
                        // the whole list is fetched again next round.
                        jsonArray.getJSONObject(i).remove("extra_data");

                        jsonArray.getJSONObject(i).put("extra_data",extra_data);

                        // Gson reads the rewritten object, and the fields are then copied into a
                        // fresh instance that is stored.
                        GlobalVariables g = gson.fromJson(jsonArray.getJSONObject(i).toString(), GlobalVariables.class);
                        GlobalVariables item = new GlobalVariables();

                        item.setId(g.getId());
                        item.setDescription(g.getDescription());
                        item.setExtra_data(g.getExtra_data());
                        item.setName(g.getName());
                        item.setValue(g.getValue());

                        // La borramos porque si no me duplica por el ID
                        db.deleteGlobalVariableByById(item);
                        // Deleting by both id and name means an incoming item replaces any stored
                        // row that matches it on either one.
                        db.deleteGlobalVariableByName(item);

                        String res = db.addGlobalVariable(item);
                        Utils.log(res);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                // Reached only when every item was parsed and stored. Such a success response ends
                // the polling, so no retry follows.
                Utils.log("Se obtuvieron las variables globales del sistema.");

                // After cancelling, the loop exits once this callback returns, and stopSelf ends
                // the service.
                if(!taskGlobalVariables.isCancelled()){
                    taskGlobalVariables.cancel(true);
                }

                stopSelf();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // No cancel happens here, so polling retries after the next sleep.
                super.onFailure(statusCode, headers, throwable, errorResponse);

                try {
                    Gson gson = new GsonBuilder().create();

                    // A null errorResponse throws on toString and is only printed.
                    generic_response generic_response = gson.fromJson(errorResponse.toString(), generic_response.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

        });
    }

}
