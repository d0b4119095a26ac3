/*
 * Drives the owner's screens under Robolectric against a backend that is started once for the
 * class, and checks each result twice: once on screen and once in the JSON the backend stores,
 * read through ok or call. setUp registers a fresh owner and writes that owner's session into
 * AppPreferences. Each test then builds activities, clicks views and uses waitFor to poll until
 * asynchronous answers show. Helpers find dialogs either as the latest ShadowDialog or by fragment
 * tag after idling the main looper. The fields token and garage are shared by the helpers, so
 * garage must be set before open, assertRefused, stored, rule, value or price run.
 */
package com.mitetro.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.iangclifton.android.floatlabel.FloatLabel;
import com.mitetro.Beans.Amenity;
import com.mitetro.Beans.Currency;
import com.mitetro.Beans.GlobalVariables;
import com.mitetro.R;
import com.mitetro.SQLite.DatabaseHandler;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import static com.mitetro.TestBackend.ok;
import static com.mitetro.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The owner's listings, from "My spaces" to special prices, the owner's tabs, and the rules of restrictions and prices. */
@RunWith(RobolectricTestRunner.class)
public class OwnerListingsTest {

    /**
     * The Robolectric application; setUp takes it again before each test.
     */
    private Application app;
    /**
     * Stands in for what Login stores: signIn and some tests write the session and profile keys
     * here directly.
     */
    private AppPreferences preferences;
    /**
     * Access token of the current owner; the wizard test replaces it after signing in again, so
     * later calls through ok act as that new owner.
     */
    private String token;
    /**
     * Id of the space the restriction and price helpers address; null until a test sets it, and
     * "missing" in one test so that loading fails.
     */
    private String garage;

    /**
     * Runs once before all tests, which is why the method is static.
     */
    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Before
    public void setUp() throws Exception {
        // Every test gets its own application, preferences and newly registered owner, so "the
        // first row" or "the first space" the tests read is their own.
        app = RuntimeEnvironment.getApplication();
        preferences = new AppPreferences(app);
        token = signIn();
    }

    @Test
    public void mySpacesPublishesDeactivatesAndDeletesASpace() throws Exception {
        String id = newSpace("1 Spot St");
        AccountOwner owner = mySpaces();
        ListView list = (ListView) owner.findViewById(R.id.lstMyListings);
        // The row reads "address|status" (see firstRow); waitFor polls because the list fills
        // asynchronously.
        waitFor("my spaces", () -> firstRow(list).equals("1 Spot St|Not published"));

        // Without a payout method the space waits for one, and PayoutList opens.
        list.getChildAt(0).performClick();
        // Tapping the row opens a dialog whose option is found by its visible label, so the label
        // comes from the app's strings, as the running locale shows it.
        clickInDialog(app.getString(R.string.menu_publish));
        waitFor("pending payment", () -> firstRow(list).endsWith("Waiting for a payout method"));
        // getNextStartedActivity takes the most recent started intent off the shadow's queue; only
        // its target class is checked.
        assertEquals(PayoutList.class.getName(), shadowOf(owner).getNextStartedActivity().getComponent().getClassName());

        // Adds the payout method through the backend rather than through PayoutList; the next
        // publish then goes through.
        payout();
        list.getChildAt(0).performClick();
        clickInDialog(app.getString(R.string.menu_publish));
        waitFor("published", () -> firstRow(list).endsWith("Published"));
        // On the backend, "Published" on screen corresponds to status ENABLED.
        assertEquals("ENABLED", ok("GET", "/garages/" + id, token).getJSONObject("_data").getString("status"));
        list.getChildAt(0).performClick();
        clickInDialog(app.getString(R.string.menu_deactivate));
        waitFor("deactivated", () -> firstRow(list).endsWith("Not published"));
        // Delete is offered on a long press, not in the tap menu.
        list.getChildAt(0).performLongClick();
        clickInDialog(app.getString(R.string.action_delete));
        waitFor("deleted", () -> list.getAdapter().getCount() == 0);
        // call rather than ok, because the answer expected is a failure, read from _status.
        assertEquals(404, TestBackend.call("GET", "/garages/" + id, token, "en").getInt("_status"));
    }

    @Test
    public void theWizardSavesEachStepAndAnEditedListingLoadsBackIntoEveryStep() throws Exception {
        // The spinner of space types and the amenities list need the reference data stored
        // locally.
        loadReferenceData();
        // Same Berkeley point that newSpace uses.
        preferences.setString("MyLatitude", "37.8716");
        preferences.setString("MyLongitude", "-122.2727");
        // setup() takes the activity through create, start and resume, so its views and pager
        // exist.
        GarageStepCrud wizard = Robolectric.buildActivity(GarageStepCrud.class, new Intent(app, GarageStepCrud.class)).setup().get();
        // Signed out, Next opens Login; back from it signed in, the step creates the space and goes on.
        preferences.logout();
        // With the session logged out, Next starts Login for a result instead of moving on.
        wizard.findViewById(R.id.next_button).performClick();
        Intent login = shadowOf(wizard).getNextStartedActivityForResult().intent;
        // A new owner signs in here and token is replaced, so the space the step creates belongs
        // to this owner.
        token = signIn();
        shadowOf(wizard).receiveResult(login, Activity.RESULT_OK, null);
        // Waits for both the page and wizard.garage, because the step creates the space on the
        // backend before it moves on.
        waitFor("page 1", () -> wizard.pager.getCurrentItem() == 1 && wizard.garage != null);
        View basic = wizard.basicInfo.getView();
        field(basic, R.id.etAddress).setText("2 Wizard Way");
        field(basic, R.id.etDescription).setText("Gated");
        ((CheckBox) basic.findViewById(R.id.chkPriceHourly)).setChecked(true);
        field(basic, R.id.etPrice).setText("6");
        field(basic, R.id.etNumSpaces).setText("2");
        ((Spinner) basic.findViewById(R.id.spGaragesType)).setSelection(1);
        // Pages are counted from 0: the basic info step is page 1, availability page 2, amenities
        // page 3, and page 4 is the last.
        next(wizard, 2);
        View availability = wizard.availability.getView();
        // 0 days 2 hours is stored as min_reserv 120, and 1 day 0 hours as max_reserv 1440 (24 ×
        // 60), as the assertion below shows; durations are kept in minutes.
        pickDuration(availability, R.id.btnMinTime, 0, 2);
        ((CheckBox) availability.findViewById(R.id.chkMaxTime)).setChecked(true);
        pickDuration(availability, R.id.btnMaxTime, 1, 0);
        next(wizard, 3);
        // row also builds views the list hasn't laid out, so "Covered" is found even when it is
        // out of sight.
        row((ListView) wizard.amenities.getView().findViewById(R.id.amenities_list), "Covered").performClick();
        next(wizard, 4);
        // On page 4, Next starts GarageStepsFinish instead of paging.
        wizard.findViewById(R.id.next_button).performClick();
        assertEquals(GarageStepsFinish.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        JSONObject g = ok("GET", "/garages/" + wizard.garage.getId(), token).getJSONObject("_data");
        // Shows how the form's values are stored: price "6" as "6.00", the hourly box as
        // enabled_hourly true, spinner item 1 as PARKLOT, and the ticked amenity as "COVERED" in
        // extra_data.
        assertEquals("2 Wizard Way|Gated|6.00|true|2|PARKLOT|120|1440|[\"COVERED\"]", g.getString("address") + "|"
                + g.getString("description") + "|" + g.getString("price_wofee_hourly") + "|" + g.getBoolean("enabled_hourly")
                + "|" + g.getInt("numspaces") + "|" + g.getString("type") + "|" + g.getInt("min_reserv") + "|"
                + g.getInt("max_reserv") + "|" + g.getJSONObject("extra_data").getJSONArray("amenities"));

        // Edited from My spaces: loaded, the wizard presses Next by itself half a second later.
        GarageStepCrud edit = Robolectric.buildActivity(GarageStepCrud.class,
                new Intent(app, GarageStepCrud.class).putExtra("garage_id", g.getString("id"))).setup().get();
        // Each poll moves the main looper's clock 100 ms; Robolectric's clock doesn't advance on
        // its own, so without this the delayed Next would never run.
        waitFor("the listing loaded", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return edit.pager.getCurrentItem() == 1;
        });
        basic = edit.basicInfo.getView();
        // With no number of spaces, Next keeps the page.
        field(basic, R.id.etNumSpaces).setText("");
        // The check is immediate: the refusal happens synchronously within the click.
        edit.findViewById(R.id.next_button).performClick();
        assertEquals(1, edit.pager.getCurrentItem());
        // Restored so that the next call to next can leave the page.
        field(basic, R.id.etNumSpaces).setText("2");
        // Loaded back: the price keeps two decimals, the daily box stays unticked because only the
        // hourly price was set, and the type shows as its label, not as PARKLOT.
        assertEquals("2 Wizard Way|6.00|false|Parking lot", field(basic, R.id.etAddress).getText() + "|" + field(basic, R.id.etPrice).getText()
                + "|" + ((CheckBox) basic.findViewById(R.id.chkPriceDaily)).isChecked() + "|"
                + ((Spinner) basic.findViewById(R.id.spGaragesType)).getSelectedItem());
        next(edit, 2);
        availability = edit.availability.getView();
        // The minutes are shown split into days, hours and minutes: 120 becomes 0d 2h 0m, and 1440
        // becomes 1d 0h 0m.
        assertEquals("Min: 0d - 2h - 0m|Max: 1d - 0h - 0m", field(availability, R.id.txtMinTime).getText() + "|"
                + field(availability, R.id.txtMaxTime).getText());
        next(edit, 3);
        View covered = row((ListView) edit.amenities.getView().findViewById(R.id.amenities_list), "Covered");
        // The amenity's box is ticked from the stored extra_data.
        assertTrue(((CheckBox) covered.findViewById(R.id.cbItem)).isChecked());

        // Parking lots no longer offered here: a listing edited in another field keeps its kind.
        DatabaseHandler db = new DatabaseHandler(app);
        // garage_types holds a JSON array of kinds, each with an id and an enabled flag.
        GlobalVariables types = db.getGlobalVariableByName("garage_types");
        JSONArray kinds = new JSONArray(types.getValue());
        for (int i = 0; i < kinds.length(); i++)
            if (kinds.getJSONObject(i).getString("id").equals("PARKLOT"))
                kinds.getJSONObject(i).put("enabled", false);
        types.setValue(kinds.toString());
        // Stored again under the same name, so the next wizard reads the changed list.
        db.addGlobalVariable(types);
        // A third wizard is opened on the same listing, this time with PARKLOT no longer enabled.
        GarageStepCrud later = Robolectric.buildActivity(GarageStepCrud.class,
                new Intent(app, GarageStepCrud.class).putExtra("garage_id", g.getString("id"))).setup().get();
        waitFor("the listing loaded again", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return later.pager.getCurrentItem() == 1;
        });
        field(later.basicInfo.getView(), R.id.etDescription).setText("Gated, lit");
        // Moving to page 2 is what sends the basic step, so the backend can be read right after.
        next(later, 2);
        JSONObject kept = ok("GET", "/garages/" + g.getString("id"), token).getJSONObject("_data");
        // The description changed, yet the type stays PARKLOT even though the spinner no longer
        // offers it.
        assertEquals("Gated, lit|PARKLOT", kept.getString("description") + "|" + kept.getString("type"));
    }

    @Test
    public void quickAddPublishesASpaceAtThePlaceLookedUp() throws Exception {
        // With a payout method in place, the quick add can publish at once.
        payout();
        // The currency spinner and the currency check depend on the stored currencies.
        loadReferenceData();
        AccountOwner owner = mySpaces();
        ListView drawer = (ListView) owner.findViewById(R.id.drawer_list);
        // Drawer item 1 opens the quick add dialog; the arguments are the row view, position 1 and
        // id 1.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        waitFor("the quick add dialog", () -> owner.getSupportFragmentManager().findFragmentByTag("dialog_very_quickly_add") != null);
        // The fragment's dialog is a MaterialDialog, and the form is its custom view.
        View form = ((MaterialDialog) ((DialogFragment) owner.getSupportFragmentManager()
                .findFragmentByTag("dialog_very_quickly_add")).getDialog()).getCustomView();

        // The place look-up answers from the backend's gazetteer; the place's country gives the currencies.
        AutoCompleteTextView place = (AutoCompleteTextView) form.findViewById(R.id.txtPlace);
        // Focused and typed as a user would; the look-up fills the adapter asynchronously, hence
        // the wait on its count.
        place.requestFocus();
        place.setText("Ciudad de");
        waitFor("the places found", () -> place.getAdapter().getCount() > 0);
        place.showDropDown();
        // The suggestions open in a popup outside the form, reached through the application
        // shadow's latest ListPopupWindow.
        ListView suggestions = shadowOf(app).getLatestListPopupWindow().getListView();
        waitFor("the suggestions shown", () -> suggestions.getChildCount() > 0);
        // Chooses the first place found; the field then holds that place's text, which is checked
        // later as the address.
        suggestions.performItemClick(suggestions.getChildAt(0), 0, suggestions.getItemIdAtPosition(0));
        Spinner currency = (Spinner) form.findViewById(R.id.spCurrency);
        // Polled until "MXN" shows, because the currencies follow the chosen place.
        waitFor("the place's currency", () -> "MXN".equals(currency.getSelectedItem()));
        ((EditText) form.findViewById(R.id.etPrice)).setText("25");
        form.findViewById(R.id.btnPublish).performClick();

        // Success is shown as an AlertDialog; its positive button leads on to RootActivity.
        waitFor("published", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RootActivity.class.getName(), shadowOf(owner).getNextStartedActivity().getComponent().getClassName());
        // Index 0 is the only space, since this owner is new.
        JSONObject g = ok("GET", "/garages", token).getJSONArray("_data").getJSONObject(0);
        assertEquals(place.getText().toString() + "|ENABLED|MXN|25.00", g.getString("address") + "|" + g.getString("status")
                + "|" + g.getString("currency") + "|" + g.getString("price_wofee_hourly"));
        // Published, it is what drivers find around the place.
        JSONArray found = ok("GET", "/garages/search", null, "latlon", g.getString("latitude") + "," + g.getString("longitude"),
                "maxdst", "1").getJSONArray("_data");
        assertTrue(found.toString().contains(g.getString("id")));
    }

    @Test
    public void aPhotoIsUploadedInThreeSizesAndShown() throws Exception {
        String id = newSpace("3 Photo Pl");
        // Opens the gallery through the finish checklist, the way an owner would reach it.
        GaragePhotoGallery gallery = fromChecklist(id, R.string.garage_finish_photos, GaragePhotoGallery.class);
        GridView grid = (GridView) gallery.findViewById(R.id.gridView);
        // The grid's adapter is set only once the gallery has loaded.
        waitFor("the gallery", () -> grid.getAdapter() != null);

        gallery.findViewById(R.id.btnAddPhoto).performClick();
        Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
        // Adding a photo asks for a picked item through ACTION_PICK, started for a result.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo()));
        // Waits for both the adapter's item and its laid-out view.
        waitFor("the photo shown", () -> grid.getAdapter().getCount() == 1 && grid.getChildCount() == 1);
        JSONObject image = ok("GET", "/garages/" + id, token).getJSONObject("_data").getJSONArray("images").getJSONObject(0);
        // A set of the three URLs has size 3 only if large, mid and small are all different.
        assertEquals(3, new HashSet<>(Arrays.asList(image.getString("large"), image.getString("mid"), image.getString("small"))).size());
    }

    @Test
    public void closedPeriodsAndOpeningRulesAreAddedEditedAndSwitched() throws Exception {
        // The closed periods of a space that isn't there don't load, and the reload view shows.
        garage = "missing";
        // No space has the id "missing", so the load fails and the error container becomes
        // visible.
        RestrictionsCloseList refused = open(RestrictionsCloseList.class);
        waitFor("the reload view", () -> refused.findViewById(R.id.error_container).getVisibility() == View.VISIBLE);
        garage = newSpace("5 Calendar Ct");
        RestrictionsCloseList closed = open(RestrictionsCloseList.class);
        // Adds a closed period with the dialog's default dates, accepted unchanged.
        apply(add(closed, "Calendar"));
        onlyRow(closed).performClick();
        // The default end is the end of today, 23:59:59; this is the first rule stored, index 0.
        assertEquals(day(0) + " 23:59:59", value(0).getString("end"));

        // Tapping a row opens its edit dialog under the tag "Calendar".
        Dialog edit = dialog(closed, "Calendar");
        edit.findViewById(R.id.btnDate2).performClick();
        // btnDate2 sets the end, here tomorrow at 18:30; closed periods store it with 59 seconds,
        // as "18:30:59".
        pickDateTime(1, 18, 30);
        apply(edit);
        waitFor("the period edited", () -> value(0).getString("end").equals(day(1) + " 18:30:59"));
        // The row's switch changes the stored enabled flag directly, with no dialog.
        onlyRow(closed).findViewById(R.id.swActive).performClick();
        waitFor("the period switched off", () -> !rule(0).getBoolean("enabled"));

        // Same space, so the opening rule is stored after the closed period, at index 1.
        RestrictionsOpenList open = open(RestrictionsOpenList.class);
        Dialog add = add(open, "Calendar");
        add.findViewById(R.id.swLun).performClick();
        // swLun and swMar select the days stored as "MON" and "TUE".
        add.findViewById(R.id.swMar).performClick();
        apply(add);
        onlyRow(open).performClick();
        assertEquals("[\"MON\",\"TUE\"]", value(1).getJSONArray("days").toString());
        edit = dialog(open, "Calendar");
        edit.findViewById(R.id.btnDate1).performClick();
        // btnDate1 sets the start, stored as time_starts[0] "08:00:00".
        pickTime(8, 0);
        apply(edit);
        waitFor("the opening edited", () -> value(1).getJSONArray("time_starts").getString(0).equals("08:00:00"));
        onlyRow(open).findViewById(R.id.swActive).performClick();
        waitFor("the opening switched off", () -> !rule(1).getBoolean("enabled"));
    }

    @Test
    public void specialPricesAreAddedEditedAndSwitched() throws Exception {
        // These fields are appended after newSpace's Berkeley defaults in the list sent.
        garage = newSpace("5 Calendar Ct", "latitude", "19.4326", "longitude", "-99.1332"); // in Mexico City: priced in MXN
        ListingCustomPriceList prices = fromChecklist(garage, R.string.garage_finish_special_prices, ListingCustomPriceList.class);
        // The add dialog has its own tag, "CustomPrice", while the edit dialog reuses "Calendar".
        Dialog add = add(prices, "CustomPrice");
        ((EditText) add.findViewById(R.id.etCustomPrice)).setText("12");
        add.findViewById(R.id.btnDate2).performClick();
        // An end two days ahead at 20:00; special prices store it as "20:00:00", without the 59
        // seconds closed periods get.
        pickDateTime(2, 20, 0);
        apply(add);
        onlyRow(prices).performClick();
        // Shown as currency code and price with two decimals.
        assertTrue(TestBackend.visibleTexts(prices).contains("MXN:12.00"));
        Dialog edit = dialog(prices, "Calendar");
        ((EditText) edit.findViewById(R.id.etCustomPrice)).setText("15");
        apply(edit);
        // price() is fetched anew for each check, so both conditions read the current state.
        waitFor("the price edited", () -> price().getString("price").equals("MXN:15.00")
                && price().getString("end").equals(day(2) + " 20:00:00"));
        onlyRow(prices).findViewById(R.id.swActive).performClick();
        waitFor("the price switched off", () -> !price().getBoolean("enabled"));
    }

    @Test
    public void rulesAndPricesAreCheckedAsTheCalendarDialogsSendThem() throws Exception {
        garage = newSpace("5 Calendar Ct");
        // The opening dialog keeps itself open on equal times and sends nothing.
        Dialog add = add(open(RestrictionsOpenList.class), "Calendar");
        add.findViewById(R.id.btnDate2).performClick();
        // With the end set to 00:00 the two times are equal, as the toast shows, so the start
        // defaults to 00:00 as well.
        pickTime(0, 0);
        apply(add);
        assertEquals(app.getString(R.string.error_equal_times), ShadowToast.getTextOfLatestToast());
        // The dialog stays open, and nothing is sent.
        assertTrue(add.isShowing());

        // What the server refuses of what the dialogs send: a closed period or special price ending
        // before it starts, a special price in another currency than the space's.
        String a = "02/01/2030 10:00:00", b = "01/01/2030 10:00:00";
        // Sent as a closed period: type DATETIME with allow 0, the dates going into the detail's
        // values.
        assertRefused("restrictions", "The end must be after the start", "detail",
                "{\"values\":[{\"start\":\"" + a + "\",\"end\":\"" + b + "\"}]}", "allow", "0", "type", "DATETIME");
        assertRefused("special_prices", "The end must be after the start", "start", a, "end", b, "price", "USD:9");
        // Here the dates are in order, so only the currency, EUR, can be the reason for refusal.
        assertRefused("special_prices", "currency", "start", b, "end", a, "price", "EUR:9");
    }

    @Test
    public void theOwnersProfileAndReviewsTabsShowTheAccountAndItsReviews() throws Exception {
        payout();
        // Created already published as a parking lot, so a driver can book it.
        String space = newSpace("4 Review Rd", "type", "PARKLOT", "status", "ENABLED");
        String driver = TestBackend.register("driver", "en").getString("accesstoken");
        // The driver needs a charge method before a quote can be accepted.
        ok("POST", "/charges/methods", driver, "ctype", "PAYPAL", "nonce", "n", "country", "US", "extra_data", "{\"email\":\"d@example.com\"}");
        // Times are written as Los Angeles wall-clock time, with the seconds always 00.
        SimpleDateFormat wall = new SimpleDateFormat("dd/MM/yyyy HH:mm:00", Locale.US);
        wall.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
        // Rounds down to a quarter hour (900000 ms); for example, 10:07:30 becomes 10:00:00.
        long now = System.currentTimeMillis() / 900000 * 900000;
        // A one-hour hourly quote: 3600000 ms after the start.
        String quote = ok("POST", "/budgets", driver, "garage", space, "period", "HOURLY", "start_time", wall.format(now),
                "end_time", wall.format(now + 3600000), "timezone", "America/Los_Angeles", "vplate", "REV1", "vtype", "1")
                .getJSONObject("_data").getString("id");
        ok("POST", "/budgets/" + quote + "/accept", driver);
        // The review is addressed to the owner's account id, so it shows on the owner's reviews
        // tab.
        ok("POST", "/comments", driver, "user", preferences.getString("ACCOUNT_ID"), "rating", "5", "text", "Easy to find");

        AccountOwner owner = mySpaces();
        ViewPager pager = (ViewPager) owner.findViewById(R.id.viewpager);
        // Tab 1 is the profile, tab 2 the reviews.
        pager.setCurrentItem(1);
        waitFor("the profile", () -> TestBackend.visibleTexts(owner).containsAll(Arrays.asList(
                preferences.getString("ACCOUNT_FULL_NAME"), preferences.getString("ACCOUNT_EMAIL"))));
        // Back from editing the account (AccountEdit stores it and answers "update"), the profile shows it.
        owner.findViewById(R.id.btnEditAccount).performClick();
        // Stands in for what AccountEdit stores before answering.
        preferences.setString("ACCOUNT_FULL_NAME", "Renamed Owner");
        shadowOf(owner).receiveResult(shadowOf(owner).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("Status", "update"));
        // Read straight away: handling the "update" result refreshes the profile synchronously.
        assertTrue(TestBackend.visibleTexts(owner).contains("Renamed Owner"));
        pager.setCurrentItem(2);
        waitFor("the reviews", () -> TestBackend.visibleTexts(owner).contains("Easy to find"));

        // Left while the reviews load, the screen takes the late answer without failing.
        ActivityController<AccountOwner> again = Robolectric.buildActivity(AccountOwner.class, owner.getIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) again.get().findViewById(R.id.viewpager)).setCurrentItem(2);
        // The dialog shown while the reviews load.
        Dialog loading = ShadowDialog.getLatestDialog();
        // The screen is torn down before the answer arrives; the test passes if the late answer
        // closes the dialog without an exception.
        again.pause().stop().destroy();
        waitFor("the late answer", () -> !loading.isShowing());
    }

    /** A payout method for the owner (kept, approved at once): his spaces can be published. */
    private void payout() throws Exception {
        // Adds the method straight through the backend, with no payout screen involved.
        ok("POST", "/payments/methods", token, "ptype", "PAYPAL", "country", "US", "extra_data", "{\"email\":\"o@example.com\"}");
    }

    /** A new owner's session, kept as Login keeps it; answers its token. */
    private String signIn() throws Exception {
        JSONObject owner = TestBackend.register("owner", "en");
        preferences.setString("TOKEN", owner.getString("accesstoken"));
        preferences.setString("ACCOUNT_ID", owner.getString("user"));
        preferences.setString("ACCOUNT_FULL_NAME", owner.getString("first_name") + " " + owner.getString("last_name"));
        preferences.setString("ACCOUNT_EMAIL", owner.getString("email"));
        // The remaining profile keys are set empty, as they are for a new account.
        for (String key : new String[]{"DESCRIPTION", "ADDRESS", "LOCATION", "PHONE"})
            preferences.setString("ACCOUNT_" + key, "");
        return owner.getString("accesstoken");
    }

    /** A space in Berkeley with an hourly price, not published unless the fields say so. */
    private String newSpace(String address, String... more) throws Exception {
        // copyOf pads the 10 defaults with nulls to the full length, and arraycopy fills the
        // padding with the extra pairs; for example, two extra pairs give 14 entries. The extras
        // must come in key/value pairs.
        String[] all = Arrays.copyOf(new String[]{"latitude", "37.8716", "longitude", "-122.2727", "address", address,
                "price_wofee_hourly", "4", "enabled_hourly", "1"}, 10 + more.length);
        System.arraycopy(more, 0, all, 10, more.length);
        return ok("POST", "/garages", token, all).getJSONObject("_data").getString("id");
    }

    /** "My spaces", opened as StartScreen opens it for a signed-in owner. */
    private static AccountOwner mySpaces() {
        StartScreen start = Robolectric.buildActivity(StartScreen.class).setup().get();
        start.findViewById(R.id.btnSpace).performClick();
        // The intent that StartScreen's button starts is the one AccountOwner is built with.
        return Robolectric.buildActivity(AccountOwner.class, shadowOf(start).getNextStartedActivity()).setup().get();
    }

    /** The screen that the row of the wizard's last screen (GarageStepsFinish) opens for the space. */
    private <T extends Activity> T fromChecklist(String id, int row, Class<T> screen) {
        GarageStepsFinish finish = Robolectric.buildActivity(GarageStepsFinish.class,
                new Intent(app, GarageStepsFinish.class).putExtra("garage_id", id)).setup().get();
        ListView steps = (ListView) finish.findViewById(R.id.list);
        // The checklist rows appear only once the space has loaded.
        waitFor("the checklist", () -> steps.getChildCount() > 0);
        // Rows are found by their label, taken from the app's strings.
        row(steps, app.getString(row)).performClick();
        // The row starts the screen for a result; the screen is built from that same intent.
        return Robolectric.buildActivity(screen, shadowOf(finish).getNextStartedActivityForResult().intent).setup().get();
    }

    /** A picture in the device's storage, as the gallery hands it over. */
    private Uri photo() throws Exception {
        File f = new File(app.getCacheDir(), "space.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A 1000 × 750 JPEG at quality 90, written to the cache directory.
            Bitmap.createBitmap(1000, 750, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(f);
    }

    /** Runs the start-up services that fill the local reference data, as the splash screen starts them. */
    private void loadReferenceData() {
        for (Class<?> service : new Class<?>[]{GlobalVariablesPullService.class, CurrenciesPullService.class, AmenitiesPullService.class})
            app.startService(new Intent(app, service));
        // Started services don't run under Robolectric unless they are driven; runStartedServices
        // runs them.
        TestBackend.runStartedServices();
        DatabaseHandler db = new DatabaseHandler(app);
        // Waits until all three kinds of reference data are stored.
        waitFor("reference data", () -> db.getGlobalVariableByName("garage_types") != null
                && Currency.getByCountry("US") != null && Amenity.getAll().size() > 0);
    }

    /** The text field (a FloatLabel's own) with the id. */
    private static TextView field(View root, int id) {
        View v = root.findViewById(id);
        // A FloatLabel wraps its EditText, so its text is read from the EditText inside.
        return v instanceof FloatLabel ? ((FloatLabel) v).getEditText() : (TextView) v;
    }

    private static void next(GarageStepCrud wizard, int page) {
        wizard.findViewById(R.id.next_button).performClick();
        // Waits for the step to be saved and the pager to move, which happens asynchronously.
        waitFor("page " + page, () -> wizard.pager.getCurrentItem() == page);
    }

    /** Sets days and hours in the availability step's time picker. */
    private static void pickDuration(View step, int button, int days, int hours) {
        step.findViewById(button).performClick();
        // The picker opens as a MaterialDialog with three NumberPickers; minutes are always set to
        // 0 here.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        View pickers = dialog.getCustomView();
        ((NumberPicker) pickers.findViewById(R.id.pickDay)).setValue(days);
        ((NumberPicker) pickers.findViewById(R.id.pickHours)).setValue(hours);
        ((NumberPicker) pickers.findViewById(R.id.pickMinutes)).setValue(0);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** "title|status" of the list's first row. */
    private static String firstRow(ListView list) {
        View row = list.getChildAt(0);
        // Returns "" while the list has no row, so waitFor can poll before the data arrives.
        return row == null ? "" : ((TextView) row.findViewById(R.id.TxtTitleItem)).getText() + "|"
                + ((TextView) row.findViewById(R.id.cbxAccountItem)).getText();
    }

    /** The list's row showing the text (made by its adapter when out of sight). */
    private static View row(ListView list, String text) {
        // Laid-out rows are searched first, so the one returned can be clicked in place.
        for (int i = 0; i < list.getChildCount(); i++)
            if (find(list.getChildAt(i), text) != null)
                return list.getChildAt(i);
        // Then views are built by the adapter for every item; a built view isn't attached to the
        // list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (find(row, text) != null)
                return row;
        }
        // Fails the test if no row shows the text.
        throw new AssertionError(text + " not listed");
    }

    /** Clicks what shows the text in the dialog shown last. */
    private static void clickInDialog(String text) {
        // Searches the whole window of the latest dialog, not only its content area.
        View view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertTrue(text + " not in the dialog", view != null);
        view.performClick();
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given text exactly;
     * contentEquals compares the text as a CharSequence.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Posts the fields to /garages/{garage}/{what} and expects a 400 whose message contains the
     * expected phrase; the message also labels a failure.
     */
    private void assertRefused(String what, String message, String... fields) throws Exception {
        JSONObject reply = TestBackend.call("POST", "/garages/" + garage + "/" + what, token, "en", fields);
        assertEquals(400, reply.getInt("_status"));
        assertTrue(reply.getString("_message"), reply.getString("_message").contains(message));
    }

    /**
     * The answer holds the list under the same name as the path segment.
     */
    private JSONArray stored(String what) throws Exception {
        return ok("GET", "/garages/" + garage + "/" + what, token).getJSONObject("_data").getJSONArray(what);
    }

    /**
     * Rules keep the order in which they were added: 0 is the closed period and 1 the opening rule
     * in the restrictions test.
     */
    private JSONObject rule(int i) throws Exception {
        return stored("restrictions").getJSONObject(i);
    }

    /** The first value of the i-th rule's detail. */
    private JSONObject value(int i) throws Exception {
        return rule(i).getJSONObject("detail").getJSONArray("values").getJSONObject(0);
    }

    private JSONObject price() throws Exception {
        return stored("special_prices").getJSONObject(0);
    }

    /** The date so many days from today, dd/MM/yyyy. */
    private static String day(int days) {
        // Uses the default time zone, so it matches the day the pickers choose.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(c.getTime());
    }

    /** In the date picker then the time picker just opened, chooses so many days from today at the time. */
    private static void pickDateTime(int days, int hour, int minute) {
        // Runs the click's posted work so the picker is shown first.
        shadowOf(Looper.getMainLooper()).idle();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar and DatePickerDialog both count months from 0, so the month passes through
        // unchanged.
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pickTime(hour, minute);
    }

    /** A list of the garage's, opened as the availability step opens it. */
    private <T extends FragmentActivity> T open(Class<T> list) {
        // The activity gets the space through "garage_id", so garage must already be set.
        return Robolectric.buildActivity(list, new Intent(app, list).putExtra("garage_id", garage)).setup().get();
    }

    /** In the time picker just opened, chooses the time. */
    private static void pickTime(int hour, int minute) {
        // Lets the time picker, opened after the date picker's button, show first.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The dialog the add menu item opens. */
    private static Dialog add(FragmentActivity activity, String tag) {
        // Selecting the menu item is simulated by calling the handler with a RoboMenuItem carrying
        // action_add.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        return dialog(activity, tag);
    }

    private static Dialog dialog(FragmentActivity activity, String tag) {
        // The fragment is added through a posted transaction; without idling, the tag lookup would
        // return null and the cast would throw.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Presses the positive button, the one that sends the dialog's values.
     */
    private static void apply(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The list's one row, once shown. */
    private static View onlyRow(FragmentActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Waits for exactly one item and one laid-out row, so the row returned is the one just
        // added or edited.
        waitFor("the row", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        return list.getChildAt(0);
    }
}
