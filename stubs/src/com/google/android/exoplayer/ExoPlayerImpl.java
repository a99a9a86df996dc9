// Stand-in for ExoPlayer r1; see README.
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
final class ExoPlayerImpl implements ExoPlayer, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    private final List<Listener> listeners = new ArrayList<>();
    private MediaPlayer mediaPlayer;
    private boolean playWhenReady;
    private boolean prepared;

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** Prepares the renderers' stream. */
    @Override
    public void prepare(TrackRenderer... renderers) {
        for (TrackRenderer renderer : renderers) {
            // Only audio renderers are played, through MediaPlayer, whereas ExoPlayer drives every
            // renderer itself.
            if (!(renderer instanceof MediaCodecAudioTrackRenderer))
                continue;
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            try {
                mediaPlayer.setDataSource(((MediaCodecAudioTrackRenderer) renderer).source.uri.toString());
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
    @Override
    public void setPlayWhenReady(boolean value) {
        playWhenReady = value;
        if (prepared) {
            if (value)
                mediaPlayer.start();
            else
                mediaPlayer.pause();
        }
        if (mediaPlayer != null)
            stateChanged(prepared ? STATE_READY : STATE_BUFFERING);
        for (Listener listener : new ArrayList<>(listeners))
            listener.onPlayWhenReadyCommitted();
    }

    /** Whether playback runs once the stream is ready. */
    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** Seeks within the stream. */
    @Override
    public void seekTo(long positionMs) {
        // A seek made before preparing finishes is dropped, whereas ExoPlayer keeps the position
        // for when playback starts.
        if (prepared)
            mediaPlayer.seekTo((int) positionMs);
    }

    /** Releases the player. */
    @Override
    public void release() {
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
        // No ended state is ever reported, unlike ExoPlayer's STATE_ENDED when a stream finishes.
        stateChanged(STATE_READY);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        error("MediaPlayer error " + what + ", " + extra);
        return true;
    }

    private void stateChanged(int state) {
        for (Listener listener : new ArrayList<>(listeners))
            listener.onPlayerStateChanged(playWhenReady, state);
    }

    private void error(String message) {
        ExoPlaybackException error = new ExoPlaybackException(message);
        for (Listener listener : new ArrayList<>(listeners))
            listener.onPlayerError(error);
    }
}
