/*
 * Plays a station's stream with ExoPlayer on top of the playback logic of its base class.
 * startPlayer asks the base class first, then chains an OkHttp data source, an extractor sample
 * source and a MediaCodec audio renderer into a one-renderer player that reports back to this
 * object. Player callbacks become Application playback states through updateState, and load errors
 * make the player load the stream again. Pause and resume only flip playWhenReady after the base
 * class accepts them, and releasePlayer drops the player and marks the state idle.
 */
package com.renvezo.radiobox;

import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.renvezo.radiobox.model.Station;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.ExoPlayer;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class ExoPlayerService
        extends PlayerService
        implements
        com.google.android.exoplayer.extractor.ExtractorSampleSource.EventListener,
        com.google.android.exoplayer.upstream.TransferListener,
        com.google.android.exoplayer.ExoPlayer.Listener,
        com.google.android.exoplayer.MediaCodecAudioTrackRenderer.EventListener {
    private ExoPlayer player;

    // Player state listener
    @Override
    public final void onPlayerStateChanged(boolean playWhenReady, int state) {
        Log.v("ExoPlayerService", "onPlayerStateChanged: " + playWhenReady + ", " + state);
        // States are mapped only while playback is wanted: buffering shows as loading and ready as
        // playing. Idle, preparing and ended states, and any state while paused, leave the state
        // unchanged.
        if(playWhenReady) {
            switch (state) {
                case ExoPlayer.STATE_BUFFERING:
                    updateState(Application.PLAYBACK_STATE_LOADING);
                    break;

                case ExoPlayer.STATE_READY:
                    updateState(Application.PLAYBACK_STATE_PLAYING);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public final void onPlayWhenReadyCommitted() {
        Log.v("ExoPlayerService", "onPlayWhenReadyCommitted");
        // Only a commit that starts playback restarts the ping and track tasks; a pause only
        // refreshes the notification.
        if (player != null && player.getPlayWhenReady())
            restartStation();
        else
            notificationManager.notify(12, buildNotification(currentStation));
    }

    @Override
    public final void onPlayerError(com.google.android.exoplayer.ExoPlaybackException error) {
        Log.v("ExoPlayerService", "onPlayerError");
        Log.w("ExoPlayerService", error);
        handlePlayError();
    }

    @Override
    public final void onAudioTrackInitializationError(com.google.android.exoplayer.audio.AudioTrack.InitializationException e) {
        Log.v("ExoPlayerService", "onAudioTrackInitializationError");
        Log.w("ExoPlayerService", e);
    }

    @Override
    public final void onAudioTrackWriteError(com.google.android.exoplayer.audio.AudioTrack.WriteException e) {
        Log.v("ExoPlayerService", "onAudioTrackWriteError");
        Log.w("ExoPlayerService", e);
    }

    @Override
    public final void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        Log.v("ExoPlayerService", "onAudioTrackUnderrun: " + bufferSize + ", " + bufferSizeMs + ", " + elapsedSinceLastFeedMs);
    }

    @Override
    public final void onDecoderInitializationError(com.google.android.exoplayer.MediaCodecTrackRenderer.DecoderInitializationException e) {
        Log.v("ExoPlayerService", "onDecoderInitializationError");
        Log.w("ExoPlayerService", e);
    }

    @Override
    public final void onCryptoError(MediaCodec.CryptoException e) {
        Log.v("ExoPlayerService", "onCryptoError");
        Log.w("ExoPlayerService", e);
    }

    @Override
    public final void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        Log.v("ExoPlayerService", "onDecoderInitialized: " + decoderName + ", " + initializedTimestampMs + ", " + initializationDurationMs);
    }

    @Override
    public final void onLoadError(int loadEventInfo) {
        Log.v("ExoPlayerService", "onLoadError: " + loadEventInfo);

        // When playback is wanted, seeking to 0 makes the player load the stream again instead of
        // stopping on the error; while paused, nothing is reloaded.
        setStationValue(loadEventInfo);
        if(player != null) {
            if(player.getPlayWhenReady()) {
                Log.v("ExoPlayerService", "onLoadError: seekTo(0)");
                player.seekTo(0);
            }
        }
    }

    // Transfer listener
    @Override
    public final void onTransferStart() {
        Log.v("ExoPlayerService", "onTransferStart");
    }

    @Override
    public final void onTransferEnd() {
        Log.v("ExoPlayerService", "onTransferEnd");
    }

    @Override
    protected final boolean releasePlayer() {
        // The state moves to idle only when a player existed, so a repeated release changes
        // nothing here before the base class runs.
        if(player != null) {
            player.release();
            player = null;
            setState(Application.PLAYBACK_STATE_IDLE);
        }

        return super.releasePlayer();
    }

    @Override
    protected final boolean startPlayer(Station value) {
        // The base class decides whether this station may start; on false, no player is built.
        boolean res = super.startPlayer(value);
        if(!res) return false;

        String playUrl = application.getStreamUrl(value);

        // Any earlier player is released before the new one replaces the field, so the old stream
        // stops before the new one starts.
        if(player != null) {
            player.release();
        }

        // Create player
        final Uri uri = Uri.parse(playUrl);

        Log.v("ExoPlayerService", "_createPlayer: " + uri.toString());

        String userAgent = com.google.android.exoplayer.util.Util.getUserAgent(this, "ExampleApp");

        // HTTP data source
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .readTimeout(10000, TimeUnit.MILLISECONDS)
                .writeTimeout(10000, TimeUnit.MILLISECONDS)
                .build();
        // The client above gives up on connect, read and write after 10 seconds each, so a stalled
        // connection fails instead of waiting indefinitely.
        com.google.android.exoplayer.ext.okhttp.OkHttpDataSource dataSource =
                new com.google.android.exoplayer.ext.okhttp.OkHttpDataSource(httpClient, userAgent, this);

        // Measures bandwidth during playback.
        final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        // Created on the thread that calls startPlayer, which must have a Looper; sample source
        // and renderer events reach this object on that thread.
        Handler handler = new Handler();

        // Sample
        com.google.android.exoplayer.extractor.ExtractorSampleSource sampleSource = new com.google.android.exoplayer.extractor.ExtractorSampleSource(
                uri,
                dataSource,
                bandwidthMeter,
                handler,
                this);

        // Audio Renderer
        com.google.android.exoplayer.MediaCodecAudioTrackRenderer audioRenderer = new com.google.android.exoplayer.MediaCodecAudioTrackRenderer(
                sampleSource,
                com.google.android.exoplayer.MediaCodecSelector.DEFAULT,
                handler,
                this,
                com.google.android.exoplayer.audio.AudioCapabilities.getCapabilities(this)
        );

        // Player
        player = ExoPlayer.Factory.newInstance(1);
        // The player was made for exactly one renderer, matching the single audio renderer
        // prepared next. setPlayWhenReady(true) starts playback as soon as the stream is buffered
        // and leads to onPlayWhenReadyCommitted.
        player.addListener(this);
        player.prepare(audioRenderer);
        player.setPlayWhenReady(true);

        return true;
    }

    @Override
    protected final boolean pausePlayback() {
        // The base class decides first; the player is told to pause only when it agrees, and the
        // change comes back through onPlayWhenReadyCommitted.
        if(super.pausePlayback()) {
            if (player != null) {
                player.setPlayWhenReady(false);
            }
            return true;
        }
        return false;
    }

    @Override
    protected final boolean resumePlayback() {
        if (!super.resumePlayback()) return false;

        if (player != null) {
            player.setPlayWhenReady(true);
        }
        return true;
    }
}
