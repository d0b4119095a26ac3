/*
 * Keeps the user's badges in a local ActiveAndroid table, one row per badge id holding its user,
 * type, type id and extra data as text. addAll clears the table and then reinserts every
 * well-formed entry of a JSON array inside one transaction. getAll returns all rows in no set
 * order. GetBadgesEvent is an empty class with no fields.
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

@Table(name = "Badge")
public class Badge extends Model {
    /**
     * Unique, with replace on conflict, so a badge id repeated in one batch keeps only the last
     * entry's values.
     */
    @Column(name = "_id", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    private String _id;

    @Column(name = "user")
    private String user;

    @Column(name = "btype")
    private String btype;

    @Column(name = "btype_id")
    private String btype_id;

    @Column(name = "extra_data")
    private String extra_data;

    public static List<Badge> getAll(){
        return new Select().from(Badge.class)
                .execute();
    }

    public static class GetBadgesEvent{
        public GetBadgesEvent() {
        }
    }

    public static void addAll(JSONArray badges) {
        // Runs outside the transaction, so the table is left empty if the inserts that follow
        // fail.
        Badge.deleteAll();
        final int length = badges.length();
        ActiveAndroid.beginTransaction();
        try {
            for (int i = 0; i < length; i++) {
                // An entry missing any of id, user, btype, btype_id or extra_data is skipped; the
                // other entries are still saved.
                try {
                    String _id= badges.getJSONObject(i).getString("id");
                    String user = badges.getJSONObject(i).getString("user");
                    String btype = badges.getJSONObject(i).getString("btype");
                    String btype_id = badges.getJSONObject(i).getString("btype_id");
                    String extra_data = badges.getJSONObject(i).getString("extra_data");

                    final Badge badge = new Badge(_id, user, btype, btype_id, extra_data);
                    badge.save();

                } catch (Exception e) {
                    // skip malformed entries
                }
            }
            // Reached only after the loop, so endTransaction commits every saved row together; if
            // it is not reached, endTransaction rolls the inserts back.
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static void deleteAll(){
        // Removes every row with one raw SQL statement, without loading the rows as models.
        SQLiteUtils.execSql("DELETE FROM Badge");
        Utils.log("Se borraron los badges");
    }

    /**
     * ActiveAndroid creates instances through this no-argument constructor when it loads rows.
     */
    public Badge(){
        super();
    }

    public Badge(String _id, String user, String btype, String btype_id, String extra_data){
        super();
        this._id = _id;
        this.user = user;
        this.btype = btype;
        this.btype_id = btype_id;
        this.extra_data = extra_data;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getBtype() {
        return btype;
    }

    public void setBtype(String btype) {
        this.btype = btype;
    }

    public String getBtype_id() {
        return btype_id;
    }

    public void setBtype_id(String btype_id) {
        this.btype_id = btype_id;
    }

    public String getExtra_data() {
        return extra_data;
    }

    public void setExtra_data(String extra_data) {
        this.extra_data = extra_data;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }
}
