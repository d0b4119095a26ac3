/*
 * Robolectric tests drive the conversation list and a single conversation against TestBackend,
 * with the app signed in as the renter. signIn registers an owner who has one space and stores the
 * renter's credentials in preferences. write has another user post a message to the renter and
 * then push it. The tests open each screen from the intent the previous screen started, read the
 * rows through rows and texts, and use ShadowPausedAsyncTask.overrideExecutor to decide whether
 * the chat's refresh task is dropped, queued or run by hand.
 */
package com.mitetro.Activities;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mitetro.Beans.MessageItem;
import com.mitetro.R;
import com.mitetro.SQLite.DatabaseHandler;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The conversations (MessagesList, from the side menu) and one conversation (MessagesChatList). */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /** A chat row: the text, then its time as "MM/dd/yyyy hh:mm AM". */
    private static final String TIME = "\\|\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d [AP]M";

    private Application app;
    /**
     * me is the renter's user id and owner is the owner's, ownerToken is the owner's access token,
     * and garage is the id of the owner's space, all set anew before each test.
     */
    private String me, owner, ownerToken, garage;

    @BeforeClass
    public static void startBackend() {
        // Runs once per class, so every test uses the same backend and registers fresh users on
        // it.
        TestBackend.start();
    }

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        JSONObject o = TestBackend.register("Olivia", "en");
        owner = o.getString("user");
        ownerToken = o.getString("accesstoken");
        garage = space(ownerToken, "12 Oak St");
        JSONObject renter = TestBackend.register("Rita", "en");
        me = renter.getString("user");
        // Stores the renter's token and id, so the screens act for the renter rather than for
        // either space owner.
        AppPreferences preferences = new AppPreferences(app);
        preferences.setString("TOKEN", renter.getString("accesstoken"));
        preferences.setString("ACCOUNT_ID", me);
        preferences.setString("ACCOUNT_PUSH_NOTIFICAIONS", "yes");
    }

    public static String space(String token, String address) throws Exception {
        // Creates an hourly-priced space at fixed coordinates and returns the id the backend
        // places at _data.id.
        return TestBackend.ok("POST", "/garages", token, "latitude", "37.8716", "longitude", "-122.2727",
                "address", address, "price_wofee_hourly", "4", "enabled_hourly", "1").getJSONObject("_data").getString("id");
    }

    /** Another user writes to the app's user about a space; the backend pushes it. */
    private void write(String token, String space, String text) throws Exception {
        String id = TestBackend.ok("POST", "/messages/garages/" + space, token, "text", text, "receiver", me)
                .getJSONObject("_data").getString("id");
        // The push carries the new message's id and text with type message_sent, as a notification
        // for the renter would.
        TestBackend.push("user", me, "type", "message_sent", "id", id, "msg", text);
    }

    @Test
    public void theSideMenuListsConversationsNewestFirstAndReadingOneClearsItsMark() throws Exception {
        JSONObject other = TestBackend.register("Owen", "en");
        String otherSpace = space(other.getString("accesstoken"), "40 Pine St");
        write(ownerToken, garage, "Is the gate open?");
        // Sleeping past a full second makes Owen's message strictly newer, so the list order is
        // fixed.
        Thread.sleep(1100); // message times are kept to the second
        write(other.getString("accesstoken"), otherSpace, "Welcome!");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking drawer row 4 starts MessagesList, and its intent is then taken from the shadow
        // to build that screen.
        shadowOf((ListView) main.findViewById(R.id.drawer_list)).performItemClick(4);
        ActivityController<MessagesList> messages =
                Robolectric.buildActivity(MessagesList.class, shadowOf(main).getNextStartedActivity()).setup();
        ListView list = (ListView) messages.get().findViewById(R.id.list);
        // Owen's newer conversation comes first, and both rows show the New mark.
        assertEquals(Arrays.asList("Owen Test|40 Pine St|New", "Olivia Test|12 Oak St|New"), rows(list));

        list.getChildAt(0).performClick();
        // The executor drops every task, so the chat shows only what is already stored.
        ShadowPausedAsyncTask.overrideExecutor(refresh -> { }); // the conversation's refresh is another test's
        ActivityController<MessagesChatList> chat = Robolectric.buildActivity(MessagesChatList.class,
                shadowOf(messages.get()).getNextStartedActivity()).setup();
        assertTrue(rows((ListView) chat.get().findViewById(R.id.list)).get(0).matches("Welcome!" + TIME));
        chat.pause().stop();
        // Resuming the list makes it re-read its rows, so only the conversation that was opened
        // loses New.
        messages.pause().resume();
        assertEquals(Arrays.asList("Owen Test|40 Pine St", "Olivia Test|12 Oak St|New"), rows(list));
    }

    @Test
    public void aConversationSendsAndReceivesMessagesWithTheirTimes() throws Exception {
        List<Runnable> refresh = new ArrayList<>();
        // Tasks are queued instead of run, so the test decides when the chat's refresh happens.
        ShadowPausedAsyncTask.overrideExecutor(refresh::add);
        Intent open = new Intent(app, MessagesChatList.class) // as MessagesList.goToChat opens it
                .putExtra("sender", me).putExtra("garage", garage).putExtra("receiver", owner)
                .putExtra("receiver_name", "Olivia Test").putExtra("garage_name", "12 Oak St");
        ActivityController<MessagesChatList> chat = Robolectric.buildActivity(MessagesChatList.class, open).setup();
        assertEquals("the screen starts its refresh", 1, refresh.size());

        ((EditText) chat.get().findViewById(R.id.etSendText)).setText("Can I park a van?");
        chat.get().findViewById(R.id.btnSend).performClick();
        final ListView list = (ListView) chat.get().findViewById(R.id.list);
        // The adapter's first row shows the text at once, before the backend has answered.
        assertTrue("shown at once", texts(list.getAdapter().getView(0, null, list)).matches("Can I park a van\\?" + TIME));
        final DatabaseHandler db = new DatabaseHandler(app);
        // The local store marks the message SENT once the backend accepts it.
        TestBackend.waitFor("sent", () -> "SENT".equals(((MessageItem) db.getAllMessageItem(me, garage, owner).get(0)).getStatus()));
        assertEquals("Can I park a van?", TestBackend.ok("GET", "/messages/all", ownerToken, "lastcheck", "")
                .getJSONObject("_data").getJSONArray("received").getJSONObject(0).getString("text"));

        write(ownerToken, garage, "Yes, up to 2 m");
        // The answer arrives only through the push, because the queued refresh is never run here.
        TestBackend.waitFor("the answer", () -> rows(list).size() == 2 && rows(list).get(1).matches("Yes, up to 2 m" + TIME));

        // An answer that comes while the conversation is in the background shows when it is back.
        chat.pause().stop();
        write(ownerToken, garage, "See you at 9");
        chat.restart().resume();
        // Restarting the screen queues a second refresh.
        assertEquals(2, refresh.size());
        shadowOf(Looper.getMainLooper()).idle();
        // The refresh runs on a real thread, because the test thread must stay free to watch the
        // main looper.
        Thread poll = new Thread(refresh.get(1));
        poll.start();
        // Waits at most 500 × 20 ms = 10 s for the refresh to post work to the main looper.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
            Thread.sleep(20); // until the refresh has read the store once
        // The screen goes to the background again while the refresh is still finishing.
        chat.pause().stop();
        poll.join(5000);
        // The third message, sent while the screen was stopped, appears after the refresh.
        TestBackend.waitFor("the refresh", () -> list.getAdapter().getCount() == 3
                && texts(list.getAdapter().getView(2, null, list)).matches("See you at 9" + TIME));
    }

    /** The visible texts of each row on screen, joined by "|". */
    public static List<String> rows(ListView list) {
        // Idling the main looper first lets posted updates reach the list before its children are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        // Only the rows the list has laid out as children are read, so rows scrolled off screen
        // are missed.
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(texts(list.getChildAt(i)));
        return rows;
    }

    public static String texts(View view) {
        // Both INVISIBLE and GONE views give an empty string, so hidden badges drop out of the
        // row.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        StringBuilder out = new StringBuilder();
        // A TextView contributes its own text before any children, which are walked depth-first.
        if (view instanceof TextView)
            out.append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String inner = texts(((ViewGroup) view).getChildAt(i));
                if (!inner.isEmpty())
                    out.append(out.length() > 0 ? "|" : "").append(inner);
            }
        return out.toString();
    }
}
