/*
 * Drives the renter-facing screens under Robolectric against the test backend. Before each test,
 * setUp registers a fresh owner with an hourly garage and a fresh driver, and stores the driver's
 * token in AppPreferences so every screen acts as that driver. UI tests build an activity, poll
 * with waitFor until asynchronous loads land, click through dialogs found by fragment tag, and
 * then check both the shown text and what the backend returns. Bookings are made by asking
 * /budgets for a quote and accepting it, with times sent as Los Angeles wall clock and read back
 * in UTC. The rule tests call the backend directly to pin the cancel window, the extension price
 * and the rating average.
 */
package com.mitetro.Activities;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.iangclifton.android.floatlabel.FloatLabel;
import com.mitetro.Fragments.ReservationRenterDialog;
import com.mitetro.R;
import com.mitetro.SQLite.DatabaseHandler;
import com.mitetro.TestBackend;
import com.mitetro.Utils.AppPreferences;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import info.vividcode.android.zxing.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static com.mitetro.TestBackend.ok;
import static com.mitetro.TestBackend.visibleTexts;
import static com.mitetro.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The driver's account against the backend stand-in: his reservations (details, QR code, cancel),
 * extending one, rating a space and its owner, the account's tabs, his vehicles, his wish list
 * and a QR scan by the space's owner; then the rules they rest on (cancel window, extension quote, rating average).
 */
@RunWith(RobolectricTestRunner.class)
public class RenterAccountTest {
    /**
     * Milliseconds in a minute and an hour, used for every booking time and delay below.
     */
    private static final long MIN = 60 * 1000L, HOUR = 60 * MIN;
    /**
     * Used both as the garage's address and as the text that marks its rows on screen.
     */
    private static final String ADDRESS = "1 Market St";

    private Application app;
    private AppPreferences preferences;
    /**
     * Tokens and account ids of the two users created per test, and the id of the owner's garage;
     * all are replaced in every setUp.
     */
    private String owner, ownerId, driver, driverId, garage;

    @BeforeClass
    public static void startBackend() {
        // Started once for the class; every setUp and helper sends its requests to it.
        TestBackend.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        preferences = new AppPreferences(app);
        JSONObject o = TestBackend.register("Olga", "en");
        owner = o.getString("accesstoken");
        ownerId = o.getString("user");
        // Gives the owner a payout method, then an enabled hourly garage at 10 USD per hour with
        // require_confirmation off, so the driver's bookings come back already confirmed.
        ok("POST", "/payments/methods", owner, "ptype", "PAYPAL", "country", "US", "extra_data", "{\"email\":\"olga@example.com\"}");
        garage = ok("POST", "/garages", owner, "latitude", "37.7749", "longitude", "-122.4194", "address", ADDRESS,
                "currency", "USD", "price_wofee_hourly", "10", "enabled_hourly", "1", "require_confirmation", "0",
                "status", "ENABLED").getJSONObject("_data").getString("id");
        JSONObject d = TestBackend.register("Dana", "en");
        driver = d.getString("accesstoken");
        driverId = d.getString("user");
        // The nonce is made different on each run with System.nanoTime().
        ok("POST", "/charges/methods", driver, "ctype", "PAYPAL", "nonce", "n" + System.nanoTime(), "extra_data", "{\"email\":\"dana@example.com\"}");
        // The screens read the token and account id from preferences, so from here on they act as
        // the driver.
        preferences.setString("TOKEN", driver);
        preferences.setString("ACCOUNT_ID", driverId);
    }

    @Test
    public void myReservationsShowDetailsQrCodeAndCancel() throws Exception {
        // Two hours at 10 per hour plus the 10 % fee make the USD 22.00 checked below; a start
        // about five hours out lies beyond the 120-minute cancel window, so Cancel is offered.
        String r = book(vehicle("DRV001"), later(5 * HOUR), 2);
        // Fills the local database with the global variables, including the cancel window, before
        // the list reads them.
        loadGlobals();
        MyRenterReservations list = Robolectric.buildActivity(MyRenterReservations.class, new Intent(app, MyRenterReservations.class)).setup().get();
        waitFor("the reservation row", () -> visibleTexts(list).contains(ADDRESS));
        assertTrue(visibleTexts(list).contains("Confirmed"));
        ((ListView) list.findViewById(R.id.EndLstMyReservations)).getChildAt(0).performClick();
        // Tapping the row opens the reservation dialog under the tag "loading"; its content stays
        // hidden until the details arrive.
        final Dialog details = dialog(list, "loading");
        waitFor("the details", () -> details.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);
        assertEquals(ADDRESS, text(details, R.id.txtAddress));
        assertEquals("DRV001", text(details, R.id.txtCarDetail1).trim());
        assertEquals("USD 22.00", text(details, R.id.txtPrice));

        // The QR button opens a second dialog, tagged "qr_code", whose image must hold a bitmap
        // with a nonzero width.
        details.findViewById(R.id.btnQrCode).performClick();
        ImageView qr = (ImageView) dialog(list, "qr_code").findViewById(R.id.qrImage);
        assertTrue(((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() > 0);
        dialog(list, "qr_code").dismiss();

        // Cancel asks for confirmation in a MaterialDialog, and its positive button sends the
        // cancellation.
        details.findViewById(R.id.btnCancel).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("the cancellation", () -> status(r).equals("CANCELLED_RENTER"));
        // After the backend records CANCELLED_RENTER, the details dialog closes and the reloaded
        // list shows the status as its label.
        waitFor("the list reloaded", () -> !details.isShowing() && visibleTexts(list).contains("Cancelled by the renter"));
    }

    @Test
    public void extendingAReservationQuotesTheExtraHourAndMovesItsEnd() throws Exception {
        // Tomorrow at 10:00 Los Angeles time with one hour ends at 11:00, so adding one hour in
        // the time picker cannot run past midnight.
        Calendar tomorrow = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        String r = book(vehicle("DRV002"), tomorrow.getTimeInMillis(), 1);
        // The backend's end time, parsed from UTC text, is the base for the expected new end.
        long end = utc(reservation(r).getString("end_time"));
        Book_Now book = Robolectric.buildActivity(Book_Now.class, new Intent(app, Book_Now.class).putExtra("reservation_id", r)).setup().get();
        waitFor("the reservation", () -> book.findViewById(R.id.btnConfirm).isShown());
        // Opened with a reservation_id, the booking screen shows the reservation's address in the
        // name field.
        assertEquals(ADDRESS, text(book, R.id.txtFullName));

        // The driver keeps the day the picker shows and sets the time one hour after the one shown.
        book.findViewById(R.id.btnHourlyTimeEnd).performClick();
        // Lets the date picker dialog appear before the latest dialog is read.
        idle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the time picker replace the date picker as the latest dialog.
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(shadowOf(time).getHourOfDay() + 1, shadowOf(time).getMinute());
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        book.findViewById(R.id.btnConfirm).performClick();

        // The quote dialog shows under the tag "loading" once the backend has priced the
        // extension.
        waitFor("the quote", () -> book.getSupportFragmentManager().findFragmentByTag("loading") != null);
        Dialog confirm = dialog(book, "loading");
        // One added hour at 10 per hour plus the 10 % fee: 10 + 1 = 11.00.
        assertEquals("USD 11.00", text(confirm, R.id.txtPrice));
        confirm.findViewById(R.id.btnConfirm).performClick();
        // The end moves by exactly one hour, and the price becomes the original 11.00 plus the
        // extension's 11.00, giving 22.00.
        waitFor("the extension", () -> reservation(r).getString("end_time").equals(utcText(end + HOUR)));
        assertEquals("22.00", reservation(r).getString("price"));
        waitFor("the success screen", () -> book.isFinishing());
        // On success the screen finishes and starts the success screen, whose message names the
        // address.
        Intent done = shadowOf(book).getNextStartedActivity();
        assertEquals(Book_Now_Successfully.class.getName(), done.getComponent().getClassName());
        assertTrue(done.getStringExtra("txtMsgDetail").contains(ADDRESS));
    }

    @Test
    public void ratingASpaceAndItsOwnerChangesTheirRatings() throws Exception {
        // A booking that began five minutes ago comes before the driver's own 2-star comment on
        // the garage.
        book(vehicle("DRV003"), System.currentTimeMillis() - 5 * MIN, 1);
        ok("POST", "/comments", driver, "garage", garage, "rating", "2", "text", "Too narrow");
        // The garage form opens prefilled with that comment and 2 stars; publishing 4 stars
        // changes it.
        rate(new Intent(app, CommentGarageRenter.class).putExtra("garage_id", garage), "Too narrow", 2, 4);
        JSONObject g = ok("GET", "/garages/" + garage, driver).getJSONObject("_data");
        assertEquals(4.0, g.getDouble("rating"), 0);
        // A count of 1 with a rating of 4.0 shows that the second publish replaced the first
        // comment instead of adding to it.
        assertEquals(1, g.getInt("count_rating"));
        assertEquals(0.0, g.getJSONObject("owner").getDouble("rating"), 0);
        // Opened with user_id, the same screen rates the owner; with no earlier comment, the form
        // starts empty at 3 stars and is moved to 5.
        rate(new Intent(app, CommentGarageRenter.class).putExtra("user_id", ownerId), "", 3, 5);
        assertEquals(5.0, ok("GET", "/garages/" + garage, driver).getJSONObject("_data").getJSONObject("owner").getDouble("rating"), 0);
    }

    @Test
    public void accountTabsListVehiclesAndReviewsAndDeleteAVehicle() throws Exception {
        vehicle("DRV004");
        vehicle("DRV005");
        // Three vehicles in all; only the third gets a booking that began five minutes ago before
        // the owner reviews the driver.
        book(vehicle("DRV006"), System.currentTimeMillis() - 5 * MIN, 1);
        ok("POST", "/comments", owner, "user", driverId, "rating", "5", "text", "Left the spot clean");
        AccountRenter account = account();
        SmartTabLayout tabs = (SmartTabLayout) account.findViewById(R.id.viewpagertab);
        // Tab 1 lists the vehicles and tab 2 the reviews written about the driver.
        tabs.getTabAt(1).performClick();
        final ListView cars = (ListView) account.findViewById(R.id.lstMyCars);
        waitFor("the vehicles", () -> cars.getAdapter() != null && cars.getAdapter().getCount() == 3);
        tabs.getTabAt(2).performClick();
        waitFor("the reviews", () -> visibleTexts(account).contains("Left the spot clean"));

        // Returns to the vehicles and lets the list lay out its rows before row 0 is read.
        tabs.getTabAt(1).performClick();
        idle();
        String plate = ((TextView) cars.getChildAt(0).findViewById(R.id.TxtTitleItem)).getText().toString();
        // A long press asks to delete the vehicle, and the positive button confirms it.
        cars.getChildAt(0).performLongClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("the list without it", () -> cars.getAdapter().getCount() == 2);
        // The deleted plate must be gone from the backend as well as from the list.
        assertFalse(ok("GET", "/vehicles", driver).getJSONArray("_data").toString().contains(plate));
    }

    @Test
    public void addingAndEditingAVehicleWithAPhoto() throws Exception {
        AccountRenter account = account();
        ((SmartTabLayout) account.findViewById(R.id.viewpagertab)).getTabAt(1).performClick();
        // Adding a vehicle starts the editor for a result; the test builds the editor from that
        // same intent.
        account.findViewById(R.id.btnAddCar).performClick();
        Intent add = shadowOf(account).getNextStartedActivityForResult().intent;
        VehicleCrud crud = Robolectric.buildActivity(VehicleCrud.class, add).setup().get();
        ((Spinner) crud.findViewById(R.id.spType)).setSelection(3);
        ((FloatLabel) crud.findViewById(R.id.etPlate)).getEditText().setText("NEW123");
        ((FloatLabel) crud.findViewById(R.id.etNotes)).getEditText().setText("Blue van");
        // The photo button opens a pick intent, and the test answers it with a file URI as the
        // gallery would.
        crud.findViewById(R.id.btnAddPhoto).performClick();
        Intent pick = shadowOf(crud).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(crud).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo()));
        crud.findViewById(R.id.btnSave).performClick();
        waitFor("the vehicle saved", () -> crud.isFinishing());
        JSONObject v = ok("GET", "/vehicles", driver).getJSONArray("_data").getJSONObject(0);
        assertEquals("NEW123", v.getString("plate"));
        assertEquals("LARGE", v.getString("type"));
        assertEquals("Blue van", v.getString("notes"));
        JSONObject images = v.getJSONArray("images").getJSONObject(0);
        // The backend stores three sizes of the uploaded photo, so large, mid and small must all
        // differ.
        assertNotEquals(images.getString("large"), images.getString("mid"));
        assertNotEquals(images.getString("mid"), images.getString("small"));

        // Hands the editor's result back to the account screen so it reloads its vehicle list.
        shadowOf(account).receiveResult(add, Activity.RESULT_OK, shadowOf(crud).getResultIntent());
        final ListView cars = (ListView) account.findViewById(R.id.lstMyCars);
        waitFor("the list with it", () -> visibleTexts(account).contains("NEW123"));
        // Tapping a row opens the same editor for a result, this time loading the saved vehicle.
        cars.getChildAt(0).performClick();
        Intent edit = shadowOf(account).getNextStartedActivityForResult().intent;
        VehicleCrud editor = Robolectric.buildActivity(VehicleCrud.class, edit).setup().get();
        FloatLabel notes = (FloatLabel) editor.findViewById(R.id.etNotes);
        waitFor("the vehicle loaded", () -> notes.getEditText().getText().toString().equals("Blue van"));
        // The loaded type must come back as LARGE in the spinner.
        assertEquals("LARGE", ((Spinner) editor.findViewById(R.id.spType)).getSelectedItem());
        notes.getEditText().setText("Red van");
        editor.findViewById(R.id.btnSave).performClick();
        waitFor("the vehicle updated", () -> editor.isFinishing());
        assertEquals("Red van", ok("GET", "/vehicles/" + v.getString("id"), driver).getJSONObject("_data").getString("notes"));
    }

    @Test
    public void wishListOpensTheSpaceOrBooksIt() throws Exception {
        // Saves the garage to the driver's wish list directly through the backend.
        ok("POST", "/wishlists/garages/" + garage, driver);
        WishList wishes = Robolectric.buildActivity(WishList.class, new Intent(app, WishList.class)).setup().get();
        waitFor("the saved space", () -> visibleTexts(wishes).contains(ADDRESS));
        ListView list = (ListView) wishes.findViewById(R.id.list);
        // Tapping the row opens the garage's details with its garage_id.
        list.getChildAt(0).performClick();
        Intent details = shadowOf(wishes).getNextStartedActivity();
        assertEquals(GarageDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(garage, details.getStringExtra("garage_id"));
        // The row's book button opens the booking screen for the same garage.
        list.getChildAt(0).findViewById(R.id.btnBookNow).performClick();
        Intent book = shadowOf(wishes).getNextStartedActivity();
        assertEquals(Book_Now.class.getName(), book.getComponent().getClassName());
        assertEquals(garage, book.getStringExtra("garage_id"));
    }

    @Test
    public void aBookingTheOwnerScansFromHisAccountIsShownAsHisRequest() throws Exception {
        // later(0) starts the booking within the next quarter hour.
        String r = book(vehicle("DRV007"), later(0), 1);
        // The app now runs as the owner, so the scanned booking is shown from the owner's side.
        preferences.setString("TOKEN", owner);
        preferences.setString("ACCOUNT_ID", ownerId);
        AccountRenter account = account();
        // The scan menu item starts the scanner for a result; the scanner is then built from that
        // same intent.
        assertTrue(shadowOf(account).clickMenuItem(R.id.action_scan_qr));
        ShadowActivity.IntentForResult asked = shadowOf(account).getNextStartedActivityForResult();
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, asked.intent).setup().get();
        // The scanner's form holds a text field at index 1 and a submit button at index 2; the
        // reservation id is typed in and submitted.
        ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) form.getChildAt(1)).setText(r); // under the prompt
        form.getChildAt(2).performClick();
        // Passes the scanner's result back to the account screen, as the system would on return.
        account.onActivityResult(asked.requestCode, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        waitFor("the booking", () -> account.getSupportFragmentManager().findFragmentByTag("loading") != null);
        final Dialog details = dialog(account, "loading");
        waitFor("its details", () -> text(details, R.id.txtFullName).startsWith("Dana"));
        assertEquals("DRV007", text(details, R.id.txtCarDetail1).trim());
        assertNull(details.findViewById(R.id.btnQrCode)); // the owner's view, not the driver's
        // Scanning marks the reservation as validated on the backend.
        assertFalse(ok("GET", "/reservations/" + r, owner).getJSONObject("_data").isNull("validated"));
    }

    // ---- rules ----

    @Test
    public void aRenterCancelsOnlyBeforeTheCancelWindow() throws Exception {
        loadGlobals(); // minimum_cancel_reservation_minutes = 120
        // later(HOUR) falls 60 to 75 minutes ahead, inside the 120-minute window; later(3 * HOUR)
        // falls 180 to 195 minutes ahead, outside it.
        String soon = book(vehicle("DRV008"), later(HOUR), 1);
        String far = book(vehicle("DRV009"), later(3 * HOUR), 1);
        MyRenterReservations list = Robolectric.buildActivity(MyRenterReservations.class, new Intent(app, MyRenterReservations.class)).setup().get();
        assertFalse(cancelShown(list, soon));
        assertTrue(cancelShown(list, far));
        // The backend rejects the early cancellation with status 400 as well, not only the hidden
        // button.
        assertEquals(400, TestBackend.call("POST", "/reservations/" + soon, driver, "en", "status", "CANCELLED_RENTER").getInt("_status"));
        ok("POST", "/reservations/" + far, driver, "status", "CANCELLED_RENTER");
    }

    @Test
    public void anExtensionIsQuotedForTheAddedTimeOnly() throws Exception {
        // A two-hour booking whose end is the start of any extension.
        String r = book(vehicle("DRV010"), later(2 * HOUR), 2);
        long end = utc(reservation(r).getString("end_time"));
        JSONObject quote = ok("POST", "/reservations/" + r + "/extend", driver, "end_time", wall(end + 90 * MIN),
                "timezone", "America/Los_Angeles").getJSONObject("_data");
        assertEquals("16.50", quote.getString("price")); // 1.5 h at 10/h plus the 10 % fee
        // The quote starts at the current end, so only the added 90 minutes are priced.
        assertEquals(utcText(end), quote.getString("start_time"));
        // An end one hour before the current end is refused with status 400.
        assertEquals(400, TestBackend.call("POST", "/reservations/" + r + "/extend", driver, "en", "end_time", wall(end - HOUR),
                "timezone", "America/Los_Angeles").getInt("_status"));
    }

    @Test
    public void aRatingIsTheAverageOfTheCommentsAbout() throws Exception {
        // The driver books, with the booking already started, and rates the garage 5.
        book(vehicle("DRV011"), System.currentTimeMillis() - 5 * MIN, 1);
        ok("POST", "/comments", driver, "garage", garage, "rating", "5");
        // A second renter books and cancels before commenting on the same garage.
        JSONObject other = TestBackend.register("Rui", "en");
        String rui = other.getString("accesstoken");
        ok("POST", "/charges/methods", rui, "ctype", "PAYPAL", "nonce", "n" + System.nanoTime(), "extra_data", "{\"email\":\"rui@example.com\"}");
        String ruiCar = ok("POST", "/vehicles", rui, "type", "SMALL", "plate", "RUI001").getJSONObject("_data").getString("id");
        bookAs(rui, ruiCar, later(4 * HOUR), 1);
        ok("POST", "/reservations/" + lastReservation(rui), rui, "status", "CANCELLED_RENTER");
        ok("POST", "/comments", rui, "garage", garage, "rating", "2");
        ok("POST", "/comments", rui, "garage", garage, "rating", "4"); // changes his comment, adds none
        JSONObject g = ok("GET", "/garages/" + garage, driver).getJSONObject("_data");
        // Two comments count: the driver's 5 and the second renter's latest 4, (5 + 4) / 2 = 4.5.
        assertEquals(4.5, g.getDouble("rating"), 0);
        assertEquals(2, g.getInt("count_rating"));
    }

    // ---- helpers ----

    private String vehicle(String plate) throws Exception {
        // Creates a medium vehicle for the driver and returns its id.
        return ok("POST", "/vehicles", driver, "type", "MEDIUM", "plate", plate).getJSONObject("_data").getString("id");
    }

    private String book(String vehicle, long start, int hours) throws Exception {
        return bookAs(driver, vehicle, start, hours);
    }

    /**
     * Asks for an hourly quote from start to start plus hours and accepts it; the accept response
     * carries the new reservation's id, which is returned.
     */
    private String bookAs(String token, String vehicle, long start, int hours) throws Exception {
        String quote = ok("POST", "/budgets", token, "garage", garage, "period", "HOURLY", "start_time", wall(start),
                "end_time", wall(start + hours * HOUR), "timezone", "America/Los_Angeles", "vehicle", vehicle)
                .getJSONObject("_data").getString("id");
        return ok("POST", "/budgets/" + quote + "/accept", token).getJSONObject("_data").getString("id");
    }

    private String lastReservation(String token) throws Exception {
        // Returns the id of the first row in the user's renter reservations.
        JSONArray list = ok("GET", "/reservations/renter", token).getJSONArray("_data");
        return list.getJSONObject(0).getString("id");
    }

    private JSONObject reservation(String id) throws Exception {
        // Reads the reservation as the driver.
        return ok("GET", "/reservations/" + id, driver).getJSONObject("_data");
    }

    private String status(String id) throws Exception {
        return reservation(id).getString("status");
    }

    /** A quarter-hour boundary about this long from now. */
    private static long later(long delay) {
        // Rounds down to a 15-minute step since the epoch and adds one step, for example now 10:07
        // with delay 0 gives 10:15, so the result lies 0 to 15 minutes after now plus delay.
        long q = 15 * MIN;
        return (System.currentTimeMillis() + delay) / q * q + q;
    }

    /**
     * Formats an instant as Los Angeles wall-clock text, the form the requests send along with
     * timezone "America/Los_Angeles".
     */
    private static String wall(long t) {
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
        return f.format(t);
    }

    /**
     * Parses the backend's reservation times, which use the same pattern in UTC.
     */
    private static long utc(String text) throws Exception {
        return utcFormat().parse(text).getTime();
    }

    private static String utcText(long t) {
        return utcFormat().format(t);
    }

    /**
     * Builds a new formatter on each call, since a SimpleDateFormat carries mutable state.
     */
    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private void loadGlobals() {
        // Runs the global-variables pull service through the backend's service runner, then waits
        // until the cancel window is stored in SQLite.
        app.startService(new Intent(app, GlobalVariablesPullService.class));
        TestBackend.runStartedServices();
        final DatabaseHandler db = new DatabaseHandler(app);
        waitFor("the global variables", () -> db.getGlobalVariableByName("minimum_cancel_reservation_minutes") != null);
    }

    private AccountRenter account() {
        // Opens the account screen with the name of the first AccountRenterTabs value as the
        // "demo" extra.
        return Robolectric.buildActivity(AccountRenter.class, new Intent(app, AccountRenter.class)
                .putExtra("demo", AccountRenterTabs.values()[0].name())).setup().get();
    }

    /** Opens the rating screen as its caller does, checks the prefilled comment, moves the stars and publishes. */
    private void rate(Intent intent, String text, int before, int after) {
        CommentGarageRenter screen = Robolectric.buildActivity(CommentGarageRenter.class, intent).setup().get();
        FloatLabel comment = (FloatLabel) screen.findViewById(R.id.etComment);
        // Waits until the form shows the expected prefilled comment and star count.
        waitFor("the prefilled form", () -> comment.getEditText().getText().toString().equals(text)
                && text(screen, R.id.txtRating).equals(String.valueOf(before)));
        ((RatingBar) screen.findViewById(R.id.rbRating)).setRating(after);
        // Moving the stars must update the number shown next to them.
        assertEquals(String.valueOf(after), text(screen, R.id.txtRating));
        comment.getEditText().setText("Rated " + after);
        screen.findViewById(R.id.btnPublishRating).performClick();
        waitFor("the comment sent", () -> screen.isFinishing());
    }

    private boolean cancelShown(FragmentActivity host, String id) {
        // Opens the reservation dialog under a tag unique to the id, so two checks on one host
        // don't collide.
        ReservationRenterDialog.create(id).show(host.getSupportFragmentManager(), "r" + id);
        final Dialog d = dialog(host, "r" + id);
        waitFor("the details", () -> d.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);
        boolean shown = d.findViewById(R.id.btnCancel).getVisibility() == View.VISIBLE;
        // Dismissed so the next check starts from a host without it.
        d.dismiss();
        return shown;
    }

    private static Dialog dialog(FragmentActivity host, String tag) {
        // Lets pending fragment transactions commit first; an unknown tag ends in a
        // NullPointerException on the cast result.
        idle();
        return ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs every task queued on the main looper, which is what shows pending dialogs and
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A picture in the device's storage, as the gallery hands it over. */
    private Uri photo() throws Exception {
        // A 1000x750 bitmap written as a JPEG at quality 90 into the app's cache directory and
        // returned as a file URI.
        Bitmap b = Bitmap.createBitmap(1000, 750, Bitmap.Config.ARGB_8888);
        File f = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(f);
    }
}
