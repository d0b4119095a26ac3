/*
 * Each test signs in a newly registered account by storing its token, user id and push switch,
 * then delivers pushes through TestBackend.push and reads what was posted under
 * GcmIntentService.NOTIFICATION_ID. The chat test follows one message into DatabaseHandler, a
 * local broadcast, the notification, and the MessagesList screen the notification opens. The
 * second test maps each push type to the screen and extras its tap starts, and to the EventBus
 * events it posts. The third sends pushes that are expected to post nothing. The push helper
 * returns whatever notification currently holds the shared id, so each check follows its own push.
 */
package com.mitetro.GCM;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.mitetro.Activities.Book_Now;
import com.mitetro.Activities.DialogMain;
import com.mitetro.Activities.EventDetails;
import com.mitetro.Activities.MessagesList;
import com.mitetro.Activities.MessagesTest;
import com.mitetro.Beans.MessageItem;
import com.mitetro.R;
import com.mitetro.SQLite.DatabaseHandler;
import com.mitetro.TestBackend;
import com.mitetro.Utils.AppPreferences;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes, as the push service hands them to GcmBroadcastReceiver: what each type stores, posts and opens. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    private Application app;
    private AppPreferences preferences;
    private ShadowNotificationManager notifications;
    /**
     * This account's user id is the target of the pushes meant for it.
     */
    private String me;

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        JSONObject user = TestBackend.register("Rita", "en");
        me = user.getString("user");
        preferences = new AppPreferences(app);
        preferences.setString("TOKEN", user.getString("accesstoken"));
        preferences.setString("ACCOUNT_ID", me);
        preferences.setString("ACCOUNT_PUSH_NOTIFICAIONS", "yes");
    }

    @Test
    public void aChatPushSyncsTheMessageNotifiesAndOpensTheConversations() throws Exception {
        String token = TestBackend.register("Olivia", "en").getString("accesstoken");
        String space = MessagesTest.space(token, "12 Oak St");
        String id = TestBackend.ok("POST", "/messages/garages/" + space, token, "text", "Is 8 am ok?", "receiver", me)
                .getJSONObject("_data").getString("id");
        final List<String> broadcasts = new ArrayList<>();
        // The receiver is registered before the push; the "ids" extra holds comma-terminated ids,
        // so a single message arrives as "id,".
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringExtra("ids"));
            }
        }, new IntentFilter("event-chat-list-new-message"));

        TestBackend.push("user", me, "type", "message_sent", "id", id, "msg", "Olivia: Is 8 am ok?");
        // The stored message is read with no wait, so it must already be saved when the push call
        // returns; only the broadcast is polled.
        assertEquals("Is 8 am ok?", new DatabaseHandler(app).getMessageItemById(id).getText());
        TestBackend.waitFor("the broadcast", () -> broadcasts.equals(Arrays.asList(id + ",")));
        Notification shown = notifications.getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Olivia: Is 8 am ok?", text(shown));

        shown.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MessagesList.class.getName(), tap.getComponent().getClassName());
        MessagesList list = Robolectric.buildActivity(MessagesList.class, tap).setup().get();
        // A conversation row reads as the sender's full name, the space address and "New".
        assertEquals(Arrays.asList("Olivia Test|12 Oak St|New"), MessagesTest.rows((ListView) list.findViewById(R.id.list)));
    }

    @Test
    public void eachPushTypeOpensItsScreen() throws Exception {
        Strings events = new Strings();
        // The subscriber stays on the default bus until the end of this test, so it collects the
        // events from every push in between.
        EventBus.getDefault().register(events);
        assertOpens(push(me, "reserv_ending", "r1", "Ends in 15 min"), Book_Now.class, "reservation_id", "r1");
        assertOpens(push(me, "reserv_request", "r2", "New request"), DialogMain.class, "class", "ReservationOwner", "reques_id", "r2");
        assertOpens(push(me, "reserv_request_expired", "r3", "Expired"), DialogMain.class, "class", "ReservationOwner", "reques_id", "r3");
        // The "owner" field chooses the screen: another owner opens the renter view by
        // reservation_id, and the account itself opens the owner view by reques_id.
        assertOpens(push(me, "reserv_status_changed", "r4", "Accepted", "owner", "someone-else"),
                DialogMain.class, "class", "ReservationRenter", "reservation_id", "r4");
        assertOpens(push(me, "reserv_status_changed", "r5", "Cancelled", "owner", me),
                DialogMain.class, "class", "ReservationOwner", "reques_id", "r5");
        // Only the two status-change pushes post events, each as type and id joined by "::".
        assertEquals(Arrays.asList("reserv_status_changed::r4", "reserv_status_changed::r5"), events.got);

        // A custom push shows its text unchanged and has no tap intent.
        Notification custom = push(me, "custom", "", "Free parking today");
        assertEquals("Free parking today", text(custom));
        assertNull(custom.contentIntent);
        // An unknown type still posts, with text ending in ": Hello", and has no tap intent.
        Notification other = push(me, "something_new", "", "Hello");
        assertTrue(text(other).endsWith(": Hello"));
        assertNull(other.contentIntent);

        // Mixpanel's pushes carry no user; an event_detail action opens the event.
        TestBackend.push("mp_message", "Jazz tonight", "action", "event_detail", "event_id", "e01");
        Notification event = notifications.getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Jazz tonight", text(event));
        // A push without an event name is expected to pass an empty string, not null.
        assertOpens(event, EventDetails.class, "event_id", "e01", "event_name", "");
        EventBus.getDefault().unregister(events);
    }

    @Test
    public void pushesForOthersKnownMessagesOrWithNotificationsOffShowNothing() throws Exception {
        // None of the three pushes may post: one is for another user, one repeats a message id
        // already stored, and one comes after the switch is set to "no".
        push("someone-else", "custom", "", "Not for you");
        MessageItem known = new MessageItem();
        known.setId("m1");
        new DatabaseHandler(app).addMessageItem(known);
        push(me, "message_sent", "m1", "Seen already");
        preferences.setString("ACCOUNT_PUSH_NOTIFICAIONS", "no");
        push(me, "custom", "", "Muted");
        assertEquals(0, notifications.size());
    }

    private Notification push(String user, String type, String id, String msg, String... more) {
        // Extras alternate key and value; any extra pairs are appended after the four standard
        // ones.
        List<String> extras = new ArrayList<>(Arrays.asList("user", user, "type", type, "id", id, "msg", msg));
        extras.addAll(Arrays.asList(more));
        TestBackend.push(extras.toArray(new String[0]));
        return notifications.getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static void assertOpens(Notification n, Class<?> screen, String... extras) {
        // getSavedIntent returns the intent wrapped by the PendingIntent without sending it.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), tap.getComponent().getClassName());
        // Extras are read in key-value pairs, and the key doubles as the assertion message.
        for (int i = 0; i < extras.length; i += 2)
            assertEquals(extras[i], extras[i + 1], tap.getStringExtra(extras[i]));
    }

    /** Collects the Strings posted on the app's EventBus. */
    public static class Strings {
        final List<String> got = new ArrayList<>();

        /**
         * EventBus calls onEvent methods by name for posted objects of the parameter type, so
         * every String posted to the default bus lands here.
         */
        public void onEvent(String event) {
            got.add(event);
        }
    }
}
