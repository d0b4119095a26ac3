/*
 * Robolectric tests that drive the account screens against TestBackend, checking both what the
 * views show and what the backend stores for the user. Each test that needs a session first calls
 * signIn, which registers a fresh account, logs in through the real Login screen and leaves that
 * Login activity in host. openRenter and next depend on host, so signIn must come first. Screens
 * opened for a result are built from the recorded intent, and their result is handed back by hand
 * with receiveResult.
 */
package com.mitetro.Activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.iangclifton.android.floatlabel.FloatLabel;
import com.mitetro.Beans.Currency;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The signed-in user's settings, profile, sign-out and the text screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    private Application app;
    /**
     * Reads the same SharedPreferences file the screens write, so TOKEN and isLogged reflect the
     * app's own session.
     */
    private AppPreferences preferences;
    /**
     * Address of the account signIn last registered; later steps log in with it again or expect it
     * in txtContact.
     */
    private String email;
    /**
     * The Login activity; the drawer tab enums start their screens from it, so next() reads their
     * intents from it.
     */
    private Activity host;

    /**
     * The backend starts once per class, while each test registers its own account, so tests do
     * not share a user.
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
    public void settingsAreSavedAndReadBackAndSigningOutEndsTheSession() throws Exception {
        signIn("settings");
        AccountRenter renter = openRenter();
        shadowOf(renter).clickMenuItem(R.id.action_settings);
        // Settings is opened for a result from the renter screen's menu, so it is built from the
        // recorded request.
        AccountSettings settings = build(AccountSettings.class, nextForResult(renter).intent);
        // Shown from the account's preferences: in Canada, payouts from CAD 60, in kilometres.
        assertEquals(1, ((Spinner) settings.findViewById(R.id.spMetrics)).getSelectedItemPosition());
        assertEquals("60", text(settings, R.id.etPayoutAmount));
        assertEquals("CAD", text(settings, R.id.txtPayoutAmountCurrency));

        settings.findViewById(R.id.swActiveEmailNotification).performClick();
        // The switch is saved without closing the screen: the backend's email_notifications flag
        // turns false while Settings is still open.
        TestBackend.waitFor("e-mails off", () -> !saved().getBoolean("email_notifications"));
        ((Spinner) settings.findViewById(R.id.spMetrics)).setSelection(0);
        TestBackend.waitFor("miles", () -> saved().getString("metrics").equals("mi"));
        settings.findViewById(R.id.swShowStartScreen).performClick();
        // This flag lives only in local AppPreferences; logout keeps it, since it is neither a
        // token key nor an ACCOUNT_ key.
        assertTrue(preferences.getBoolean("dont_show_start_screen"));
        // A minimum per currency: CAD 75, then USD (shown at its own 50) 40.
        ((EditText) settings.findViewById(R.id.etPayoutAmount)).setText("75");
        ((Spinner) settings.findViewById(R.id.spCurrency)).setSelection(1);
        // Runs the pending main-thread work so the currency spinner's listener refreshes the
        // amount and currency fields.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("USD 50", text(settings, R.id.txtPayoutAmountCurrency) + " " + text(settings, R.id.etPayoutAmount));
        ((EditText) settings.findViewById(R.id.etPayoutAmount)).setText("40");
        shadowOf(settings).clickMenuItem(R.id.action_close);
        // Closing through the menu saves; the screen finishing is the sign that the save is done.
        TestBackend.waitFor("saved and closed", settings::isFinishing);
        // Minimums are stored per country code, then per currency, so the 75 typed for CAD
        // survives the switch to USD.
        JSONObject minimums = saved().getJSONObject("min_amount_payout").getJSONObject("CA");
        assertEquals("CAD:75 USD:40", minimums.getString("CAD") + " " + minimums.getString("USD"));
        // The push flag was never touched and must still be on.
        assertTrue(saved().getBoolean("push_notifications"));

        shadowOf(renter).clickMenuItem(R.id.action_settings);
        AccountSettings again = build(AccountSettings.class, nextForResult(renter).intent);
        assertFalse(((Switch) again.findViewById(R.id.swActiveEmailNotification)).isChecked());
        // The switch is the inverse of dont_show_start_screen, which the click set to true.
        assertFalse(((Switch) again.findViewById(R.id.swShowStartScreen)).isChecked());
        assertEquals(0, ((Spinner) again.findViewById(R.id.spMetrics)).getSelectedItemPosition());
        assertEquals("75", text(again, R.id.etPayoutAmount));

        // The screens it links to open; the balance shows in a dialog.
        opens(again, R.id.btnAboutUs, AboutUs.class);
        opens(again, R.id.btnAddPayment, PayoutList.class);
        opens(again, R.id.btnAddPaymentRenter, Payment_List.class);
        again.findViewById(R.id.btnYourBalance).performClick();
        // A new account has no balance entries, so the dialog shows the text for an empty balance
        // list.
        TestBackend.waitFor("balance", () -> app.getString(R.string.your_balance_empty)
                .equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()));

        // Kept before sign-out, which clears TOKEN locally, so the server side can still be
        // checked with it.
        String token = preferences.getString("TOKEN");
        again.findViewById(R.id.btnCloseSession).performClick();
        TestBackend.waitFor("signed out", () -> !preferences.isLogged() && again.isFinishing());
        // A 401 for the old token shows the session was ended on the server too, not only dropped
        // from the device.
        assertEquals(401, TestBackend.call("GET", "/authapi/users", token, "en").getInt("_status"));
        assertEquals(RootActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closingTheAccountEndsItForGood() throws Exception {
        signIn("closing");
        AccountRenter renter = openRenter();
        shadowOf(renter).clickMenuItem(R.id.action_settings);
        // The request is kept so the settings result can later be delivered to the renter screen.
        ShadowActivity.IntentForResult request = nextForResult(renter);
        AccountSettings settings = build(AccountSettings.class, request.intent);
        settings.findViewById(R.id.btnCloseAccount).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestBackend.waitFor("signed out", () -> !preferences.isLogged() && settings.isFinishing());
        // Login with the old password now gets this message, so closing removed access rather than
        // just signing out.
        assertEquals("This account was closed", TestBackend.call("POST", "/authapi/login", null, "en",
                "email", email, "password", TestBackend.PASSWORD).getString("_message"));
        // The account screen behind it closes too.
        shadowOf(renter).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertTrue(renter.isFinishing());
    }

    @Test
    public void anEditedProfileIsSavedAndShownOnTheProfileTabs() throws Exception {
        signIn("edit");
        AccountRenter renter = openRenter();
        edit(renter, "Rosa", "+1 416 555 0101");
        // Read back from the backend; the description comes from edit(), which always types
        // "Evenings only".
        JSONObject profile = TestBackend.ok("GET", "/authapi/users", preferences.getString("TOKEN")).getJSONObject("_data");
        assertEquals("Rosa +1 416 555 0101 Evenings only CA", profile.getString("first_name") + " " + profile.getString("phone")
                + " " + profile.getString("description") + " " + profile.getString("country"));
        assertEquals("Rosa Test", text(renter, R.id.txtFullName));
        // The contact line is the e-mail, then the phone on a second line.
        assertEquals(email + "\n+1 416 555 0101", text(renter, R.id.txtContact));
        assertEquals("Evenings only", text(renter, R.id.txtDescriptions));

        // The owner's profile tab edits the same account.
        AccountOwnerTabs.values()[0].startActivity(host);
        // next() skips the intents the earlier renter steps left on host.
        AccountOwner owner = build(AccountOwner.class, next(AccountOwner.class));
        edit(owner, "Rita", "+1 416 555 0102");
        assertEquals("Rita", TestBackend.ok("GET", "/authapi/users", preferences.getString("TOKEN")).getJSONObject("_data").getString("first_name"));
        assertEquals("Rita Test", text(owner, R.id.txtFullName));
        assertEquals(email + "\n+1 416 555 0102", text(owner, R.id.txtContact));
    }

    /** A 401 logs the user out as the code does: in a background service and on a screen. */
    @Test
    public void aSessionEndedElsewhereSignsTheDeviceOut() throws Exception {
        signIn("revoked");
        AccountRenter renter = openRenter();
        renter.findViewById(R.id.btnEditAccount).performClick();
        ShadowActivity.IntentForResult request = nextForResult(renter);
        AccountEdit edit = build(AccountEdit.class, request.intent);
        // Ends the session on the server only; the device still holds the token, so the next save
        // meets a 401.
        TestBackend.ok("POST", "/authapi/logout", preferences.getString("TOKEN"));

        edit.findViewById(R.id.btnSave).performClick();
        TestBackend.waitFor("signed out", () -> !preferences.isLogged() && edit.isFinishing());
        // The "canceled" status in the result is what makes the renter screen finish in the next
        // step.
        assertEquals("canceled", shadowOf(edit).getResultIntent().getStringExtra("Status"));
        shadowOf(renter).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(renter.isFinishing());

        // The start-up push registration of a device whose session ended elsewhere.
        preferences.setString("TOKEN", TestBackend.register("revoked", "en").getString("accesstoken"));
        TestBackend.ok("POST", "/authapi/logout", preferences.getString("TOKEN"));
        // The service runs when runStartedServices is called; meeting the 401 it must clear the
        // local session.
        app.startService(new Intent(app, PullServiceTokens.class));
        TestBackend.runStartedServices();
        assertFalse(preferences.isLogged());
    }

    @Test
    public void termsPrivacyHelpAndAboutShowTheirText() {
        // These text screens need no session, so they are built straight from an intent.
        AboutUs about = build(AboutUs.class, new Intent(app, AboutUs.class));
        assertTrue(TestBackend.visibleTexts(about).contains(app.getString(R.string.app_name)));
        about.findViewById(R.id.txtTerms).performClick();
        TermsConditions terms = build(TermsConditions.class, shadowOf(about).getNextStartedActivity());
        // Text is loaded into the WebView as HTML, so the check looks for a fragment of the
        // markup.
        TestBackend.waitFor("terms", () -> shown(terms, R.id.webTerms).contains("<h3>Terms and conditions</h3><p>Version 3.</p>"));
        about.findViewById(R.id.txtPrivacy).performClick();
        PrivacyPolicy policy = build(PrivacyPolicy.class, shadowOf(about).getNextStartedActivity());
        TestBackend.waitFor("policy", () -> shown(policy, R.id.webPolicy).contains("<h3>Privacy policy</h3><p>Version 2.</p>"));

        Help help = build(Help.class, new Intent(app, Help.class));
        assertTrue(TestBackend.visibleTexts(help).contains(app.getString(R.string.help_q1)));
        assertTrue(TestBackend.visibleTexts(help).contains(app.getString(R.string.feedback_email)));
    }

    /** Signs in through the Login screen to an account in Toronto, with the currencies loaded as at start-up. */
    private void signIn(String name) throws Exception {
        // nanoTime makes each address unique, so registration never meets an existing account.
        email = name + System.nanoTime() + "@example.com";
        // Toronto coordinates; the tests expect the account to be in Canada, with CAD and the CA
        // currency list.
        TestBackend.ok("POST", "/authapi/register", null, "email", email, "password", TestBackend.PASSWORD,
                "first_name", name, "last_name", "Test", "latitude", "43.6532", "longitude", "-79.3832");
        // Started before login; its work runs later in runStartedServices, after the session
        // exists.
        app.startService(new Intent(app, CurrenciesPullService.class));
        Login login = build(Login.class, new Intent(app, Login.class));
        host = login;
        ((FloatLabel) login.findViewById(R.id.etEmail)).getEditText().setText(email);
        ((FloatLabel) login.findViewById(R.id.etPassword)).getEditText().setText(TestBackend.PASSWORD);
        login.findViewById(R.id.btnLogin).performClick();
        TestBackend.waitFor("the session", () -> preferences.isLogged());
        TestBackend.runStartedServices();
        // Settings needs the Canadian currency list, so the tests wait until it is loaded.
        TestBackend.waitFor("currencies", () -> Currency.getByCountry("CA") != null);
    }

    /** The driver's account screen, as the drawer opens it. */
    private AccountRenter openRenter() {
        // The first tab of the driver's drawer is the account screen; it is started from host.
        AccountRenterTabs.values()[0].startActivity(host);
        return build(AccountRenter.class, next(AccountRenter.class));
    }

    /** The screen's start request, passing over the ones started before it. */
    private Intent next(Class<? extends Activity> screen) {
        Intent next;
        do {
            // Intents come out in start order and each is removed once read, so skipped ones are
            // gone for later calls.
            next = shadowOf(host).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(screen.getName()));
        return next;
    }

    /** Edits the profile from the profile tab of the account screen, which gets the result. */
    private void edit(Activity account, String firstName, String phone) {
        account.findViewById(R.id.btnEditAccount).performClick();
        ShadowActivity.IntentForResult request = nextForResult(account);
        // 13 is the request code the profile tab uses for the edit screen; the result is matched
        // on it.
        assertEquals(13, request.requestCode);
        AccountEdit edit = build(AccountEdit.class, request.intent);
        ((FloatLabel) edit.findViewById(R.id.etFirstName)).getEditText().setText(firstName);
        ((FloatLabel) edit.findViewById(R.id.etPhone)).getEditText().setText(phone);
        ((EditText) edit.findViewById(R.id.etDescription)).setText("Evenings only");
        edit.findViewById(R.id.btnSave).performClick();
        TestBackend.waitFor("saved", edit::isFinishing);
        // Delivering the result is what lets the account screen reload and show the edited
        // profile.
        shadowOf(account).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    private void opens(Activity from, int button, Class<? extends Activity> screen) {
        from.findViewById(button).performClick();
        // Takes the intent the click just started, so each call must follow its own click.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        build(screen, next);
    }

    private JSONObject saved() throws Exception {
        // The user's stored settings as the backend returns them under _data.preferences.
        return TestBackend.ok("GET", "/authapi/users", preferences.getString("TOKEN")).getJSONObject("_data").getJSONObject("preferences");
    }

    private static ShadowActivity.IntentForResult nextForResult(Activity activity) {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static <T extends Activity> T build(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start and resume, so views exist and start-up
        // requests are sent.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String shown(Activity activity, int webView) {
        // The shadow keeps the last HTML given to loadDataWithBaseURL; data is that HTML text.
        return shadowOf((WebView) activity.findViewById(webView)).getLastLoadDataWithBaseURL().data;
    }
}
