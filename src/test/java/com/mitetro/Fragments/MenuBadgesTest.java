/*
 * Builds a scenario on the test backend with two accounts. Rita requests Olivia's space, Olivia
 * books Rita's space and Rita accepts, and Rita messages Olivia. Signed in as Olivia, the test
 * starts MainActivity, runs BadgesPullService and delivers two pushes, then waits until drawer
 * rows 2, 3 and 4 each show a count of 1. Each count is then cleared in turn, and after each step
 * the row is expected to show its label alone. The request is opened from its notification in
 * DialogMain, the accepted booking the same way, and the conversation by opening MessagesChatList
 * while MainActivity is paused and then resumed.
 */
package com.mitetro.Fragments;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.mitetro.Activities.BadgesPullService;
import com.mitetro.Activities.DialogMain;
import com.mitetro.Activities.MainActivity;
import com.mitetro.Activities.MessagesChatList;
import com.mitetro.Activities.MessagesTest;
import com.mitetro.GCM.GcmIntentService;
import com.mitetro.R;
import com.mitetro.TestBackend;
import com.mitetro.Utils.AppPreferences;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The side menu's counts: a booking request, an answered booking and a new message raise them, reading them clears them. */
@RunWith(RobolectricTestRunner.class)
public class MenuBadgesTest {

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Test
    public void aBookingRequestAndAMessageRaiseTheCountsAndReadingThemClearsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // register returns the new account's token and user id.
        JSONObject owner = TestBackend.register("Olivia", "en");
        String token = owner.getString("accesstoken");
        String me = owner.getString("user");
        String space = space(token);
        JSONObject renter = TestBackend.register("Rita", "en");
        String renterToken = renter.getString("accesstoken");
        // Rita's request on Olivia's space; its id is what the request push carries.
        String booking = request(renterToken, space);
        // Olivia books Rita's space too, and Rita accepts.
        String mine = request(token, space(renterToken));
        // Rita, as the owner, accepts Olivia's booking of her space.
        TestBackend.ok("POST", "/reservations/" + mine, renterToken, "status", "ACCEPTED");
        String message = TestBackend.ok("POST", "/messages/garages/" + space, renterToken, "text", "I'll be there at 10",
                "receiver", me).getJSONObject("_data").getString("id");
        AppPreferences preferences = new AppPreferences(app);
        preferences.setString("TOKEN", token);
        preferences.setString("ACCOUNT_ID", me);
        // Pushes for this account are switched on; the push tests show that "no" suppresses them.
        preferences.setString("ACCOUNT_PUSH_NOTIFICAIONS", "yes");

        // The activity is set up before the service runs, so the drawer exists when the counts
        // arrive.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        app.startService(new Intent(app, BadgesPullService.class)); // as SplashScreenActivity does for a session
        TestBackend.runStartedServices();
        TestBackend.push("user", me, "type", "message_sent", "id", message, "msg", "Rita: I'll be there at 10");
        TestBackend.push("user", me, "type", "reserv_request", "id", booking, "msg", "Rita asks for your space");
        final ListView drawer = (ListView) main.get().findViewById(R.id.drawer_list);
        // texts joins a row's visible strings with "|", so "My spaces|1" is the label followed by
        // a count of one.
        TestBackend.waitFor("the counts", () -> row(drawer, 2).equals("My reservations|1")
                && row(drawer, 3).equals("My spaces|1") && row(drawer, 4).equals("Messages|1"));

        // The owner taps the request's notification and reads it.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both pushes post under the same id, so the notification found there is the latest one,
        // the booking request.
        shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID).contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogMain.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(DialogMain.class, tap).setup();
        // The != null test only puts runStartedServices inside the condition, so each poll runs
        // whatever services DialogMain started before the row is read.
        TestBackend.waitFor("its count cleared", () -> TestBackend.runStartedServices() != null
                && row(drawer, 3).equals("My spaces"));

        // And her own booking, from the notification of Rita's answer.
        TestBackend.push("user", me, "type", "reserv_status_changed", "id", mine, "owner", renter.getString("user"),
                "msg", "Rita accepted");
        shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID).contentIntent.send();
        Robolectric.buildActivity(DialogMain.class, shadowOf(app).getNextStartedActivity()).setup();
        TestBackend.waitFor("her count cleared", () -> TestBackend.runStartedServices() != null
                && row(drawer, 2).equals("My reservations"));

        // Then the conversation, opened as MessagesList opens it.
        Intent chat = new Intent(app, MessagesChatList.class).putExtra("sender", me).putExtra("garage", space)
                .putExtra("receiver", renter.getString("user")).putExtra("receiver_name", "Rita Test");
        // The chat is shown while MainActivity is paused and the row is read straight after resume
        // without waiting, so the count must be cleared by then.
        main.pause();
        Robolectric.buildActivity(MessagesChatList.class, chat).setup().pause().stop();
        main.resume();
        assertEquals("Messages", row(drawer, 4));
    }

    /** A published space of the account's that needs the owner's confirmation (its payout method added first). */
    private static String space(String token) throws Exception {
        // Registers a payout method for the account before the garage is created.
        TestBackend.ok("POST", "/payments/methods", token, "ptype", "PAYPAL", "country", "US",
                "extra_data", "{\"email\":\"owner@example.com\"}");
        return TestBackend.ok("POST", "/garages", token, "latitude", "37.7749", "longitude", "-122.4194",
                "address", "100 Market St", "price_wofee_hourly", "5", "enabled_hourly", "1",
                "require_confirmation", "1", "status", "ENABLED").getJSONObject("_data").getString("id");
    }

    /** A renter asks for an hour tomorrow at the space (it needs the owner's confirmation). */
    private static String request(String token, String space) throws Exception {
        TestBackend.ok("POST", "/charges/methods", token, "ctype", "PAYPAL", "nonce", "nonce-1", "country", "US",
                "extra_data", "{\"email\":\"renter@example.com\"}");
        // Tomorrow's date is now plus 86,400,000 ms (24 hours), formatted day first.
        String day = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(System.currentTimeMillis() + 86400000L));
        String quote = TestBackend.ok("POST", "/budgets", token, "garage", space, "period", "HOURLY", "start_time",
                day + " 10:00:00", "end_time", day + " 11:00:00", "vplate", "ABC123", "vtype", "1")
                .getJSONObject("_data").getString("id");
        // Accepting the quote returns the reservation id, which the pushes and status calls then
        // use.
        return TestBackend.ok("POST", "/budgets/" + quote + "/accept", token).getJSONObject("_data").getString("id");
    }

    /** One row of the side menu as the user sees it: its label, then its count if any. */
    private static String row(ListView drawer, int position) {
        return MessagesTest.texts(drawer.getAdapter().getView(position, null, drawer));
    }
}
