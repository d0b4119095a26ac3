/*
 * Stores the amenity catalogue in a local ActiveAndroid table, one row per amenity code with its
 * name and image. addAll replaces the whole table from a JSON array. getAll and isAmenities read
 * the table back, ordered by name.
 */
package com.mitetro.Beans;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.util.SQLiteUtils;
import com.mitetro.Utils.Utils;

import java.util.List;

import org.json.JSONArray;

@Table(name = "Amenity")
public class Amenity extends Model {
    /**
     * The code column is unique and a conflicting insert replaces the old row, so an id repeated
     * within one batch keeps its last entry.
     */
    @Column(name = "code", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    private String code;

    @Column(name = "name")
    private String name;

    @Column(name = "image")
    private String image;

    public static List<Amenity> getAll(){
        return new Select().from(Amenity.class)
                .orderBy("name ASC")
                .execute();
    }

    /**
     * Loads every row just to test for at least one; returns true when the table is not empty.
     */
    public static boolean isAmenities(){
        List<Amenity> badges = new Select().from(Amenity.class)
                .orderBy("name ASC")
                .execute();

        return badges.size() > 0;
    }

    public static void addAll(JSONArray amenities) {
        // The delete runs before the transaction begins, so it stays in effect even if the inserts
        // that follow fail or are rolled back.
        Amenity.deleteAll();
        final int length = amenities.length();
        ActiveAndroid.beginTransaction();
        try {
            for (int i = 0; i < length; i++) {
                // Each entry must have id, name and img. An entry missing any of them is skipped,
                // and the other entries are still saved.
                try {
                    String code = amenities.getJSONObject(i).getString("id");
                    String name = amenities.getJSONObject(i).getString("name");
                    String image = amenities.getJSONObject(i).getString("img");

                    // The constructor takes image before name, which is not the order they are
                    // read above.
                    final Amenity amenity = new Amenity(code, image, name);
                    amenity.save();

                } catch (Exception e) {
                    // skip malformed entries
                }
            }
            // Set only after the loop finishes, so endTransaction commits all saved rows together;
            // if it is not reached, endTransaction rolls the inserts back.
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static void deleteAll(){
        SQLiteUtils.execSql("DELETE FROM Amenity");
        Utils.log("Se borraron los amenities");
    }

    /**
     * ActiveAndroid creates instances through this no-argument constructor when it loads rows.
     */
    public Amenity(){
        super();
    }

    public Amenity(String code, String image, String name) {
        super();
        this.code = code;
        this.name = name;
        this.image = image;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
