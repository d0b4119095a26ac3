/*
 * Runs each start-up pull service the way the app starts it, then compares what the service stored
 * locally, or changed on the backend, with what the backend serves. Each test first reads the
 * backend's own answer, starts one service through run(), and waits until the local count matches
 * before checking the entries one by one. The badge and language tests register their own users
 * and write the TOKEN preference before the service runs.
 */
package com.mitetro.Activities;

import android.app.Application;
import android.content.Intent;

import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.Amenity;
import com.mitetro.Beans.Badge;
import com.mitetro.Beans.Currency;
import com.mitetro.Beans.GlobalVariables;
import com.mitetro.CustomClass.BadgesManager;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The start-up pull services fill the local database from the backend, or update the backend. */
@RunWith(RobolectricTestRunner.class)
public class PullServicesTest {

    private Application app;
    /**
     * Tests write TOKEN and read deviceLastLanguage through this.
     */
    private AppPreferences preferences;

    @BeforeClass
    public static void startBackend() {
        TestBackend.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = new AppPreferences(app);
    }

    /** Starts the service with the Intent SplashScreenActivity uses and runs it. */
    private void run(Class<?> service) {
        app.startService(new Intent(app.getApplicationContext(), service));
        // runStartedServices answers the services it ran. The assertion fails if this Intent did
        // not start the given service.
        assertTrue(TestBackend.runStartedServices().contains(service));
    }

    @Test
    public void globalVariablesLandInTheDatabase() throws Exception {
        // Fetched with no token.
        final JSONArray globals = TestBackend.ok("GET", "/adm/globals", null).getJSONArray("_data");
        final DatabaseHandler db = new DatabaseHandler(app);
        run(GlobalVariablesPullService.class);
        // Waits for the counts to match, then checks each variable by name.
        TestBackend.waitFor("global variables", () -> db.rowCountGlobalVariable() == globals.length());
        for (int i = 0; i < globals.length(); i++) {
            JSONObject g = globals.getJSONObject(i);
            GlobalVariables local = db.getGlobalVariableByName(g.getString("name"));
            assertEquals(g.getString("id"), local.getId());
            assertEquals(g.getString("value"), local.getValue());
            // The stored extra_data is JSON text and is compared to the backend object's
            // toString().
            assertEquals(g.getJSONObject("extra_data").toString(), local.getExtra_data());
        }
    }

    @Test
    public void currenciesLandInTheDatabase() throws Exception {
        // _data is an object keyed by country, each key holding an array of currency codes.
        final JSONObject currencies = TestBackend.ok("GET", "/currencies", null).getJSONObject("_data");
        run(CurrenciesPullService.class);
        TestBackend.waitFor("currencies", () -> Currency.getAll().size() == currencies.length());
        for (Iterator<String> it = currencies.keys(); it.hasNext(); ) {
            String country = it.next();
            JSONArray codes = currencies.getJSONArray(country);
            String[] local = Currency.getByCountry(country).getCodesArray();
            assertEquals(codes.length(), local.length);
            // The codes must match in the same order.
            for (int i = 0; i < local.length; i++)
                assertEquals(codes.getString(i), local[i]);
        }
    }

    @Test
    public void amenitiesLandInTheDatabase() throws Exception {
        final JSONArray amenities = TestBackend.ok("GET", "/garages_amenities", null).getJSONArray("_data");
        run(AmenitiesPullService.class);
        TestBackend.waitFor("amenities", () -> Amenity.getAll().size() == amenities.length());
        for (Amenity local : Amenity.getAll()) {
            // The local code is matched to the backend's id over the whole list. If ids repeated,
            // the last match would be used.
            JSONObject sent = null;
            for (int i = 0; i < amenities.length(); i++)
                if (amenities.getJSONObject(i).getString("id").equals(local.getCode()))
                    sent = amenities.getJSONObject(i);
            // A local amenity with no backend entry fails with its code as the message.
            assertNotNull(local.getCode(), sent);
            assertEquals(sent.getString("name"), local.getName());
            assertEquals(sent.getString("img"), local.getImage());
        }
    }

    @Test
    public void anOwnersBadgeForANewBookingLandsInTheDatabase() throws Exception {
        // An owner publishes a space and a renter books it: the backend posts the owner a badge.
        JSONObject owner = TestBackend.register("owner", "en");
        String ownerToken = owner.getString("accesstoken");
        TestBackend.ok("POST", "/payments/methods", ownerToken, "ptype", "PAYPAL", "country", "US",
                "extra_data", "{\"email\":\"owner@example.com\"}");
        JSONObject garage = TestBackend.ok("POST", "/garages", ownerToken, "latitude", "37.7749", "longitude", "-122.4194",
                "address", "100 Market St", "currency", "USD", "type", "PARKLOT", "price_wofee_hourly", "5",
                "enabled_hourly", "1", "status", "ENABLED").getJSONObject("_data");
        String renterToken = TestBackend.register("renter", "en").getString("accesstoken");
        TestBackend.ok("POST", "/charges/methods", renterToken, "ctype", "PAYPAL", "nonce", "nonce-1", "country", "US",
                "extra_data", "{\"email\":\"renter@example.com\"}");
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
        // The booking starts tomorrow at 10:00 in Los Angeles, with seconds kept from now. Adding
        // two hours gives the 12:00 end.
        Calendar start = Calendar.getInstance(format.getTimeZone());
        start.add(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 10);
        start.set(Calendar.MINUTE, 0);
        String from = format.format(start.getTime());
        start.add(Calendar.HOUR_OF_DAY, 2);
        JSONObject quote = TestBackend.ok("POST", "/budgets", renterToken, "garage", garage.getString("id"), "period", "HOURLY",
                "start_time", from, "end_time", format.format(start.getTime()), "vplate", "ABC123", "vtype", "1")
                .getJSONObject("_data");
        String booking = TestBackend.ok("POST", "/budgets/" + quote.getString("id") + "/accept", renterToken)
                .getJSONObject("_data").getString("id");

        preferences.setString("TOKEN", ownerToken);
        // Clears any sticky badge event left from earlier, so the wait below sees only this run's
        // event.
        EventBus.getDefault().removeStickyEvent(BadgesManager.BadgesReceivedEvent.class);
        run(BadgesPullService.class);
        // Exactly one badge, for the single booking.
        TestBackend.waitFor("badges", () -> Badge.getAll().size() == 1);
        Badge badge = Badge.getAll().get(0);
        assertEquals(owner.getString("user"), badge.getUser());
        assertEquals("OWNER_RESERVATION", badge.getBtype());
        assertEquals(booking, badge.getBtype_id());
        // extra_data holds the booking id under RESERVATION.
        assertEquals(booking, new JSONObject(badge.getExtra_data()).getString("RESERVATION"));
        TestBackend.waitFor("badges event", () -> EventBus.getDefault()
                .getStickyEvent(BadgesManager.BadgesReceivedEvent.class).getBadges().size() == 1);
    }

    @Test
    public void theDeviceLanguageReachesTheAccount() throws Exception {
        final String device = ApplicationFleck.getDeviceLanguage();
        // The account language always differs from the device's: fr on an es device, es otherwise.
        // A later match can therefore only come from the update.
        JSONObject user = TestBackend.register("lang", device.equals("es") ? "fr" : "es");
        final String token = user.getString("accesstoken");
        preferences.setString("TOKEN", token);
        run(UserUpdateService.class);
        // Waits until the backend account and the deviceLastLanguage preference both hold the
        // device language.
        TestBackend.waitFor("language update", () ->
                TestBackend.ok("GET", "/authapi/users", token).getJSONObject("_data").getString("language").equals(device)
                        && device.equals(preferences.getString("deviceLastLanguage")));
    }
}
