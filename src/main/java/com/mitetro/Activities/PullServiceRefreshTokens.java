/*
 * Renews the signed-in session with the stored refresh token, on the IntentService worker thread,
 * once per start intent. onHandleIntent stops early when there is no session or no refresh token,
 * and otherwise calls invokeWS_refreshToken. That method's blocking post runs its handler
 * callbacks before returning. A success writes the three session preferences together, a 401 with
 * a JSON-object body logs out, and every other failure only logs and leaves the stored values
 * unchanged.
 */
package com.mitetro.Activities;

import android.app.IntentService;
import android.content.Intent;

import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.RefreshToken;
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

/**
 * Trades the stored TOKEN_REFRESH for a new session before EXPIRATION is reached and stores the
 * new TOKEN, TOKEN_REFRESH and EXPIRATION ("dd/MM/yyyy HH:mm:ss", as the server sends it).
 * SplashScreenActivity starts it, with no extras, when the session expires within days. A 401
 * means the refresh token is no longer valid: the user is logged out.
 */
public class PullServiceRefreshTokens extends IntentService {

    AppPreferences appPreferences;

    public PullServiceRefreshTokens() {
        super(PullServiceRefreshTokens.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Created for each intent before anything else, because invokeWS_refreshToken and its
        // callbacks read and write through this field.
        appPreferences = new AppPreferences(this);
        String refresh = appPreferences.getString("TOKEN_REFRESH", "");
        // With no session, or an empty stored refresh token, no request is sent at all.
        if (!appPreferences.isLogged() || refresh.equals("")) {
            Utils.log("PullServiceRefreshTokens: nothing to refresh");
            return;
        }
        invokeWS_refreshToken(refresh);
    }

    public void invokeWS_refreshToken(String refresh) {
        RequestParams params = new RequestParams();
        params.put("refresh_token", refresh);

        // SyncHttpClient runs the post on this worker thread and calls the handler before
        // returning, so onHandleIntent does not finish while the request is still pending.
        AsyncHttpClient client = new SyncHttpClient();
        // The key hash below is built from this same timestamp string, so the two headers always
        // match.
        String Timestamp = Utils.getTimestamp().toString();
        client.addHeader("X-wsclient", "ANDROID");
        client.addHeader("X-wsclientversion", "1.2.8");
        client.addHeader("X-wstimestamp", Timestamp);
        client.addHeader("X-wskeyhash", Utils.MD5(Timestamp + "YOUR_WS_KEY_SALT"));
        client.addHeader("X-wsapikey", "YOUR_WS_API_KEY");
        client.addHeader("Accept-Language", ApplicationFleck.getDeviceLanguage());
        // Up to three retries with a 3000 ms pause between them; the request timeout itself is the
        // 60 s set next.
        client.setMaxRetriesAndTimeout(3, 3000);
        client.setTimeout(60000);
        // The current access token is sent as well, even though it may be close to expiring. If
        // TOKEN is missing, the header is just "bearer ".
        client.addHeader("Authorization", "bearer " + appPreferences.getString("TOKEN", ""));

        client.post(getString(R.string.ws_url_base) + "/authapi/token/refresh", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Gson gson = new GsonBuilder().create();
                    // A body that does not map onto RefreshToken throws into the catch below,
                    // which only prints the trace, so nothing is stored.
                    RefreshToken token = gson.fromJson(response.toString(), RefreshToken.class);
                    // The three values are only replaced when the answer carries a new token.
                    if (token.get_data() != null && token.get_data().getAccesstoken() != null
                            && !token.get_data().getAccesstoken().equals("")) {
                        // TOKEN, TOKEN_REFRESH and EXPIRATION come from one response, so they stay
                        // a matching set.
                        appPreferences.setString("TOKEN", token.get_data().getAccesstoken());
                        appPreferences.setString("TOKEN_REFRESH", token.get_data().getRefresh_token());
                        appPreferences.setString("EXPIRATION", token.get_data().getExpiration());
                        Utils.log("PullServiceRefreshTokens: new session until " + token.get_data().getExpiration());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Utils.log("PullServiceRefreshTokens - Error code: " + statusCode + " errorResponse: " + errorResponse);
                // Only this overload, with a JSON-object error body, clears the session. A 401
                // that arrives with a plain-text body reaches the string overload and is only
                // logged.
                if (statusCode == 401)
                    appPreferences.logout();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Non-JSON failures, such as timeouts, keep the old tokens so a later start can
                // try again.
                super.onFailure(statusCode, headers, responseString, throwable);
                Utils.log("PullServiceRefreshTokens - Error code: " + statusCode + " responseString: " + responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Utils.log("PullServiceRefreshTokens - Error code: " + statusCode + " errorResponse: " + errorResponse);
            }
        });
    }
}
