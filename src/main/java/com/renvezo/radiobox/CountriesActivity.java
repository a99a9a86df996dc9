/*
 * Shows a list of countries from the "country" content provider, filtered by continent when the
 * launching intent carries a positive continent id, and routes a tap either to a regions screen or
 * back to the main screen. onCreate reads the continent id, sets the action bar title, wires the
 * adapter to the list and starts the loader. onCreateLoader builds the query from that id, and
 * onLoadFinished and onLoaderReset swap the resulting cursor into the adapter. The adapter
 * highlights the row whose id matches the application's current country and puts an arrow on
 * countries that have regions.
 */
package com.renvezo.radiobox;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.renvezo.radiobox.model.Country;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.yen.radio.R;

public class CountriesActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    private static final int LOADER_COUNTRIES_ID = 4;

    private Application app;
    private CountryAdapter adapter;
    private LoaderManager loaderManager;
    /**
     * Stays 0 when the extra is absent; onCreateLoader treats 0 or any negative value as "no
     * continent filter" and loads every country.
     */
    private int continentId;

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // changeCursor also closes the cursor the adapter held before, so the old query result is
        // released when a new one arrives.
        adapter.changeCursor(data);
    }

    final class CountryAdapter extends ResourceCursorAdapter {
        private final Application app;

        public CountryAdapter(Context context) {
            // The adapter starts with no cursor and no auto-requery, so no rows are bound until
            // the loader delivers data through onLoadFinished.
            super(context, android.R.layout.simple_list_item_1, null, false);
            app = (Application) context.getApplicationContext();
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            Country country = DbContract.readRow(Country.class, cursor);

            TextView countryTextView = (TextView) view.findViewById(android.R.id.text1);
            countryTextView.setText(country.getName());

            // Both branches set the background and typeface because list rows are recycled;
            // without the else branch, a reused view from the current country would stay bold and
            // highlighted.
            if (app.getCountryId() == country._id) {
                countryTextView.setBackgroundResource(R.color.currentStationItemBg);
                countryTextView.setTypeface(null, Typeface.BOLD);
            } else {
                countryTextView.setBackgroundResource(android.R.color.transparent);
                countryTextView.setTypeface(null, Typeface.NORMAL);
            }

            // The drawable is cleared in the else branch for the same recycling reason, so an
            // arrow never carries over to a country without regions.
            if (country.hasRegions()) {
                countryTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ar_right, 0);
            } else
                countryTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_countries);

        app = (Application) getApplication();

        Intent intent = getIntent();
        // With no intent, setup stops here, so the adapter, list wiring and loader are not
        // created.
        if (intent == null)
            return;

        continentId = intent.getIntExtra("com.renvezo.radiobox.CountriesActivity.KEY_CONTINENT_ID", 0);

        ActionBar ab = getDelegate().getSupportActionBar();
        if (ab != null) {
            // getContinent can return null for an unknown id, in which case the action bar keeps
            // its default title.
            ContinentsActivity.Continent continent = ContinentsActivity.getContinent(continentId);
            if (continent != null)
                ab.setTitle(continent.title);
        }

        adapter = new CountryAdapter(this);

        final ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        loaderManager = LoaderManager.getInstance(this);
        loaderManager.initLoader(LOADER_COUNTRIES_ID, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Country country = DbContract.readRow(Country.class, (Cursor) parent.getItemAtPosition(position));
        if (country.hasRegions()) {
            // Before the regions screen opens, background work built by JobWorker for this
            // country's id is queued.
            WorkService.enqueue(this, JobWorker.createIntent(country._id));

            Intent intent = new Intent(this, RegionsActivity.class);
            intent.putExtra("com.renvezo.radiobox.RegionsActivity.KEY_COUNTRY_ID", country._id);
            startActivity(intent);
        } else {
            // The chosen country becomes the location, with the two further location values set to
            // 0.
            app.setLocation(country._id, 0, 0);

            Intent intent = new Intent(this, MainActivity.class);
            // Clearing the task leaves MainActivity as the only activity, so Back does not return
            // to the country list.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("com.renvezo.radiobox.MainActivity.KEY_COUNTRY_PAGE", true);
            startActivity(intent);

            Bundle bundle = new Bundle();
            bundle.putString("content_type", "countryChosen");
            // Read after setLocation, so the logged code belongs to the country just chosen.
            bundle.putString("item_id", app.getCountryCode());
            app.firebaseAnalytics.logEvent("select_content", bundle);

            Tracker tracker = app.getTracker();
            tracker.set("&cd", "countries");
            tracker.send(new HitBuilders.EventBuilder().setCategory("UX")
                    .setAction("click")
                    .setLabel("countryChosen")
                    .set("item_id", app.getCountryCode())
                    .build());
        }
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A positive id adds a continentId filter; both queries sort by localized name, with the
        // ISO2 code breaking ties between equal names.
        if (continentId > 0) {
            return new CursorLoader(this, DbContract.buildUri("country"),
                    DbContract.getColumns(Country.class), "continentId = ?",
                    new String[]{String.valueOf(continentId)}, "nameLocalized, iso2Code");
        } else {
            return new CursorLoader(this, DbContract.buildUri("country"),
                    DbContract.getColumns(Country.class), null, null,
                    "nameLocalized, iso2Code");
        }
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        adapter.changeCursor(null);
    }
}
