/*
 * Stand-in for ActiveAndroid's com.activeandroid.ActiveAndroid (library not served): a small ORM
 * over SQLite. initialize reads the application's manifest <meta-data> AA_DB_NAME (database file),
 * AA_DB_VERSION (optional, default 1) and AA_MODELS (comma-separated model class names) and
 * creates one table per model.
 */
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the database name, version and model class names from the manifest metadata and keeps one
 * SQLite helper, which creates a table per model when the database is first opened; getDatabase
 * throws until initialize has run.
 */
public final class ActiveAndroid {

    private static SQLiteOpenHelper sHelper;

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        Bundle meta;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            meta = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        String dbName = meta.getString("AA_DB_NAME");
        int version = meta.getInt("AA_DB_VERSION", 1);

        final List<Class<? extends Model>> models = new ArrayList<Class<? extends Model>>();
        String modelNames = meta.getString("AA_MODELS", "");
        for (String name : modelNames.split(",")) {
            name = name.trim();
            if (name.isEmpty())
                continue;
            try {
                models.add(Class.forName(name, true, context.getClassLoader()).asSubclass(Model.class));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("AA_MODELS names an unknown class: " + name, e);
            }
        }

        if (sHelper != null)
            sHelper.close();
        sHelper = new SQLiteOpenHelper(context.getApplicationContext(), dbName, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(db, models);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Only creates tables that are still missing; unlike ActiveAndroid, no migration
                // scripts run on upgrade.
                createTables(db, models);
            }
        };
    }

    private static void createTables(SQLiteDatabase db, List<Class<? extends Model>> models) {
        for (Class<? extends Model> model : models)
            db.execSQL(TableInfo.of(model).getCreateSql());
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (sHelper == null)
            throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
        return sHelper.getWritableDatabase();
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
