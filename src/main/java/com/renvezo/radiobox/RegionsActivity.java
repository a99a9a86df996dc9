/*
 * Lists the regions of one country, or its cities when the country has cities only, and saves the
 * location the user picks. The country id comes from the launching intent, and the country row is
 * loaded from the local database. A cursor loader fills one of two adapters, and updateState
 * chooses between the list, progress, empty and error views from the row count and the
 * application's init state. A local broadcast reloads the country so applyCounts can switch the
 * adapter or choose the whole country. Picking the whole country or a city restarts MainActivity
 * in a cleared task, and picking a region opens CitiesActivity.
 */
package com.renvezo.radiobox;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.renvezo.radiobox.adapter.BaseCursorAdapter;
import com.renvezo.radiobox.model.City;
import com.renvezo.radiobox.model.Country;
import com.renvezo.radiobox.model.Region;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yen.radio.R;

public class RegionsActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener {
    private Application app;
    private ListView list;
    private ResourceCursorAdapter adapter;
    private TextView noResults;
    private ProgressBar progress;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only this action is received; the receiver is registered in onCreate and removed in
     * onDestroy.
     */
    private final IntentFilter intentFilter = new IntentFilter("com.renvezo.radiobox.Application.ACTION_INIT_STATE");
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Log.v("RegionsActivity", "broadcastReceiver.onReceive: " + intent.getAction());
            Log.v("RegionsActivity", String.valueOf(intent.getExtras()));
            // A finishing screen ignores updates. The country row is loaded again rather than
            // reused, so applyCounts sees its current region data; a null adapter means onCreate
            // stopped before building the list.
            if (isFinishing()) return;
            if (adapter != null) {
                applyCounts(DbContract.getDatabase().load(DbContract.buildUri("country", countryId),
                        Country.class, RegionsActivity.this));
                updateState();
            }
        }
    };
    private Country country;
    /**
     * Always above zero once onCreate gets past its checks; it filters both loaders and is passed
     * into every saved location.
     */
    private int countryId;

    private LoaderManager loaderManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regions);

        app = (Application) getApplication();

        Intent intent = getIntent();
        // A missing intent, a non-positive id or an unknown country leaves the screen empty, with
        // no receiver or loader; onDestroy allows for this by checking broadcastManager for null.
        if (intent == null) return;
        countryId = intent.getIntExtra("com.renvezo.radiobox.RegionsActivity.KEY_COUNTRY_ID", 0);
        if (countryId <= 0) return;
        country = DbContract.getDatabase().load(DbContract.buildUri("country", countryId), Country.class, this);
        if (country == null) return;

        progress = (ProgressBar) findViewById(R.id.progress);
        noResults = (TextView) findViewById(R.id.noResults);
        noResults.setOnClickListener(this);

        ActionBar actionbar = getDelegate().getSupportActionBar();
        if (actionbar != null) {
            String title = country.getTitle();
            if (!TextUtils.isEmpty(title)) actionbar.setTitle(title);
        }

        // The adapter type decides which loader starts: id 6 queries cities and id 5 queries
        // regions.
        if (country.hasCitiesOnly()) adapter = new CityAdapter(this);
        else adapter = new RegionAdapter(this);
        list = (ListView)findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(receiver, intentFilter);

        loaderManager = LoaderManager.getInstance(this);
        if (adapter instanceof CityAdapter) loaderManager.initLoader(6, null, this);
        else if (adapter instanceof RegionAdapter) loaderManager.initLoader(5, null, this);
        // Runs after the loader has started, so a country without regions is chosen and the screen
        // finishes straight away.
        applyCounts(country);
    }

    /**
     * The regions download tells whether the country has regions, cities only or neither: a
     * country with cities only switches to its city list, one with neither is chosen whole.
     */
    private void applyCounts(Country country) {
        // Position 0 takes the whole-country branch of onItemClick, which reads neither the null
        // view nor the parent.
        if (!country.hasRegions()) {
            onItemClick(list, null, 0, 0);
            finish();
        } else if (country.hasCitiesOnly() && adapter instanceof RegionAdapter) {
            adapter = new CityAdapter(this);
            list.setAdapter(adapter);
            loaderManager.initLoader(6, null, this);
        }
    }

    @Override
    public void onDestroy() {
        if (broadcastManager != null) broadcastManager.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 stands for the whole country, so region and city are saved as 0. The flags
        // start MainActivity as the only screen of a fresh task.
        if (position <= 0) {    // for all regions
            app.setLocation(countryId, 0, 0);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("com.renvezo.radiobox.MainActivity.KEY_COUNTRY_PAGE", true);
            startActivity(intent);

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "countryChosen");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, app.getCountryCode());
            app.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

            Tracker tracker = app.getTracker();
            tracker.set("&cd", "regions");
            tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("countryChosen")
                    .set("item_id", app.getCountryCode()).build());
            return;
        }
        // Any other position is a cursor row, read as a region or a city depending on the adapter
        // now in use.
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        if (adapter instanceof RegionAdapter) {
            Region region = DbContract.readRow(Region.class, cursor);
            Intent intent = new Intent(this, CitiesActivity.class);
            intent.putExtra("com.renvezo.radiobox.CitiesActivity.KEY_COUNTRY_ID", countryId);
            // A region leads on to its city list; no location is saved at this step.
            intent.putExtra("com.renvezo.radiobox.CitiesActivity.KEY_REGION_ID", region._id);
            startActivity(intent);
        }
        else if (adapter instanceof CityAdapter) {
            City city = DbContract.readRow(City.class, cursor);
            // The city's own country id is saved with region 0, so a city picked here is stored
            // without a region.
            app.setLocation(city.countryId, 0, city._id);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("com.renvezo.radiobox.MainActivity.KEY_COUNTRY_PAGE", true);
            startActivity(intent);

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "cityChosen");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(city._id));
            app.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

            Tracker tracker = app.getTracker();
            tracker.set("&cd", "regions");
            tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("cityChosen")
                    .set("item_id", String.valueOf(city._id)).build());
        }
    }

    @Override
    public void onClick(View view) {
        // The empty or error view doubles as a retry button that queues the regions download for
        // this country.
        if (view.getId() == R.id.noResults)
            WorkService.enqueue(this, JobWorker.getRegionsIntent(countryId));
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // An unknown id falls through default into case 5 and loads regions. Both queries filter
        // on the integer countryId and sort by name.
        switch (id) {
            default:
            case 5:
                return new CursorLoader(this, DbContract.buildUri("region"), DbContract.getColumns(Region.class)
                        , "countryId = " + countryId, null, "name");

            case 6:
                return new CursorLoader(this, DbContract.buildUri("city"), DbContract.getColumns(City.class)
                        , "countryId = " + countryId, null, "name");
        }
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Every cursor change redraws the state, because the row count decides between the list
        // and the placeholder views.
        adapter.changeCursor(cursor);
        updateState();
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        adapter.changeCursor(null);
        updateState();
    }

    private int currentState() {
        // More than one item counts as a filled list, since position 0 is handled as the
        // whole-country entry. Otherwise the init state picks the placeholder: 2 shows progress, 1
        // shows the error view, and any other value shows the empty view.
        if (adapter.getCount() > 1) return ViewState.LIST;
        return app.getInitState() == 2 ? ViewState.LOADING
                : app.getInitState() == 1 ? ViewState.ERROR
                : ViewState.NO_RESULTS;
    }

    @SuppressLint("SwitchIntDef")
    private void updateState() {
        // Each case sets all three views, so no view from a previous state stays visible.
        switch (currentState()) {
            case ViewState.LIST:
                list.setVisibility(View.VISIBLE);
                noResults.setVisibility(View.GONE);
                progress.setVisibility(View.GONE);
                break;

            case ViewState.NO_RESULTS:
                list.setVisibility(View.GONE);
                noResults.setVisibility(View.VISIBLE);
                noResults.setText(R.string.noResults);
                noResults.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_logo_grey_x3);
                progress.setVisibility(View.GONE);
                break;

            case ViewState.LOADING:
                list.setVisibility(View.GONE);
                noResults.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                break;

            case ViewState.ERROR:
                list.setVisibility(View.GONE);
                noResults.setVisibility(View.VISIBLE);
                noResults.setText(R.string.errorRegionsLoading);
                noResults.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.b_sync_gray);
                progress.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Plain int constants used in place of an enum; values() hands out a copy so callers cannot
     * change VALUES.
     */
    final static class ViewState {
        public final static int LIST = 1;
        public final static int NO_RESULTS = 2;
        public final static int LOADING = 3;
        public final static int ERROR = 4;

        protected ViewState() {}

        private final static int[] VALUES = new int[] {LIST, NO_RESULTS, LOADING, ERROR};

        public static int[] values() {
            return VALUES.clone();
        }
    }

    final class RegionAdapter extends BaseCursorAdapter {
        public RegionAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }

        @Override
        public final View getView(View convertView, ViewGroup parent) {
            TextView itemView = (TextView)super.getView(convertView, parent);
            // The view from this two-argument getView is highlighted when the saved location is
            // this country and no region is saved.
            if (app.getCountryId() == countryId && app.regionId <= 0)  {
                itemView.setBackgroundResource(R.color.currentStationItemBg);
                itemView.setTypeface(null, Typeface.BOLD);
            }
            else {
                itemView.setBackgroundResource(android.R.color.transparent);
                itemView.setTypeface(null, Typeface.NORMAL);
            }
            return itemView;
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            Region region = DbContract.readRow(Region.class, cursor);
            TextView regionView = (TextView)view.findViewById(android.R.id.text1);
            regionView.setText(region.name);
            // The row highlight follows the saved region id. Region rows get a right arrow because
            // choosing one opens a further list.
            if (app.regionId == region._id) {
                regionView.setBackgroundResource(R.color.currentStationItemBg);
                regionView.setTypeface(null, Typeface.BOLD);
            }
            else {
                regionView.setBackgroundResource(android.R.color.transparent);
                regionView.setTypeface(null, Typeface.NORMAL);
            }
            regionView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ar_right, 0);
        }
    }

    final class CityAdapter extends BaseCursorAdapter {
        public CityAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }

        @Override
        public final View getView(View convertView, ViewGroup parent) {
            TextView itemView = (TextView)super.getView(convertView, parent);
            // Same rule as RegionAdapter but keyed on the saved city id, so the highlight also
            // shows when a region is saved but no city.
            if (app.getCountryId() == countryId && app.cityId <= 0)  {
                itemView.setBackgroundResource(R.color.currentStationItemBg);
                itemView.setTypeface(null, Typeface.BOLD);
            }
            else {
                itemView.setBackgroundResource(android.R.color.transparent);
                itemView.setTypeface(null, Typeface.NORMAL);
            }
            return itemView;
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            City city = DbContract.readRow(City.class, cursor);
            TextView cityView = (TextView)view.findViewById(android.R.id.text1);
            cityView.setText(city.name);
            // City rows get no arrow, since picking a city ends the selection.
            if (app.cityId == city._id) {
                cityView.setBackgroundResource(R.color.currentStationItemBg);
                cityView.setTypeface(null, Typeface.BOLD);
            }
            else {
                cityView.setBackgroundResource(android.R.color.transparent);
                cityView.setTypeface(null, Typeface.NORMAL);
            }
        }
    }
}
