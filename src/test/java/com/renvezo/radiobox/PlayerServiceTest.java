/*
 * Robolectric tests for the playback services, using the app, harness and stub server inherited
 * from LoadedAppTest. setUp records every state broadcast in order. The helpers start playback and
 * wait for the playing state, read the player notification with id 12, send media-button key-up
 * events, and advance the main looper before running the harness. The tests cover the state
 * sequence, title polling and pings, notification actions, audio focus, a missing stream URL and
 * the MediaPlayer-based service.
 */
package com.renvezo.radiobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest extends LoadedAppTest {
    /**
     * Every state broadcast is appended here, so tests can check the order of states, not just the
     * last one.
     */
    private final List<Integer> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getIntExtra(Application.KEY_STATE, -1));
            }
        }, new IntentFilter(Application.ACTION_STATE));
    }

    private void play(int stationId) throws InterruptedException {
        PlayerService.play(app, stationId);
        // Playback starts asynchronously, so the helper waits until the app reports the playing
        // state.
        harness.runUntil(() -> app.getPlaybackState() == Application.PLAYBACK_STATE_PLAYING);
    }

    private Notification notification() {
        // Id 12 is the id the player notification is posted under.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12);
    }

    private String notificationText() {
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private void mediaButton(int keyCode) {
        // The receiver is called directly with a key-up event, the action these tests use for
        // media buttons.
        new MediaButtonReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
        harness.run();
    }

    /**
     * Advancing the main looper fires delayed posts such as the ping and poll timers; the harness
     * then drains the work they start.
     */
    private void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        harness.run();
    }

    @Test
    public void playGoesLoadingThenPlayingAndPollsTitlesAndPings() throws Exception {
        play(101);
        // The first broadcast state is loading, which comes before playing.
        assertEquals(Application.PLAYBACK_STATE_LOADING, (int) states.get(0));
        assertEquals("Joy FM", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The stub serves these titles in turn, so any one of them shows that polling has replaced
        // the "Playing" text.
        harness.runUntil(() -> "Morning News Midday Talk Evening Drive".contains(app.getStateText(101)));
        assertEquals(app.getStateText(101), notificationText());
        assertEquals(1, server.count("/ping/gh.joy"));
        idleFor(Duration.ofMinutes(5));
        // One ping is sent when playback starts and another after five minutes of looper time.
        assertEquals(2, server.count("/ping/gh.joy"));
    }

    @Test
    public void repeatedPollFailuresClearTheTitle() throws Exception {
        play(101);
        // The test waits until a polled title has replaced the plain "Playing" text.
        harness.runUntil(() -> !"Playing".equals(app.getStateText(101)));
        server.stop();
        // With the server down, each pass advances 20 seconds so polls keep failing; up to 20
        // passes run until the text falls back to "Playing".
        for (int i = 0; i < 20 && !"Playing".equals(app.getStateText(101)); i++) {
            Thread.sleep(50);
            idleFor(Duration.ofSeconds(20));
        }
        assertEquals("Playing", app.getStateText(101));
    }

    @Test
    public void notificationActionsAndMediaButtonsToggleAndStop() throws Exception {
        play(101);
        Notification notification = notification();
        // Action 0 is play/pause and action 1 is stop; their saved intents are started directly,
        // as a tap on the action would.
        PendingIntent playPause = notification.actions[0].actionIntent;
        app.startService(shadowOf(playPause).getSavedIntent());
        harness.run();
        assertEquals(Application.PLAYBACK_STATE_IDLE, app.getPlaybackState());
        assertEquals("Stopped", notificationText());

        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        harness.runUntil(() -> app.getPlaybackState() == Application.PLAYBACK_STATE_PLAYING);

        app.startService(shadowOf(notification().actions[1].actionIntent).getSavedIntent());
        harness.run();
        // Stop ends the service, so the harness no longer finds an ExoPlayerService.
        assertNull(harness.service(ExoPlayerService.class));
        assertEquals(Application.PLAYBACK_STATE_IDLE, app.getPlaybackState());
    }

    @Test
    public void audioFocusPausesResumesAndReleases() throws Exception {
        play(101);
        ExoPlayerService service = harness.service(ExoPlayerService.class);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(Application.PLAYBACK_STATE_PAUSED, app.getPlaybackState());
        harness.run();
        assertEquals("Paused", notificationText());
        // Pausing sends no new ping, so the count is still the single one from the start.
        assertEquals(1, server.count("/ping/gh.joy"));
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(Application.PLAYBACK_STATE_PLAYING, app.getPlaybackState());
        // the resume pings once and keeps one five-minute ping
        idleFor(Duration.ofMinutes(5));
        assertEquals(3, server.count("/ping/gh.joy"));
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A permanent loss stops playback instead of pausing it.
        assertEquals(Application.PLAYBACK_STATE_IDLE, app.getPlaybackState());
        assertEquals("Stopped", notificationText());
    }

    @Test
    public void deniedFocusStillPlaysButIgnoresMediaButtons() throws Exception {
        // The next focus request is refused, yet playback still starts.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        play(101);
        mediaButton(KeyEvent.KEYCODE_MEDIA_STOP);
        // Without focus the stop button has no effect, so playback continues.
        assertEquals(Application.PLAYBACK_STATE_PLAYING, app.getPlaybackState());
    }

    @Test
    public void noStreamUrlPlaysNothing() throws Exception {
        // This station is inserted without any stream fields.
        ContentValues values = new ContentValues();
        values.put("_id", 900);
        values.put("name", "Nowhere");
        app.getContentResolver().insert(DbContract.buildUri("station"), values);
        android.os.Bundle noApi = new android.os.Bundle();
        // Discovery is applied with a null api entry, which leaves the station with no stream to
        // play.
        noApi.putString("api", null);
        app.applyDiscovery(noApi);

        PlayerService.play(app, 900);
        // Running the harness repeatedly with short sleeps gives any background work time to
        // finish before the test asserts that nothing happened.
        for (int i = 0; i < 20; i++) {
            harness.run();
            Thread.sleep(10);
        }
        assertTrue(states.isEmpty());
        // The service exists but was never put in the foreground.
        assertNull(shadowOf(harness.service(ExoPlayerService.class)).getLastForegroundNotification());
    }

    @Test
    public void mediaPlayerServicePlaysPausesResumesAndReportsErrors() throws Exception {
        // MediaPlayerService is started directly with the play action and station 103, because
        // PlayerService.play is used for ExoPlayerService in the other tests.
        app.startService(new Intent(app, MediaPlayerService.class)
                .setAction("com.renvezo.radiobox.PlayerService.ACTION_PLAY")
                .putExtra("com.renvezo.radiobox.PlayerService.KEY_STATION_ID", 103));
        harness.runUntil(() -> app.getPlaybackState() == Application.PLAYBACK_STATE_PLAYING);
        MediaPlayerService service = harness.service(MediaPlayerService.class);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.mediaPlayer).getState());

        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(Application.PLAYBACK_STATE_PAUSED, app.getPlaybackState());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(service.mediaPlayer).getState());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.mediaPlayer).getState());

        // Reporting a player error, here with what = 1, moves the app to the error state.
        service.onError(service.mediaPlayer, 1, 0);
        assertEquals(Application.PLAYBACK_STATE_ERROR, app.getPlaybackState());
    }
}
