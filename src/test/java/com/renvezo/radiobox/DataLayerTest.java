/*
 * Checks the content providers and the database helper directly through the app's content
 * resolver, with no screens or API server involved. It covers search suggestions, the country
 * table's unique iso2Code, item URIs that select one row, and which tables onUpgrade clears for a
 * given old version. Harness.app() registers the providers for this test's application before any
 * query runs.
 */
package com.renvezo.radiobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.renvezo.radiobox.model.Country;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private final Application app = Harness.app();

    /**
     * Counts every row of a table by querying its directory URI with no projection or selection.
     * The cursor is closed by try-with-resources.
     */
    private int count(String table) {
        try (Cursor c = app.getContentResolver().query(DbContract.buildUri(table), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void savedQueryComesBackAsSuggestion() throws Exception {
        SuggestionProvider.saveQuery(app, "jazz");
        Uri uri = Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        // Polls the suggestion URI with the prefix "ja" up to 200 times, 10 ms apart, which is
        // about two seconds, because the save may land later. The first row returned must be the
        // full saved query.
        for (int i = 0; i < 200; i++) {
            try (Cursor c = app.getContentResolver().query(uri, null, null, new String[]{"ja"}, null)) {
                if (c.moveToFirst()) {
                    assertEquals("jazz", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)));
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("suggestion not saved");
    }

    @Test
    public void countryCodesStayUniqueAndItemUrisSelectOneRow() {
        ContentValues values = new ContentValues();
        values.put("iso2Code", "gh");
        // Inserting "gh" twice still leaves one row, and "ng" then adds a second, so the table
        // holds 2.
        app.getContentResolver().insert(DbContract.buildUri("country"), values);
        app.getContentResolver().insert(DbContract.buildUri("country"), values);
        values.put("iso2Code", "ng");
        Uri ng = app.getContentResolver().insert(DbContract.buildUri("country"), values);
        assertEquals(2, count("country"));

        // Deleting through the item URI returned for ng removes exactly one row. Loading item 1
        // afterwards yields gh, the first row inserted.
        assertEquals(1, app.getContentResolver().delete(ng, null, null));
        Country gh = DbContract.getDatabase().load(DbContract.buildUri("country", 1), Country.class, app);
        assertEquals("gh", gh.iso2Code);
    }

    @Test
    public void upgradeDropsOnlyTheTablesOfOlderVersions() {
        ContentValues station = new ContentValues();
        station.put("_id", 7);
        station.put("name", "Seven");
        app.getContentResolver().insert(DbContract.buildUri("station"), station);
        ContentValues country = new ContentValues();
        country.put("iso2Code", "gh");
        app.getContentResolver().insert(DbContract.buildUri("country"), country);

        // A second helper on the same database file. Upgrading from 12 to 15 clears country but
        // keeps station. Upgrading from 11 clears station too, and the database is still open
        // afterwards.
        RadioboxDatabaseHelper helper = new RadioboxDatabaseHelper(app, "radiobox.db");
        SQLiteDatabase db = helper.getWritableDatabase();
        helper.onUpgrade(db, 12, 15);
        assertEquals(1, count("station"));
        assertEquals(0, count("country"));

        helper.onUpgrade(db, 11, 15);
        assertEquals(0, count("station"));
        assertTrue(db.isOpen());
    }
}
