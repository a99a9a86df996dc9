/*
 * Holds the single ContentOperations schema the app shares, plus helpers for content URIs. The
 * static block registers four tables, station, country, region and city, each ignoring conflicts,
 * with countryId indexes on station, region and city and a unique iso2Code constraint on country;
 * it runs once at class load, before any caller can reach getDatabase. getColumns and readRow
 * delegate to that schema for projections and row reading, and buildUri appends a table name and
 * an optional id to the provider URI.
 */
package com.renvezo.radiobox;

import android.database.Cursor;
import android.net.Uri;

import com.renvezo.db.ConstraintType;
import com.renvezo.db.ContentOperations;
import com.renvezo.db.Entity;
import com.renvezo.db.OnConflict;
import com.renvezo.radiobox.model.City;
import com.renvezo.radiobox.model.Country;
import com.renvezo.radiobox.model.Region;
import com.renvezo.radiobox.model.Station;

/**
 * DB contract
 */
public final class DbContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.yen.radio.ContentProvider");

    private static final ContentOperations database = new ContentOperations();

    static {
        // Each index or constraint is added after the table it names.
        database.addTable("station", Station.class, OnConflict.IGNORE);
        database.addIndex("station", new String[]{"countryId"});
        database.addTable("country", Country.class, OnConflict.IGNORE);
        database.addConstraint("country", ConstraintType.UNIQUE, new String[]{"iso2Code"}, OnConflict.IGNORE);
        database.addTable("region", Region.class, OnConflict.IGNORE);
        database.addIndex("region", new String[]{"countryId"});
        database.addTable("city", City.class, OnConflict.IGNORE);
        database.addIndex("city", new String[]{"countryId"});
    }

    public static ContentOperations getDatabase() {
        return database;
    }

    public static String[] getColumns(Class<?> c) {
        return database.getProjection(c);
    }

    public static <T extends Entity> T readRow(Class<T> c, Cursor cursor) {
        return database.readEntity(c, cursor);
    }

    public static Uri buildUri(String table, long id) {
        // Example: buildUri("station", 5) gives the base URI with the path segments station and 5;
        // the id is appended as already encoded, since its decimal digits need no escaping.
        return CONTENT_URI.buildUpon().appendPath(table).appendEncodedPath(String.valueOf(id)).build();
    }

    public static Uri buildUri(String table) {
        return CONTENT_URI.buildUpon().appendPath(table).build();
    }
}
