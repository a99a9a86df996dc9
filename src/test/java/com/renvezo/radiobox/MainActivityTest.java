/*
 * Robolectric tests drive MainActivity against a stub ApiServer that is started before each test
 * and stopped after it. They check the station pages, search, the country menu, station launches,
 * playback-state updates and ad rows. start() builds the activity and waits for the first load.
 * The helpers then find a page fragment by its page-id argument and read its RecyclerView adapter
 * or its no-results text. Because every helper reads the activity field, a test must build the
 * activity first. Harness.runUntil polls a condition while background work runs, so the checks
 * that follow see settled data.
 */
package com.renvezo.radiobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.TextView;

import com.renvezo.radiobox.adapter.StationListAdapter;
import com.renvezo.radiobox.fragment.StationListPageFragment;
import com.renvezo.radiobox.model.Station;
import com.renvezo.stubs.ApiServer;
import com.yen.radio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shared polling helper; the server and app themselves come from Harness's static methods.
     */
    private final Harness harness = new Harness();
    private ApiServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = Harness.server();
    }

    @After
    public void tearDown() {
        server.stop();
        // This static flag is set by the ad test, so it is reset here to let ads load again in
        // later tests.
        com.facebook.ads.AdNetwork.failing = false;
    }

    private MainActivity start() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Four names is the full stub list for the detected country, so every test using start()
        // begins after the first load has finished.
        harness.runUntil(() -> names(0).size() == 4);
        return activity;
    }

    /**
     * Pages are matched by the page id stored in their arguments, not by position in the fragment
     * manager; a page that isn't attached fails the test.
     */
    private StationListPageFragment page(int pageId) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof StationListPageFragment && fragment.getArguments().getInt(
                    "com.renvezo.radiobox.fragment.StationListPageFragment.KEY_PAGE_ID") == pageId)
                return (StationListPageFragment) fragment;
        throw new AssertionError("no page " + pageId);
    }

    private RecyclerView list(int pageId) {
        return page(pageId).getView().findViewById(R.id.stationListView);
    }

    private String pageText(int pageId) {
        TextView text = page(pageId).getView().findViewById(R.id.noResults);
        // Null means the message is hidden, which is how tests assert that an error or "No
        // results" has gone away.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** The station names a page lists, in order, ads left out. */
    private List<String> names(int pageId) {
        List<String> names = new ArrayList<>();
        StationListAdapter adapter = (StationListAdapter) list(pageId).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItemViewType(i) == 0) {
                Cursor row = (Cursor) adapter.getItem(i);
                names.add(row.getString(row.getColumnIndex("name")));
            }
        return names;
    }

    private Menu menu() {
        // Idling the main looper for 100 ms lets pending posts run so the toolbar menu is
        // populated before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Toolbar toolbar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return toolbar.getMenu();
    }

    private void waitFor(int pageId, String... expected) throws InterruptedException {
        // With no expected names, this waits for the page to become empty.
        harness.runUntil(() -> names(pageId).equals(Arrays.asList(expected)));
    }

    @Test
    public void firstStartListsTheDetectedCountryMostListenersFirst() throws Exception {
        start();
        // Order matters: the names must appear exactly in this sequence, not just as a set.
        assertEquals(Arrays.asList("Citi FM", "Joy FM", "Peace FM", "Adom FM"), names(0));
        harness.runUntil(() -> "Ghana".contentEquals(((android.support.design.widget.TabLayout)
                activity.findViewById(R.id.slidingTabs)).getTabAt(0).getText()));
        assertEquals("Starred", ((android.support.design.widget.TabLayout)
                activity.findViewById(R.id.slidingTabs)).getTabAt(1).getText().toString());
        // Page 1 is the starred page, which is empty on a first start.
        assertEquals("No results", pageText(1));
    }

    @Test
    public void serverDownShowsTheErrorAndATapRetries() throws Exception {
        // Stopping the server before the activity is built makes its first load fail, so page 0
        // shows the retry message.
        server.stop();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        harness.run();
        assertEquals("The list could not be loaded. Tap to retry.", pageText(0));

        // A new server is started before the tap so that the retry succeeds; a null text
        // afterwards means the error message was hidden.
        server = Harness.server();
        page(0).getView().findViewById(R.id.noResults).performClick();
        waitFor(0, "Citi FM", "Joy FM", "Peace FM", "Adom FM");
        assertEquals(null, pageText(0));
    }

    @Test
    public void starredTabListsStarredStations() throws Exception {
        start();
        // Station 104 is Adom FM in the stub data, so starring it puts exactly that row on page 1.
        WorkerService.startToggleStarred(activity, 104);
        waitFor(1, "Adom FM");
        assertEquals(null, pageText(1));
    }

    @Test
    public void searchFiltersBothPagesByEveryWordAndSavesSubmittedQueries() throws Exception {
        start();
        // Joy FM (101) is starred so that the starred page has a row for the search to filter.
        WorkerService.startToggleStarred(activity, 101);
        waitFor(1, "Joy FM");
        SearchView search = (SearchView) menu().findItem(R.id.actionSearch).getActionView();

        // Passing false changes the query without submitting it. Every word must match, so "news
        // fm" keeps Citi and Joy but drops Peace and Adom.
        search.setQuery("news fm", false);
        waitFor(0, "Citi FM", "Joy FM");
        search.setQuery("news joy", false);
        waitFor(0, "Joy FM");
        // Joy doesn't match "talk", so the starred page empties while page 0 keeps Peace FM.
        search.setQuery("talk peace", false);
        waitFor(0, "Peace FM");
        waitFor(1);
        // a word is bound as a parameter, quotes and all
        search.setQuery("it's", false);
        waitFor(0);
        assertEquals("No results", pageText(0));

        // Passing true submits the query, which is what stores it as a suggestion.
        search.setQuery("citi", true);
        waitFor(0, "Citi FM");
        Uri suggestions = Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        Cursor[] saved = new Cursor[1];
        // The suggestion is saved asynchronously, so the provider is polled with the prefix "ci"
        // until the one saved row appears.
        harness.runUntil(() -> {
            saved[0] = activity.getContentResolver().query(suggestions, null, null, new String[]{"ci"}, null);
            return saved[0].getCount() == 1;
        });

        // the host's SearchManager has no searchable info, so the test hands SearchView its list
        search.setSuggestionsAdapter(new android.support.v4.widget.SimpleCursorAdapter(activity,
                android.R.layout.simple_list_item_1, saved[0],
                new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0));
        // The query is cleared first so the assertion shows that clicking suggestion 0 copies
        // "citi" back into the search field and filters the list again.
        search.setQuery("", false);
        activity.onSuggestionClick(0);
        waitFor(0, "Citi FM");
        assertEquals("citi", search.getQuery().toString());

        // Closing the search restores both unfiltered lists, with the starred page still holding
        // Joy FM.
        activity.onClose();
        waitFor(0, "Citi FM", "Joy FM", "Peace FM", "Adom FM");
        waitFor(1, "Joy FM");
    }

    @Test
    public void countryMenuListsTheDiscoveryCountriesAndSwitchesTheList() throws Exception {
        start();
        MenuItem countries = menu().findItem(R.id.countryMenu);
        assertTrue(countries.isVisible());
        SubMenu sub = countries.getSubMenu();
        List<String> titles = new ArrayList<>();
        MenuItem first = null;
        for (int i = 0; i < sub.size(); i++) {
            titles.add(sub.getItem(i).getTitle().toString());
            // The item with the lowest order is tracked separately from the insertion order, so
            // the test checks that the detected country sorts first and is checked.
            if (first == null || sub.getItem(i).getOrder() < first.getOrder())
                first = sub.getItem(i);
        }
        assertEquals(Arrays.asList("Ghana", "Nigeria", "United Kingdom", "United States"), titles);
        assertEquals("Ghana", first.getTitle().toString());
        assertTrue(first.isChecked());

        // Index 2 is "United Kingdom" in the title list asserted above.
        MenuItem uk = sub.getItem(2);
        activity.onOptionsItemSelected(uk);
        waitFor(0, "Capital London", "Jazz London");
        // The selected menu item's id becomes the app's country id, and the switch makes exactly
        // one list request and one update request for that country.
        assertEquals(uk.getItemId(), Harness.app().getCountryId());
        assertEquals(1, server.count("/json/uk/?"));
        assertEquals(1, server.count("/json/uk/update"));
    }

    @Test
    public void stationRowOpensTheStationAndTheFabOpensTheCurrentOne() throws Exception {
        start();
        RecyclerView list = list(0);
        // The RecyclerView creates its view holders only after a layout pass, which runs while the
        // looper idles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Position 1 is Joy FM (101), because Citi FM sits at position 0 and no ad is placed
        // before it.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent row = shadowOf(activity).getNextStartedActivity();
        assertEquals(StationActivity.class.getName(), row.getComponent().getClassName());
        assertEquals(101, row.getIntExtra(StationActivity.KEY_STATION_ID, 0));
        assertFalse(row.getBooleanExtra(StationActivity.KEY_AUTO_START, true));
        assertTrue(row.getBooleanExtra("com.renvezo.radiobox.StationActivity.KEY_SKIP_INTERSTITIAL", false));
        // The play list carries the page's station ids in display order.
        assertTrue(Arrays.equals(new int[]{103, 101, 102, 104}, row.getIntArrayExtra(StationActivity.KEY_PLAY_LIST)));

        View fab = activity.findViewById(R.id.mainFab);
        // The fab stays hidden until the app has a current station.
        assertEquals(View.GONE, fab.getVisibility());
        Station joy = DbContract.getDatabase().load(DbContract.buildUri("station", 101), Station.class, activity);
        Harness.app().setStation(joy, Application.PLAYBACK_STATE_PAUSED);
        harness.run();
        fab.performClick();
        Intent current = shadowOf(activity).getNextStartedActivity();
        assertEquals(101, current.getIntExtra(StationActivity.KEY_STATION_ID, 0));
        // Unlike a row tap, the fab asks StationActivity to start playing right away.
        assertTrue(current.getBooleanExtra(StationActivity.KEY_AUTO_START, false));
    }

    @Test
    public void stateBroadcastsRefreshTitleSubtitleAndFab() throws Exception {
        start();
        Station citi = DbContract.getDatabase().load(DbContract.buildUri("station", 103), Station.class, activity);
        Harness.app().setStation(citi, Application.PLAYBACK_STATE_PLAYING);
        harness.run();
        assertEquals("Citi FM", activity.getSupportActionBar().getTitle());
        // The subtitle follows the playback state until a now-playing title arrives for that
        // station.
        assertEquals("Playing", activity.getSupportActionBar().getSubtitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainFab).getVisibility());

        Harness.app().setNowPlaying(103, "Top Hits");
        harness.run();
        assertEquals("Top Hits", activity.getSupportActionBar().getSubtitle());
        Harness.app().setStation(citi, Application.PLAYBACK_STATE_ERROR);
        harness.run();
        // An error state replaces the now-playing title in the subtitle.
        assertEquals("Error", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void adRowsAreInterleavedOnlyWhenTheAdLoads() throws Exception {
        start();
        StationListAdapter adapter = (StationListAdapter) list(0).getAdapter();
        // Five items are the four stations plus one ad row.
        assertEquals(5, adapter.getItemCount());
        int ads = 0;
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getItemViewType(i) == 1) {
                ads++;
                // All ad rows share this fixed id, which lies above the range of station row ids.
                assertEquals(0xFF00000000L, adapter.getItemId(i));
            }
        assertEquals(1, ads);

        // enough stations to reach the next ad slot: the last one is still listed after it
        for (int id = 201; id <= 205; id++) {
            ContentValues values = new ContentValues();
            values.put("_id", id);
            values.put("name", "Extra " + id);
            values.put("countryId", Harness.app().getCountryId());
            activity.getContentResolver().insert(DbContract.buildUri("station"), values);
        }
        // The insert alone doesn't refresh the list, so the test sends the change notification
        // itself.
        activity.getContentResolver().notifyChange(DbContract.buildUri("station"), null);
        harness.runUntil(() -> names(0).size() >= 8);
        // The last station must still be listed after the ad, so an ad slot must not push a
        // station out.
        assertEquals("Extra 205", names(0).get(names(0).size() - 1));

        // The server is restarted and a second activity is built with ad loading set to fail.
        tearDown();
        setUp();
        com.facebook.ads.AdNetwork.failing = true;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        harness.run();
        assertNotNull(list(0).getAdapter());
        // Nine items are the four stub stations plus the five inserted ones, with no ad row
        // because the ad failed.
        assertEquals(9, ((StationListAdapter) list(0).getAdapter()).getItemCount());
    }
}
