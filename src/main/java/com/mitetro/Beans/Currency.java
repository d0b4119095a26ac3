/*
 * Keeps a local table, through ActiveAndroid, that maps each country to a comma-separated list of
 * currency codes. addAll rebuilds the whole table from a JSON array. The static queries read it
 * back sorted by country, look up a single country, or just test whether any row exists.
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

@Table(name = "Currency")
public class Currency extends Model {

    /**
     * With a unique constraint and REPLACE, saving a row whose country is already stored
     * overwrites that row instead of failing.
     */
    @Column(name = "country", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    private String country;

    @Column(name = "codes")
    private String codes;

    public static List<Currency> getAll() {
        return new Select().from(Currency.class).orderBy("country ASC").execute();
    }

    public static Currency getByCountry(String country) {
        return new Select().from(Currency.class).where("country = ?", country).executeSingle();
    }

    /**
     * Loads every row only to test for emptiness; returns true when at least one currency is
     * stored.
     */
    public static boolean isCurrencies() {
        List<Currency> list = new Select().from(Currency.class).execute();
        return list.size() > 0;
    }

    public static void addAll(JSONArray data) {
        // The delete runs before the transaction begins, so if the inserts later roll back, the
        // table is left empty.
        Currency.deleteAll();
        int len = data.length();
        ActiveAndroid.beginTransaction();
        try {
            String country;
            String codes;
            for (int i = 0; i < len; i++) {
                // An entry that lacks country or codes makes getString throw and is skipped, so
                // one bad element does not stop the rest.
                try {
                    country = data.getJSONObject(i).getString("country");
                    codes = data.getJSONObject(i).getString("codes");
                    Currency item = new Currency(country, codes);
                    item.save();
                } catch (Exception ignored) {}
            }
            // Marks the transaction for commit; endTransaction in finally then commits it, or
            // rolls back if an exception escaped before this line.
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public static void deleteAll() {
        SQLiteUtils.execSql("DELETE FROM Currency");
        Utils.log("Se borraron los currencies");
    }

    /**
     * The no-argument constructor lets ActiveAndroid create instances when it loads rows.
     */
    public Currency() {
        super();
    }

    public Currency(String country, String codes) {
        super();
        this.country = country;
        this.codes = codes;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCodes() {
        return codes;
    }

    public void setCodes(String codes) {
        this.codes = codes;
    }

    /**
     * Splits on commas without trimming: "USD,EUR" gives two clean codes, while "USD, EUR" keeps a
     * leading space on the second.
     */
    public String[] getCodesArray() {
        return codes.split(",");
    }
}
