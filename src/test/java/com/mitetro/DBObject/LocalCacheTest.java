/*
 * Checks the ActiveAndroid cache the app sets up at start. The first test checks that the running
 * Application is ApplicationFleck and that its database has a table for each model. The other
 * tests call the static helpers of dbClusterItems, dbMarkerItems and Amenity with JSON built by
 * cluster(), garage() and amenity(). The expected row counts assume each test begins with empty
 * tables. Each test inserts a batch and asserts on counts, parsed field values, lookups and
 * ordering.
 */
package com.mitetro.DBObject;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.google.android.gms.maps.model.LatLng;
import com.mitetro.ApplicationFleck;
import com.mitetro.Beans.Amenity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The ORM cache as the app uses it: the start-up set-up, then the DBObject and Amenity helpers. */
@RunWith(RobolectricTestRunner.class)
public class LocalCacheTest {

    @Test
    public void applicationOpensTheManifestDatabaseWithATablePerModel() {
        // Robolectric creates the Application class named in the manifest, so this shows the app's
        // own start-up code is what ran.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationFleck);
        assertTrue(ActiveAndroid.getDatabase().getPath().endsWith("/mitetro_orm.db"));
        List<String> tables = new ArrayList<>();
        // sqlite_master lists every table in the database; the cursor is closed once the names are
        // copied.
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (cursor.moveToNext())
            tables.add(cursor.getString(0));
        cursor.close();
        for (String model : new String[]{"ClusterItems", "MarkerItems", "Badge", "Amenity", "Currency"})
            assertTrue(model + " in " + tables, tables.contains(model));
    }

    @Test
    public void clusterIsFoundByIdAndASecondSaveOfItsIdReplacesIt() throws Exception {
        dbClusterItems.addAll(new JSONArray().put(cluster("c1", "100")).put(cluster("c2", "200")));
        // A second save of c2 leaves two rows, and c2 then reads back radius 250; its level string
        // "3" comes back as 3f.
        dbClusterItems.addAll(new JSONArray().put(cluster("c2", "250")));
        assertEquals(2, dbClusterItems.getAll().size());
        dbClusterItems c2 = dbClusterItems.getClusterById("c2");
        assertEquals("250", c2.getRadius());
        assertEquals(3f, c2.getLevel(), 0);
        assertEquals(25.5, c2.getLatitude(), 0);
        // An unknown id gives null, not an exception.
        assertNull(dbClusterItems.getClusterById("c3"));
    }

    @Test
    public void aBadEntryRollsBackItsWholeBatch() throws Exception {
        JSONObject bad = cluster("c2", "200");
        // Without "level" the second entry fails, and the test expects c1 from the same call to be
        // gone as well.
        bad.remove("level");
        dbClusterItems.addAll(new JSONArray().put(cluster("c1", "100")).put(bad));
        assertTrue(dbClusterItems.getAll().isEmpty());
    }

    @Test
    public void updatingALoadedGarageChangesThatRowOnly() throws Exception {
        dbMarkerItems.addAll(new JSONArray().put(garage("g1", 25.5, false)).put(garage("g2", 26.5, true)));
        // The column name and value are passed as strings; only g2's wishlist flag should change,
        // and its other fields keep their saved values, such as the price parsed from "2.5".
        dbMarkerItems.updateGarageById("g2", "in_wishlist", "1");
        assertEquals(2, dbMarkerItems.getAll().size());
        assertEquals(1, dbMarkerItems.getGarageById("g2").getIn_wishlist());
        assertEquals(0, dbMarkerItems.getGarageById("g1").getIn_wishlist());
        assertEquals(Boolean.TRUE, dbMarkerItems.getGarageById("g2").getEnabledDaily());
        assertEquals(2.5, dbMarkerItems.getGarageById("g2").getPrice(), 0);
    }

    @Test
    public void garagesAreFilteredByRawConditionAndBox() throws Exception {
        dbMarkerItems.addAll(new JSONArray().put(garage("g1", 25.5, false)).put(garage("g2", 26.5, true))
                .put(garage("g3", 25.6, true)));
        // An empty condition applies no filter, so all three rows come back.
        assertEquals(3, dbMarkerItems.getAllByFilter("").size());
        // The raw condition names the table column, and the matches are expected in insertion
        // order.
        assertEquals(Arrays.asList("g2", "g3"), idsOf(dbMarkerItems.getAllByFilter("EnabledDaily = 1")));
        // The box spans latitude 25 to 26 and longitude -81 to -80. g1 (25.5) is inside but not
        // daily, g2 (26.5) is outside, and g3 (25.6) is inside and daily, so only g3 is returned.
        List<dbMarkerItems> inBox = dbMarkerItems.getAllByDistance(new LatLng(26, -80), new LatLng(25, -81), "EnabledDaily = 1");
        assertEquals(Arrays.asList("g3"), idsOf(inBox));
    }

    @Test
    public void amenitiesReplaceTheTableAndComeSortedByName() throws Exception {
        Amenity.addAll(new JSONArray().put(amenity("old", "Old")));
        // The second call replaces the table, so "Old" is gone, and the remaining names are
        // expected in alphabetical order.
        Amenity.addAll(new JSONArray().put(amenity("wifi", "Wifi")).put(amenity("wash", "Car wash"))
                .put(amenity("ev", "EV charger")));
        List<String> names = new ArrayList<>();
        for (Amenity a : Amenity.getAll())
            names.add(a.getName());
        assertEquals(Arrays.asList("Car wash", "EV charger", "Wifi"), names);
    }

    private static JSONObject cluster(String id, String radius) throws Exception {
        return new JSONObject().put("id", id).put("radius", radius).put("distance", "12.5").put("geohash", "dhw")
                .put("extra_data", "{}").put("level", "3").put("latitude", 25.5).put("longitude", -80.2)
                .put("created", "05/03/2016 09:07:00").put("numspaces", "4");
    }

    private static JSONObject garage(String id, double latitude, boolean daily) throws Exception {
        return new JSONObject().put("id", id).put("address", "1 Main St").put("enabled_hourly", true)
                .put("enabled_daily", daily).put("enabled_monthly", false).put("price", "2.5")
                .put("price_daily", "20").put("price_monthly", "0").put("currency", "USD").put("rating", 4.5)
                .put("latitude", latitude).put("longitude", -80.2).put("distance", 100).put("res_av", true)
                .put("cal_av", true).put("type", "garage").put("leasable", false);
    }

    private static JSONObject amenity(String id, String name) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("img", id + ".png");
    }

    private static List<String> idsOf(List<dbMarkerItems> garages) {
        List<String> list = new ArrayList<>();
        for (dbMarkerItems garage : garages)
            list.add(garage.get_Id());
        return list;
    }
}
