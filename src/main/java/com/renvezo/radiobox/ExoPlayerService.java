package com.renvezo.radiobox;

import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.renvezo.radiobox.model.Station;
import com.google.android.exoplayer.ao;
import com.google.android.exoplayer.f.e;
import com.google.android.exoplayer.f_2;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class ExoPlayerService
        extends PlayerService
        implements
        com.google.android.exoplayer.d.k,
        com.google.android.exoplayer.f.p,
        com.google.android.exoplayer.i,
        com.google.android.exoplayer.r {
    private f_2 player;

    // Player state listener
    @Override
    public final void a(boolean playWhenReady, int state) {
        Log.v("ExoPlayerService", "onPlayerStateChanged: " + playWhenReady + ", " + state);
        if(playWhenReady) {
            switch (state) {
                case 3: // buffering
                    updateState(Application.PLAYBACK_STATE_LOADING);
                    break;

                case 4: // ready
                    updateState(Application.PLAYBACK_STATE_PLAYING);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public final void a() {
        Log.v("ExoPlayerService", "onPlayWhenReadyCommitted");
        // Only a commit that starts playback restarts the ping and track tasks; a pause only
        // refreshes the notification.
        if (player != null && player.a())
            restartStation();
        else
            notificationManager.notify(12, buildNotification(currentStation));
    }

    @Override
    public final void a(com.google.android.exoplayer.e_2 error) {
        Log.v("ExoPlayerService", "onPlayerError");
        Log.w("ExoPlayerService", error);
        handlePlayError();
    }

    @Override
    public final void a(com.google.android.exoplayer.a.h e) {
        Log.v("ExoPlayerService", "onAudioTrackInitializationError");
        Log.w("ExoPlayerService", e);
    }

    @Override
    public final void a(com.google.android.exoplayer.a.j e) {
        Log.v("ExoPlayerService", "onAudioTrackWriteError");
        Log.w("ExoPlayerService", e);
    }

    @Override
    public final void a(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        Log.v("ExoPlayerService", "onAudioTrackUnderrun: " + bufferSize + ", " + bufferSizeMs + ", " + elapsedSinceLastFeedMs);
    }

    @Override
    public final void a(com.google.android.exoplayer.y e) {
        Log.v("ExoPlayerService", "onDecoderInitializationError");
        Log.w("ExoPlayerService", e);
    }

    @Override
    public final void a(MediaCodec.CryptoException e) {
        Log.v("ExoPlayerService", "onCryptoError");
        Log.w("ExoPlayerService", e);
    }

    @Override
    public final void a(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        Log.v("ExoPlayerService", "onDecoderInitialized: " + decoderName + ", " + initializedTimestampMs + ", " + initializationDurationMs);
    }

    @Override
    public final void a(int loadEventInfo) {
        Log.v("ExoPlayerService", "onLoadError: " + loadEventInfo);

        setStationValue(loadEventInfo);
        if(player != null) {
            if(player.a()) {
                Log.v("ExoPlayerService", "onLoadError: seekTo(0)");
                player.b();
            }
        }
    }

    // Transfer listener
    @Override
    public final void b() {
        Log.v("ExoPlayerService", "onTransferStart");
    }

    @Override
    public final void c() {
        Log.v("ExoPlayerService", "onTransferEnd");
    }

    @Override
    protected final boolean releasePlayer() {
        if(player != null) {
            player.c();
            player = null;
            setState(Application.PLAYBACK_STATE_IDLE);
        }

        return super.releasePlayer();
    }

    @Override
    protected final boolean startPlayer(Station value) {
        boolean res = super.startPlayer(value);
        if(!res) return false;

        String playUrl = application.getStreamUrl(value);

        if(player != null) {
            player.c();
        }

        // Create player
        final Uri uri = Uri.parse(playUrl);

        Log.v("ExoPlayerService", "_createPlayer: " + uri.toString());

        String userAgent = com.google.android.exoplayer.g.s.a(this, "ExampleApp");

        // HTTP data source
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .readTimeout(10000, TimeUnit.MILLISECONDS)
                .writeTimeout(10000, TimeUnit.MILLISECONDS)
                .build();
        com.google.android.exoplayer.c.a.a_2 dataSource =
                new com.google.android.exoplayer.c.a.a_2(httpClient, userAgent, this);

        // Measures bandwidth during playback.
        final e bandwidthMeter = new e();

        Handler handler = new Handler();

        // Sample
        com.google.android.exoplayer.d.h sampleSource = new com.google.android.exoplayer.d.h(
                uri,
                dataSource,
                bandwidthMeter,
                handler,
                this);

        // Audio Renderer
        com.google.android.exoplayer.n audioRenderer = new com.google.android.exoplayer.n(
                sampleSource,
                com.google.android.exoplayer.s.a,
                handler,
                this,
                com.google.android.exoplayer.a.a_2.a(this)
        );

        // Player
        player = com.google.android.exoplayer.h.a();
        player.a(this);
        player.a(new ao[]{audioRenderer});
        player.a(true);

        return true;
    }

    @Override
    protected final boolean pausePlayback() {
        if(super.pausePlayback()) {
            if (player != null) {
                player.a(false);
            }
            return true;
        }
        return false;
    }

    @Override
    protected final boolean resumePlayback() {
        if (!super.resumePlayback()) return false;

        if (player != null) {
            player.a(true);
        }
        return true;
    }
}
