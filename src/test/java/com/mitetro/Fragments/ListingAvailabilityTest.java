/*
 * Stores two global variables through DatabaseHandler: a minimum and a maximum reservation length
 * in minutes, each with a regional override in its extra_data. It then loads garages from several
 * regions into a GarageStepAvailability fragment and checks validateAvailability against those
 * limits. The fragment is committed to a real FragmentActivity first, so it is attached when
 * valid() drives it.
 */
package com.mitetro.Fragments;

import android.support.v4.app.FragmentActivity;

import com.mitetro.Beans.GaragesDetails;
import com.mitetro.Beans.GlobalVariables;
import com.mitetro.SQLite.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The availability step holds a listing's booking times to the regional limits of the global variables. */
@RunWith(RobolectricTestRunner.class)
public class ListingAvailabilityTest {

    @Test
    public void availabilityIsHeldToTheRegionalGlobalLimits() {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        // The plain minimum is 60 minutes, with 30 for the state NY under US.
        global(db, "1", "minimum_reservation_minutes", "60", "{\"regional\":{\"US\":{\"NY\":{\"_default\":\"30\"}}}}");
        // The plain maximum is 2880 minutes, with 1440 as the default for the whole US.
        global(db, "2", "maximum_reservation_minutes", "2880", "{\"regional\":{\"US\":{\"_default\":\"1440\"}}}");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        GarageStepAvailability step = new GarageStepAvailability();
        // commitNow adds the fragment synchronously, so it is attached before the first
        // setAvailabilityInfo call.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, step).commitNow();

        assertTrue(valid(step, "US", "NY", 30, 0));    // New York's own minimum; no maximum asked
        // 20 is below New York's 30.
        assertFalse(valid(step, "US", "NY", 20, 0));
        assertFalse(valid(step, "US", "CA", 45, 0));   // elsewhere the plain minimum, 60
        assertTrue(valid(step, "US", "CA", 60, 1440)); // the country's maximum
        // 1500 is within the plain 2880 but over the US limit of 1440.
        assertFalse(valid(step, "US", "CA", 60, 1500));
        assertTrue(valid(step, "MX", "CDMX", 60, 2880)); // the plain maximum
        // 2900 exceeds the plain maximum of 2880.
        assertFalse(valid(step, "MX", "CDMX", 60, 2900));
    }

    private static void global(DatabaseHandler db, String id, String name, String value, String extra) {
        GlobalVariables var = new GlobalVariables();
        var.setId(id);
        var.setName(name);
        var.setValue(value);
        var.setExtra_data(extra);
        db.addGlobalVariable(var);
    }

    /** Loads a garage's stored times into the step and validates them, as Next does. */
    private static boolean valid(GarageStepAvailability step, String country, String state, int min, int max) {
        GaragesDetails g = new GaragesDetails();
        g.setId("1");
        g.setCountry(country);
        g.setState(state);
        g.setCity("");
        g.setMin_reserv(min);
        g.setMax_reserv(max);
        step.setAvailabilityInfo(g);
        return step.validateAvailability();
    }
}
