/*
 * Drives the app's validation flow against the test backend. In the first test, a new social-login
 * account makes ValidationsPullService start one ValidationsMain prompt per missing document, and
 * each prompt is keyed by its "actions" extra. The test accepts each prompt in turn and polls
 * /validations until the backend stops listing that document. The second test asks /validations
 * about an old client version directly, passes the returned version and store URL to the service's
 * showUpdateValidation, and checks that accepting starts a store view and a home-screen intent.
 * TestBackend.start runs once for the class because both tests send their requests through it.
 */
package com.mitetro.Activities;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.Fragments.UpdateAppDialog;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The backend's /validations decides which prompts ValidationsMain shows; accepting is recorded. */
@RunWith(RobolectricTestRunner.class)
public class ValidationsTest {

    private Application app;
    private AppPreferences preferences;

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Before
    public void setUp() {
        // Robolectric gives each test a fresh application, so the preferences wrapper is rebuilt
        // here rather than in the class set-up.
        app = RuntimeEnvironment.getApplication();
        preferences = new AppPreferences(app);
    }

    @Test
    public void requiredTermsAndPolicyArePromptedAndAcceptingThemIsRecorded() throws Exception {
        // An account made through Facebook has accepted neither document yet.
        long n = System.nanoTime();
        // The nanoTime suffix makes the provider uid and the email unique, so each run gets a new
        // account instead of reusing one that has already accepted.
        final String token = TestBackend.ok("POST", "/authapi/login/social/facebook", null, "provider_uid", "fb" + n,
                "provider_token", "fb-token", "first_name", "Ana", "last_name", "Test", "email", "fb" + n + "@example.com")
                .getJSONObject("_data").getString("accesstoken");
        // The token is stored before the service starts, so its /validations call is made as this
        // new account.
        preferences.setString("TOKEN", token);

        app.startService(new Intent(app.getApplicationContext(), ValidationsPullService.class));
        // Robolectric only records a startService call, so the pull runs only when the started
        // services are run here.
        TestBackend.runStartedServices();
        final Map<String, Intent> prompts = new HashMap<>();
        // Each poll drains every started activity and keys it by "actions", so the order the
        // prompts arrive in does not matter; a repeated key would overwrite and the wait would
        // need two distinct ones.
        TestBackend.waitFor("the prompts", () -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
                prompts.put(i.getStringExtra("actions"), i);
            return prompts.size() == 2;
        });

        // Terms are accepted first, and the backend must drop terms_version before the policy is
        // handled, so the final isEmpty wait depends on the policy alone.
        accept(prompts.get("terms_version"), "showUpdateTerms", R.id.webTerms, "Terms and conditions");
        assertTrue(preferences.getBoolean("REQUIRE_TERM"));
        TestBackend.waitFor("terms accepted", () -> !required(token).contains("terms_version"));
        accept(prompts.get("privacy_version"), "showUpdatePrivacy", R.id.webPolicy, "Privacy policy");
        assertTrue(preferences.getBoolean("REQUIRE_POLICY"));
        TestBackend.waitFor("policy accepted", () -> required(token).isEmpty());
    }

    /** Opens the prompt, checks it shows the backend's document, and presses Accept. */
    private void accept(Intent prompt, final String tag, int webView, String title) {
        // The default of false makes a prompt without the "req" extra fail, not pass.
        assertTrue(prompt.getBooleanExtra("req", false));
        final ValidationsMain main = Robolectric.buildActivity(ValidationsMain.class, prompt).setup().get();
        TestBackend.waitFor(tag, () -> ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().isShowing());
        MaterialDialog dialog = (MaterialDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        // Reads back the HTML last given to the dialog's WebView through loadDataWithBaseURL;
        // finding the title shows that the document text, and not an empty page, was loaded.
        String shown = shadowOf((WebView) dialog.getCustomView().findViewById(webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains(title));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The click's follow-up work is queued on the main looper, so it is drained before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    private static List<String> required(String token) throws Exception {
        // Version 1.2.8 must not be one the backend asks to update, or the final isEmpty wait
        // above could never end.
        JSONArray list = TestBackend.ok("POST", "/validations", token, "client", "ANDROID", "version", "1.2.8")
                .getJSONObject("_data").getJSONArray("requirements");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.length(); i++)
            names.add(list.getString(i));
        return names;
    }

    @Test
    public void requiredAppUpdateSendsTheUserToTheStore() throws Exception {
        // No token is sent; for version 1.0.0 the backend is expected to list app_version first
        // and give its version and url under extra_data.
        JSONObject data = TestBackend.ok("POST", "/validations", null, "client", "ANDROID", "version", "1.0.0").getJSONObject("_data");
        assertEquals("app_version", data.getJSONArray("requirements").getString(0));
        JSONObject update = data.getJSONObject("extra_data").getJSONObject("app_version");
        // Calls the prompt method directly on a created service instead of running the pull, with
        // the first argument true.
        Robolectric.buildIntentService(ValidationsPullService.class).create().get()
                .showUpdateValidation(true, update.getString("version"), update.getString("url"), "app_version");

        ValidationsMain main = Robolectric.buildActivity(ValidationsMain.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preferences.getBoolean("REQUIRE_UPDATE"));
        UpdateAppDialog prompt = (UpdateAppDialog) main.getSupportFragmentManager().findFragmentByTag("showUpdateApp");
        ((MaterialDialog) prompt.getDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The store page, then the home screen (Robolectric hands back the most recent first).
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // This is the store intent; its data must equal the url the backend returned.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(update.getString("url"), store.getDataString());
        assertTrue(main.isFinishing());
    }
}
