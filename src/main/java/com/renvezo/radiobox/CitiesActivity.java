/*
 * Loads the region's cities through a CursorLoader on the city table, sorted by name, and lists
 * their names. A tap reads the tapped row as a City, stores country, region and city through
 * Application.setLocation, and starts MainActivity as a fresh task on the country page. The
 * country and region ids come from the intent and default to 0.
 */
package com.renvezo.radiobox;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renvezo.radiobox.model.City;
import com.yen.radio.R;

/**
 * Lists the cities of the region given in the intent. Choosing one saves the location and
 * restarts MainActivity on the country page.
 */
public class CitiesActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    private Application app;
    private SimpleCursorAdapter adapter;
    private int countryId;
    private int regionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the countries layout; only its view with id list is used here.
        setContentView(R.layout.activity_countries);
        app = (Application) getApplication();
        countryId = getIntent().getIntExtra("com.renvezo.radiobox.CitiesActivity.KEY_COUNTRY_ID", 0);
        regionId = getIntent().getIntExtra("com.renvezo.radiobox.CitiesActivity.KEY_REGION_ID", 0);

        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null,
                new String[]{"name"}, new int[]{android.R.id.text1}, 0);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // Loader id 7; after a configuration change, initLoader reuses the existing loader with
        // that id instead of querying again.
        LoaderManager.getInstance(this).initLoader(7, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // CursorAdapter.getItem returns the cursor moved to the tapped row, so readRow reads that
        // city.
        City city = DbContract.readRow(City.class, (Cursor) parent.getItemAtPosition(position));
        app.setLocation(countryId, regionId, city._id);
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK ends this activity and everything under it, so Back from
        // MainActivity does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("com.renvezo.radiobox.MainActivity.KEY_COUNTRY_PAGE", true);
        startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects only cities whose regionId equals the intent's region, passing the id as an
        // argument rather than writing it into the SQL.
        return new CursorLoader(this, DbContract.buildUri("city"), DbContract.getColumns(City.class),
                "regionId = ?", new String[]{String.valueOf(regionId)}, "name");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // changeCursor closes the previous cursor; a new cursor arrives whenever the city URI is
        // notified.
        adapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor before the loader closes it.
        adapter.changeCursor(null);
    }
}
