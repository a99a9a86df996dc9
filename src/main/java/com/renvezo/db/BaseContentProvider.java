/*
 * Maps content URIs onto SQLite tables through the helper that createOpenHelper returns. The first
 * path segment names the table, and a second segment, when present, is the row's _id; selection
 * and selectionArgs add that _id to the caller's filter. Query, insert, update and delete all
 * notify the URI afterwards, and query registers its cursor on the same URI, so loaders on it
 * reload after each change. onCreate must run before any of them, since it sets openHelper.
 */
package com.renvezo.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Serves the tables of {@link #getOperations()} as content://authority/table and single rows as
 * content://authority/table/id, and notifies observers of every change.
 */
public abstract class BaseContentProvider extends android.content.ContentProvider {
    /**
     * Set once in onCreate; SQLiteOpenHelper opens the file only on the first getReadableDatabase
     * or getWritableDatabase call.
     */
    protected SQLiteOpenHelper openHelper;

    public abstract ContentOperations getOperations();

    public abstract SQLiteOpenHelper createOpenHelper();

    @Override
    public boolean onCreate() {
        openHelper = createOpenHelper();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return (isItem(uri) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + table(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = openHelper.getReadableDatabase().query(table(uri), projection,
                selection(uri, selection), selectionArgs(uri, selectionArgs), null, null, sortOrder);
        // Lets the cursor's loader hear the notifyChange calls on this URI that every write below
        // makes.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Returns the new row's URI, or the table's when the conflict clause ignored the row.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The table comes from the first path segment only, so an id in the URI plays no part in
        // an insert.
        long id = openHelper.getWritableDatabase().insert(table(uri), null, values);
        // Observers are notified even when no row was written.
        notifyChange(uri);
        return id < 0 ? uri : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = openHelper.getWritableDatabase().update(table(uri), values,
                selection(uri, selection), selectionArgs(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = openHelper.getWritableDatabase().delete(table(uri),
                selection(uri, selection), selectionArgs(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() > 1;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    private static String selection(Uri uri, String selection) {
        // For .../station/42 with selection "name = ?" this gives "(name = ?) AND (_id = ?)"; a
        // null or empty selection gives just "_id = ?".
        return isItem(uri) ? DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + " = ?") : selection;
    }

    private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
        // The id goes after the caller's arguments, matching the _id placeholder that selection
        // appends last; for args {"Jazz"} and .../station/42 this gives {"Jazz", "42"}.
        return isItem(uri) ? DatabaseUtils.appendSelectionArgs(selectionArgs,
                new String[]{uri.getPathSegments().get(1)}) : selectionArgs;
    }
}
