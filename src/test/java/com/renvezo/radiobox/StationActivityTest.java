/*
 * Exercises StationActivity through LoadedAppTest's harness, app and server fields. Each test
 * opens the activity with an intent carrying a station id and, optionally, a play list, auto-start
 * or skip flag. It then clicks the star, main, prev or next buttons and waits on the app's
 * playback state or on the icon a view was drawn from. Ad networks are driven through static
 * counters and failure switches: setUp zeroes the interstitial load count and tearDown clears the
 * failure flags.
 */
package com.renvezo.radiobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvezo.radiobox.model.Station;
import com.yen.radio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StationActivityTest extends LoadedAppTest {

    @Before
    public void setUp() throws Exception {
        // Zeroed so that the load counts asserted in a test cover only that test's interstitials.
        com.google.android.gms.ads.AdNetwork.loads = 0;
    }

    @After
    public void tearDown() {
        // Reset after every test so that a test forcing failures does not leave the next one with
        // failing networks.
        com.facebook.ads.AdNetwork.failing = false;
        com.google.android.gms.ads.AdNetwork.failing = false;
    }

    private StationActivity open(Intent intent) throws InterruptedException {
        // setup() runs the lifecycle up to resume, but the station row still loads asynchronously,
        // hence the wait that follows.
        StationActivity activity = Robolectric.buildActivity(StationActivity.class, intent).setup().get();
        // the station's row has loaded once its genres show
        harness.runUntil(() -> ((TextView) activity.findViewById(R.id.genres)).length() > 0);
        return activity;
    }

    private StationActivity open(int stationId) throws InterruptedException {
        return open(new Intent(app, StationActivity.class).putExtra(StationActivity.KEY_STATION_ID, stationId));
    }

    private int icon(StationActivity activity, int id) {
        // Compares the drawable resource id, e.g. R.drawable.b_favorited once a station is
        // starred, rather than pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String text(StationActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensTheStationFromTheDatabaseRefreshesItAndStarsIt() throws Exception {
        // Station 101 comes from the database and is refreshed once; the server count of 1 for its
        // JSON path shows a single refresh request, and "2" and "420" are the loaded rank and
        // listeners.
        StationActivity activity = open(101);
        assertEquals("news ･talk", text(activity, R.id.genres));
        assertEquals("2", text(activity, R.id.rank));
        assertEquals("420", text(activity, R.id.listeners));
        assertEquals("News and talk from Accra.", text(activity, R.id.description));
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(1, server.count("/json/gh/joy"));

        // Each click toggles starred; waiting on the icon covers the asynchronous write before the
        // next click.
        activity.findViewById(R.id.starredIcon).performClick();
        harness.runUntil(() -> icon(activity, R.id.starredIcon) == R.drawable.b_favorited);
        activity.findViewById(R.id.starredIcon).performClick();
        harness.runUntil(() -> icon(activity, R.id.starredIcon) == R.drawable.b_favorite);
    }

    @Test
    public void fabPlaysThroughTheExoPlayerServiceAndStops() throws Exception {
        StationActivity activity = open(101);
        // an unlisted state hides the button until a listed one shows it again
        Station joy = DbContract.getDatabase().load(DbContract.buildUri("station", 101), Station.class, app);
        // setStation with a raw state drives the screen without the service; harness.run lets the
        // screen react before the visibility is checked.
        app.setStation(joy, 5);
        harness.run();
        assertEquals(View.GONE, activity.findViewById(R.id.mainFab).getVisibility());
        app.setStation(joy, Application.PLAYBACK_STATE_IDLE);
        harness.run();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainFab).getVisibility());

        activity.findViewById(R.id.mainFab).performClick();
        harness.runUntil(() -> app.getPlaybackState() == Application.PLAYBACK_STATE_PLAYING);

        // The service reference is kept now, because harness.service returns null once it has
        // stopped; the kept shadow then shows it stopped itself, and 12 is its foreground
        // notification id.
        ExoPlayerService service = harness.service(ExoPlayerService.class);
        assertEquals(12, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(R.drawable.ic_stop, icon(activity, R.id.mainFab));
        assertEquals(app.getStateText(101), activity.getSupportActionBar().getSubtitle());

        activity.findViewById(R.id.mainFab).performClick();
        harness.run();
        assertEquals(Application.PLAYBACK_STATE_IDLE, app.getPlaybackState());
        assertNull(harness.service(ExoPlayerService.class));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(R.drawable.ic_play, icon(activity, R.id.mainFab));
    }

    @Test
    public void playerErrorShowsTheErrorStateToastAndButton() throws Exception {
        Station joy = DbContract.getDatabase().load(DbContract.buildUri("station", 101), Station.class, app);
        // The Robolectric media player is set to throw IOException for this station's stream URL
        // before the screen opens, so the first play ends in PLAYBACK_STATE_ERROR.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app.getStreamUrl(joy)), new IOException("no stream"));
        StationActivity activity = open(101);
        activity.findViewById(R.id.mainFab).performClick();
        harness.runUntil(() -> app.getPlaybackState() == Application.PLAYBACK_STATE_ERROR);

        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_sync_problem, icon(activity, R.id.mainFab));
        assertEquals("Error", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void prevAndNextWalkThePlayListWrapping() throws Exception {
        // The start station 103 is index 0, so prev wraps to the last entry 104 and next gives
        // 101; from 104 at index 3, next wraps back to 103.
        int[] list = {103, 101, 102, 104};
        StationActivity first = open(new Intent(app, StationActivity.class)
                .putExtra(StationActivity.KEY_STATION_ID, 103).putExtra(StationActivity.KEY_PLAY_LIST, list));
        first.findViewById(R.id.prevFab).performClick();
        // getNextStartedActivity consumes the recorded intent, so each click's intent is read
        // once; prev is kept to open the 104 screen.
        Intent prev = shadowOf(first).getNextStartedActivity();
        assertEquals(104, prev.getIntExtra(StationActivity.KEY_STATION_ID, 0));
        first.findViewById(R.id.nextFab).performClick();
        assertEquals(101, shadowOf(first).getNextStartedActivity().getIntExtra(StationActivity.KEY_STATION_ID, 0));

        StationActivity last = open(prev);
        last.findViewById(R.id.nextFab).performClick();
        assertEquals(103, shadowOf(last).getNextStartedActivity().getIntExtra(StationActivity.KEY_STATION_ID, 0));
    }

    @Test
    public void nextTwiceFromTheMainListThenPlayKeepsOneStationScreenAndOneInterstitial() throws Exception {
        MainActivity main = (MainActivity) harness.launch(new Intent(app, MainActivity.class));
        RecyclerView list = main.findViewById(R.id.stationListView);
        // Idling 100 ms lets the list lay out its rows, so the view holder at adapter position 1
        // (station 101) exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        StationActivity station = (StationActivity) harness.follow();
        assertEquals(101, station.stationId);
        station.findViewById(R.id.nextFab).performClick();
        // assertSame shows that next reuses the same StationActivity instead of stacking a new
        // screen.
        assertSame(station, harness.follow());
        station.findViewById(R.id.nextFab).performClick();
        assertSame(station, harness.follow());
        harness.runUntil(() -> "Adom FM".contentEquals(station.getSupportActionBar().getTitle()));
        assertEquals(104, station.stationId);

        station.findViewById(R.id.mainFab).performClick();
        harness.runUntil(() -> app.getPlaybackState() == Application.PLAYBACK_STATE_PLAYING);
        assertEquals(104, app.getStationId());
        // Two station changes and one play give exactly one interstitial load, and the screen list
        // holds only the main and one station screen.
        assertEquals(1, com.google.android.gms.ads.AdNetwork.loads);
        assertEquals(java.util.Arrays.asList(main, station), harness.screens());
    }

    @Test
    public void nativeAdFirstThenTheFallbacks() throws Exception {
        StationActivity activity = open(101);
        // By default the Facebook native ad fills fbNativeAd with one child, and both banner slots
        // stay hidden.
        ViewGroup nativeAd = activity.findViewById(R.id.fbNativeAd);
        assertEquals(View.VISIBLE, nativeAd.getVisibility());
        assertEquals(1, nativeAd.getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.fbBannerAd).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.banner).getVisibility());

        com.facebook.ads.AdNetwork.failing = true;
        // Unlike open(), harness.launch does not wait for the genres row, so harness.run settles
        // the screen instead.
        StationActivity fallback = (StationActivity) harness.launch(new Intent(app, StationActivity.class)
                .putExtra(StationActivity.KEY_STATION_ID, 102).putExtra(StationActivity.KEY_PLAY_LIST, new int[] {102, 103}));
        harness.run();
        assertEquals(View.GONE, fallback.findViewById(R.id.fbNativeAd).getVisibility());
        assertEquals(View.GONE, fallback.findViewById(R.id.fbBannerAd).getVisibility());
        ViewGroup banner = fallback.findViewById(R.id.banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(1, banner.getChildCount());

        // the next station loads the same Facebook banner again, which keeps one view
        fallback.findViewById(R.id.nextFab).performClick();
        assertSame(fallback, harness.follow());
        harness.run();
        assertEquals(1, ((ViewGroup) fallback.findViewById(R.id.fbBannerAd)).getChildCount());
    }

    @Test
    public void oneInterstitialPerUserStartedPlayAndNoneWhenSkipped() throws Exception {
        StationActivity activity = open(101);
        activity.findViewById(R.id.mainFab).performClick();
        harness.runUntil(() -> app.getPlaybackState() == Application.PLAYBACK_STATE_PLAYING);
        // A now-playing title change after the play must not count as another user-started play;
        // loads stays 1.
        app.setNowPlaying(101, "Morning News");
        harness.run();
        assertEquals(1, com.google.android.gms.ads.AdNetwork.loads);

        // Playback is stopped and the counter cleared, so the second half counts only the
        // auto-started play.
        PlayerService.stop(app);
        harness.run();
        com.google.android.gms.ads.AdNetwork.loads = 0;
        StationActivity skipped = open(new Intent(app, StationActivity.class)
                .putExtra(StationActivity.KEY_STATION_ID, 102)
                .putExtra(StationActivity.KEY_AUTO_START, true)
                .putExtra("com.renvezo.radiobox.StationActivity.KEY_SKIP_INTERSTITIAL", true));
        harness.runUntil(() -> app.getPlaybackState() == Application.PLAYBACK_STATE_PLAYING);
        assertEquals(102, app.getStationId());
        assertEquals(0, com.google.android.gms.ads.AdNetwork.loads);
        assertFalse(skipped.isFinishing());
    }
}
