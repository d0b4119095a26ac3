/*
 * Stand-in for ActiveAndroid's com.activeandroid.Model (library not served). A row of the table
 * named by the subclass's @Table; its @Column fields are the columns, and the implicit column
 * "Id" (INTEGER PRIMARY KEY AUTOINCREMENT) is its row id.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class Model {

    private Long mId = null;

    public Model() {
    }

    final void setId(Long id) {
        mId = id;
    }

    /**
     * Inserts the row when it has no id yet, otherwise updates the row with this id. An insert
     * that meets a unique column declared with REPLACE replaces the row holding that value.
     */
    public final Long save() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        TableInfo info = TableInfo.of(getClass());
        ContentValues values = info.toContentValues(this);
        if (mId == null)
            mId = db.insertOrThrow(info.getName(), null, values);
        else
            db.update(info.getName(), values, TableInfo.ID + "=?", new String[]{mId.toString()});
        return mId;
    }
}
