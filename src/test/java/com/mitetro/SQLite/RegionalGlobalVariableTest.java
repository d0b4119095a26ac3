/*
 * Stores one global variable whose extra_data holds a regional table, then checks how its value is
 * resolved. Utils.getGlobalVariableValue takes country, state and city explicitly, while
 * DatabaseHandler.getRegionalGlobalVariableValueByName reads them from the account keys in
 * AppPreferences. setUp runs before each test, so both tests start from the same stored row.
 */
package com.mitetro.SQLite;

import com.mitetro.Beans.GlobalVariables;
import com.mitetro.Utils.AppPreferences;
import com.mitetro.Utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** A global variable's regional value: city, then the state's default, then the country's, then the plain value. */
@RunWith(RobolectricTestRunner.class)
public class RegionalGlobalVariableTest {

    private DatabaseHandler db;

    @Before
    public void setUp() {
        db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        GlobalVariables var = new GlobalVariables();
        var.setId("1");
        var.setName("minimum_reservation_minutes");
        var.setValue("60");
        // Under regional, a country holds its _default and its states; a state holds its _default
        // and its cities. The plain value 60 applies when no region matches.
        var.setExtra_data("{\"regional\":{\"US\":{\"_default\":\"45\","
                + "\"FL\":{\"_default\":\"30\",\"Miami\":\"15\"}}}}");
        db.addGlobalVariable(var);
    }

    @Test
    public void explicitRegionFallsBackFromCityToStateToCountryToValue() {
        String name = "minimum_reservation_minutes";
        assertEquals("15", Utils.getGlobalVariableValue(db, name, "US", "FL", "Miami"));
        assertEquals("30", Utils.getGlobalVariableValue(db, name, "US", "FL", "Tampa"));
        // CA is not listed under US, so the country default 45 applies even though Miami exists
        // under FL.
        assertEquals("45", Utils.getGlobalVariableValue(db, name, "US", "CA", "Miami"));
        assertEquals("60", Utils.getGlobalVariableValue(db, name, "", "", ""));
        // A name with no stored row gives an empty string rather than null.
        assertEquals("", Utils.getGlobalVariableValue(db, "not_stored", "US", "FL", "Miami"));
    }

    @Test
    public void accountRegionIsReadFromThePreferences() {
        String name = "minimum_reservation_minutes";
        // With no account region stored yet, the plain value is returned.
        assertEquals("60", db.getRegionalGlobalVariableValueByName(name));
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.setString("ACCOUNT_COUNTRY", "US");
        prefs.setString("ACCOUNT_STATE", "FL");
        prefs.setString("ACCOUNT_CITY", "Miami");
        assertEquals("15", db.getRegionalGlobalVariableValueByName(name));
        // Orlando is not listed under FL, so the state default 30 applies.
        prefs.setString("ACCOUNT_CITY", "Orlando");
        assertEquals("30", db.getRegionalGlobalVariableValueByName(name));
    }
}
