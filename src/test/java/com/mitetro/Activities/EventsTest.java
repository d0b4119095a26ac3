/*
 * Opens the events list from MainActivity's side menu, opens one event from the list, then checks
 * that its parking search carries the event's place and three-day span back to the map. A second
 * test checks that an /event/ deep link resolves to EventDetails and loads that event. Before each
 * test a new account's token and id are written into AppPreferences, so the screens act for a
 * signed-in user without going through Login. Screens load asynchronously, and TestBackend.waitFor
 * polls until the expected texts show.
 */
package com.mitetro.Activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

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

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The events (EventsList, from the side menu), one event (EventDetails) and its parking search. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    private Application app;

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Before
    public void signIn() throws Exception {
        // Signing in only writes TOKEN and ACCOUNT_ID into preferences, which is all these screens
        // need.
        app = RuntimeEnvironment.getApplication();
        JSONObject user = TestBackend.register("Rita", "en");
        AppPreferences preferences = new AppPreferences(app);
        preferences.setString("TOKEN", user.getString("accesstoken"));
        preferences.setString("ACCOUNT_ID", user.getString("user"));
    }

    @Test
    public void theEventsListOpensAnEventWhoseParkingSearchCoversItsDays() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drawer position 6 is the events entry.
        shadowOf((ListView) main.findViewById(R.id.drawer_list)).performItemClick(6);
        EventsList events = Robolectric.buildActivity(EventsList.class, shadowOf(main).getNextStartedActivity()).setup().get();
        final ListView list = (ListView) events.findViewById(R.id.list);
        // Waiting for the last of the three rows means the list is fully loaded before rows 0 and
        // 1 are checked.
        TestBackend.waitFor("the events", () -> row(list, 2).startsWith("City Marathon|Road closures all morning"));
        assertTrue(row(list, 0).startsWith("Bay Area Jazz Night|Greek Theatre|Doors open 6 pm"));
        assertTrue(row(list, 1).startsWith("Harbor Food Festival|Three days of street food|All ages"));

        // Row 1 is the Harbor Food Festival, which the details wait then expects by its address.
        list.getChildAt(1).performClick();
        EventDetails details = Robolectric.buildActivity(EventDetails.class, shadowOf(events).getNextStartedActivity()).setup().get();
        TestBackend.waitFor("the event", () -> TestBackend.visibleTexts(details).contains("Jack London Square, Oakland, CA"));
        assertTrue(TestBackend.visibleTexts(details).contains("Three days of street food All ages"));

        details.findViewById(R.id.btnGetParking).performClick();
        Intent search = shadowOf(details).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());
        Activity map = Robolectric.buildActivity(MainActivity.class, search).setup().get();
        List<String> seen = TestBackend.visibleTexts(map);
        assertTrue(seen.toString(), seen.contains("Jack London Square, Oakland, CA"));
        // The plural string for three days, which the map's search label must end with.
        String threeDays = app.getResources().getQuantityString(R.plurals.range_days, 3, 3);
        assertTrue(seen.toString(), seen.stream().anyMatch(t -> t.endsWith(" for " + threeDays)));
        // Opening the search stores the event's latitude as LastLatitude, as text.
        assertEquals("37.7946", new AppPreferences(app).getString("LastLatitude"));
    }

    /**
     * Asks the adapter for a new view at the position instead of a laid-out child, so rows off
     * screen can be read too.
     */
    private static String row(ListView list, int position) {
        return MessagesTest.texts(list.getAdapter().getView(position, null, list));
    }

    @Test
    public void anEventLinkOpensTheEvent() {
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://" + app.getString(R.string.deep_link_host) + "/event/e03"));
        List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(link, 0);
        // Exactly one activity may claim /event/ links, so the link never shows a chooser.
        assertEquals(1, handlers.size());
        assertEquals(EventDetails.class.getName(), handlers.get(0).activityInfo.name);
        EventDetails details = Robolectric.buildActivity(EventDetails.class, link).setup().get();
        TestBackend.waitFor("the event", () -> TestBackend.visibleTexts(details).contains("City Marathon"));
        assertTrue(TestBackend.visibleTexts(details).contains("Embarcadero, San Francisco, CA"));
    }
}
