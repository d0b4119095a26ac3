/*
 * Stand-in for ActiveAndroid's com.activeandroid.util.SQLiteUtils (library not served): runs a
 * raw SQL statement on the ActiveAndroid database.
 */
package com.activeandroid.util;

import com.activeandroid.ActiveAndroid;

public final class SQLiteUtils {

    private SQLiteUtils() {
    }

    public static void execSql(String sql) {
        ActiveAndroid.getDatabase().execSQL(sql);
    }
}
