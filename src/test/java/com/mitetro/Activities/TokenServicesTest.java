/*
 * Checks the background services that keep the push registration id and the session tokens in step
 * with the test backend. setUp gets this device's push id from GoogleCloudMessaging. Each test
 * seeds AppPreferences, starts a service directly or through the splash screen, runs it, and
 * compares the stored values with what the backend returns. startedIntents drains Robolectric's
 * queue of started services, so each call sees only the services started since the previous drain.
 */
package com.mitetro.Activities;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mitetro.R;
import com.mitetro.TestBackend;
import com.mitetro.Utils.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The device's push id and the session's tokens are kept current with the backend. */
@RunWith(RobolectricTestRunner.class)
public class TokenServicesTest {

    private Application app;
    private AppPreferences preferences;
    private String pushId;

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        preferences = new AppPreferences(app);
        // The push id the services are expected to send and store.
        pushId = GoogleCloudMessaging.getInstance(app).register(app.getString(R.string.push_notification_sender_id));
    }

    @Test
    public void signedInDeviceReplacesItsOldPushIdOnTheAccount() throws Exception {
        String email = TestBackend.register("push", "en").getString("email");
        // The account signed in from this device when it still had an older push id.
        String token = TestBackend.ok("POST", "/authapi/login", null, "email", email, "password", TestBackend.PASSWORD,
                "extra_data", "{\"gcm\":{\"new_token\":\"old-push-id\"}}").getJSONObject("_data").getString("accesstoken");
        preferences.setString("TOKEN", token);
        preferences.setString("registration_id", "old-push-id");

        // Started, then run synchronously by the backend's service runner.
        app.startService(new Intent(app.getApplicationContext(), PullServiceTokens.class));
        TestBackend.runStartedServices();

        assertEquals(pushId, preferences.getString("registration_id"));
        JSONArray tokens = TestBackend.ok("GET", "/authapi/users", token).getJSONObject("_data")
                .getJSONObject("extra_data").getJSONObject("gcm").getJSONArray("tokens");
        // Exactly one token means the old id was replaced and the new one was not just appended.
        assertEquals(1, tokens.length());
        assertEquals(pushId, tokens.getString(0));
    }

    @Test
    public void deviceWithoutAccountRegistersItsPushId() {
        // Runs the service meant for a device that has no session token in preferences.
        app.startService(new Intent(app.getApplicationContext(), PullServiceTokensNoLogged.class));
        TestBackend.runStartedServices();
        // Stored only when the backend took it.
        assertEquals(pushId, preferences.getString("registration_id"));
    }

    @Test
    public void sessionNearItsExpirationIsRenewed() throws Exception {
        JSONObject session = TestBackend.register("refresh", "en");
        String oldToken = session.getString("accesstoken");
        preferences.setString("TOKEN", oldToken);
        preferences.setString("TOKEN_REFRESH", session.getString("refresh_token"));
        preferences.setString("deviceLastLanguage", "en");
        // The same pattern the splash screen reads EXPIRATION with.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        // A week and more ahead: the splash leaves the session alone.
        preferences.setString("EXPIRATION", session.getString("expiration"));
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // This check also drains the queue, so the loop below sees only the services started by
        // the second splash.
        assertFalse(startedServices().contains(PullServiceRefreshTokens.class.getName()));

        // Two days ahead: the splash asks for a new session.
        preferences.setString("EXPIRATION", format.format(new Date(System.currentTimeMillis() + 2 * 86400000L)));
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent refresh = null;
        // Keeps the last matching intent, which is handed to the refresh service and run at once.
        for (Intent intent : startedIntents())
            if (intent.getComponent().getClassName().equals(PullServiceRefreshTokens.class.getName()))
                refresh = intent;
        assertNotNull(refresh);
        Robolectric.buildIntentService(PullServiceRefreshTokens.class, refresh).create().handleIntent();

        String newToken = preferences.getString("TOKEN");
        assertNotEquals(oldToken, newToken);
        assertNotEquals(session.getString("refresh_token"), preferences.getString("TOKEN_REFRESH"));
        // After the refresh, the old access token is refused with 401.
        assertEquals(401, TestBackend.call("GET", "/authapi/users", oldToken, "en").getInt("_status"));
        assertEquals(session.getString("email"), TestBackend.ok("GET", "/authapi/users", newToken).getJSONObject("_data").getString("email"));
        long expires = format.parse(preferences.getString("EXPIRATION")).getTime();
        // The stored expiration must again lie at least seven days ahead.
        assertFalse(expires < System.currentTimeMillis() + 7 * 86400000L);
    }

    private List<Intent> startedIntents() {
        List<Intent> intents = new ArrayList<>();
        // Pops started-service intents until the queue is empty.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            intents.add(i);
        return intents;
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent i : startedIntents())
            names.add(i.getComponent().getClassName());
        return names;
    }
}
