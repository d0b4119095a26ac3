/*
 * Part of the ActiveAndroid stand-in (library not served): the table a Model class maps to, built
 * from its @Table and @Column annotations, with the Java <-> SQLite conversion of its fields.
 * Field types: String (TEXT); int/Integer, long/Long, boolean/Boolean (INTEGER, booleans as 0/1);
 * double/Double, float/Float (REAL).
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {

    static final String ID = "Id";

    private static final Map<Class<?>, TableInfo> sCache = new HashMap<Class<?>, TableInfo>();

    private final Class<? extends Model> mType;
    private final String mName;
    private final List<Field> mFields = new ArrayList<Field>();

    private TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        if (table == null)
            throw new IllegalArgumentException(type.getName() + " has no @Table");
        mType = type;
        mName = table.name();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    mFields.add(field);
                }
            }
        }
    }

    public static synchronized TableInfo of(Class<? extends Model> type) {
        TableInfo info = sCache.get(type);
        if (info == null) {
            info = new TableInfo(type);
            sCache.put(type, info);
        }
        return info;
    }

    public String getName() {
        return mName;
    }

    String getCreateSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(mName)
                .append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : mFields) {
            Column column = field.getAnnotation(Column.class);
            sql.append(", ").append(column.name()).append(' ').append(sqlType(field.getType()));
            if (column.unique())
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
        }
        return sql.append(')').toString();
    }

    /**
     * Maps only String, int, long, boolean, double and float fields and throws on any other type,
     * in this stub and likewise in toContentValues; ActiveAndroid also stores byte, short and char
     * fields, byte arrays, enums, references to other Model classes and types that have a
     * registered type serializer.
     */
    private static String sqlType(Class<?> type) {
        if (type == String.class)
            return "TEXT";
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class)
            return "INTEGER";
        if (type == double.class || type == Double.class || type == float.class || type == Float.class)
            return "REAL";
        throw new IllegalArgumentException("Unsupported column type " + type.getName());
    }

    ContentValues toContentValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : mFields) {
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(model);
                if (value == null)
                    values.putNull(name);
                else if (value instanceof String)
                    values.put(name, (String) value);
                else if (value instanceof Integer)
                    values.put(name, (Integer) value);
                else if (value instanceof Long)
                    values.put(name, (Long) value);
                else if (value instanceof Boolean)
                    values.put(name, ((Boolean) value) ? 1 : 0);
                else if (value instanceof Double)
                    values.put(name, (Double) value);
                else if (value instanceof Float)
                    values.put(name, (Float) value);
                else
                    throw new IllegalArgumentException("Unsupported column type " + field.getType().getName());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /**
     * Builds a model from the cursor's current row. A NULL column leaves a primitive field at its
     * Java default and sets a boxed or String field to null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> T load(Cursor cursor) {
        try {
            Constructor<? extends Model> constructor = mType.getDeclaredConstructor();
            constructor.setAccessible(true);
            Model model = constructor.newInstance();
            model.setId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
            for (Field field : mFields) {
                int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
                if (index < 0)
                    continue;
                Class<?> type = field.getType();
                if (cursor.isNull(index)) {
                    if (!type.isPrimitive())
                        field.set(model, null);
                } else if (type == String.class) {
                    field.set(model, cursor.getString(index));
                } else if (type == int.class || type == Integer.class) {
                    field.set(model, cursor.getInt(index));
                } else if (type == long.class || type == Long.class) {
                    field.set(model, cursor.getLong(index));
                } else if (type == boolean.class || type == Boolean.class) {
                    field.set(model, cursor.getInt(index) != 0);
                } else if (type == double.class || type == Double.class) {
                    field.set(model, cursor.getDouble(index));
                } else if (type == float.class || type == Float.class) {
                    field.set(model, cursor.getFloat(index));
                }
            }
            return (T) model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + mType.getName(), e);
        }
    }
}
