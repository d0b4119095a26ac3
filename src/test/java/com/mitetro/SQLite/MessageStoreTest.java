/*
 * Checks DatabaseHandler's message tables through Robolectric's application context. Each test
 * opens its own handler in open(), stores MessageItem or MessageHeader rows built by the item and
 * header helpers, and reads them back through the handler's queries. The first test covers which
 * items belong to one conversation and how a repeated id is handled. The second covers header
 * order, the count of NEW headers, and how reading a conversation marks it read.
 */
package com.mitetro.SQLite;

import com.mitetro.Beans.MessageHeader;
import com.mitetro.Beans.MessageItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The local message store: the order of messages and conversations, and the unread conversations. */
@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

    private DatabaseHandler db;

    @Before
    public void open() {
        db = new DatabaseHandler(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aConversationHoldsBothDirectionsOldestFirst() {
        // addMessageItem answers the id of a newly stored item; storing a known id again, as with
        // m2 below, answers an empty string and updates the row instead.
        assertEquals("m1", db.addMessageItem(item("m1", "me", "ann", "g1", "9")));
        db.addMessageItem(item("m2", "ann", "me", "g1", "8"));
        db.addMessageItem(item("m3", "ann", "me", "g2", "7"));  // another space
        db.addMessageItem(item("m4", "bob", "me", "g1", "6"));  // another person
        assertEquals("", db.addMessageItem(item("m2", "ann", "me", "g1", "10"))); // known: updated
        List<String> ids = new ArrayList<>();
        // Only m1 and m2 share both the me/ann pair (in either direction) and garage g1; m3
        // differs in garage and m4 in the other party. m1 (timestamp 9) precedes m2, whose
        // timestamp the update raised to 10.
        for (Object m : db.getAllMessageItem("me", "g1", "ann"))
            ids.add(((MessageItem) m).getId());
        assertEquals(Arrays.asList("m1", "m2"), ids);
        // The last date is the created text of the newest item, m2 after its update to 10, not m1
        // at 9.
        assertEquals("created 10", db.getLastMessageDate("me"));
    }

    @Test
    public void conversationsComeNewestFirstAndReadingOneLeavesTheOthersUnread() {
        db.addMessageHeader(header("ann", "g1", "9", "NEW"));
        db.addMessageHeader(header("bob", "g1", "10", "NEW"));
        db.addMessageHeader(header("cid", "g2", "8", "READ"));
        // A header sent by another user is stored but must not appear in me's list, so that list
        // has three receivers.
        MessageHeader notMine = header("ann", "g1", "12", "READ");
        notMine.setSender("someone-else");
        db.addMessageHeader(notMine);
        // Expected newest first by last message timestamp: bob 10, ann 9, cid 8; only ann and bob
        // are NEW, giving a count of 2.
        assertEquals(Arrays.asList("bob", "ann", "cid"), receivers(db.getAllMessageHeader("me")));
        assertEquals(2, db.rowCountNewMessageHeader());

        // Reading bob's g1 conversation marks his header READ as a side effect, leaving only ann's
        // header NEW.
        db.getAllMessageItem("me", "g1", "bob");
        assertEquals(1, db.rowCountNewMessageHeader());
        assertEquals("READ", db.getMessageHeaderById("bob", "me", "g1").getStatus());
        // Marking all items read also clears the one NEW header left.
        db.setReadAllMessageItem();
        assertEquals(0, db.rowCountNewMessageHeader());
    }

    /**
     * The created text embeds the timestamp, so getLastMessageDate shows which item it picked.
     */
    private static MessageItem item(String id, String from, String to, String garage, String timestamp) {
        MessageItem m = new MessageItem();
        m.setId(id);
        m.setSender(from);
        m.setReceiver(to);
        m.setGarage(garage);
        m.setText("text " + id);
        m.setCreated("created " + timestamp);
        m.setCreated_timestamp(timestamp);
        return m;
    }

    /**
     * Every header is sent by me; other is the receiver that the list reports.
     */
    private static MessageHeader header(String other, String garage, String timestamp, String status) {
        MessageHeader h = new MessageHeader();
        h.setSender("me");
        h.setReceiver(other);
        h.setGarage(garage);
        h.setLast_message_timestamp(timestamp);
        h.setStatus(status);
        return h;
    }

    private static List<String> receivers(List<?> headers) {
        List<String> out = new ArrayList<>();
        for (Object h : headers)
            out.add(((MessageHeader) h).getReceiver());
        return out;
    }
}
