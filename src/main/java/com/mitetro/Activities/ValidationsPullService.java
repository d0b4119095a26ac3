/*
 * Polls the server's validations endpoint in the background until it gets a usable answer, then
 * opens a ValidationsMain screen for each pending app update, terms or privacy item.
 * onHandleIntent starts a thread-pool task that calls invokeWS_ReadValidation in a loop and sleeps
 * between calls with a doubling delay. The request is synchronous, so its response handler runs
 * inside that loop; the handler cancels taskValidation once a response is handled or fails to
 * parse, which ends the loop. Each item found becomes an intent through showUpdateValidation, with
 * mandatory items launched before suggested ones.
 */
package com.mitetro.Activities;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.Validations;
import com.mitetro.R;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValidationsPullService extends IntentService {
    /**
     * Delay in milliseconds between polls; it is a field so the doubling carries across loop
     * passes.
     */
    int timer = 1000;
    AppPreferences appPreferences;
    AsyncTask taskValidation;

    public ValidationsPullService() {
        super(ValidationsPullService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        appPreferences=new AppPreferences(this);
        // The task runs on its own thread, so polling continues after onHandleIntent returns.
        AsyncTaskReadValidations();
    }

    //AsyncTask para leer si hay actualizaciones pendientes
    private void  AsyncTaskReadValidations() {
        taskValidation = new AsyncTask<Integer, Integer, Long>() {
            @Override
            protected Long doInBackground(Integer... params) {
                long return_msg = 0;

                //Realizar invocacion hasta que se cancele la tarea
                while (!this.isCancelled()) {

                    Utils.log("Intentar obtener la verificacion del servidor.");

                    RequestParams validations_params = new RequestParams();
                    validations_params.put("client", "ANDROID");
                    validations_params.put("version", "1.2.8");
                    // This call blocks until the response has been handled, so a cancel from the
                    // handler is already seen at the next loop check.
                    invokeWS_ReadValidation(validations_params);
                    SystemClock.sleep(timer);

                    // The delay goes 1000, 2000, 4000 … 64000, 128000 ms, then stays at 128000
                    // because the test is strict.
                    if (timer < 128000) { //Hasta 128 segundos de intervalo
                        timer = timer*2;
                    }
                }

                return return_msg;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    /**
     * Realiza la invocacion al servicio web de tipo POST para enviar la informacion al servidor.
     * @param params Parametros a enviar por el post
     */
    public void invokeWS_ReadValidation(RequestParams params){
        // SyncHttpClient runs the request and its callbacks on the calling thread, which here is
        // the polling task's thread.
        AsyncHttpClient client = new SyncHttpClient();

        String timeStampHeader=Utils.getTimestamp().toString();

        client.addHeader("X-wsclient","ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", timeStampHeader);
        // The key hash is the MD5 of the same timestamp sent in X-wstimestamp, joined with a fixed
        // suffix.
        client.addHeader("X-wskeyhash", Utils.MD5(timeStampHeader + "YOUR_KEY_HASH_SALT"));
        client.addHeader("X-wsapikey", "YOUR_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Up to 3 retries 3000 ms apart, each with a 60 second timeout, so one failing poll can
        // take minutes before the sleep.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);

        // The bearer token is sent only for a logged-in user; otherwise the request goes without
        // Authorization.
        if(appPreferences.isLogged()) {
            client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN",""));
        }

        Utils.log("URL Validations "+getString(R.string.ws_url_base) + "/validations");
        client.post(getString(R.string.ws_url_base) + "/validations", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Utils.log("response: "+response);
                try {
                    Gson gson = new GsonBuilder().create();
                    // Gson gives the requirement and update lists; the version and url of each
                    // item are read from the raw JSON under _data.extra_data.
                    Validations validations = gson.fromJson(response.toString(), Validations.class);

                    String[] req=validations.get_data().getRequirements();
                    boolean terms_version=false;
                    boolean app_version=false;
                    boolean policy_version=false;

                    // A missing requirements list leaves all three flags false, so no mandatory
                    // screen opens.
                    if(req!=null){
                        for (int i = 0; i < req.length; i++) {
                            Utils.log("req: "+req[i]);
                            if(req[i].equals("terms_version")){
                                terms_version=true;
                            }
                            else if(req[i].equals("app_version")){
                                app_version=true;
                            }
                            else if(req[i].equals("policy_version")){
                                policy_version=true;
                            }
                        }
                    }

                    String version;
                    String url;


                    //Obligatorias
                    if(app_version){//Se requiere actualizar la app
                        Utils.log("Se requiere actualizar la aplicacion");
                        version=response.getJSONObject("_data").getJSONObject("extra_data").getJSONObject("app_version").getString("version");
                        url=response.getJSONObject("_data").getJSONObject("extra_data").getJSONObject("app_version").getString("url");
                        showUpdateValidation(true,version,url,"app_version");
                        // Each flag is cleared after its mandatory launch so the suggested pass
                        // below opens only what the updates list sets.
                        app_version=false;
                    }
                    if(terms_version){//Se requiere aceptar terminos y condiciones
                        Utils.log("Se requiere aceptar terminos y condiciones");
                        version=response.getJSONObject("_data").getJSONObject("extra_data").getJSONObject("terms_version").getString("version");
                        url=response.getJSONObject("_data").getJSONObject("extra_data").getJSONObject("terms_version").getString("url");
                        showUpdateValidation(true,version,url,"terms_version");
                        terms_version=false;
                    }
                    if(policy_version){//Se requiere aceptar la politica de privacidad
                        Utils.log("Se requiere aceptar privacy policy");
                        version=response.getJSONObject("_data").getJSONObject("extra_data").getJSONObject("policy_version").getString("version");
                        url=response.getJSONObject("_data").getJSONObject("extra_data").getJSONObject("policy_version").getString("url");
                        showUpdateValidation(true,version,url,"privacy_version");
                        policy_version=false;
                    }


                    //Opcionales
                    String[] upd=validations.get_data().getUpdates();

                    if(upd!=null){
                        for (int i = 0; i < upd.length; i++) {
                            if(upd[i].equals("terms_version")){
                                terms_version=true;
                            }
                            else if(upd[i].equals("app_version")){
                                app_version=true;
                            }
                            else if(upd[i].equals("privacy_version")){
                                policy_version=true;
                            }
                        }
                    }

                    // Suggested items are launched with req false, so refusing them only closes
                    // their screen.
                    if(app_version){//Se sugiere actualizar la app
                        Utils.log("Se sugiere actualizar la aplicacion");
                        version=response.getJSONObject("_data").getJSONObject("extra_data").getJSONObject("app_version").getString("version");
                        url=response.getJSONObject("_data").getJSONObject("extra_data").getJSONObject("app_version").getString("url");
                        showUpdateValidation(false,version,url,"app_version");
                    }
                    if(terms_version){//Se sugiere aceptar terminos y condiciones
                        Utils.log("Se sugiere actualizar terminos y condiciones");
                        version=response.getJSONObject("_data").getJSONObject("extra_data").getJSONObject("terms_version").getString("version");
                        url=response.getJSONObject("_data").getJSONObject("extra_data").getJSONObject("terms_version").getString("url");
                        showUpdateValidation(false,version,url,"terms_version");
                    }
                    if(policy_version){//Se sugiere aceptar la politica de privacidad
                        Utils.log("Se sugiere actualizar terminos y condiciones");
                        version=response.getJSONObject("_data").getJSONObject("extra_data").getJSONObject("policy_version").getString("version");
                        url=response.getJSONObject("_data").getJSONObject("extra_data").getJSONObject("policy_version").getString("url");
                        showUpdateValidation(false,version,url,"privacy_version");
                    }


                    //Cancelar task
                    if (!taskValidation.isCancelled()) {
                        taskValidation.cancel(true);
                    }

                }
                catch (Exception e)
                {
                    //Cancelar task
                    if (!taskValidation.isCancelled()) {
                        taskValidation.cancel(true);
                    }
                    e.printStackTrace();
                    Utils.log("Error: " + e.getMessage() + " response: " + response);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // HTTP failures do not cancel the task, so the loop keeps polling with the growing
                // delay.
                super.onFailure(statusCode, headers, throwable, errorResponse);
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

    public void showUpdateValidation(boolean req,String version,String url,String action){
        Intent intent = new Intent(this.getApplicationContext(), ValidationsMain.class);
        intent.putExtra("req",req);
        intent.putExtra("version",version);
        intent.putExtra("url",url);
        intent.putExtra("actions",action);
        // A service is not an activity, so the new screen needs its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        Utils.log("Start ValidationsMain");
    }

}
