/*
 * Holds a database's declared tables, constraints and indexes and turns them into CREATE
 * statements. It also uses reflection on model classes to turn rows into objects and objects into
 * ContentValues. Column names are the model's public instance field names, so getProjection,
 * readEntity and toContentValues agree with the table that addTable built from the same class.
 * addTable must come before addConstraint for the same table, and every declaration must come
 * before getSchema. addInsertOrUpdate relies on the _id conflict clause that addTable sets.
 */
package com.renvezo.db;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Declares the tables of a database from model classes, builds their schema, and moves models
 * between cursors, content values and a content provider.
 */
public class ContentOperations {
    /**
     * Maps each table name to its column definitions joined by commas; LinkedHashMap keeps
     * declaration order, so getSchema creates tables in that order.
     */
    private final Map<String, String> tables = new LinkedHashMap<>();
    /**
     * Table-level clauses per table; addTable puts an empty list so getSchema never finds null.
     */
    private final Map<String, List<String>> constraints = new LinkedHashMap<>();
    private final List<String> indexes = new ArrayList<>();

    /**
     * Declares a table whose columns are the public fields of the model; a row whose _id exists
     * already is handled by the given conflict clause.
     */
    public void addTable(String table, Class<? extends Entity> model, OnConflict onConflict) {
        List<String> columns = new ArrayList<>();
        // Example: a public int _id and a String name with OnConflict.IGNORE give "_id INTEGER
        // PRIMARY KEY ON CONFLICT IGNORE, name TEXT".
        for (Field field : columns(model)) {
            String column = field.getName() + " " + sqlType(field.getType());
            if (BaseColumns._ID.equals(field.getName()))
                column += " PRIMARY KEY ON CONFLICT " + onConflict.name();
            columns.add(column);
        }
        tables.put(table, TextUtils.join(", ", columns));
        // Declaring a table again replaces its columns and drops its earlier constraints.
        constraints.put(table, new ArrayList<String>());
    }

    public void addIndex(String table, String[] columns) {
        // The index is named after the table and its columns: table "city" with {"regionId",
        // "name"} gives "city_regionId_name ON city (regionId, name)". IF NOT EXISTS lets the
        // statement run again on every upgrade.
        indexes.add("CREATE INDEX IF NOT EXISTS " + table + "_" + TextUtils.join("_", columns)
                + " ON " + table + " (" + TextUtils.join(", ", columns) + ")");
    }

    public void addConstraint(String table, ConstraintType type, String[] columns, OnConflict onConflict) {
        // Throws NullPointerException when the table was not first declared with addTable, since
        // only addTable puts the list.
        constraints.get(table).add(type.sql + " (" + TextUtils.join(", ", columns) + ") ON CONFLICT "
                + onConflict.name());
    }

    /**
     * The statements that create every declared table and index that does not exist yet.
     */
    public List<String> getSchema() {
        List<String> statements = new ArrayList<>();
        for (Map.Entry<String, String> table : tables.entrySet()) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(table.getKey()).append(" (").append(table.getValue());
            // Constraints follow the columns inside the parentheses, because SQLite requires table
            // constraints after the column definitions.
            for (String constraint : constraints.get(table.getKey()))
                sql.append(", ").append(constraint);
            statements.add(sql.append(")").toString());
        }
        // Indexes come after all tables, so each index's table exists when the index is created.
        statements.addAll(indexes);
        return statements;
    }

    public String[] getProjection(Class<?> model) {
        // Uses the same field list and order as readEntity and toContentValues, so the projection
        // names exactly the model's columns.
        List<Field> fields = columns(model);
        String[] projection = new String[fields.size()];
        for (int i = 0; i < projection.length; i++)
            projection[i] = fields.get(i).getName();
        return projection;
    }

    /**
     * Reads the current row into a new model; columns the cursor lacks keep the field's default.
     */
    public <T extends Entity> T readEntity(Class<T> model, Cursor cursor) {
        try {
            // Needs an accessible no-argument constructor; otherwise the reflection exception is
            // rethrown as IllegalArgumentException naming the class.
            T entity = model.newInstance();
            for (Field field : columns(model)) {
                int index = cursor.getColumnIndex(field.getName());
                // A NULL column also leaves the field as the constructor set it, e.g. 0 for an int
                // or null for a String.
                if (index < 0 || cursor.isNull(index))
                    continue;
                Class<?> type = field.getType();
                if (type == int.class)
                    field.setInt(entity, cursor.getInt(index));
                else if (type == long.class)
                    field.setLong(entity, cursor.getLong(index));
                else if (type == boolean.class)
                    field.setBoolean(entity, cursor.getInt(index) != 0);
                else if (type == double.class)
                    field.setDouble(entity, cursor.getDouble(index));
                else if (type == float.class)
                    field.setFloat(entity, cursor.getFloat(index));
                else
                    field.set(entity, cursor.getString(index));
            }
            return entity;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(model.getName(), e);
        }
    }

    /**
     * Loads the first row the URI gives, or null when there is none.
     */
    public <T extends Entity> T load(Uri uri, Class<T> model, Context context) {
        // ContentResolver.query returns null when the provider cannot be reached, and this treats
        // that like an empty result.
        Cursor cursor = context.getContentResolver().query(uri, getProjection(model), null, null, null);
        if (cursor == null)
            return null;
        try {
            // Only the first row is read; any further rows are ignored.
            return cursor.moveToFirst() ? readEntity(model, cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The entity's columns and values, without the excluded columns and, when included is given,
     * with only those.
     */
    public ContentValues toContentValues(Entity entity, Collection<?> excluded, Collection<?> included) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(entity.getClass())) {
                String name = field.getName();
                // A name in both collections is skipped, and a null included means every column
                // that is not excluded. With included {"name"}, only name is written.
                if ((excluded != null && excluded.contains(name)) || (included != null && !included.contains(name)))
                    continue;
                Object value = field.get(entity);
                if (value == null)
                    values.putNull(name);
                else if (value instanceof Boolean)
                    values.put(name, (Boolean) value ? 1 : 0);
                else if (value instanceof Double || value instanceof Float)
                    values.put(name, ((Number) value).doubleValue());
                else if (value instanceof Number)
                    values.put(name, ((Number) value).longValue());
                else
                    values.put(name, value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(entity.getClass().getName(), e);
        }
        return values;
    }

    /**
     * Adds the operations that insert the row when its _id is new and otherwise update it, leaving
     * the given fields of an existing row as they are. The table's _id conflict clause must ignore
     * the insert of an existing row.
     */
    public static void addInsertOrUpdate(ArrayList<ContentProviderOperation> batch, Uri uri,
                                         ContentValues values, Collection<?> fields) {
        // For an existing _id the conflict clause ignores this insert and no row is added; for a
        // new _id it writes every value.
        batch.add(ContentProviderOperation.newInsert(uri).withValues(values).build());
        // A copy, so removing the kept fields leaves the caller's values and the insert's values
        // untouched.
        ContentValues update = new ContentValues(values);
        for (Object field : fields)
            update.remove(String.valueOf(field));
        // The update targets an item URI whose last segment is the row's _id, e.g. .../station/42.
        // In loadStation, fields {"starred"} keep a stored row's starred flag while every other
        // column takes the new value.
        batch.add(ContentProviderOperation
                .newUpdate(uri.buildUpon().appendPath(values.getAsString(BaseColumns._ID)).build())
                .withValues(update)
                .build());
    }

    /**
     * Shared by all instances and threads; ConcurrentHashMap lets several threads fill it at once.
     */
    private static final Map<Class<?>, List<Field>> columnFields = new ConcurrentHashMap<>();

    /**
     * The model's public instance fields, found once per class: rows are read for every list item.
     */
    private static List<Field> columns(Class<?> model) {
        return columnFields.computeIfAbsent(model, type -> {
            List<Field> fields = new ArrayList<>();
            // getFields returns public fields, including inherited ones; static constants are
            // skipped so they never become columns.
            for (Field field : type.getFields()) {
                if (!Modifier.isStatic(field.getModifiers()))
                    fields.add(field);
            }
            return fields;
        });
    }

    private static String sqlType(Class<?> type) {
        // boolean maps to INTEGER to hold the 0 or 1 that toContentValues writes; String and any
        // other type map to TEXT.
        if (type == int.class || type == long.class || type == boolean.class)
            return "INTEGER";
        if (type == double.class || type == float.class)
            return "REAL";
        return "TEXT";
    }
}
