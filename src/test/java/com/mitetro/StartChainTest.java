/*
 * Drives the launch flow end to end. The backend is started once for the class, the splash
 * activity is built, and the services it requested are run by TestBackend.runStartedServices. Each
 * next screen is then built from the intent the previous one started. show idles the main looper
 * and prints the screen's visible texts. follow lets posted work run before it reads the started
 * intent.
 */
package com.mitetro;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.mitetro.Activities.AmenitiesPullService;
import com.mitetro.Activities.CurrenciesPullService;
import com.mitetro.Activities.GlobalVariablesPullService;
import com.mitetro.Activities.MainActivity;
import com.mitetro.Activities.PullServiceTokensNoLogged;
import com.mitetro.Activities.RootActivity;
import com.mitetro.Activities.SplashScreenActivity;
import com.mitetro.Activities.StartScreen;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as its host: the launcher, its background services against the
 * backend stand-in, then each screen the chain opens, printing the screen and its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Test
    public void firstRunGoesFromSplashThroughStartScreenToTheMap() {
        // setup takes the splash activity to the resumed state, so the service starts it makes
        // along the way have been recorded by then.
        Activity splash = show(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
        List<Class<?>> services = TestBackend.runStartedServices();
        assertTrue(services.contains(GlobalVariablesPullService.class));
        assertTrue(services.contains(CurrenciesPullService.class));
        assertTrue(services.contains(AmenitiesPullService.class));
        assertTrue(services.contains(PullServiceTokensNoLogged.class));

        Activity start = show(follow(splash, StartScreen.class));
        // The click is what leads on to RootActivity; without it, the next follow would find no
        // started screen and fail.
        start.findViewById(R.id.btnFind).performClick();
        Activity root = show(follow(start, RootActivity.class));
        Activity main = show(follow(root, MainActivity.class));
        assertNotNull(main.findViewById(R.id.drawer_layout));
    }

    /** Lets the screen's posted work run, then starts the activity it asked for. */
    static Activity follow(Activity from, Class<? extends Activity> expected) {
        // Advances the main looper's clock by 15 seconds, so delayed posts such as a timer run
        // too, not only work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " opened no screen", next);
        // Compares full class names, so a screen that opens a different activity fails here with
        // both names shown.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Builds the expected activity with the very intent that was started, so its extras reach
        // the new screen.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    static Activity show(Activity activity) {
        // Idles without advancing the clock: only work already due runs before the texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " " + TestBackend.visibleTexts(activity));
        return activity;
    }
}
