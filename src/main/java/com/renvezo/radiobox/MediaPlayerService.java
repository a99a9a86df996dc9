/*
 * Plays a station stream with MediaPlayer on top of PlayerService. startPlayer lets the base class
 * decide, then prepares the stream URL asynchronously through a MediaPrepareTask, and attachPlayer
 * later takes the prepared player, wires its listeners and marks playback as playing. Errors and
 * stream completion both release the player and pass to handlePlayError. releasePlayer cancels any
 * pending preparation and frees the player before delegating to the base class.
 */
package com.renvezo.radiobox;

import android.media.MediaPlayer;
import android.util.Log;

import com.renvezo.radiobox.model.Station;

public class MediaPlayerService extends PlayerService
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Null until attachPlayer runs and again after releasePlayer.
     */
    MediaPlayer mediaPlayer = null;
    /**
     * Holds at most one pending preparation; starting a new station or releasing cancels it.
     */
    private MediaPrepareTask playTask;
    /**
     * Set by pausePlayback, cleared by resumePlayback and releasePlayer.
     */
    boolean paused;

    /**
     * Takes over a prepared player: registers listeners and switches to the playing state
     */
    void attachPlayer(MediaPlayer player) {
        mediaPlayer = player;
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(new MediaInfoListener(this));
        mediaPlayer.setOnPreparedListener(new PreparedListener(this));
        mediaPlayer.setOnSeekCompleteListener(new SeekCompleteListener(this));
        mediaPlayer.setOnVideoSizeChangedListener(new VideoSizeListener(this));
        setState(Application.PLAYBACK_STATE_PLAYING);
        super.restartStation();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Log.v("MediaPlayerService", "onError");
        player.release();
        handlePlayError();
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        Log.v("MediaPlayerService", "onCompletion");
        // The media player finished playing the stream
        player.release();
        handlePlayError();
    }


    /**
     * Releases resources used by the service for playback
     */
    @Override
    protected final boolean releasePlayer() {
        if (playTask != null) {
            // cancel(false) does not interrupt a running task; the reference is dropped and the
            // state set to idle.
            playTask.cancel(false);
            playTask = null;
            setState(Application.PLAYBACK_STATE_IDLE);
        }

        if (mediaPlayer != null) {
            try {
                // A failure while releasing is only logged; the field is nulled either way so the
                // player is never reused.
                mediaPlayer.release();
            } catch (Throwable ex) {
                Log.w("MediaPlayerService", ex);
            }
            mediaPlayer = null;
            setState(Application.PLAYBACK_STATE_IDLE);
        }

        paused = false;

        return super.releasePlayer();
    }

    @Override
    protected final boolean startPlayer(Station station) {
        if (super.startPlayer(station)) {
            String url = application.getStreamUrl(station);

            // Cancels any earlier preparation so only the newest station's stream can attach.
            if (playTask != null) {
                playTask.cancel(false);
            }
            playTask = new MediaPrepareTask(this, (byte) 0);
            playTask.executeTask(new String[]{url});
            return true;
        }
        return false;
    }


    @Override
    protected final boolean pausePlayback() {
        if (super.pausePlayback()) {
            paused = true;
            // The player may still be null while preparing; then only the paused flag records the
            // request.
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
            return true;
        }
        return false;
    }

    @Override
    protected final boolean resumePlayback() {
        if (super.resumePlayback()) {
            paused = false;
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
            return true;
        }
        return false;
    }
}
