/*
 * Runs the main screen: a tabbed pager of station lists filtered by a search query, a country
 * submenu that retargets the first tab, and a floating button that mirrors the current station's
 * playback state. The query arrives from search intents, SearchView callbacks and saved state, and
 * always reaches the pager adapter through updateQuery. Playback state broadcasts reach the
 * activity through a receiver registered in onCreate and unregistered in onDestroy. Only on a
 * fresh start (no saved state) does it schedule discovery, refresh favorites, possibly start GCM
 * registration, log analytics and open a station named by a push notification.
 */
package com.renvezo.radiobox;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import com.renvezo.radiobox.adapter.StationPagerAdapter;
import com.renvezo.radiobox.model.Country;
import com.renvezo.radiobox.model.Station;
import com.yen.radio.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity
        implements TabLayout.OnTabSelectedListener,
        SearchView.OnCloseListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener,
        View.OnClickListener {

    /**
     * Bundle key that carries the current search query across activity recreation such as
     * rotation.
     */
    private static final String KEY_QUERY = "com.renvezo.radiobox.MainActivity.KEY_QUERY";

    Application app;
    ActionBar actionBar;

    StationPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private FloatingActionButton fab;
    private ImageView loadingIcon;
    private SearchView searchView;

    /**
     * Current search filter shared by the search callbacks, saved state and the pager adapter;
     * updateQuery compares with TextUtils.equals, so setting the same value again causes no
     * reload.
     */
    String query;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Filled by the instance initializer below before onCreate runs, so both state actions are
     * present when the receiver is registered.
     */
    private final IntentFilter intentFilter = new IntentFilter();
    {
        intentFilter.addAction("com.renvezo.radiobox.Application.ACTION_STATE");
        intentFilter.addAction("com.renvezo.radiobox.Application.ACTION_INIT_STATE");
    }
    /**
     * Bound to this activity; registered in onCreate and unregistered in onDestroy, so its
     * lifetime matches the activity's.
     */
    private final BroadcastReceiver stateReceiver = new StateBroadcastReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.v("MainActivity", "onCreate: " + (savedInstanceState == null ? "null" : savedInstanceState.toString()));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //набор текста запускает локальный поиск
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

        app = (Application) this.getApplication();

        // A stored station id of 0 or less means no current station; the title then falls back to
        // the app title with no subtitle.
        Station station = null;
        if (app.getStationId() > 0)
            station = DbContract.getDatabase().load(
                    DbContract.buildUri("station", app.getStationId()), Station.class, this);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            //убрать тень под панелью
            actionBar.setElevation(0);
            //title, subtitle
            if (station != null) {
                actionBar.setTitle(station.name);
                // Subtitle shows the application's state text for that station, keyed by its _id.
                actionBar.setSubtitle(app.getStateText(station._id));
            }
            else {
                actionBar.setTitle(R.string.appTitle);
                actionBar.setSubtitle(null);
            }
        }

        //intent
        final Intent intent = getIntent();
        // Runs before the adapter exists, so updateQuery only stores a search intent's query here;
        // a saved query read just below then replaces it when the activity is being recreated.
        if (intent != null)
            handleIntent(intent);

        //restore state
        if (savedInstanceState != null) {
            this.query = savedInstanceState.getString(KEY_QUERY);
        }

        //pager
        pagerAdapter = new StationPagerAdapter(getSupportFragmentManager(), this);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.setViewPager(viewPager);
        // Hands whatever query was gathered above (from the intent or saved state, possibly null)
        // to the newly built adapter.
        pagerAdapter.setQuery(query, false);

        //tabs
        tabLayout = (TabLayout) findViewById(R.id.slidingTabs);
        tabLayout.setupWithViewPager(viewPager);
        // onTabSelected calls viewPager.setCurrentItem itself, so tab taps switch pages through
        // this activity's listener.
        tabLayout.setOnTabSelectedListener(this);

        //fab
        this.fab = (FloatingActionButton) findViewById(R.id.mainFab);
        this.fab.setOnClickListener(this);

        //action bar loading icon
        if (Build.VERSION.SDK_INT < 21) {
            loadingIcon = (ImageView) findViewById(R.id.loadingIcon);
            loadingIcon.setOnClickListener(this);
        }

        //fab state
        updateFab();

        //broadcast
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(stateReceiver, intentFilter);

        //flag for different Activity creation cases: from launcher / back stack: when not need to start services, actions, etc
        if (savedInstanceState == null) {
                //если нет сохранённого слойта, это не поворот или изменение настроек, так что надо инициализировать настройки - планировщик и т.д.
            app.scheduleDiscovery();
            app.refreshFavorites();

            //if GMS is present and no token -- start GCM registration
            if (!app.hasToken() && com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == 0)
                WorkerService.startGcmRegistration(this);

            Tracker tracker = app.getTracker();
            tracker.setScreenName("main screen");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());


            //GCM notification from intent
            if (intent != null) {
                String gcmNotificationKey = intent.getStringExtra("gcm_notification_key");
                // An empty or missing notification key sends no GCM event.
                if (!TextUtils.isEmpty(gcmNotificationKey)) {
                    Log.v("MainActivity", "onCreate: GCM_NOTIFICATION_KEY: " + gcmNotificationKey);
                    tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("GCM")
                                    .setAction("click")
                                    .setLabel(gcmNotificationKey)
                                    .build()
                    );
                }

                //start StationActivity from GCM notification
                String gcm_stationId = intent.getStringExtra("gcm_stationId");
                // A non-numeric id throws NumberFormatException, which is swallowed and opens
                // nothing. autoPlay is true only for a case-insensitive "true": "TRUE" gives true,
                // "yes" or a missing extra gives false.
                if (!TextUtils.isEmpty(gcm_stationId))
                    try {
                        int stationId = Integer.parseInt(gcm_stationId);
                        String gcm_autoPlay = intent.getStringExtra("gcm_autoPlay");

                        boolean autoPlay = !TextUtils.isEmpty(gcm_autoPlay) && Boolean.parseBoolean(gcm_autoPlay);
                        Log.v("MainActivity", "onCreate: GCM_STATION_ID: " + stationId + "; autoPlay: " + autoPlay);

                        Intent start = new Intent(this, StationActivity.class)
                                .putExtra(StationActivity.KEY_STATION_ID, stationId)
                                .putExtra(StationActivity.KEY_AUTO_START, autoPlay)
                                .putExtra("com.renvezo.radiobox.StationActivity.KEY_SKIP_INTERSTITIAL", true);
                        startActivity(start);
                    } catch (NumberFormatException ignore) {
                        }
            }

        }
 }


    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate; skipping it would leave the receiver holding this
        // destroyed activity.
        localBroadcastManager.unregisterReceiver(stateReceiver);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //save state
        outState.putString(KEY_QUERY, this.query);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A search launched while this activity is already running comes here; the adapter exists
        // by then, so the list is refiltered at once.
        handleIntent(intent);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Analytics sessions are opened in onStart and closed in onStop, only on API 10 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
            com.flurry.android.FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
            com.flurry.android.FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // App-event activation is paired with deactivation in onPause, only on API 15 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            com.facebook.appevents.AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            com.facebook.appevents.AppEventsLogger.deactivateApp(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.v("MainActivity", "onCreateOptionsMenu");

        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.actionSearch);
        // Kept in a field because the suggestion callbacks read its adapter and onQueryTextSubmit
        // clears its focus.
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        // Get the search service and attach it to the search widget
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Add query listener
        searchView.setOnQueryTextListener(this);
        searchView.setOnSuggestionListener(this);
        searchView.setOnCloseListener(this);

        // Re-expands the search box only for a non-empty query; an empty-string filter stays
        // applied but is not shown in the box. clearFocus keeps the keyboard from opening on
        // restore.
        if (!TextUtils.isEmpty(query)) {
            //восстановить текст и состояние поиска
            MenuItemCompat.expandActionView(searchMenuItem);
            searchView.setIconified(false);
            searchView.setQuery(query, false);
            searchView.clearFocus();
        }

        //load countries
        String[] localCountries = app.getCountries();
        if (localCountries != null) {
            // Sorted in place because Arrays.binarySearch below requires ascending order.
            Arrays.sort(localCountries);
        }

        // Reads every row of the country table; the cursor is closed in the finally block even if
        // building the menu throws.
        Cursor cursor = getContentResolver().query(
                DbContract.buildUri("country"),
                DbContract.getColumns(Country.class),
                null, null, null);
        try {
            MenuItem menuItem = menu.findItem(R.id.countryMenu);
            // With no country rows the whole country menu is disabled and hidden.
            menuItem.setEnabled(cursor.getCount() > 0);
            menuItem.setVisible(cursor.getCount() > 0);
            SubMenu countriesMenu = menuItem.getSubMenu();

            List<Pair<Integer, String>> countryList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                Country country = DbContract.readRow(Country.class, cursor);
                //check Station support for this country
                if (localCountries != null && Arrays.binarySearch(localCountries, country.iso2Code) < 0)
                    continue; //skip
                //get/create title
                String countryCode = country.iso2Code;
                // The "ww" code is skipped, and "uk" is mapped to "gb" because Locale knows the
                // United Kingdom only by its ISO code GB.
                if ("ww".equals(countryCode))
                    continue; //skip
                if ("uk".equals(countryCode))
                    countryCode = "gb";
                // Display name in the default locale; when it comes back empty the upper-cased
                // iso2Code is used instead.
                String icao = new Locale("", countryCode).getDisplayCountry();
                // The current country's name also becomes the first tab's title.
                if (country._id == app.getCountryId())
                    setCountryTitle(icao);
                countryList.add(new Pair<>(country._id, TextUtils.isEmpty(icao) ? country.iso2Code.toUpperCase() : icao));
            }
            //sort
            Collections.sort(countryList, new TitleComparator(this));
            //create menu
            int i = 1;
            for (Pair<Integer, String> pair : countryList) {
                //order: 0 -- current country, 1.. для остальных
                int order = pair.first == app.getCountryId() ? 0 : i++;
                countriesMenu.add(1, pair.first, order, pair.second)
                        .setChecked(pair.first == app.getCountryId());
            }
            // Group 1 is exclusive-checkable, so checking one country unchecks the others, radio
            // style.
            countriesMenu.setGroupCheckable(1, true, true);
        }
        finally {
            cursor.close();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Updates both the adapter's stored first-tab title and the tab that is already built;
     * getTabAt returns null when there is no tab 0.
     */
    private void setCountryTitle(String icao) {
        pagerAdapter.setFirstTabTitle(icao);
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        if (tab != null)
            tab.setText(icao);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v("MainActivity", "onOptionsItemSelected: " + item.toString());

        int menuItemId = item.getItemId();

        // Group 1 holds only the country items added in onCreateOptionsMenu, whose item id is the
        // country _id.
        if (item.getGroupId() == 1) {
            Log.v("MainActivity", "onOptionsItemSelected: groupId");
            //country selected: switch country
            item.setChecked(true);
            app.setCountryId(menuItemId);
            //update tab title
            setCountryTitle(item.getTitle().toString());
            // Reloads the pages with the current query for the new country, then asks the worker
            // service to refresh both the list and the ranking for that country id.
            pagerAdapter.setQuery(query, true);
            //update station list
            WorkerService.startUpdateList(this, menuItemId);
            WorkerService.startUpdateRank(this, menuItemId);

            Tracker tracker = app.getTracker();
            tracker.setScreenName("main screen");
            tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("UX")
                            .setAction("click")
                            .setLabel("countryChosen")
                            .set("country", item.getTitle().toString())
                            .build()
            );
        }
        else {
            switch (menuItemId) {
                case R.id.countryMenu:
                    Log.v("MainActivity", "onOptionsItemSelected: countryMenu");
                    Tracker tracker = app.getTracker();
                    tracker.setScreenName("main screen");
                    tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("UX")
                                    .setAction("click")
                                    .setLabel("countryMenu")
                                    .build()
                    );
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.v("MainActivity", "onQueryTextSubmit: " + query);
        // Only an explicit submit is saved to search suggestions; typing filters live through
        // onQueryTextChange without saving.
        SuggestionProvider.saveQuery(this, query);
        updateQuery(query);
        searchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Log.v("MainActivity", "onQueryTextChange: " + newText);
        updateQuery(newText);
        // Returning false leaves SearchView's default handling in place, such as showing
        // suggestions.
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        // Keyboard selection of a suggestion is treated as a click.
        Log.v("MainActivity", "onSuggestionSelect: " + position + " redirect");
        onSuggestionClick(position);
        return true;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        Log.v("MainActivity", "onSuggestionClick: " + position);
        // Each suggestion item is a cursor row, and the query text comes from its
        // SUGGEST_COLUMN_TEXT_1 column.
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        String query = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));

        // submit=false, so onQueryTextSubmit does not run and the suggestion is not saved again;
        // updateQuery ignores an unchanged value, so any text-change callback plus this call
        // filters only once.
        searchView.setQuery(query, false);
        updateQuery(query);
        return true;
    }

    @Override
    public boolean onClose() {
        Log.v("MainActivity", "onClose");
        // Closing the search drops the filter entirely (null), unlike an empty string.
        updateQuery(null);
        //true --- don't clear text
        return false;
    }


    @Override
    public void onClick(View view) {
        // The fab and the older loading icon share one handler.
        switch (view.getId()) {
            case R.id.mainFab:
            case R.id.loadingIcon: {
                Log.v("MainActivity", "onClick: mainFab");
                // With a current station it opens StationActivity with autostart; with none it
                // only refreshes the fab, which then hides it.
                if (app.getStationId() > 0) {
                    Intent intent = new Intent(this, StationActivity.class)
                            .putExtra(StationActivity.KEY_STATION_ID, app.getStationId())
                            .putExtra(StationActivity.KEY_AUTO_START, true);
                    startActivity(intent);
                }
                else {
                    //нет станции: только обновить fab
                    updateFab();
                }
                Tracker tracker = app.getTracker();
                tracker.setScreenName("main screen");
                tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("UX")
                                .setAction("click")
                                .setLabel("mainFab")
                                .build()
                );
            }
        }
    }


    //onTabSelectedListener вместо ViewPager.onPageChangeListener

    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        Log.v("MainActivity", "onTabSelected: #" + tab.getPosition() + ": " + tab.getText());
        // Moves the pager explicitly because this listener handles tab selection.
        viewPager.setCurrentItem(tab.getPosition());
        Tracker tracker = app.getTracker();
        tracker.setScreenName("main screen");
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("click")
                        .setLabel("slidingTabs")
                        .set("tabPosition", String.valueOf(tab.getPosition()))
                        .build()
        );
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
        Log.v("MainActivity", "onTabReselected: #" + tab.getPosition() + ": " + tab.getText());
        Tracker tracker = app.getTracker();
        tracker.setScreenName("main screen");
        tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("reClick")
                        .setLabel("slidingTabs")
                        .set("tabPosition", String.valueOf(tab.getPosition()))
                        .build()
        );
    }


    private void handleIntent(Intent intent) {
        final String action = intent.getAction();
        // Only ACTION_SEARCH is handled; other intents are ignored.
        if (Intent.ACTION_SEARCH.equals(action)) {
            Log.d("MainActivity", "SEARCH: " + intent.toString());
            String query = intent.getStringExtra(SearchManager.QUERY);
            //save
            SuggestionProvider.saveQuery(this, query);
            //show filtered list
            updateQuery(query);
        }
    }

    private void updateQuery(String newQuery) {
        //NOTE: newQuery может быть пустой строкой - это тоже фильтр; null строка - нет
        if (!TextUtils.equals(this.query, newQuery)) {
            this.query = newQuery;
            // The adapter is null during onCreate before the pager is built; the stored query is
            // applied once the adapter exists.
            if (pagerAdapter != null)
                pagerAdapter.setQuery(query, true);
        }
    }

    @SuppressLint("NewApi")//для colorStateList & tint
    final void updateFab() {
        //any play/playing/stop state
        int backgroundResId = android.R.color.transparent; //transparent: fab not visible
        boolean iconRotation = false;

        // With no current station, or an unrecognised state, no case sets a colour, so the fab is
        // hidden.
        if (app.getStationId() > 0)
            switch (app.getPlaybackState()) {
                case Application.PLAYBACK_STATE_ERROR:
                    //error
                    fab.setImageResource(R.drawable.ic_sync_problem);
                    backgroundResId = R.color.mainFabBgError;
                    break;
                case Application.PLAYBACK_STATE_PLAYING:
                    //playing
                    fab.setImageResource(R.drawable.animation_playing);
                    ((AnimationDrawable) fab.getDrawable()).start();
                    backgroundResId = R.color.mainOrange;
                    break;
                case Application.PLAYBACK_STATE_LOADING:
                    //buffering
                    iconRotation = true;
                    backgroundResId = R.color.mainOrange;
                    break;
                case Application.PLAYBACK_STATE_IDLE:
                case Application.PLAYBACK_STATE_PAUSED:
                    //stopped
                    fab.setImageResource(R.drawable.eb_f0);
                    backgroundResId = R.color.mainFabBgStopped;
                    break;
                default:
                    break;
            }

        if (backgroundResId == android.R.color.transparent)
            fab.setVisibility(View.GONE);
        else {
            // From API 23 the colour list is resolved against the activity theme; older versions
            // use the theme-less overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                fab.setVisibility(View.VISIBLE);
                //backgroundTint could be colorStateList or simple color
                fab.setBackgroundTintList(getResources().getColorStateList(backgroundResId, getTheme()));
            }
            else {
                fab.setVisibility(View.VISIBLE);
                fab.setBackgroundTintList(getResources().getColorStateList(backgroundResId));
            }
        }

        // The loading icon exists only below API 21. The getAnimation check starts the spin only
        // once, so repeated loading broadcasts do not restart it; while it spins the fab image is
        // cleared.
        if (loadingIcon != null) {
            if (iconRotation) {
                if (loadingIcon.getAnimation() == null) {
                    fab.setImageResource(android.R.color.transparent);
                    loadingIcon.setVisibility(View.VISIBLE);
                    loadingIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_center));
                }
            }
            else {
                loadingIcon.setVisibility(View.GONE);
                loadingIcon.clearAnimation();
            }
        }
        else if (iconRotation) {
            if (fab.getAnimation() == null) {
                fab.setImageResource(R.drawable.ic_sync);
                fab.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_center));
            }
        }
        else {
            // Any non-loading state stops a fab rotation left over from buffering.
            fab.clearAnimation();
        }
    }
}
