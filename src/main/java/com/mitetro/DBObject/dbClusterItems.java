/*
 * Stores cluster records in the ClusterItems table through ActiveAndroid and reads them back. The
 * two addAll methods copy either ClusterItems beans or a JSON array into rows inside one
 * transaction. updateClusterDistance rewrites each stored row's distance from a given position.
 * The query methods select all rows, one row by _id, rows inside a latitude and longitude box, or
 * rows matching caller-written WHERE text.
 */
package com.mitetro.DBObject;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.mitetro.Beans.ClusterItems;
import com.mitetro.Utils.Utils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

@Table(name = "ClusterItems")
public class dbClusterItems extends Model
{

    /**
     * Unique with REPLACE, so saving a row whose _id is already stored replaces that row instead
     * of failing.
     */
    @Column(name = "_id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    private String _id = "";

    @Column(name = "radius")
    private String radius;

    /**
     * Filled from the source data on import and overwritten by updateClusterDistance.
     */
    @Column(name = "distance")
    private Double distance;

    @Column(name = "geohash")
    private String geohash;

    @Column(name = "extraData")
    private String extraData;

    @Column(name = "level")
    private float level;

    @Column(name = "latitude")
    private Double latitude = 0.0;

    @Column(name = "longitude")
    private Double longitude = 0.0;

    @Column(name = "created")
    private String created;

    @Column(name = "numspaces")
    private float numspaces;


    /**
     * ActiveAndroid builds the rows read back by queries with this no-argument constructor.
     */
    public dbClusterItems()
    {
        super();
    }

    public dbClusterItems(String _id,
                          String radius,
                          Double distance,
                          String geohash,
                          String extraData,
                          float level,
                          Double latitude,
                          Double longitude,
                          String created,
                          float numspaces)
    {
        super();
        this._id = _id;
        this.radius = radius;
        this.distance = distance;
        this.geohash = geohash;
        this.extraData = extraData;
        this.level = level;
        this.latitude = latitude;
        this.longitude = longitude;
        this.created = created;
        this.numspaces = numspaces;
    }

    public static void addAll(ArrayList<ClusterItems> markersArray)
    {

        int count = markersArray.size();

        // All saves share one transaction; if any getter or save throws, the exception leaves
        // before setTransactionSuccessful, so endTransaction in finally discards the whole batch.
        ActiveAndroid.beginTransaction();
        try
        {
            for (int i = 0; i < count; i++)
            {
                dbClusterItems markers = new dbClusterItems();
                // Each bean value is copied as it is; unlike the JSON path, nothing is parsed
                // here.
                markers._id = markersArray.get(i).getId();
                markers.radius = markersArray.get(i).getRadius();
                markers.distance = markersArray.get(i).getDistance();
                markers.geohash = markersArray.get(i).getGeohash();
                markers.extraData = markersArray.get(i).getExtraData();
                markers.level = markersArray.get(i).getLevel();
                markers.latitude = markersArray.get(i).getLatitude();
                markers.longitude = markersArray.get(i).getLongitude();
                markers.created = markersArray.get(i).getCreated();
                markers.numspaces = markersArray.get(i).getNumspaces();
                markers.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        }
        finally
        {
            ActiveAndroid.endTransaction();
        }

    }

    public static void addAll(JSONArray response)
    {

        int count = response.length();

        ActiveAndroid.beginTransaction();
        try
        {
            // Exceptions are caught inside the transaction: a missing key or an unparsable number
            // in any element skips setTransactionSuccessful, so no row from this array is kept.
            // The error is only printed, and the log line below still runs.
            try
            {
                for (int i = 0; i < count; i++)
                {
                    dbClusterItems markers = new dbClusterItems();
                    markers._id = response.getJSONObject(i).getString("id");
                    markers.radius = response.getJSONObject(i).getString("radius");
                    // distance, level and numspaces arrive as JSON strings and are parsed, e.g.
                    // "12.5" becomes 12.5; latitude and longitude are read as numbers.
                    markers.distance = Double.parseDouble(response.getJSONObject(i).getString("distance"));
                    markers.geohash = response.getJSONObject(i).getString("geohash");
                    markers.extraData = response.getJSONObject(i).getString("extra_data");
                    markers.level = Float.parseFloat(response.getJSONObject(i).getString("level"));
                    markers.latitude = response.getJSONObject(i).getDouble("latitude");
                    markers.longitude = response.getJSONObject(i).getDouble("longitude");
                    markers.created = response.getJSONObject(i).getString("created");
                    markers.numspaces = Float.parseFloat(response.getJSONObject(i).getString("numspaces"));
                    markers.save();
                }
                ActiveAndroid.setTransactionSuccessful();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        finally
        {
            ActiveAndroid.endTransaction();
        }
        Utils.log("Cluster finish addAll");
    }

    public static void deleteAll()
    {
        // Clears the table by its @Table name in one SQL statement, without loading rows.
        SQLiteUtils.execSql("DELETE FROM ClusterItems");
    }

    public static void updateClusterById(String _Id, String column, String value)
    {

    }

    public static dbClusterItems getClusterById(String _Id)
    {
        // executeSingle yields the first row whose _id matches; _id is unique, so there is at most
        // one.
        dbClusterItems marker = new Select()
                .from(dbClusterItems.class)
                .where("_id=?", _Id)
                .executeSingle();
        return marker;
    }

    public static void updateClusterDistance(Double currentLatitude, Double currentLongitude)
    {
        try
        {
            // Each row is saved on its own, outside a transaction; an exception stops the loop and
            // is printed, and rows already saved keep their new distance.
            List<dbClusterItems> clusterList = getAll();
            for (int i = 0; i < clusterList.size(); i++)
            {
                dbClusterItems cluster = clusterList.get(i);

                final LatLng position = new LatLng(currentLatitude, currentLongitude);
                final LatLng clusterPos = new LatLng(cluster.getLatitude(), cluster.getLongitude());
                // The stored distance is whatever Utils.distanceToInMeter returns for the given
                // position and the row's stored coordinates.
                cluster.setDistance(Utils.distanceToInMeter(position, clusterPos));
                cluster.save();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static List<dbClusterItems> getAll()
    {
        return new Select()
                .from(dbClusterItems.class)
                .execute();
    }

    public static List<dbClusterItems> getAllByDistance(LatLng northeast, LatLng southwest, String where)
    {
        // where must not be null; pass an empty string for no extra condition, otherwise it is
        // joined to the box with AND.
        if (!where.equals(""))
            where = where + " AND ";

        where = where + " (latitude BETWEEN " + southwest.latitude + " AND " + northeast.latitude + ")" +
                " AND (longitude BETWEEN " + southwest.longitude + " AND " + northeast.longitude + ") ";

        // Example: where "level = 2" with southwest (1, 3) and northeast (2, 4) gives "level = 2
        // AND  (latitude BETWEEN 1.0 AND 2.0) AND (longitude BETWEEN 3.0 AND 4.0) ". BETWEEN needs
        // the lower bound first, so southwest values must not exceed northeast values or no rows
        // match.
        return new Select()
                .from(dbClusterItems.class)
                .where(where)
                .execute();
    }

    public static List<dbClusterItems> getAllByFilter(String where)
    {
        // Non-empty text is only padded with a space on each side and passed as the whole WHERE
        // clause; an empty string is passed on unchanged.
        if (!where.equals(""))
            where = " " + where + " ";

        return new Select()
                .from(dbClusterItems.class)
                .where(where)
                .execute();
    }

    public String get_Id()
    {
        return _id;
    }

    public void set_Id(String _Id)
    {
        this._id = _Id;
    }

    public String getRadius()
    {
        return radius;
    }

    public void setRadius(String radius)
    {
        this.radius = radius;
    }

    public Double getDistance()
    {
        return distance;
    }

    public void setDistance(Double distance)
    {
        this.distance = distance;
    }

    public String getGeohash()
    {
        return geohash;
    }

    public void setGeohash(String geohash)
    {
        this.geohash = geohash;
    }

    public String getExtraData()
    {
        return extraData;
    }

    public void setExtraData(String extraData)
    {
        this.extraData = extraData;
    }

    public float getLevel()
    {
        return level;
    }

    public void setLevel(float level)
    {
        this.level = level;
    }

    public Double getLatitude()
    {
        return latitude;
    }

    public void setLatitude(Double latitude)
    {
        this.latitude = latitude;
    }

    public Double getLongitude()
    {
        return longitude;
    }

    public void setLongitude(Double longitude)
    {
        this.longitude = longitude;
    }

    public String getCreated()
    {
        return created;
    }

    public void setCreated(String created)
    {
        this.created = created;
    }

    public float getNumspaces()
    {
        return numspaces;
    }

    public void setNumspaces(float numspaces)
    {
        this.numspaces = numspaces;
    }


}
