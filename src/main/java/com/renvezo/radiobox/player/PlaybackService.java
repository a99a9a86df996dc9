/*
 * Exposes playback as a media session that controllers can read and drive. Commands arrive in the
 * session callback: playing from a media id calls Application.startPlayback, and stop and the
 * sleep timer's expiry both call PlayerService.stop. Whenever Application broadcasts ACTION_STATE,
 * publishState copies the station, play list, title and state into the session, with the timer's
 * end time in the extras. The browse tree is a single empty root.
 */
package com.renvezo.radiobox.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.renvezo.radiobox.Application;
import com.renvezo.radiobox.PlayerService;
import com.yen.radio.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The media session of the station pages: its callback plays a station by media id and stops,
 * driving PlayerService through Application, and it mirrors Application's state broadcasts. It
 * also keeps the sleep timer and takes the alarm's intents.
 */
public class PlaybackService extends MediaBrowserServiceCompat {
    private static final String PREFIX = "com.renvezo.radiobox.player.PlaybackService.";
    /**
     * Extra of a play request: the station ids of the play list, as an int array.
     */
    public static final String KEY_PLAYLIST = PREFIX + "KEY_PLAYLIST";
    /**
     * Metadata key holding the play list as comma-separated station ids; stations 3, 7 and 9 give
     * "3,7,9".
     */
    public static final String KEY_PLAYLIST_STR = PREFIX + "KEY_PLAYLIST_STR";
    /**
     * Playback state extra: when the timer ends, in System.currentTimeMillis terms, or 0 when no
     * timer runs.
     */
    public static final String KEY_TIMER_END_TIME = PREFIX + "KEY_TIMER_END_TIME";
    /** Custom action: sets the sleep timer to KEY_TIMER_MINUTES from now, or clears it with 0. */
    public static final String ACTION_TIMER = PREFIX + "ACTION_TIMER";
    public static final String KEY_TIMER_MINUTES = PREFIX + "KEY_TIMER_MINUTES";

    private Application app;
    private MediaSessionCompat session;
    private final Handler handler = new Handler();
    /**
     * Only published to controllers; the posted timerRunnable does the actual timing.
     */
    private long timerEndTime;

    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared before publishing, so the state no longer shows a pending timer once
            // playback has stopped.
            timerEndTime = 0;
            PlayerService.stop(PlaybackService.this);
            publishState();
        }
    };

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            publishState();
        }
    };

    private final MediaSessionCompat.Callback callback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // mediaId must be a decimal station id for parseInt. Without extras, or without
            // KEY_PLAYLIST in them, the play list passed is null.
            app.startPlayback(Integer.parseInt(mediaId), extras != null ? extras.getIntArray(KEY_PLAYLIST) : null);
        }

        @Override
        public void onStop() {
            PlayerService.stop(PlaybackService.this);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            if (!ACTION_TIMER.equals(action))
                return;
            // Any earlier timer is cancelled first, so each choice replaces it instead of adding a
            // second one.
            handler.removeCallbacks(timerRunnable);
            int minutes = extras.getInt(KEY_TIMER_MINUTES);
            // For 30 minutes, the end time is now plus 1,800,000 ms and the same delay is posted.
            // Zero or less clears the timer.
            timerEndTime = minutes > 0 ? System.currentTimeMillis() + minutes * 60000L : 0;
            if (minutes > 0)
                handler.postDelayed(timerRunnable, minutes * 60000L);
            publishState();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        app = (Application) getApplication();
        session = new MediaSessionCompat(this, "PlaybackService");
        session.setCallback(callback);
        // The session is activated and its token handed to the browser service before the first
        // publish, so controllers that connect find a live session.
        session.setActive(true);
        setSessionToken(session.getSessionToken());
        // Only local broadcasts sent through LocalBroadcastManager in this process reach
        // publishState.
        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver,
                new IntentFilter(Application.ACTION_STATE));
        // Publishes once at creation, so a controller has a state to read before any broadcast
        // arrives.
        publishState();
    }

    /**
     * The alarm starts this service as a foreground service, so it goes foreground before handing
     * the intent on; PlayerService keeps its own notification while playing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Android O a notification needs a channel. Creating it again with the same id does
        // not add a second one.
        String channelId = PREFIX + "CHANNEL_ID";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(channelId, "Playback", NotificationManager.IMPORTANCE_LOW));
        startForeground(13, new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification).build());
        // The intent is handed on while the service is in the foreground, together with the
        // session callback. The notification is removed right after, and START_NOT_STICKY keeps
        // the system from recreating the service after it is killed.
        AlarmManager.handleAlarmIntent(this, intent, callback);
        stopForeground(true);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer keeps its Runnable from calling publishState on a released session.
        handler.removeCallbacks(timerRunnable);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
        session.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every caller gets a root, so any package may connect to the session.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
    }

    /**
     * The application's station, play list and state, as the session's metadata and state.
     */
    private void publishState() {
        // A station id of 0 or less means no station. That leaves the media id null and turns an
        // idle state into STATE_NONE instead of STATE_STOPPED.
        int stationId = app.getStationId();
        int[] playList = app.getStationIds();
        StringBuilder playListStr = new StringBuilder();
        // A null play list gives an empty string.
        for (int i = 0; playList != null && i < playList.length; i++)
            playListStr.append(i > 0 ? "," : "").append(playList[i]);
        session.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, stationId > 0 ? String.valueOf(stationId) : null)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, app.getNowPlaying())
                .putString(KEY_PLAYLIST_STR, playListStr.toString())
                .build());

        int state;
        // Application's states map one to one onto the session's; any other value counts as
        // stopped or none.
        switch (app.getPlaybackState()) {
            case Application.PLAYBACK_STATE_PLAYING:
                state = PlaybackStateCompat.STATE_PLAYING;
                break;
            case Application.PLAYBACK_STATE_LOADING:
                state = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case Application.PLAYBACK_STATE_ERROR:
                state = PlaybackStateCompat.STATE_ERROR;
                break;
            case Application.PLAYBACK_STATE_PAUSED:
                state = PlaybackStateCompat.STATE_PAUSED;
                break;
            default:
                state = stationId > 0 ? PlaybackStateCompat.STATE_STOPPED : PlaybackStateCompat.STATE_NONE;
        }
        Bundle extras = new Bundle();
        extras.putLong(KEY_TIMER_END_TIME, timerEndTime);
        // When Application reports it is active, stop and pause are offered; otherwise only play
        // by media id.
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
                .setActions(app.isActive() ? PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE
                        : PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                .setExtras(extras)
                .build());
    }

    /**
     * The subtitle for a playback state: the track title while playing, else the state's name.
     */
    public static CharSequence getStatusText(Context context, PlaybackStateCompat state, String title) {
        switch (state.getState()) {
            case PlaybackStateCompat.STATE_PLAYING:
                // A null or empty title falls back to the generic playing text.
                return !TextUtils.isEmpty(title) ? title : context.getString(R.string.statePlaying);
            case PlaybackStateCompat.STATE_BUFFERING:
                return context.getString(R.string.stateLoading);
            case PlaybackStateCompat.STATE_ERROR:
                return context.getString(R.string.stateError);
            case PlaybackStateCompat.STATE_PAUSED:
                return context.getString(R.string.statePaused);
            default:
                // Stopped, none and every other state show as stopped.
                return context.getString(R.string.stateStopped);
        }
    }
}
