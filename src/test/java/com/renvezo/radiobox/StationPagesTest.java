/*
 * Tests StationPagesActivity together with the alarm path and the interstitial waterfall over four
 * ad networks. setUp binds PlaybackService in the harness and zeroes every network's load count;
 * tearDown clears their failure flags. open() builds the activity and waits until the title is set
 * and the main fab is visible, which marks a loaded station. Remote config values are written as
 * default preferences under Application.KEY_CONFIG plus a key before a screen opens. Alarms are
 * set through AlarmActivity and fired by handing the scheduled PendingIntent's saved intent to
 * AlarmManager.onReceive.
 */
package com.renvezo.radiobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager.AlarmClockInfo;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.renvezo.radiobox.ads.InterstitialActivity;
import com.renvezo.radiobox.player.AlarmManager;
import com.renvezo.radiobox.player.PlaybackService;
import com.yen.radio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class StationPagesTest extends LoadedAppTest {
    /**
     * The extra keys are spelled as literal strings, so they must match what the activity reads.
     */
    private static final String KEY_STATION_ID = "com.renvezo.radiobox.StationPagesActivity.KEY_STATION_ID";

    @Before
    public void setUp() {
        harness.bind(PlaybackService.class);
        com.google.android.gms.ads.AdNetwork.loads = 0;
        com.facebook.ads.AdNetwork.loads = 0;
        com.mopub.common.MoPub.loads = 0;
        com.inmobi.sdk.InMobiSdk.loads = 0;
    }

    @After
    public void tearDown() {
        com.google.android.gms.ads.AdNetwork.failing = false;
        com.facebook.ads.AdNetwork.failing = false;
        com.mopub.common.MoPub.failing = false;
        com.inmobi.sdk.InMobiSdk.failing = false;
    }

    private StationPagesActivity open(Intent intent) throws InterruptedException {
        StationPagesActivity activity = Robolectric.buildActivity(StationPagesActivity.class, intent).setup().get();
        harness.runUntil(() -> activity.getSupportActionBar().getTitle() != null
                && activity.findViewById(R.id.mainFab).getVisibility() == View.VISIBLE);
        return activity;
    }

    private StationPagesActivity open(int stationId) throws InterruptedException {
        return open(new Intent(app, StationPagesActivity.class).putExtra(KEY_STATION_ID, stationId));
    }

    private void config(String key, String value) {
        // The key is KEY_CONFIG followed by the given name; apply() updates the in-memory
        // preferences at once, so a screen opened next sees the value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Application.KEY_CONFIG + key, value).apply();
    }

    private void playFromFab(StationPagesActivity activity) throws InterruptedException {
        activity.findViewById(R.id.mainFab).performClick();
        harness.runUntil(() -> app.getPlaybackState() == Application.PLAYBACK_STATE_PLAYING);
        // The extra run lets the work that follows reaching PLAYING, such as the interstitial
        // waterfall, finish before assertions.
        harness.run();
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // Returns null for a view that is not VISIBLE, so tests check a hidden timer or alarm
        // label with assertNull rather than by its stale text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensByIdAndByLinkWithTabsOnlyForFeaturedStations() throws Exception {
        // Station 101 shows no tabs and is refreshed once; the VIEW link names a country and
        // station path and opens a station that does show tabs.
        StationPagesActivity joy = open(101);
        assertEquals("Joy FM", joy.getSupportActionBar().getTitle());
        harness.runUntil(() -> "News and talk from Accra.".equals(text(joy.getWindow().getDecorView(), R.id.description)));
        assertEquals(View.GONE, joy.findViewById(R.id.slidingTabs).getVisibility());
        assertEquals(1, server.count("/json/gh/joy"));

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.service.example/uk/jazz"));
        StationPagesActivity jazz = open(link);
        harness.runUntil(() -> "Jazz London".contentEquals(jazz.getSupportActionBar().getTitle()));
        assertEquals(View.VISIBLE, jazz.findViewById(R.id.slidingTabs).getVisibility());
    }

    @Test
    public void fabPlaysAndStopsThroughTheSessionAndPrevNextWrap() throws Exception {
        int[] list = {103, 101, 102, 104};
        // Launched through the harness so that follow() and screens() track it; after the play,
        // the app's station ids equal this play list.
        StationPagesActivity activity = (StationPagesActivity) harness.launch(new Intent(app, StationPagesActivity.class)
                .putExtra(KEY_STATION_ID, 103)
                .putExtra("com.renvezo.radiobox.StationPagesActivity.KEY_PLAY_LIST", list));
        harness.runUntil(() -> activity.findViewById(R.id.mainFab).getVisibility() == View.VISIBLE);
        playFromFab(activity);
        assertEquals(103, app.getStationId());
        assertTrue(java.util.Arrays.equals(list, app.getStationIds()));
        assertEquals(R.drawable.ic_stop, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.mainFab))
                .getDrawable()).getCreatedFromResId());
        assertEquals(app.getStateText(103), activity.getSupportActionBar().getSubtitle());

        activity.findViewById(R.id.mainFab).performClick();
        harness.run();
        assertEquals(Application.PLAYBACK_STATE_IDLE, app.getPlaybackState());
        // Once stopped, the subtitle reads "Stopped" instead of the playing state text.
        assertEquals("Stopped", activity.getSupportActionBar().getSubtitle());

        // prev and next reach the same screen through onNewIntent
        activity.findViewById(R.id.prevFab).performClick();
        assertSame(activity, harness.follow());
        // From 103 at index 0, prev wraps to 104, and next from index 3 wraps back to 103; a
        // screen count of 1 shows that both went through the same screen.
        harness.runUntil(() -> "Adom FM".contentEquals(activity.getSupportActionBar().getTitle()));
        activity.findViewById(R.id.nextFab).performClick();
        assertSame(activity, harness.follow());
        harness.runUntil(() -> "Citi FM".contentEquals(activity.getSupportActionBar().getTitle()));
        assertEquals(1, harness.screens().size());
    }

    @Test
    public void autoStartPlaysWhenNoInterstitialWouldShow() throws Exception {
        // A purchased, ad-free app has no interstitial to show, so auto-start plays straight away.
        app.setPurchased(true);
        open(new Intent(app, StationPagesActivity.class).putExtra(KEY_STATION_ID, 102)
                .putExtra("com.renvezo.radiobox.StationPagesActivity.KEY_AUTO_START", true));
        harness.runUntil(() -> app.getPlaybackState() == Application.PLAYBACK_STATE_PLAYING);
        assertEquals(102, app.getStationId());
    }

    @Test
    public void sleepTimerCountsDownAndStopsPlayback() throws Exception {
        StationPagesActivity activity = open(101);
        playFromFab(activity);
        View bar = activity.getSupportActionBar().getCustomView();
        bar.findViewById(R.id.timerContainer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item at list position 1 is the 15-minute choice, as the "15 min" label then shows.
        dialog.getListView().performItemClick(null, 1, 1);
        harness.run();
        assertEquals("15 min", text(bar, R.id.timer));

        // the app reads the wall clock, which the host does not move: the countdown stays at 15
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        // The stop still happens because it follows main-looper time, which idleFor advances; the
        // timer label is then hidden and text() gives null.
        harness.run();
        assertEquals(Application.PLAYBACK_STATE_IDLE, app.getPlaybackState());
        assertNull(text(bar, R.id.timer));
    }

    /** Sets the alarm through AlarmActivity for the station at hour:minute on the given days. */
    private Intent setAlarm(int stationId, int hour, int minute, int... days) {
        // Day indexes pick children of the days group to check; the returned intent is the one
        // saved in the next scheduled alarm's PendingIntent, which tests pass to onReceive to fire
        // it.
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, new Intent(app, AlarmActivity.class)
                .putExtra("com.renvezo.radiobox.AlarmActivity.KEY_STATION_ID", stationId)).setup().get();
        TimePicker time = alarm.findViewById(R.id.time);
        time.setCurrentHour(hour);
        time.setCurrentMinute(minute);
        for (int day : days)
            ((CheckBox) ((android.view.ViewGroup) alarm.findViewById(R.id.days)).getChildAt(day)).setChecked(true);
        alarm.findViewById(R.id.set).performClick();
        ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        return shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
    }

    @Test
    public void alarmPlaysTheStationInItsWindowAndShowsInTheActionBar() throws Exception {
        StationPagesActivity activity = open(101);
        Calendar now = Calendar.getInstance();
        // The alarm is set for the current hour and minute with no days checked, so it falls
        // inside its window now.
        Intent fire = setAlarm(102, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        harness.run();
        // the alarm also fires while the device dozes
        assertTrue(shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm().allowWhileIdle);
        View bar = activity.getSupportActionBar().getCustomView();
        assertNotNull(text(bar, R.id.alarm));

        // Firing calls onReceive directly; station 102 then plays in the foreground through
        // PlaybackService with notification id 13.
        new AlarmManager().onReceive(app, fire);
        harness.runUntil(() -> app.getPlaybackState() == Application.PLAYBACK_STATE_PLAYING);
        assertEquals(102, app.getStationId());
        assertEquals(13, shadowOf(harness.service(PlaybackService.class)).getLastForegroundNotificationId());
    }

    @Test
    public void alarmOutsideItsWindowOnAnotherDayOrInCarModeDoesNotPlay() throws Exception {
        Calendar now = Calendar.getInstance();
        // The hour two ahead wraps through % 24, e.g. 23 becomes 1, so this alarm is outside its
        // window.
        Intent early = setAlarm(102, (now.get(Calendar.HOUR_OF_DAY) + 2) % 24, now.get(Calendar.MINUTE));
        new AlarmManager().onReceive(app, early);
        // DAY_OF_WEEK runs 1 to 7; % 7 keeps 1 to 6 and turns 7 into 0, which gives the next day
        // in a 0-based list of day boxes.
        int tomorrow = now.get(Calendar.DAY_OF_WEEK) % 7;
        Intent otherDay = setAlarm(102, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), tomorrow);
        new AlarmManager().onReceive(app, otherDay);
        Intent today = setAlarm(102, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        ((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).enableCarMode(0);
        new AlarmManager().onReceive(app, today);
        harness.run();
        // No started service and an idle state show that none of the three firings played.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Application.PLAYBACK_STATE_IDLE, app.getPlaybackState());
    }

    @Test
    public void bootReschedulesAnActiveAlarmAndClearingCancelsIt() {
        setAlarm(102, 7, 30, 1, 2, 3, 4, 5);
        ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Clearing the shadow's scheduled list mimics a reboot wiping alarms, so BOOT_COMPLETED
        // must schedule again from the saved alarm state.
        alarms.getScheduledAlarms().clear();
        new AlarmManager().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(alarms.peekNextScheduledAlarm());
        assertTrue(AlarmManager.isAlarmActive(AlarmManager.getAlarmState(app)));

        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        // Clear cancels the scheduled alarm and marks the saved state inactive.
        alarm.findViewById(R.id.clear).performClick();
        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(!AlarmManager.isAlarmActive(AlarmManager.getAlarmState(app)));
    }

    @Test
    public void waterfallWalksTheOrderToTheBannerScreenAfterAUserPlay() throws Exception {
        // With all four networks failing and an empty banner order config, a user play tries
        // Google, MoPub and InMobi once each. It then starts InterstitialActivity with the order
        // "am,fb", and interstitialCount stays 0.
        com.google.android.gms.ads.AdNetwork.failing = true;
        com.facebook.ads.AdNetwork.failing = true;
        com.mopub.common.MoPub.failing = true;
        com.inmobi.sdk.InMobiSdk.failing = true;
        config("ABOUT_BANNER_ORDER", "");
        StationPagesActivity activity = open(101);
        playFromFab(activity);
        harness.run();
        assertEquals(1, com.google.android.gms.ads.AdNetwork.loads);
        assertEquals(1, com.mopub.common.MoPub.loads);
        assertEquals(1, com.inmobi.sdk.InMobiSdk.loads);
        Intent banner = shadowOf(activity).getNextStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), banner.getComponent().getClassName());
        assertEquals("am,fb", banner.getStringExtra(InterstitialActivity.KEY_BANNER_ORDER));
        assertEquals(0, app.interstitialCount);
    }

    @Test
    public void firstWorkingNetworkShowsAndTheCapAndFiltersHold() throws Exception {
        com.google.android.gms.ads.AdNetwork.failing = true;
        StationPagesActivity activity = open(101);
        playFromFab(activity);
        // With Google failing, the next working network shows: the count is 1, and MoPub is never
        // tried.
        assertEquals(1, app.interstitialCount);
        assertEquals(0, com.mopub.common.MoPub.loads);

        // A count of 3 with the last interstitial just now keeps a new play from showing another,
        // so the count stays 3.
        app.interstitialCount = 3;
        app.lastInterstitialTime = System.currentTimeMillis();
        PlayerService.stop(app);
        harness.run();
        playFromFab(activity);
        assertEquals(3, app.interstitialCount);

        app.interstitialCount = 0;
        // The include list "us,uk" leaves out the loaded country, gh, so no interstitial starts.
        config("STATION_INTERSTITIAL_INCLUDE", "us,uk");
        StationPagesActivity excluded = open(102);
        playFromFab(excluded);
        assertEquals(0, app.interstitialCount);
        assertNull(shadowOf(excluded).getNextStartedActivity());
    }

    @Test
    public void adFreeUsersGetNoInterstitial() throws Exception {
        app.setPurchased(true);
        StationPagesActivity activity = open(101);
        playFromFab(activity);
        assertEquals(0, com.google.android.gms.ads.AdNetwork.loads);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
