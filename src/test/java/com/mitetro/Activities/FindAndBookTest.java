/*
 * Covers finding and booking a parking space end to end: owners publish spaces on the backend, and
 * then the map, list, place search, filters, date pickers, space details, booking form and card
 * screens are driven under Robolectric and checked against what the backend stored. The later
 * tests call the backend directly to pin down its rules for quotes (/budgets), search and
 * clusters. Helpers build request fields as flat key/value arrays (publish, budget, search, all
 * joined by join), and wall produces times at the spaces' zone as dd/MM/yyyy HH:mm:ss. Screens
 * talk to the backend asynchronously, so tests poll with TestBackend.waitFor, and they drive the
 * main looper with idle and frame for dialogs and layout passes.
 */
package com.mitetro.Activities;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.SupportMapFragment;
import com.kennyc.bottomsheet.BottomSheet;
import com.mitetro.Adapters.MakerRecyclerAdapter;
import com.mitetro.Beans.Amenity;
import com.mitetro.Beans.Currency;
import com.mitetro.Beans.FilterDate;
import com.mitetro.Beans.MyDate;
import com.mitetro.DBObject.dbMarkerItems;
import com.mitetro.Fragments.GoogleMapsFragment;
import com.mitetro.R;
import com.mitetro.SQLite.DatabaseHandler;
import com.mitetro.TestBackend;
import com.mitetro.Utils.AppPreferences;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Finding and booking a space against spaces an owner stored first (each at a place and address of
 * its own), then the rules under it: the quote (/budgets) and the search and clusters around a point.
 */
@RunWith(RobolectricTestRunner.class)
public class FindAndBookTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own suffix and can find its
     * spaces among those other tests left on the backend.
     */
    private final String n = String.valueOf(System.nanoTime());
    private Application app;
    private AppPreferences preferences;

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Before
    public void setUp() {
        // A fresh bus: the maps of earlier tests in this JVM would otherwise hear this test's events.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        app = RuntimeEnvironment.getApplication();
        preferences = new AppPreferences(app);
    }

    @Test
    public void nearSpacesShowAsMarkersAndAListFartherOnesAsACluster() throws Exception {
        // One space near the San Francisco start point and one at Berkeley, far enough to fall
        // into a cluster instead of showing as its own marker.
        String owner = owner();
        publish(owner, 37.7610, -122.4310, n + " Mission St");
        publish(owner, 37.8720, -122.2720, n + " Shattuck Ave");
        MainActivity main = mapAtSanFrancisco().get();
        final GoogleMap map = map(main);
        TestBackend.waitFor("the near space's marker", () -> titles(map).contains(n + " Mission St"));
        assertFalse(titles(map).contains(n + " Shattuck Ave"));
        // The Berkeley space shows only inside a cluster marker whose title ends with the
        // spaces_area text and whose latitude lies within 0.1 of 37.87.
        assertTrue(titles(map).toString(), map.getMarkers().stream().anyMatch(m -> m.getTitle().endsWith(app.getString(R.string.spaces_area))
                && Math.abs(m.getPosition().latitude - 37.87) < 0.1));

        // The list, scrolled to the near space (other tests' spaces may come first).
        main.findViewById(R.id.fab_list).performClick();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.garage_list);
        // Titles are read from the adapter's data set, since the RecyclerView only makes views for
        // rows it has laid out.
        List<String> rows = ((MakerRecyclerAdapter) list.getAdapter()).mDataSet.stream().map(dbMarkerItems::getTitle).collect(Collectors.toList());
        assertFalse(rows.contains(n + " Shattuck Ave"));
        list.scrollToPosition(rows.indexOf(n + " Mission St"));
        // The scroll takes effect on the next layout pass, so a frame must run before the holder
        // at that position exists.
        frame();
        View row = list.findViewHolderForAdapterPosition(rows.indexOf(n + " Mission St")).itemView;
        assertTrue(row.isShown() && text(row.findViewById(R.id.titleMarker)).equals(n + " Mission St"));
        // The search said a signed-out user may book it: the row offers "Book".
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnBookNow).getVisibility());

        // On a device that writes decimals with a comma, the price (4 and the 10 % fee) is read as it is sent.
        int at = rows.indexOf(n + " Mission St");
        Locale locale = Locale.getDefault();
        // With German formatting the app writes a decimal comma; the finally block restores the
        // default so later tests keep their locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            list.getAdapter().notifyItemChanged(at);
            frame();
            String price = text(list.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.txtPrice));
            // 4 an hour plus the 10 % fee is 4.40, shown as "$4,40" once ordinary and no-break
            // spaces are removed.
            assertEquals("$4,40", price.replaceAll("[\\s\u00a0]", ""));
        } finally {
            Locale.setDefault(locale);
        }
        // Tapped while the results are replaced, the row opens nothing; laid out again, it opens the space.
        MakerRecyclerAdapter adapter = (MakerRecyclerAdapter) list.getAdapter();
        row = list.findViewHolderForAdapterPosition(at).itemView;
        // updateList replaces the data with a copy of the same spaces; the row view held from
        // before is then clicked before any new layout.
        adapter.updateList(new ArrayList<>(adapter.mDataSet));
        row.performClick();
        // After a layout pass the holder at the same position is bound again, and clicking it must
        // start GarageDetails.
        frame();
        list.findViewHolderForAdapterPosition(at).itemView.performClick();
        assertEquals(GarageDetails.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPlaceChosenInFindParkingMovesTheSearchThere() throws Exception {
        // The space sits at Berkeley, out of reach of the first search around San Francisco.
        publish(owner(), 37.8730, -122.2710, n + " Shattuck Ave");
        ActivityController<MainActivity> controller = mapAtSanFrancisco();
        MainActivity main = controller.get();
        final GoogleMap map = map(main);
        // The "my position" marker shows that the first search has drawn, so the next assert is
        // not made too early.
        TestBackend.waitFor("the first search", () -> titles(map).contains(app.getString(R.string.marker_my_position_title)));
        assertFalse(titles(map).contains(n + " Shattuck Ave"));

        main.findViewById(R.id.btnPlace).performClick();
        // Main is paused and stopped as it would be behind FindParking; restarting it later lets
        // it pick up the chosen place.
        controller.pause().stop();
        final FindParking find = next(FindParking.class, main);
        ((EditText) find.findViewById(R.id.etSearch)).setText("Berkel");
        final ListView places = (ListView) find.findViewById(R.id.list);
        // Suggestions arrive asynchronously, so each poll also runs a frame to let the list's
        // adapter update.
        TestBackend.waitFor("the suggestions", () -> {
            frame();
            return places.getAdapter().getCount() > 0;
        });
        shadowOf(places).performItemClick(0);
        TestBackend.waitFor("the place's position", find::isFinishing);

        // Resuming main runs a new search at the chosen place, and the place button shows its
        // name.
        controller.restart().start().resume();
        TestBackend.waitFor("the space at the new place", () -> titles(map).contains(n + " Shattuck Ave"));
        assertTrue(text(main.findViewById(R.id.btnPlace)).startsWith("Berkeley"));
    }

    @Test
    public void filtersByTypeAmenityAndTimesNarrowTheSearch() throws Exception {
        // Before the space types are loaded, the filter offers only its placeholder.
        Filter bare = Robolectric.buildActivity(Filter.class, new Intent(app, Filter.class)).setup().get();
        assertEquals(1, ((Spinner) bare.findViewById(R.id.spGaragesType)).getCount());
        loadReferenceData();
        String owner = owner();
        // Valencia is a garage with an EV charger that is closed all of day 2; Guerrero is a
        // garage without it; Dolores is a lot with it. Only Valencia meets both filters.
        final String valencia = publish(owner, 37.7620, -122.4320, n + " Valencia St", "type", "GARAGE",
                "extra_data", "{\"amenities\":[\"EV_CHARGER\"]}", "restrictions", closed(wall(2, 0), wall(2, 23)));
        publish(owner, 37.7630, -122.4330, n + " Guerrero St", "type", "GARAGE");
        publish(owner, 37.7640, -122.4340, n + " Dolores St", "extra_data", "{\"amenities\":[\"EV_CHARGER\"]}");
        ActivityController<MainActivity> controller = mapAtSanFrancisco();
        MainActivity main = controller.get();
        final GoogleMap map = map(main);
        TestBackend.waitFor("the three spaces", () -> titles(map).containsAll(Arrays.asList(n + " Valencia St", n + " Guerrero St", n + " Dolores St")));

        main.findViewById(R.id.fab_filter).performClick();
        controller.pause().stop();
        Filter filter = next(Filter.class, main);
        Spinner types = (Spinner) filter.findViewById(R.id.spGaragesType);
        // Position 1 is the first type after the placeholder, which the assert expects to be
        // Garage.
        types.setSelection(1);
        assertEquals("Garage", types.getSelectedItem());
        ListView amenities = (ListView) filter.findViewById(R.id.amenities_list);
        // The amenity rows are only created as child views after populateItems, which the loop
        // below needs.
        shadowOf(amenities).populateItems();
        for (int i = 0; i < amenities.getChildCount(); i++)
            if (text(amenities.getChildAt(i).findViewById(R.id.text1)).equals("EV charger"))
                amenities.getChildAt(i).performClick();
        // Choosing the filter action applies the filters; the restart below makes main search
        // again with them.
        filter.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        controller.restart().start().resume();
        TestBackend.waitFor("the filtered search", () -> titles(map).contains(n + " Valencia St") && !titles(map).contains(n + " Dolores St"));
        assertFalse(titles(map).contains(n + " Guerrero St"));
        // Without chosen times the stored marker says the space is open.
        assertTrue(dbMarkerItems.getGarageById(valencia).isCal_av());

        // Check-in and check-out on the day it is closed: the map is told it is not available then.
        main.findViewById(R.id.btnDate).performClick();
        idle();
        // The date-range dialog is a DialogFragment under the tag "Calendar"; idle has let it show
        // first.
        AlertDialog dates = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Calendar")).getDialog();
        // Both times are on day 2 (10 h and 12 h), inside Valencia's closed window, so its stored
        // cal_av must turn false.
        pick(main, dates.findViewById(R.id.btnTimeStart), 10);
        pick(main, dates.findViewById(R.id.btnTimeEnd), 12);
        dates.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor("the search at those times", () -> titles(map).contains(n + " Valencia St")
                && !dbMarkerItems.getGarageById(valencia).isCal_av());
    }

    @Test
    public void theDrawerOpensEachSectionOfASignedInUser() throws Exception {
        // (List your space, the quick-add dialog, is OwnerListingsTest's.)
        preferences.setString("TOKEN", owner());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        frame();
        // Each entry's index is its drawer position; index 1 is null and skipped because it opens
        // no activity.
        Class<?>[] sections = {FindParking.class, null, MyRenterReservations.class, AccountOwner.class, MessagesList.class,
                WishList.class, EventsList.class, AccountRenter.class, Help.class};
        for (int i = 0; i < sections.length; i++) {
            if (sections[i] == null)
                continue;
            shadowOf(drawer).performItemClick(i);
            assertEquals(sections[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void detailsShowPricesRulesAmenitiesOwnerAndReviewsAndSaveAFavorite() throws Exception {
        loadReferenceData();
        // substring(17) cuts the 17 characters of the leading {"restrictions":[ from closed's
        // JSON, so the closed rule joins the same array as the all-day weekday rule.
        String rules = "{\"restrictions\":[{\"allow\":true,\"enabled\":true,\"type\":\"WEEKDAY\",\"detail\":{\"values\":"
                + "[{\"days\":[],\"time_starts\":[\"00:00\"],\"time_ends\":[\"23:59\"]}]}}," + closed(wall(5, 8), wall(5, 18)).substring(17);
        // Daily price 20 and EV charger plus covered amenities, so the details must show 22.00 a
        // day and both amenities.
        final String garage = publish(owner(), 37.7650, -122.4350, n + " Folsom St", "price_wofee_daily", "20", "enabled_daily", "1",
                "extra_data", "{\"amenities\":[\"COVERED\",\"EV_CHARGER\"]}", "restrictions", rules);
        final String token = signIn("Rita");
        SimpleDateFormat quarter = new SimpleDateFormat("dd/MM/yyyy HH:mm:00", Locale.US);
        quarter.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
        // Dividing and multiplying by 900000 ms rounds down to the quarter hour, e.g. 10:07
        // becomes 10:00, and the booking runs two hours from there.
        long now = System.currentTimeMillis() / 900000 * 900000;
        // Rita books and then rates the space, so her name and review can appear among the
        // details.
        book(renter(token), garage, quarter.format(now), quarter.format(now + 7200000));
        TestBackend.ok("POST", "/comments", token, "rating", "5", "text", "Easy to find", "garage", garage);

        final GarageDetails details = Robolectric.buildActivity(GarageDetails.class,
                new Intent(app, GarageDetails.class).putExtra("garage_id", garage).putExtra("from", "map")).setup().get();
        TestBackend.waitFor("the details", () -> TestBackend.visibleTexts(details).contains(n + " Folsom St"));
        String shown = String.join("|", TestBackend.visibleTexts(details));
        // Expected: hourly 4 plus fee, daily 20 plus fee, the weekday rule's hours, the amenities,
        // the owner's and reviewer's names, the review, and the closed day as MM/dd taken from
        // wall's dd/MM text.
        for (String expected : new String[]{"$ 4.40 /hr", "$ 22.00 /day", "(12:00 AM - 11:59 PM)", "- Covered\n- EV charger",
                "owner Test", "Rita Test", "Easy to find", wall(5, 8).substring(3, 5) + "/" + wall(5, 8).substring(0, 2)})
            assertTrue(expected + " in " + shown, shown.contains(expected));

        final View wish = details.findViewById(R.id.btnWishList);
        wish.performClick();
        // The favorite button's text changes to the remove label once the backend has saved it.
        TestBackend.waitFor("the favorite", () -> text(wish).equals(app.getString(R.string.garage_details_remove_favorite)));
        assertTrue(TestBackend.ok("GET", "/wishlists/garages", token).getJSONArray("_data").toString().contains(garage));
        details.findViewById(R.id.layOwner).performClick();
        // Tapping the owner block opens a screen that receives the owner's full name as an extra.
        assertEquals("owner Test", shadowOf(details).getNextStartedActivity().getStringExtra("txtFullName"));
    }

    @Test
    public void bookingShowsTheQuoteThenBooksWithATypedPlate() throws Exception {
        // Requiring confirmation makes the booking come back as REQUESTED instead of confirmed.
        String garage = publish(owner(), 37.7660, -122.4360, n + " Bryant St", "price_wofee_daily", "20", "enabled_daily", "1",
                "require_confirmation", "1");
        String token = signIn("Rita");
        // Two days at the parking lot, as the map's filter stores them.
        FilterDate stay = new FilterDate();
        // A diary filter from day 1 to day 2, stored as the map's filter would store it, is what
        // Book_Now books.
        stay.setType("FILTER_DATE_DIARY");
        stay.setDiary_start(day(wall(1, 0)));
        stay.setDiary_end(day(wall(2, 0)));
        preferences.setString("FILTER_DATE", stay.toString());
        // The card is first turned into a nonce and then saved as a charge method, so the form can
        // show it as the saved payment.
        String nonce = TestBackend.ok("POST", "/charges/nonces", token, "ctype", "CREDIT_CARD", "holder_name", "Rita Test",
                "number", "4111111111111111", "exp_month", "12", "exp_year", "2030", "cvv", "123").getJSONObject("_data").getString("nonce");
        TestBackend.ok("POST", "/charges/methods", token, "ctype", "CREDIT_CARD", "nonce", nonce, "country", "US");

        final Book_Now book = Robolectric.buildActivity(Book_Now.class, new Intent(app, Book_Now.class).putExtra("garage_id", garage)).setup().get();
        // The vehicle block becomes visible once the form has loaded the space and the payment
        // methods.
        TestBackend.waitFor("the form", () -> book.findViewById(R.id.layAddVehicle).getVisibility() == View.VISIBLE);
        assertEquals("Visa ending in 1111", text(book.findViewById(R.id.btnPaymentItem)));
        ((EditText) book.findViewById(R.id.etVehicle)).setText("7ABC123");
        book.findViewById(R.id.btnConfirm).performClick();
        // The quote opens as a dialog fragment tagged "loading"; idle lets it show before its view
        // is read.
        TestBackend.waitFor("the quote", () -> book.getSupportFragmentManager().findFragmentByTag("loading") != null);
        idle();
        View quote = ((MaterialDialog) ((DialogFragment) book.getSupportFragmentManager().findFragmentByTag("loading")).getDialog()).getCustomView();
        assertEquals("USD 44.00", text(quote.findViewById(R.id.txtPrice))); // 20 a day and the 10 % fee, not the hourly rate
        quote.findViewById(R.id.btnConfirm).performClick();
        TestBackend.waitFor("the booking", book::isFinishing);

        Book_Now_Successfully done = next(Book_Now_Successfully.class, book);
        String message = text(done.findViewById(R.id.txtMsgDetail));
        // The success screen opens with the requested-booking message followed by the space's
        // address.
        assertTrue(message, message.startsWith(app.getString(R.string.confirm_requested_booked_msg) + " " + n + " Bryant St"));
        // The renter's first reservation carries the status, the price and the typed plate,
        // checked in one string.
        JSONObject booked = TestBackend.ok("GET", "/reservations/renter", token).getJSONArray("_data").getJSONObject(0);
        assertEquals("REQUESTED 44.00 7ABC123", booked.getString("status") + " " + booked.getString("price") + " "
                + booked.getJSONObject("vehicle").getString("plate"));
    }

    @Test
    public void cardsAreAddedListedMadeDefaultAndDeleted() throws Exception {
        final String token = signIn("Rita");
        // Kept as a controller so addCard can pause, stop and restart the list around each
        // PaymentSelect screen.
        ActivityController<Payment_List> controller = Robolectric.buildActivity(Payment_List.class).setup();
        // One number with spaces and one without; both must be saved.
        addCard(controller, "4111 1111 1111 1111");
        addCard(controller, "5555555555554444");
        final ListView rows = (ListView) controller.get().findViewById(R.id.list);
        TestBackend.waitFor("both cards", () -> rows.getAdapter().getCount() == 2);
        frame();
        assertTrue(TestBackend.visibleTexts(controller.get()).containsAll(Arrays.asList("Visa ending in 1111", "MasterCard ending in 4444")));

        // Row 1 is the second card; choosing it as default moves is_default from the 1111 card to
        // the 4444 card.
        rows.getChildAt(1).performClick();
        sheetItem(R.string.menu_set_default);
        TestBackend.waitFor("the new default", () -> cards(token).equals("1111 false|4444 true|"));
        // Row 0 is now the 1111 card; deleting it needs the confirmation dialog's positive button.
        rows.getChildAt(0).performClick();
        sheetItem(R.string.action_delete);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        TestBackend.waitFor("the deletion", () -> cards(token).equals("4444 true|"));
    }

    // ---- rules ----

    @Test
    public void quotesCountQuartersSpecialPricesDaysMonthsTheMinimumCostAndRefuseClosedTimes() throws Exception {
        // Rules: weekdays open 08-18, closed on day 3 from 9 to 13, and a special price of 8 from
        // 11 to 12 on day 1.
        String owner = owner();
        String rules = "{\"restrictions\":[{\"allow\":true,\"enabled\":true,\"type\":\"WEEKDAY\",\"detail\":{\"values\":"
                + "[{\"time_starts\":[\"08:00\"],\"time_ends\":[\"18:00\"]}]}}," + closed(wall(3, 9), wall(3, 13)).substring(17);
        String garage = publish(owner, 37.7790, -122.4010, n, "type", "GARAGE", "price_wofee_daily", "20", "enabled_daily", "1",
                "price_wofee_monthly", "100", "enabled_monthly", "1", "restrictions", rules);
        TestBackend.ok("POST", "/garages/" + garage + "/special_prices", owner, "start", wall(1, 11), "end", wall(1, 12),
                "price", "USD:8", "enabled", "1", "type", "DATETIME");
        String[] renter = renter(null);
        // 10-13 h: two hours at 4.40 (4 and the 10 % fee) and 11-12 h at 8.80; one hour costs the regional minimum, USD 5.
        assertEquals("17.60", quote(renter, garage, "HOURLY", wall(1, 10), wall(1, 13)));
        // 10:00 to 11:15 is five quarters; 1.25 h at 4.40 is 5.50, so time is counted by the
        // quarter.
        assertEquals("5.50", quote(renter, garage, "HOURLY", wall(2, 10), wall(2, 11).replace(":00:00", ":15:00")));
        // One hour on day 2 costs 4.40, below the regional minimum, so the quote is 5.00.
        assertEquals("5.00", quote(renter, garage, "HOURLY", wall(2, 14), wall(2, 15)));
        // From day 1 at 00:00 to day 2 at 23:59 is two days at 22.00, 44.00.
        assertEquals("44.00", quote(renter, garage, "DAILY", wall(1, 0), wall(2, 0).replace("00:00:00", "23:59:00")));
        // Two months at 100 plus the fee, 110 each, is 220.00; the monthly quote sends months
        // instead of an end time.
        assertEquals("220.00", quote(renter, garage, "MONTHLY", wall(1, 0), null, "months", "2"));
        String closed = "400 The space is closed at the times you chose";
        // 17-19 runs past the weekday closing at 18, and 10-12 on day 3 falls in the closed
        // window, so both are refused.
        assertEquals(closed, quote(renter, garage, "HOURLY", wall(1, 17), wall(1, 19)));
        assertEquals(closed, quote(renter, garage, "HOURLY", wall(3, 10), wall(3, 12)));
        // A fresh renter with an empty method id is refused for lacking a payment method.
        renter[0] = TestBackend.register("renter", "en").getString("accesstoken");
        renter[1] = "";
        assertEquals("400 Add a payment method to book this space", quote(renter, garage, "HOURLY", wall(1, 10), wall(1, 12)));
    }

    @Test
    public void searchKeepsSpacesWithinTheDistanceAndPriceTellsWhenTheyAreFreeAndClustersThemByCell() throws Exception {
        // Points around Chicago: a is a garage, b is a lot at 50 an hour, c is a garage closed all
        // of day 1, and far lies about 19 miles south.
        String owner = owner();
        String a = publish(owner, 41.9700, -87.6600, n, "type", "GARAGE");
        String b = publish(owner, 41.9710, -87.6610, n, "price_wofee_hourly", "50");
        String c = publish(owner, 41.9720, -87.6620, n, "type", "GARAGE", "restrictions", closed(wall(1, 0), wall(1, 23)));
        String[] ours = {a, b, c, publish(owner, 41.7000, -87.6600, n)};
        // Booking a's spot from 10 to 12 on day 1 makes res_av false for a at exactly the searched
        // times.
        book(renter(null), a, wall(1, 10), wall(1, 12));

        // "name:cal_av res_av": open then; a spot free then (a's one spot is booked).
        assertEquals("a:true false b:true true c:false true", mine(search("10"), ours));
        // A max_price of 10 drops b at 50; the PARKLOT type keeps only b, since far is outside 10
        // miles.
        assertEquals("a:true false c:false true", mine(search("10", "max_price", "10"), ours));
        assertEquals("b:true true", mine(search("10", "garage_type", "PARKLOT"), ours));
        // At 30 miles the far space joins, and its res_av and cal_av are both true.
        assertEquals("a:true false b:true true c:false true far:true true", mine(search("30"), ours));
        // The clusters as MainActivity asks them (the point only: geohash level 4, 50 miles), nearest cell first.
        JSONArray cells = TestBackend.ok("GET", "/clusters", null, "latlon", "41.9700,-87.6600").getJSONArray("_data");
        assertEquals("dp3w", cells.getJSONObject(0).getString("geohash"));
        assertEquals("a b c", mine(cells.getJSONObject(0).getJSONObject("extra_data").getJSONArray("garages"), ours));
    }

    // ---- helpers ----

    private static String owner() throws Exception {
        // An owner needs a payout method to publish, so one is added before the token is returned.
        String token = TestBackend.register("owner", "en").getString("accesstoken");
        TestBackend.ok("POST", "/payments/methods", token, "ptype", "PAYPAL", "country", "US",
                "extra_data", "{\"email\":\"owner@example.com\"}");
        return token;
    }

    /**
     * Writes the session into preferences as a sign-in would and returns the access token for
     * direct calls.
     */
    private String signIn(String name) throws Exception {
        JSONObject session = TestBackend.register(name, "en");
        preferences.setString("TOKEN", session.getString("accesstoken"));
        preferences.setString("ACCOUNT_ID", session.getString("user"));
        return session.getString("accesstoken");
    }

    /** Publishes a space at the point (a PARKLOT at 4 an hour unless the fields say otherwise); answers its id. */
    private static String publish(String owner, double lat, double lng, String address, String... more) throws Exception {
        // The fields in more follow the defaults; the filter test relies on a repeated type such
        // as GARAGE taking effect.
        return TestBackend.ok("POST", "/garages", owner, join(new String[]{"latitude", "" + lat, "longitude", "" + lng, "address", address,
                "type", "PARKLOT", "price_wofee_hourly", "4", "enabled_hourly", "1", "status", "ENABLED"}, more)).getJSONObject("_data").getString("id");
    }

    /**
     * Concatenates the key/value arrays in order, keeping duplicates.
     */
    private static String[] join(String[] fields, String... more) {
        return Stream.concat(Arrays.stream(fields), Arrays.stream(more)).toArray(String[]::new);
    }

    /**
     * A single DATETIME rule with allow false, closing the space from start to end given in wall's
     * format.
     */
    private static String closed(String start, String end) {
        return "{\"restrictions\":[{\"allow\":false,\"enabled\":true,\"type\":\"DATETIME\",\"detail\":{\"values\":"
                + "[{\"start\":\"" + start + "\",\"end\":\"" + end + "\"}]}}]}";
    }

    /**
     * MainActivity takes the user's position from these two preferences and searches around San
     * Francisco.
     */
    private ActivityController<MainActivity> mapAtSanFrancisco() {
        preferences.setString("MyLatitude", "37.7749");
        preferences.setString("MyLongitude", "-122.4194");
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * The map is set inside the callback and returned at once, so this works only where
     * getExtendedMapAsync calls back before returning.
     */
    private static GoogleMap map(MainActivity main) {
        GoogleMapsFragment fragment = (GoogleMapsFragment) main.getSupportFragmentManager().findFragmentById(R.id.map_container);
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.mapview)).getExtendedMapAsync(m -> map[0] = m);
        return map[0];
    }

    private static List<String> titles(GoogleMap map) {
        return map.getMarkers().stream().map(Marker::getTitle).collect(Collectors.toList());
    }

    /** The day after tomorrow at the hour, in the pickers the button opens. */
    private static void pick(MainActivity main, View button, int hour) {
        button.performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("SlideDateTimePicker")).getDialog();
        String day = wall(2, 0);
        date.updateDate(Integer.parseInt(day.substring(6, 10)), Integer.parseInt(day.substring(3, 5)) - 1, Integer.parseInt(day.substring(0, 2)));
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the date opens the time picker, the latest dialog shown.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, 0);
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The list is paused and stopped while PaymentSelect is in front, then restarted so it reloads
     * the saved cards.
     */
    private void addCard(ActivityController<Payment_List> list, String number) {
        list.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        list.pause().stop();
        final PaymentSelect select = next(PaymentSelect.class, list.get());
        ((EditText) select.findViewById(R.id.etCardName)).setText("Rita Test");
        ((EditText) select.findViewById(R.id.etCardNumber)).setText(number);
        ((EditText) select.findViewById(R.id.etCardExpiration)).setText("1230");
        ((EditText) select.findViewById(R.id.etCardCvv)).setText("123");
        select.findViewById(R.id.btnSave).performClick();
        TestBackend.waitFor("the card saved", select::isFinishing);
        list.restart().start().resume();
    }

    /**
     * Takes the last BottomSheet among the shown dialogs and clicks the first view whose text
     * matches the title.
     */
    private void sheetItem(int title) {
        idle();
        Dialog sheet = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            sheet = d instanceof BottomSheet ? d : sheet;
        ArrayList<View> found = new ArrayList<>();
        sheet.getWindow().getDecorView().findViewsWithText(found, app.getString(title), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * Builds "last4 is_default|" for each saved card in the backend's order, e.g. "1111 false|4444
     * true|".
     */
    private static String cards(String token) throws Exception {
        JSONArray all = TestBackend.ok("GET", "/charges/methods", token).getJSONArray("_data");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < all.length(); i++)
            s.append(all.getJSONObject(i).getJSONObject("extra_data").getString("last4")).append(' ')
                    .append(all.getJSONObject(i).getBoolean("is_default")).append('|');
        return s.toString();
    }

    /** Garage types, amenities and currencies, as the splash screen's services fill them. */
    private void loadReferenceData() {
        // The three services fill the local tables of types, amenities and currencies, and the
        // wait ends once all three are present.
        app.startService(new Intent(app, GlobalVariablesPullService.class));
        app.startService(new Intent(app, AmenitiesPullService.class));
        app.startService(new Intent(app, CurrenciesPullService.class));
        TestBackend.runStartedServices();
        TestBackend.waitFor("reference data", () -> Amenity.getAll().size() > 0 && Currency.getAll().size() > 0
                && new DatabaseHandler(app).getGlobalVariableByName("garage_types") != null);
    }

    /** The renter (a new one for null) with a payment method: {token, method id}. */
    private static String[] renter(String token) throws Exception {
        // With a null token a new renter is registered; either way a charge method is added and
        // its id returned in slot 1.
        token = token != null ? token : TestBackend.register("renter", "en").getString("accesstoken");
        return new String[]{token, TestBackend.ok("POST", "/charges/methods", token, "ctype", "PAYPAL", "nonce", "paypal-nonce",
                "country", "US", "extra_data", "{\"email\":\"r@example.com\"}").getJSONObject("_data").getString("id")};
    }

    /** /budgets with the fields Book_Now sends for a typed plate (wall times at the space; a null end is left out). */
    private static JSONObject budget(String[] renter, String garage, String period, String start, String end, String... more) throws Exception {
        // The plate and vehicle size are fixed; a null end leaves end_time out, as the monthly
        // quote needs.
        return TestBackend.call("POST", "/budgets", renter[0], "en", join(new String[]{"garage", garage, "charge_method", renter[1],
                "vplate", "ABC123", "vtype", "SMALL", "period", period, "start_time", start, "timezone", "America/Los_Angeles"},
                join(end == null ? new String[0] : new String[]{"end_time", end}, more)));
    }

    /** The price, or the refusal's status and message. */
    private static String quote(String[] renter, String garage, String period, String start, String end, String... more) throws Exception {
        JSONObject q = budget(renter, garage, period, start, end, more);
        // A non-200 answer becomes "status message", e.g. "400 The space is closed at the times
        // you chose"; a 200 answer yields just the price.
        return q.getInt("_status") != 200 ? q.getInt("_status") + " " + q.getString("_message") : q.getJSONObject("_data").getString("price");
    }

    private static void book(String[] renter, String garage, String start, String end) throws Exception {
        // A booking is a quote followed by accepting it under the same renter token.
        String id = budget(renter, garage, "HOURLY", start, end).getJSONObject("_data").getString("id");
        TestBackend.ok("POST", "/budgets/" + id + "/accept", renter[0]);
    }

    /** /garages/search as MainActivity asks it: around the point, tomorrow 10-12 h, within maxdst miles, with the filters. */
    private static JSONArray search(String maxdst, String... filters) throws Exception {
        // Fixed point and times, tomorrow 10 to 12 h; only the distance and the extra filters
        // change between calls.
        return TestBackend.ok("GET", "/garages/search", null, join(new String[]{"latlon", "41.9700,-87.6600", "period", "HOURLY",
                "start_time", wall(1, 10), "end_time", wall(1, 12), "maxdst", maxdst}, filters)).getJSONArray("_data");
    }

    /** Ours (named a, b, c, far) among the answer's spaces or ids, in its order; spaces with cal_av and res_av. */
    private static String mine(JSONArray answer, String[] ours) throws Exception {
        String[] names = {"a", "b", "c", "far"};
        StringBuilder found = new StringBuilder();
        for (int i = 0; i < answer.length(); i++) {
            JSONObject item = answer.optJSONObject(i);
            int at = Arrays.asList(ours).indexOf(item != null ? item.getString("id") : answer.getString(i));
            if (at >= 0)
                found.append(found.length() > 0 ? " " : "").append(names[at])
                        .append(item != null ? ":" + item.getBoolean("cal_av") + " " + item.getBoolean("res_av") : "");
        }
        return found.toString();
    }

    /**
     * Builds the screen from the intent that from started last, so it opens as the app opened it.
     */
    private static <T extends android.app.Activity> T next(Class<T> screen, android.app.Activity from) {
        return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a layout pass run (it waits for the next frame). */
    private static void frame() {
        // Moving the clock 100 ms forward lets frame-timed work such as layout run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static MyDate day(String wall) {
        // MyDate takes year, a one-based month and day, read from wall's dd/MM/yyyy text.
        return new MyDate(Integer.parseInt(wall.substring(6, 10)), Integer.parseInt(wall.substring(3, 5)), Integer.parseInt(wall.substring(0, 2)));
    }

    private static String wall(int days, int hour) {
        // Counts days from today in the spaces' zone; the hour is fixed, so wall(1, 10) is
        // tomorrow at 10:00:00 in that zone.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
        c.add(Calendar.DAY_OF_MONTH, days);
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        f.setTimeZone(c.getTimeZone());
        return f.format(c.getTime()) + String.format(Locale.US, " %02d:00:00", hour);
    }
}
