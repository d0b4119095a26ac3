/*
 * Stand-in for ActiveAndroid's com.activeandroid.query.Select (library not served): builds
 * "SELECT * FROM <table> [WHERE ...] [ORDER BY ...]" for a Model class and loads the rows.
 * new Select().from(X.class).where("col=?", value).orderBy("col ASC").execute() / executeSingle().
 */
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class Select {

    private Class<? extends Model> mType;
    private String mWhere = "";
    private Object[] mArgs = new Object[0];
    private String mOrderBy;

    public Select() {
    }

    public Select from(Class<? extends Model> type) {
        mType = type;
        return this;
    }

    /**
     * A raw SQL condition, with "?" placeholders bound to args in order. A blank clause adds no
     * WHERE.
     */
    public Select where(String clause, Object... args) {
        mWhere = clause;
        mArgs = args;
        return this;
    }

    public Select orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public <T extends Model> List<T> execute() {
        return query(null);
    }

    /**
     * The first matching row, or null when none matches.
     */
    public <T extends Model> T executeSingle() {
        List<T> rows = query("1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    private <T extends Model> List<T> query(String limit) {
        TableInfo info = TableInfo.of(mType);
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(info.getName());
        if (mWhere != null && !mWhere.trim().isEmpty())
            sql.append(" WHERE ").append(mWhere);
        if (mOrderBy != null)
            sql.append(" ORDER BY ").append(mOrderBy);
        if (limit != null)
            sql.append(" LIMIT ").append(limit);

        String[] args = new String[mArgs.length];
        for (int i = 0; i < mArgs.length; i++)
            args[i] = String.valueOf(mArgs[i]);

        List<T> rows = new ArrayList<T>();
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql.toString(), args);
        try {
            while (cursor.moveToNext())
                rows.add(info.<T>load(cursor));
        } finally {
            cursor.close();
        }
        return rows;
    }
}
