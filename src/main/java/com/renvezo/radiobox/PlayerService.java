/*
 * Runs radio playback as a started and bound Android service, driven by play, stop, play/pause and
 * media-button intents. ACTION_PLAY looks the station up in the database on a background task.
 * startPlayer then records the loading state, goes foreground with a notification, and claims
 * audio focus and media-button routing. Playback state lives in Application, and each state change
 * rebuilds notification 12, the one ongoing notification this class posts. startPlayer,
 * releasePlayer, pausePlayback and resumePlayback are left non-final, so a subclass can drive an
 * actual player while this class keeps the ping, the track polling task and focus in step.
 */
package com.renvezo.radiobox;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.media.app.NotificationCompat.MediaStyle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.renvezo.radiobox.model.Station;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.yen.radio.R;

import java.util.List;

public class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Prefix for the action and extra names; intents built by play, stop and buildNotification
     * must match the cases in onStartCommand.
     */
    private static final String PKG = "com.renvezo.radiobox.PlayerService";

    /**
     * Returned from onBind; bound clients reach this service through its service field.
     */
    private final ServiceBinder binder = new ServiceBinder(this);
    protected Application application;
    NotificationManager notificationManager;
    /**
     * handler schedules the station ping (advanceRunnable) and stopHandler the track-task restart
     * (stopRunnable); cleanupTasks clears both.
     */
    Handler handler, stopHandler;
    /**
     * Created once per service, so removeCallbacks matches the same instances that were posted.
     */
    final Runnable advanceRunnable = new StationRefreshRunnable(this),
            stopRunnable = new TrackTaskRunnable(this);

    /**
     * Null until the first successful startPlayer; setState, handlePlayError and setTrackInfo read
     * its _id and need it set.
     */
    Station currentStation = null;
    PollingTask trackTask;
    private AudioManager audioManager;
    /**
     * Set when focus is first granted and media-button routing is registered; it stays true across
     * releasePlayer and is cleared only by stopPlayer.
     */
    private boolean focusHeld;
    /**
     * Used only on Lollipop and later; older versions register mediaButtonComponent instead.
     */
    private MediaSession mediaSession;
    private ComponentName mediaButtonComponent;

    /**
     * Stores the track text in Application for any station, but rebuilds the notification only
     * when the text belongs to the current station.
     */
    void setTrackInfo(final int stationId, final String trackInfo) {
        Log.v("PlayerService", "_setTrackInfo: station #" + stationId + ": " + trackInfo);
        this.application.setNowPlaying(stationId, trackInfo);
        if (this.currentStation._id == stationId) {
            notificationManager.notify(12, buildNotification(this.currentStation));
        }
    }

    /**
     * API 16 and later use ExoPlayerService, older devices MediaPlayerService; play and stop
     * target the same class, so their intents reach the running instance.
     */
    public static Class getServiceClass() {
        return Build.VERSION.SDK_INT >= 16
                ? ExoPlayerService.class
                : MediaPlayerService.class;
    }

    /**
     * Sends ACTION_PLAY with the station id through startService; the lookup and playback happen
     * in onStartCommand.
     */
    public static void play(final Context context, final int stationId) {
        final Intent intent = new Intent(context, getServiceClass());
        intent.setAction(PlayerService.PKG + ".ACTION_PLAY");
        intent.putExtra(PlayerService.PKG + ".KEY_STATION_ID", stationId);
        context.startService(intent);
    }

    public static void stop(final Context context) {
        final Intent intent = new Intent(context, getServiceClass());
        intent.setAction(PlayerService.PKG + ".ACTION_STOP");
        context.startService(intent);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // A client is binding to the service with bindService(), return an interface
        Log.v("PlayerService", "onBind");
        return this.binder;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // All clients have unbound with unbindService()
        Log.v("PlayerService", "onUnbind");
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public void onRebind(final Intent intent) {
        // A client is binding to the service with bindService(),
        // after onUnbind() has already been called
        super.onRebind(intent);
        Log.v("PlayerService", "onRebind");
    }

    @Override
    public void onCreate() {
        // The service is being created
        super.onCreate();
        // Application holds the playback state shared across the app; every state method here
        // writes through it.
        application = (Application) getApplication();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Handlers are created in onCreate on the main thread, so posted runnables run there.
        handler = new Handler();
        stopHandler = new Handler();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Registered for media buttons only on pre-Lollipop devices.
        mediaButtonComponent = new ComponentName(this, MediaButtonReceiver.class);
    }

    /**
     * Tears down the player, focus, the media session and the foreground state through stopPlayer.
     */
    @Override
    public void onDestroy() {
        // The service is no longer used and is being destroyed
        stopPlayer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The service is starting, due to a call to startService()
        int result;
        if (intent == null) {
            // means the service is being restarted after its process
            // has gone away
            result = super.onStartCommand(null, flags, startId);
        } else {
            final String action = intent.getAction();
            Log.v("PlayerService", "onStartCommand: " + action);
            // START_STICKY asks the system to recreate the service after it is killed and deliver
            // a null intent, handled above.
            result = START_STICKY;
            if (action != null) {
                // Unknown actions fall through and only keep the sticky result.
                switch (action) {
                    case PKG + ".ACTION_PLAY":
                        // A missing extra gives station id 0, which the lookup still tries to
                        // load; a null station starts nothing.
                        final int stationId = intent.getIntExtra(PKG + ".KEY_STATION_ID", 0);
                        // The database lookup runs off the main thread; startPlayer follows in
                        // StationLookupTask.onPostExecute.
                        new StationLookupTask(this, (byte) 0).executeTask(new Integer[]{stationId});
                        break;
                    case PKG + ".ACTION_STOP":
                        stopPlayer();
                        break;
                    case PKG + ".ACTION_PLAY_PAUSE":
                        togglePlayPause();
                        break;
                    case Intent.ACTION_MEDIA_BUTTON:
                        handleMediaButton(intent);
                        break;
                }
            }
        }
        return result;
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        Log.v("PlayerService", "onAudioFocusChange: " + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                Log.v("PlayerService", "AudioManager.AUDIOFOCUS_GAIN");
                // Resumes only if Application records PAUSED; otherwise nothing changes.
                resumePlayback();
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time
                // Stop playback and release resources
                Log.v("PlayerService", "AudioManager.AUDIOFOCUS_LOSS");
                // Release cancels the scheduled work and abandons focus, but focusHeld and the
                // media session stay until stopPlayer.
                releasePlayer();
                // The notification is rebuilt so it reflects the state after release.
                notificationManager.notify(
                        12,
                        buildNotification(this.currentStation));
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time,
                // but it's ok to keep the resources around
                Log.v("PlayerService", "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
                pausePlayback();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                Log.v("PlayerService", "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                // No volume change is made here; playback continues unchanged.
                break;

            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                Log.v("PlayerService", "AudioManager.AUDIOFOCUS_GAIN_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                Log.v("PlayerService", "AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                Log.v("PlayerService", "AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE");
                break;
            default:
                Log.v("PlayerService", "UNKNOWN AudioManager.AUDIOFOCUS_*");
                break;
        }
    }

    /**
     * Records the current station and state in Application without touching the notification,
     * unlike updateState.
     */
    protected final void setState(final int state) {
        Log.v("PlayerService", "_setState: #" + this.currentStation._id + ": " + state);
        this.application.setStation(this.currentStation, state);
    }

    protected final void updateState(final int state) {
        setState(state);

        notificationManager.notify(
                12,
                buildNotification(this.currentStation));
    }

    /**
     * Records the retry count for the current station, then rebuilds the notification.
     */
    protected final void setStationValue(final int retryAttempt) {
        this.application.setRetryAttempt(this.currentStation, retryAttempt);

        notificationManager.notify(
                12,
                buildNotification(this.currentStation));
    }

    /**
     * The previous player is always released first, even when the new station has no stream URL
     * and false is returned.
     */
    protected boolean startPlayer(final Station station) {
        releasePlayer();

        boolean result = false;
        // A station with no stream URL leaves currentStation unchanged and returns false.
        if (!TextUtils.isEmpty(this.application.getStreamUrl(station))) {
            this.currentStation = station;
            setState(Application.PLAYBACK_STATE_LOADING);

            // Going foreground before the focus request means the notification shows LOADING even
            // if focus is refused.
            startForeground(12, buildNotification(this.currentStation));

            // Request audio focus for playback
            final int result2 = audioManager.requestAudioFocus(
                    this,
                    // Use the media stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
            // true is returned even when focus is not granted; only the media-button setup depends
            // on the grant.
            if (result2 == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                // Because focusHeld survives releasePlayer, restarting after a pause creates no
                // second session or registration.
                if (!focusHeld) {
                    focusHeld = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mediaSession = new MediaSession(this, PKG);
                        mediaSession.setCallback(new MediaButtonCallback(this));
                        // These flags let the session receive media buttons, which reach
                        // handleMediaButton through MediaButtonCallback.
                        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
                        mediaSession.setActive(true);
                    } else {
                        audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
                    }
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Full teardown: releases the player, drops media-button routing, removes the notification
     * with stopForeground(true) and stops the service.
     */
    private boolean stopPlayer() {
        // The release result is what stopPlayer returns; the base releasePlayer always gives true.
        final boolean result = releasePlayer();

        if (focusHeld) {
            focusHeld = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaSession.release();
                mediaSession = null;
            } else {
                audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
            }
        }

        stopForeground(true);
        // stopSelf ends the started state; the service is destroyed once no clients remain bound.
        stopSelf();

        return result;
    }

    /**
     * The base version only cancels scheduled work and abandons focus, and always returns true.
     */
    protected boolean releasePlayer() {
        cleanupTasks();
        return true;
    }

    /**
     * Uses Application.isActive to choose. When active it releases the player and rebuilds the
     * notification; when inactive it starts the current station again. With no current station
     * nothing happens and false is returned.
     */
    private boolean togglePlayPause() {
        boolean result;
        if (this.currentStation != null) {
            if (this.application.isActive()) {
                result = releasePlayer();
                notificationManager.notify(
                        12,
                        buildNotification(this.currentStation));
            } else {
                result = startPlayer(this.currentStation);
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Removes the pending ping and track-restart callbacks, cancels and drops the polling task,
     * and abandons focus; releasePlayer and handlePlayError both go through here.
     */
    private void cleanupTasks() {
        handler.removeCallbacks(advanceRunnable);
        stopHandler.removeCallbacks(stopRunnable);
        if (trackTask != null) {
            trackTask.cancel(true);
            trackTask = null;
        }

        // Abandon audio focus
        audioManager.abandonAudioFocus(this);
    }

    /**
     * Runs the ping immediately, which reschedules itself while active; a pending ping is removed
     * first, so one chain runs. Any running track task is cancelled and replaced by a new
     * PollingTask created with 0L.
     */
    protected final void restartStation() {
        notificationManager.notify(
                12,
                buildNotification(this.currentStation));

        handler.removeCallbacks(advanceRunnable);
        advanceRunnable.run();
        stopHandler.removeCallbacks(stopRunnable);
        if (trackTask != null) {
            trackTask.cancel(true);
        }
        // The cancelled task is replaced rather than nulled, so trackTask is set after this.
        trackTask = new PollingTask(this, this.currentStation, 0L);
        trackTask.start();
    }

    /**
     * Runs when preparing fails. It cancels scheduled work, marks ERROR, shows a toast, rebuilds
     * the notification and sends an analytics event with the station id and SDK level.
     * currentStation must be set.
     */
    protected final void handlePlayError() {
        cleanupTasks();

        setState(Application.PLAYBACK_STATE_ERROR);

        // When called from MediaPrepareTask.onPostExecute this runs on the main thread, as the
        // toast needs.
        Toast.makeText(getBaseContext(), R.string.stateError, Toast.LENGTH_SHORT).show();
        notificationManager.notify(
                12,
                buildNotification(currentStation));

        final Tracker tracker = application.getTracker();
        tracker.setScreenName("media player");
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("SERVICE")
                .setAction("event")
                .setLabel("onPlayError")
                .set("stationId", String.valueOf(currentStation._id))
                .set("SDK", String.valueOf(Build.VERSION.SDK_INT))
                .build());
    }

    /**
     * Records PAUSED only when Application reports active, and returns whether it did.
     */
    protected boolean pausePlayback() {
        boolean result = false;
        if (this.application.isActive()) {
            setState(Application.PLAYBACK_STATE_PAUSED);
            result = true;
        }
        return result;
    }

    protected boolean resumePlayback() {
        boolean result = false;
        if (this.application.getPlaybackState() == Application.PLAYBACK_STATE_PAUSED) {
            setState(Application.PLAYBACK_STATE_PLAYING);
            result = true;
        }
        return result;
    }

    /**
     * Returns true only for a completed, uncanceled key-up of a play, pause, play/pause, headset
     * hook or stop key while focusHeld is set. Other keys are logged and reported, but return
     * false so the session callback can fall back to its default.
     */
    boolean handleMediaButton(final Intent intent) {
        boolean result = false;

        // Without focusHeld every button is ignored.
        if (!focusHeld) {
            return result;
        }

        final String intentAction = intent.getAction();
        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            Log.v("PlayerService", "_onMediaButton: " + intent.toString());
            final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null) {
                // only the completed key press is handled
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (event.isCanceled()) {
                        return result;
                    }
                    Log.v("PlayerService", event.toString());
                    final Tracker tracker = application.getTracker();
                    tracker.setScreenName("media player");
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("SERVICE")
                            .setAction("event")
                            .setLabel("onMediaButton")
                            .set("keyCode", String.valueOf(event.getKeyCode()))
                            .build());
                    result = true;
                    // All four play and pause keys toggle, so a PLAY press while active releases
                    // the player instead of continuing.
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            togglePlayPause();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            stopPlayer();
                            break;
                        default:
                            result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Builds the ongoing media-style notification with the station name as title, its state text,
     * a play/pause action and a stop action, both sent to this service class.
     */
    Notification buildNotification(final Station station) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setTicker(getResources().getString(R.string.appTitle));
        builder.setOngoing(true);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setWhen(0);
        builder.setShowWhen(false);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setContentTitle(station.name);
        // Create Intent
        Intent resultIntent = new Intent(this, StationActivity.class);
        resultIntent.putExtra(StationActivity.KEY_STATION_ID, station._id);
        // Build a back stack for StationActivity
        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(StationActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        final PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, 0);
        builder.setContentIntent(resultPendingIntent);

        // Add station status message
        if (application.getStationId() == station._id)
            builder.setContentText(application.getStateText(station._id));

        // Add Pause\play\ActionButton
        final Intent pauseIntent = new Intent(this, getClass());
        pauseIntent.setAction(PKG + ".ACTION_PLAY_PAUSE");
        final PendingIntent pendingPauseIntent = PendingIntent.getService(this, 0, pauseIntent, 0);

        // Shows the pause icon when Application reports this as the current station and the play
        // icon otherwise; both send ACTION_PLAY_PAUSE.
        if (application.isCurrentStation(station._id))
            builder.addAction(android.R.drawable.ic_media_pause, getResources().getString(R.string.pausePlay), pendingPauseIntent);
        else
            builder.addAction(android.R.drawable.ic_media_play, getResources().getString(R.string.startPlay), pendingPauseIntent);

        // Add Disconnect Action
        final Intent stopIntent = new Intent(this, getClass());
        stopIntent.setAction(PKG + ".ACTION_STOP");
        final PendingIntent pendingExitIntent = PendingIntent.getService(this, 0, stopIntent, 0);
        builder.addAction(R.drawable.ic_media_stop, getResources().getString(R.string.stopPlay), pendingExitIntent);

        // Only a logo already in the image loader's memory cache is used; nothing is downloaded
        // here.
        final List<Bitmap> images = MemoryCacheUtils.findCachedBitmapsForImageUri(application.getLogoUrl(station), ImageLoader.getInstance().getMemoryCache());
        if (!images.isEmpty()) {
            builder.setLargeIcon(images.get(0));
        }
        final MediaStyle style = new MediaStyle();
        // The compact view shows only the first action, play/pause.
        style.setShowActionsInCompactView(0);
        builder.setStyle(style);

        final Notification notification = builder.build();
        // FLAG_NO_CLEAR keeps the notification from being removed by clear-all.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        return notification;
    }
}
