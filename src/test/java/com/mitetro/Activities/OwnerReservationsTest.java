/*
 * Drives the owner's booking screens under Robolectric against a test backend. Each test creates
 * an owner, a garage and a renter through backend calls, books with the renter's token, and then
 * clicks through MyOwnerReservations, DialogMain or CaptureActivity, or posts status changes
 * directly. space() and renter() set ownerToken, garageId and renterToken, which book(), status()
 * and the checks then read, so space() must run first in every test. The screens act as the owner
 * because space() stores his token and account id in AppPreferences.
 */
package com.mitetro.Activities;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mitetro.R;
import com.mitetro.SQLite.DatabaseHandler;
import com.mitetro.TestBackend;
import com.mitetro.Utils.AppPreferences;

import info.vividcode.android.zxing.CaptureActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The owner's bookings: his list, one booking's dialog (from a push), QR check-in, and the rules for status and charges. */
@RunWith(RobolectricTestRunner.class)
public class OwnerReservationsTest {

    private Application app;
    private String ownerToken, garageId, renterToken;
    /**
     * Counts the bookings made in the current test so each gets its own plate: OWN1, OWN2 and so
     * on. JUnit builds a new instance for each test, so the count starts again at zero.
     */
    private int plates;

    @BeforeClass
    public static void startBackend() {
        // Started once for the whole class. Each test registers fresh users, so no two tests share
        // an account.
        TestBackend.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The dialog reads the regional cancel window from the local copy of the global variables.
        final DatabaseHandler db = new DatabaseHandler(app);
        app.startService(new Intent(app, GlobalVariablesPullService.class));
        // Running the started services here makes the pull finish before the test body. The wait
        // then holds until the cancel-window row exists.
        TestBackend.runStartedServices();
        TestBackend.waitFor("global variables", () -> db.getGlobalVariableByName("minimum_cancel_reservation_minutes") != null);
    }

    @Test
    public void garageListPagesAndFiltersByStatus() throws Exception {
        space(true);
        // Eleven bookings in all, each an hour long. The first starts 24 hours ahead and is later
        // set REJECTED. The other ten start 26, 28, … 44 hours ahead.
        String rejected = book(24 * 60, 60);
        for (int i = 1; i < 11; i++)
            book(24 * 60 + i * 120, 60);
        status(rejected, ownerToken, "REJECTED");

        Intent i = new Intent(app, MyOwnerReservations.class).putExtra("garage_id", garageId).putExtra("garage_address", "2000 Center St");
        MyOwnerReservations screen = Robolectric.buildActivity(MyOwnerReservations.class, i).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.lstRequests);
        // The first page holds 10 of the 11 rows. Selecting row 9, the last one loaded, brings in
        // the eleventh.
        TestBackend.waitFor("first page", () -> rows(list).size() == 10);
        list.setSelection(9);
        TestBackend.waitFor("second page", () -> rows(list).size() == 11);

        screen.findViewById(R.id.icFabFilter).performClick();
        MaterialDialog filter = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Index 5 is the filter entry whose only row reads as rejected by the owner, as the
        // assertion below checks.
        filter.setSelectedIndex(5);
        filter.getActionButton(DialogAction.POSITIVE).performClick();
        TestBackend.waitFor("rejected only", () -> rows(list).size() == 1);
        assertEquals("Rejected by the owner", rows(list).get(0));

        // The filter picked again and cleared before the first answer: only the last request's rows show.
        screen.findViewById(R.id.icFabFilter).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        screen.findViewById(R.id.icFabFilter).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        TestBackend.waitFor("all again", () -> rows(list).size() == 10);
        // The half-second sleep and the looper idle give any answer to the earlier filter requests
        // time to arrive. If such an answer were added to the list, the count would no longer be
        // 10.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, rows(list).size());
    }

    @Test
    public void notificationDialogAcceptsCancelsRejectsAndEndsBookings() throws Exception {
        space(true);
        // Both bookings start at least a day ahead. The first is accepted and then cancelled by
        // the owner; the second is rejected.
        String first = book(24 * 60, 60), second = book(26 * 60, 60);
        // Accepting asks no question, so confirm is false. Cancel and reject pass true to answer
        // the question they raise.
        click(open(first), R.id.btnConfirm, false);
        // The status is read back with the renter's token, so the check sees the backend's state
        // rather than the screen's.
        assertEquals("ACCEPTED", seen(first, renterToken));
        click(open(first), R.id.btnCancel, true);
        assertEquals("CANCELLED_OWNER", seen(first, renterToken));
        click(open(second), R.id.btnReject, true);
        assertEquals("REJECTED", seen(second, renterToken));

        // Open-ended stays that started ten minutes ago: ending one charges its first quarter hour.
        TestBackend.ok("POST", "/garages/" + garageId, ownerToken, "require_confirmation", "0");
        // Starts ten minutes in the past with no end time, so the dialog's confirm button offers
        // to terminate and charge.
        String charged = book(-10, 0);
        Dialog dialog = open(charged);
        assertEquals("Terminate and charge", ((Button) dialog.findViewById(R.id.btnConfirm)).getText().toString());
        click(dialog, R.id.btnConfirm, false);
        waitForDialog("The charge was successful").getActionButton(DialogAction.POSITIVE).performClick();
        JSONObject seen = TestBackend.ok("GET", "/reservations/" + charged, renterToken).getJSONObject("_data");
        // Status and price are joined in one string, so a failure shows both. Ten elapsed minutes
        // fall in the first quarter hour, which costs 11.00.
        assertEquals("CHARGE_ACCEPTED 11.00", seen.getString("status") + " " + seen.getString("price"));

        // The renter closed his account: the charge is declined and the owner records it by hand.
        renter();
        String declined = book(-10, 0);
        TestBackend.ok("POST", "/authapi/users", renterToken, "cancel_account", "1");
        click(open(declined), R.id.btnConfirm, false);
        // The negative button of the declined-payment dialog takes the manual path. That path ends
        // on the same success text as a normal charge.
        waitForDialog("Your request payment has no return").getActionButton(DialogAction.NEGATIVE).performClick();
        waitForDialog("The charge was successful");
        // Read with the owner's token, not the token of the closed account.
        assertEquals("CHARGED_MANUAL", seen(declined, ownerToken));
    }

    @Test
    public void scannedCodeOpensTheBookingAndChecksItIn() throws Exception {
        // Without required confirmation. The booking starts in ten minutes and lasts an hour.
        space(false);
        String booking = book(10, 60);
        // Built without extras, unlike the list test, so no garage id or address is passed.
        MyOwnerReservations screen = Robolectric.buildActivity(MyOwnerReservations.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.action_scan_qr);
        // The scan menu item starts the scanner for a result. Its Intent both builds the
        // CaptureActivity and routes the result back to the screen.
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        ((EditText) find(scanner.getWindow().getDecorView(), EditText.class)).setText(booking);
        find(scanner.getWindow().getDecorView(), Button.class).performClick();
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        // The scanned booking opens in the dialog fragment tagged loading. The renter was
        // registered under a name starting with "renter", so that text shows the booking's data
        // has arrived.
        Dialog dialog = shown(screen, "loading");
        TestBackend.waitFor("renter's name", () -> ((TextView) dialog.findViewById(R.id.txtFullName)).getText().toString().startsWith("renter"));
        // A non-null validated field on the reservation shows the scan checked the booking in.
        assertFalse(TestBackend.ok("GET", "/reservations/" + booking, ownerToken).getJSONObject("_data").isNull("validated"));
    }

    @Test
    public void statusMovesAsTheRulesSayAndEndingAStayChargesItsStartedQuarters() throws Exception {
        space(false);
        TestBackend.ok("POST", "/garages/" + garageId, ownerToken, "require_confirmation", "1");
        String r = book(24 * 60, 60), soon = book(60, 60);
        // The renter may not accept (403). The owner may not record a manual charge on an
        // unaccepted booking, and once a booking is accepted it can be neither rejected nor
        // finished (400 each).
        assertEquals(403, tried(r, renterToken, "ACCEPTED"));
        assertEquals(400, tried(r, ownerToken, "CHARGED_MANUAL"));
        status(r, ownerToken, "ACCEPTED");
        assertEquals(400, tried(r, ownerToken, "REJECTED"));
        assertEquals(400, tried(r, ownerToken, "FINISHED"));
        status(r, renterToken, "CANCELLED_RENTER");
        // Inside the 120-minute window an hourly booking can no longer be cancelled.
        status(soon, ownerToken, "ACCEPTED");
        // soon starts in 60 minutes, inside the window. The owner can still accept it, but his
        // cancel is refused.
        assertEquals(400, tried(soon, ownerToken, "CANCELLED_OWNER"));

        TestBackend.ok("POST", "/garages/" + garageId, ownerToken, "require_confirmation", "0");
        // With confirmation off, the open-ended booking is charged by a direct status change.
        // Fourteen minutes in is still inside the first quarter hour, so one quarter is billed.
        JSONObject charged = status(book(-14, 0), ownerToken, "CHARGE_REQUESTED");
        // 40 an hour for the owner plus the 10% fee is 44 an hour: one started quarter is 11.00.
        assertEquals("CHARGE_ACCEPTED 11.00", charged.getString("status") + " " + charged.getString("price"));
        // Lowers the owner's hourly rate to 4 for the booking below.
        TestBackend.ok("POST", "/garages/" + garageId, ownerToken, "price_wofee_hourly", "4");
        // One quarter at 4.40 an hour is 1.10, below the minimum of USD 5.
        assertEquals("5.00", status(book(-5, 0), ownerToken, "FINISHED").getString("price"));
    }

    // ---- the owner, his space and its renters ----

    private void space(boolean confirm) throws Exception {
        JSONObject owner = TestBackend.register("owner", "en");
        ownerToken = owner.getString("accesstoken");
        TestBackend.ok("POST", "/payments/methods", ownerToken, "carrier", "paypal", "ptype", "PAYPAL_EMAIL", "country", "US",
                "extra_data", "{\"identifier\":\"owner@example.com\"}");
        // Twenty spaces, 40 USD an hour before the fee, hourly booking enabled, and confirmation
        // set by the flag. The new garage's id is read from _data.
        garageId = TestBackend.ok("POST", "/garages", ownerToken, "address", "2000 Center St", "latitude", "37.8716",
                "longitude", "-122.2727", "type", "PARKLOT", "numspaces", "20", "currency", "USD", "price_wofee_hourly", "40",
                "enabled_hourly", "1", "require_confirmation", confirm ? "1" : "0", "status", "ENABLED").getJSONObject("_data").getString("id");
        // The renter is made after the garage, so book() has both the garage id and a renter token
        // with a card on file.
        renter();
        // With the owner's token and account id stored, the app's screens act as the owner.
        new AppPreferences(app).setString("TOKEN", ownerToken);
        new AppPreferences(app).setString("ACCOUNT_ID", owner.getString("id"));
    }

    private void renter() throws Exception {
        renterToken = TestBackend.register("renter", "en").getString("accesstoken");
        TestBackend.ok("POST", "/charges/methods", renterToken, "ctype", "CREDIT_CARD", "nonce", "card-nonce", "country", "US",
                "extra_data", "{\"brand\":\"Visa\",\"last4\":\"4242\"}");
    }

    /** Books from now + startMinutes for minutes (0: open-ended); answers the reservation id. */
    private String book(int startMinutes, int minutes) throws Exception {
        // Minutes become milliseconds in long arithmetic. For example, book(2640, 60), the last
        // list booking, starts 158,400,000 ms from now.
        long start = System.currentTimeMillis() + startMinutes * 60000L;
        // The quote is made with the renter's token; an empty end_time leaves the stay open-ended.
        // Accepting the quote creates the reservation whose id is returned.
        String quote = TestBackend.ok("POST", "/budgets", renterToken, "garage", garageId, "period", "HOURLY", "start_time", wall(start),
                "end_time", minutes > 0 ? wall(start + minutes * 60000L) : "", "timezone", "America/Los_Angeles",
                "vplate", "OWN" + (++plates), "vtype", "MEDIUM").getJSONObject("_data").getString("id");
        return TestBackend.ok("POST", "/budgets/" + quote + "/accept", renterToken).getJSONObject("_data").getString("id");
    }

    private static String wall(long t) {
        // Times are sent day first in Los Angeles time, the same zone as the timezone field of the
        // quote. Locale.ROOT keeps the digits plain ASCII.
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
        return f.format(t);
    }

    private static JSONObject status(String id, String token, String status) throws Exception {
        // ok() answers the response body; _data holds the reservation after the change.
        return TestBackend.ok("POST", "/reservations/" + id, token, "status", status).getJSONObject("_data");
    }

    private static int tried(String id, String token, String status) throws Exception {
        // Unlike status(), this uses call() with language en and returns _status. A refused change
        // therefore yields its code instead of failing the test.
        return TestBackend.call("POST", "/reservations/" + id, token, "en", "status", status).getInt("_status");
    }

    private static String seen(String id, String token) throws Exception {
        // The status as seen with the given token.
        return TestBackend.ok("GET", "/reservations/" + id, token).getJSONObject("_data").getString("status");
    }

    // ---- driving the screens ----

    /** Opens a booking as the owner's push notification does; answers its dialog once loaded. */
    private Dialog open(String id) {
        // reques_id carries the booking and class names ReservationOwner, the pair the dialog
        // activity reads.
        Intent i = new Intent(app, DialogMain.class).putExtra("reques_id", id).putExtra("class", "ReservationOwner");
        final Dialog dialog = shown(Robolectric.buildActivity(DialogMain.class, i).setup().get(), "dialog_reservation");
        // Loaded means the main container is visible and the renter's name is filled in.
        TestBackend.waitFor("booking loaded", () -> dialog.findViewById(R.id.main_container).getVisibility() == View.VISIBLE
                && ((TextView) dialog.findViewById(R.id.txtFullName)).getText().length() > 0);
        return dialog;
    }

    private static Dialog shown(FragmentActivity activity, String tag) {
        // Waits until the fragment with that tag shows its dialog, then looks it up again to
        // return that dialog.
        TestBackend.waitFor("dialog " + tag, () -> ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().isShowing());
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Taps a button of the booking dialog (and yes to the question it asks) and waits for the backend's answer. */
    private static void click(Dialog dialog, int button, boolean confirm) {
        View b = dialog.findViewById(button);
        // Checking visibility first makes the test fail when the dialog hides an action for the
        // booking's state, instead of clicking a hidden view.
        assertEquals(View.VISIBLE, b.getVisibility());
        b.performClick();
        if (confirm)
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Done when the dialog closes or its loader is hidden again, whichever the action leads
        // to.
        TestBackend.waitFor("answer", () -> !dialog.isShowing() || dialog.findViewById(R.id.layLoader).getVisibility() == View.GONE);
    }

    private static MaterialDialog waitForDialog(String content) {
        // The latest dialog must be showing and carry exactly this content, so an older dialog
        // with other text is never returned.
        TestBackend.waitFor(content, () -> ShadowDialog.getLatestDialog().isShowing()
                && content.equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()));
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The status texts of a list's data rows (footer left out). */
    private static List<String> rows(ListView list) {
        ListAdapter a = list.getAdapter();
        // A HeaderViewListAdapter is unwrapped, so footer rows such as a page loader are not
        // counted.
        a = a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++)
            rows.add(((TextView) a.getView(i, null, list).findViewById(R.id.cbxAccountItem)).getText().toString());
        return rows;
    }

    /** The first view of the kind in a view tree. */
    private static View find(View v, Class<?> kind) {
        // Depth first, with children searched before the view itself. A match deep in the first
        // child therefore wins over later siblings and over the parent.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), kind);
            if (found != null)
                return found;
        }
        // A leaf, or a group with no matching child, answers itself if it is of the kind, else
        // null.
        return kind.isInstance(v) ? v : null;
    }
}
