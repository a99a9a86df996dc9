// Stand-in for ExoPlayer r1 (decompiled name as the app calls it); see README.
package com.google.android.exoplayer;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player: hands the renderer's stream URI to android.media.MediaPlayer and reports
 * buffering (3) while it prepares, ready (4) once prepared, and its errors.
 */
public class f_2 implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;

    private final List<i> listeners = new ArrayList<>();
    private MediaPlayer mediaPlayer;
    private boolean playWhenReady;
    private boolean prepared;

    f_2() {
    }

    /** Adds a listener. */
    public void a(i listener) {
        listeners.add(listener);
    }

    /** Prepares the renderers' stream. */
    public void a(ao[] renderers) {
        for (ao renderer : renderers) {
            if (!(renderer instanceof n))
                continue;
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            try {
                mediaPlayer.setDataSource(((n) renderer).source.uri.toString());
                mediaPlayer.prepareAsync();
                stateChanged(STATE_BUFFERING);
            } catch (IOException | RuntimeException e) {
                mediaPlayer.release();
                mediaPlayer = null;
                error(e.toString());
            }
        }
    }

    /** Sets whether playback runs once the stream is ready. */
    public void a(boolean value) {
        playWhenReady = value;
        if (prepared) {
            if (value)
                mediaPlayer.start();
            else
                mediaPlayer.pause();
        }
        if (mediaPlayer != null)
            stateChanged(prepared ? STATE_READY : STATE_BUFFERING);
        for (i listener : new ArrayList<>(listeners))
            listener.a();
    }

    /** Whether playback runs once the stream is ready. */
    public boolean a() {
        return playWhenReady;
    }

    /** Seeks to the start of the stream. */
    public void b() {
        if (prepared)
            mediaPlayer.seekTo(0);
    }

    /** Releases the player. */
    public void c() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        listeners.clear();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (playWhenReady)
            mp.start();
        stateChanged(STATE_READY);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        error("MediaPlayer error " + what + ", " + extra);
        return true;
    }

    private void stateChanged(int state) {
        for (i listener : new ArrayList<>(listeners))
            listener.a(playWhenReady, state);
    }

    private void error(String message) {
        e_2 error = new e_2(message);
        for (i listener : new ArrayList<>(listeners))
            listener.a(error);
    }
}
