/*
 * Drives sign-up, e-mail and Facebook sign-in, account activation, password checks and token
 * renewal through the app's real activities under Robolectric, while TestBackend answers their
 * HTTP calls and is also queried directly to confirm what the server stored. Each test builds
 * screens, fills their FloatLabel fields through type, clicks buttons, and then polls with
 * TestBackend.waitFor, because the requests finish asynchronously. AppPreferences is the state the
 * screens and the tests share: the screens write the session into it, and the tests read TOKEN
 * from it to fetch /authapi/users. The backend starts once per class and keeps accounts between
 * tests, so each test makes its e-mails unique with System.nanoTime.
 */
package com.mitetro.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.iangclifton.android.floatlabel.FloatLabel;
import com.mitetro.R;
import com.mitetro.TestBackend;
import com.mitetro.Utils.AppPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing up, signing in (e-mail or Facebook) and activating an account against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountSignInTest {

    /**
     * Taken fresh from Robolectric for each test in setUp.
     */
    private Application app;
    /**
     * Wraps the app's stored settings; it is where the screens under test write the session and
     * account fields.
     */
    private AppPreferences preferences;

    /**
     * Static and class-level, so one backend serves every test in the class and keeps their
     * accounts.
     */
    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = new AppPreferences(app);
    }

    @Test
    public void signingUpWithAnEmailCreatesTheAccountAndStoresTheSession() throws Exception {
        // The device is in Toronto: the new account gets Canada and kilometres.
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The permissions, the enabled network provider and the last known fix at Toronto are what
        // the sign-up is checked against; the asserts expect country CA and units km from this
        // point.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(43.6532);
        here.setLongitude(-79.3832);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        // A nanoTime suffix keeps this address new on a backend that already holds earlier
        // accounts, so the first sign-up cannot be refused as taken.
        String email = "ana" + System.nanoTime() + "@example.com";
        Register register = openRegister();
        signUp(register, email);
        // Sign-up returns before the request finishes, so the test polls until the session is
        // stored instead of asserting at once.
        TestBackend.waitFor("the session", () -> preferences.isLogged());

        // Backend answers wrap the payload in a _data field; the profile is read with the token
        // the app stored, which proves that token works.
        JSONObject profile = TestBackend.ok("GET", "/authapi/users", preferences.getString("TOKEN")).getJSONObject("_data");
        assertEquals(email, profile.getString("email"));
        assertEquals("CA", profile.getString("country"));
        assertEquals(profile.getString("id"), preferences.getString("ACCOUNT_ID"));
        assertEquals("Ana Ruiz", preferences.getString("ACCOUNT_FULL_NAME"));
        assertEquals("Toronto, ON, CA", preferences.getString("ACCOUNT_LOCATION"));
        assertEquals("km", preferences.getString("ACCOUNT_METRICS"));
        assertEquals("yes", preferences.getString("ACCOUNT_PUSH_NOTIFICAIONS"));
        // EXPIRATION is stored as text in dd/MM/yyyy HH:mm:ss and must parse to a moment still in
        // the future.
        assertTrue(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(preferences.getString("EXPIRATION")).getTime() > System.currentTimeMillis());
        // Both sides are reparsed and printed by JSONObject, so the stored string and the profile
        // compare equal whatever spacing the app used.
        assertEquals(profile.getJSONObject("preferences").toString(), new JSONObject(preferences.getString("ACCOUNT_PREFERENCES")).toString());
        // A successful sign-up moves on to RootActivity.
        assertEquals(RootActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());

        // A taken and an empty e-mail are refused with the backend's message.
        Register again = openRegister();
        // A fresh Register screen with the same address now meets an existing account.
        signUp(again, email);
        TestBackend.waitFor("taken", () -> TestBackend.visibleTexts(again).contains("An account with this e-mail already exists"));
        // The same screen is reused; type overwrites the e-mail field with an empty string and the
        // other fields keep their text.
        signUp(again, "");
        TestBackend.waitFor("empty", () -> TestBackend.visibleTexts(again).contains("Please enter your e-mail"));
    }

    @Test
    public void signingInHandsTheSessionBackToTheCaller() throws Exception {
        // register returns the new account's JSON, from which the tests read email, accesstoken,
        // refresh_token and user.
        JSONObject account = TestBackend.register("login", "en");
        String email = account.getString("email");
        // Chosen on another device: no push notifications, kilometres.
        TestBackend.ok("POST", "/authapi/users", account.getString("accesstoken"), "preferences", "{\"push_notifications\":false,\"metrics\":\"km\"}");
        // Payment_List opens the screen for a result.
        Login login = Robolectric.buildActivity(Login.class, new Intent(app, Login.class)).setup().get();
        // Marking Payment_List as the caller makes Login behave as a screen opened for a result,
        // which is why the test then expects RESULT_OK and a finishing screen.
        shadowOf(login).setCallingActivity(new ComponentName(app, Payment_List.class));
        type(login, R.id.etEmail, email);
        type(login, R.id.etPassword, "wrong-password");
        login.findViewById(R.id.btnLogin).performClick();
        // The refusal text comes from the backend and shows on the screen; no session may be
        // stored after it.
        TestBackend.waitFor("refusal", () -> TestBackend.visibleTexts(login).contains("Wrong e-mail or password"));
        assertFalse(preferences.isLogged());

        type(login, R.id.etPassword, TestBackend.PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        // Login finishing is the signal that the sign-in went through and the result was set.
        TestBackend.waitFor("the session", () -> login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(email, TestBackend.ok("GET", "/authapi/users", preferences.getString("TOKEN"))
                .getJSONObject("_data").getString("email"));
        assertEquals(email, preferences.getString("ACCOUNT_EMAIL"));
        // One assert covers both settings: push notifications set to false are stored as "no", and
        // metrics keep "km" from the preferences saved earlier.
        assertEquals("no km", preferences.getString("ACCOUNT_PUSH_NOTIFICAIONS") + " " + preferences.getString("ACCOUNT_METRICS"));
    }

    @Test
    public void facebookSignInMakesTheAccountOnceAndFindsItAfterwards() throws Exception {
        // One suffix makes both the Facebook id and the e-mail unique, so the first click must
        // create a new account.
        long n = System.nanoTime();
        // AccessToken.localProfile is static and outlives this test, so its value is kept here and
        // put back at the end.
        String standIn = AccessToken.localProfile;
        // The Facebook sign-in reads the user's id, names and e-mail from this JSON; the asserts
        // below expect the account to carry these values.
        AccessToken.localProfile = "{\"id\":\"fb" + n + "\",\"first_name\":\"Fay\",\"last_name\":\"Book\",\"email\":\"fay" + n + "@example.com\"}";
        Register register = openRegister();
        register.findViewById(R.id.btnLoginFacebook).performClick();
        TestBackend.waitFor("the session", () -> preferences.isLogged());
        String account = preferences.getString("ACCOUNT_ID");
        JSONObject profile = TestBackend.ok("GET", "/authapi/users", preferences.getString("TOKEN")).getJSONObject("_data");
        assertEquals("fay" + n + "@example.com", profile.getString("email"));
        assertEquals("Fay Book", preferences.getString("ACCOUNT_FULL_NAME"));
        // An account made through Facebook comes back already activated, with no e-mail link.
        assertTrue(profile.getBoolean("activated"));
        // FIRST_LOGIN is "true" when this sign-in created the account and "false" when it found an
        // existing one.
        assertEquals("true", preferences.getString("FIRST_LOGIN"));

        // Logging out first means the next wait can only succeed on the new session, not on the
        // old one.
        preferences.logout();
        openRegister().findViewById(R.id.btnLoginFacebook).performClick();
        TestBackend.waitFor("the second session", () -> preferences.isLogged());
        // The same account id proves the second Facebook sign-in found the account instead of
        // making another.
        assertEquals(account, preferences.getString("ACCOUNT_ID"));
        assertEquals("false", preferences.getString("FIRST_LOGIN"));
        AccessToken.localProfile = standIn;
    }

    @Test
    public void theEmailedLinkActivatesTheAccountOnce() throws Exception {
        // The backend prints the link it e-mails.
        PrintStream out = System.out;
        // System.out is swapped for a buffer only around register, and the finally block restores
        // it even if register throws, so later output still reaches the console.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        JSONObject session;
        try {
            session = TestBackend.register("activate", "en");
        } finally {
            System.setOut(out);
        }
        // \S+ takes the token up to the first whitespace after /confirmation/ in the captured
        // output.
        Matcher link = Pattern.compile("/confirmation/(\\S+)").matcher(printed.toString());
        assertTrue(link.find());
        // The link is rebuilt as the app would receive it: https, the deep-link host from
        // resources, then the matched path.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + app.getString(R.string.deep_link_host) + link.group()));
        // The manifest's intent filter must route this URL to ActivateAccount.
        assertEquals(ActivateAccount.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        ActivateAccount activate = Robolectric.buildActivity(ActivateAccount.class, view).setup().get();
        // ActivateAccount finishes once the backend confirms, then opens MainActivity.
        TestBackend.waitFor("activation", () -> activate.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activate).getNextStartedActivity().getComponent().getClassName());
        assertTrue(TestBackend.ok("GET", "/authapi/users", session.getString("accesstoken")).getJSONObject("_data").getBoolean("activated"));

        // The link works once.
        Robolectric.buildActivity(ActivateAccount.class, view).setup();
        // The second use of the same link is refused, and the refusal appears as the content of
        // the latest MaterialDialog.
        TestBackend.waitFor("refusal", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ((MaterialDialog) ShadowDialog
                .getLatestDialog()).getContentView().getText().toString().equals("This activation link is not valid or was already used"));
    }

    @Test
    public void passwordsAreChecked() throws Exception {
        String email = "pw" + System.nanoTime() + "@example.com";
        // call returns the answer even when the status is an error, so the message can be read; ok
        // is used where success is expected.
        JSONObject tooShort = TestBackend.call("POST", "/authapi/register", null, "en", "email", email, "password", "12345",
                "first_name", "Pat", "last_name", "Test");
        assertEquals("The password must have at least 6 characters", tooShort.getString("_message"));
        String token = TestBackend.ok("POST", "/authapi/register", null, "email", email, "password", TestBackend.PASSWORD,
                "first_name", "Pat", "last_name", "Test").getJSONObject("_data").getString("accesstoken");
        // Wrong password and unknown e-mail both give 400; an upper-cased address still signs in,
        // so e-mails match without regard to case.
        assertEquals(400, login(email, "Secret123"));
        assertEquals(400, login("nobody" + email, TestBackend.PASSWORD));
        assertEquals(200, login(email.toUpperCase(), TestBackend.PASSWORD));
        // A new password replaces the old one.
        TestBackend.ok("POST", "/authapi/users", token, "password", "another-secret");
        // After the change, the old password gives 400 and the new one gives 200.
        assertEquals(400, login(email, TestBackend.PASSWORD));
        assertEquals(200, login(email, "another-secret"));
    }

    @Test
    public void aRefreshTokenWorksOnceAndARefusedRenewalSignsTheDeviceOut() throws Exception {
        // The session is put into preferences as the app would after a sign-in, so the refresh
        // service finds it.
        JSONObject session = TestBackend.register("renew", "en");
        preferences.setString("TOKEN", session.getString("accesstoken"));
        preferences.setString("TOKEN_REFRESH", session.getString("refresh_token"));
        // Another client renews the session first: the old pair stops working, the new one works.
        JSONObject renewed = TestBackend.ok("POST", "/authapi/token/refresh", null, "refresh_token", session.getString("refresh_token"))
                .getJSONObject("_data");
        assertEquals(401, TestBackend.call("GET", "/authapi/users", session.getString("accesstoken"), "en").getInt("_status"));
        assertEquals(401, TestBackend.call("POST", "/authapi/token/refresh", null, "en", "refresh_token", session.getString("refresh_token")).getInt("_status"));
        assertEquals(session.getString("email"), TestBackend.ok("GET", "/authapi/users", renewed.getString("accesstoken"))
                .getJSONObject("_data").getString("email"));

        // The service tries to renew with the stored refresh token, which is already spent; the
        // refusal must sign the device out.
        app.startService(new Intent(app, PullServiceRefreshTokens.class));
        TestBackend.runStartedServices();
        assertFalse(preferences.isLogged());
    }

    /**
     * Posts the credentials and returns only the status code, 200 on success and 400 on a refusal.
     */
    private static int login(String email, String password) throws Exception {
        return TestBackend.call("POST", "/authapi/login", null, "en", "email", email, "password", password).getInt("_status");
    }

    /** Register as Login opens it. */
    private Register openRegister() {
        // Login starts Register for a result; building Register from that intent starts it exactly
        // as Login does.
        Login login = Robolectric.buildActivity(Login.class, new Intent(app, Login.class)).setup().get();
        login.findViewById(R.id.txtRegister).performClick();
        return Robolectric.buildActivity(Register.class, shadowOf(login).getNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * Fills the four fields and ticks the terms box before clicking, so the only thing that varies
     * between calls is the e-mail.
     */
    private static void signUp(Register register, String email) {
        type(register, R.id.etEmail, email);
        type(register, R.id.etFirstName, "Ana");
        type(register, R.id.etLastName, "Ruiz");
        type(register, R.id.etPassword1, TestBackend.PASSWORD);
        ((CheckBox) register.findViewById(R.id.chkTerms)).setChecked(true);
        register.findViewById(R.id.btnRegister).performClick();
    }

    /**
     * Each field is a FloatLabel wrapper, and the text goes into its inner EditText.
     */
    private static void type(Activity activity, int id, String text) {
        ((FloatLabel) activity.findViewById(id)).getEditText().setText(text);
    }
}
