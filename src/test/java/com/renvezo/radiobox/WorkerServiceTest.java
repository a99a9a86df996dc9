/*
 * Tests WorkerService's jobs against the API server: full load, list and rank refresh, discovery,
 * station update, star toggling, ping and GCM registration. setUp starts the server, gets the app
 * from Harness and records the KEY_STATE of every ACTION_INIT_STATE local broadcast in initStates.
 * Each test starts a job through a static start method and runs the harness until the work is
 * done. It then reads results through the content resolver and the database, and request counts
 * through server.count.
 */
package com.renvezo.radiobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;
import com.renvezo.radiobox.model.Country;
import com.renvezo.radiobox.model.Station;
import com.renvezo.stubs.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WorkerServiceTest {
    private final Harness harness = new Harness();
    /**
     * States are kept in broadcast order, and tests compare them with exact lists.
     */
    private final List<Integer> initStates = new ArrayList<>();
    private ApiServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = Harness.server();
        app = Harness.app();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 marks a broadcast without the state extra.
                initStates.add(intent.getIntExtra(Application.KEY_STATE, -1));
            }
        }, new IntentFilter(Application.ACTION_INIT_STATE));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void loadFull() {
        WorkerService.startLoadFull(app);
        harness.run();
    }

    private Station station(int id) {
        return DbContract.getDatabase().load(DbContract.buildUri("station", id), Station.class, app);
    }

    private Country country() {
        return DbContract.getDatabase().load(DbContract.buildUri("country", app.getCountryId()), Country.class, app);
    }

    /**
     * Writes one time column of the current country's row; setting it to 0 makes the list or ranks
     * look outdated, so the next refresh sends a request.
     */
    private void setCountryTime(String column, long value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        app.getContentResolver().update(DbContract.buildUri("country", app.getCountryId()), values, null, null);
    }

    @Test
    public void fullLoadStoresDiscoveryCountriesAndTheDetectedCountrysStations() {
        loadFull();

        // the full load's 2, then the station list's 2 and 3
        assertEquals(List.of(2, 2, 3), initStates);
        // the country comes from the geo-IP lookup
        assertEquals(1, server.count("http://radio.example/json/ip"));
        assertEquals("gh", country().iso2Code);
        assertEquals(5, app.getCountries().length);
        try (Cursor c = app.getContentResolver().query(DbContract.buildUri("country"), null, null, null, null)) {
            assertEquals(5, c.getCount());
        }
        try (Cursor c = app.getContentResolver().query(DbContract.buildUri("station"),
                DbContract.getColumns(Station.class), null, null, "listeners DESC")) {
            // Sorting by "listeners DESC" puts the most-listened station first, which must have
            // rank 1; the 4 stored rows leave out station 105.
            assertEquals(4, c.getCount());
            c.moveToFirst();
            Station top = DbContract.readRow(Station.class, c);
            assertEquals("Citi FM", top.name);
            assertEquals(1, top.rank);
            assertEquals(app.getCountryId(), top.countryId);
            assertEquals("news ･pop", top.getGenresText());
        }
        // the unavailable station of the answer is not stored
        assertNull(station(105));
        assertEquals("http://cdn.service.example/img/logo/1/101.png", app.getLogoUrl(station(101)));
        assertEquals("http://track.service.example/gh.joy?l=5", app.getTrackUrl(station(101), 5));

        // a second full load finds the list fresh and ends ready
        initStates.clear();
        loadFull();
        assertEquals(List.of(2, 3), initStates);
    }

    @Test
    public void fullLoadWithTheServerDownEndsInState1() throws Exception {
        server.stop();
        // Threads alive before the load are captured, so the ToastThread started by this load is
        // the only new one.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        loadFull();

        assertEquals(List.of(2, 1), initStates);
        assertEquals(0, app.getCountryId());
        // the error toast's thread ends once the toast has been hidden
        Thread toast = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof ToastThread && !before.contains(t)).findFirst().get();
        // Waits until the toast thread has a looper; idling it 5 s lets the toast hide, and join
        // then waits up to 5 s for the thread to end.
        harness.runUntil(() -> ShadowLooper.getAllLoopers().stream().anyMatch(looper -> looper.getThread() == toast));
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper.getThread() == toast)
                shadowOf(looper).idleFor(Duration.ofSeconds(5));
        toast.join(5000);
        assertFalse(toast.isAlive());
    }

    @Test
    public void listRefreshRunsOnlyWhenOutdatedAndKeepsStarred() {
        loadFull();
        WorkerService.startToggleStarred(app, 102);
        harness.run();
        assertTrue(station(102).starred);

        // a fresh list, ranks never loaded
        app.refreshFavorites();
        harness.run();
        assertEquals(1, server.count("/json/gh/?"));
        assertEquals(1, server.count("/json/gh/update?lastUpdate=0&"));

        // Zeroing listUpdateTime marks the list outdated, so the second refresh requests the list
        // again (count 2) and sends no further update request; starred survives while the new
        // description is applied.
        setCountryTime("listUpdateTime", 0);
        app.refreshFavorites();
        harness.run();
        assertEquals(2, server.count("/json/gh/?"));
        assertEquals(1, server.count("/json/gh/update"));
        assertTrue(station(102).starred);
        assertEquals("Talk radio in Akan.", station(102).description);
        assertTrue(country().rankTimeStamp > 0);
    }

    @Test
    public void rankRefreshAppliesTheChangeAndKeepsStationsThatDidNotChange() throws Exception {
        loadFull();
        setCountryTime("rankUpdateTime", 0);
        WorkerService.startUpdateRank(app, app.getCountryId());
        harness.run();
        long stamp = country().rankTimeStamp;

        // The pause keeps the ping's time later than the stored stamp, so the second rank refresh,
        // sent with lastUpdate equal to that stamp, returns 104's change to 91 while 103 keeps 510
        // and rank 1.
        Thread.sleep(5);
        WorkerService.startPing(app, 104);
        harness.run();
        setCountryTime("rankUpdateTime", 0);
        WorkerService.startUpdateRank(app, app.getCountryId());
        harness.run();

        assertEquals(1, server.count("/json/gh/update?lastUpdate=" + stamp + "&"));
        assertEquals(91, station(104).listeners);
        assertEquals(510, station(103).listeners);
        assertEquals(1, station(103).rank);
    }

    @Test
    public void discoveryRefreshAppliesTheAnswer() {
        WorkerService.startUpdateDiscovery(app);
        harness.run();

        assertEquals(1, server.count("http://app.service.example/json/"));
        assertEquals(5, app.getCountries().length);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .contains(Application.class.getName() + ".KEY_LAST_DISCOVERY"));
    }

    @Test
    public void stationUpdateToggleAndPing() {
        loadFull();
        // Ping and update are queued together: one ping request for the station path, and
        // listeners go from 420 to 421.
        WorkerService.startPing(app, 101);
        WorkerService.startUpdateStation(app, 101);
        harness.run();
        assertEquals(1, server.count("/ping/gh.joy"));
        Station joy = station(101);
        assertEquals(421, joy.listeners);
        assertEquals(app.getCountryId(), joy.countryId);
        // the other stations keep their ranks
        assertEquals(1, station(103).rank);

        WorkerService.startToggleStarred(app, 101);
        harness.run();
        assertTrue(station(101).starred);
        WorkerService.startToggleStarred(app, 101);
        harness.run();
        assertFalse(station(101).starred);
    }

    @Test
    public void gcmRegistrationSavesTheServersToken() throws Exception {
        loadFull();
        WorkerService.startGcmRegistration(app);
        harness.run();

        assertTrue(app.hasToken());
        // The expected token is derived by ApiServer.radioToken from the instance-id token and
        // ANDROID_ID, and is saved under the ".KEY_RADIO_BOX_TOKEN.1" preference key.
        String expected = ApiServer.radioToken(InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", "GCM"),
                Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
        assertEquals(expected, PreferenceManager.getDefaultSharedPreferences(app)
                .getString(Application.class.getName() + ".KEY_RADIO_BOX_TOKEN.1", null));
        // later requests carry the token
        WorkerService.startPing(app, 101);
        harness.run();
        // The token rides on later requests as a query parameter.
        assertEquals(1, server.count("/ping/gh.joy?token=" + expected));
    }

    @Test
    public void failedGcmRegistrationLeavesNoToken() {
        loadFull();
        // A token set beforehand is cleared when registration fails with the server down, while
        // the countries from the earlier load remain.
        app.setToken("old");
        server.stop();
        WorkerService.startGcmRegistration(app);
        harness.run();

        assertFalse(app.hasToken());
        assertNotNull(app.getCountries());
    }
}
