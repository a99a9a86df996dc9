/*
 * Builds and prepares a MediaPlayer for a stream URL on a background thread, then hands it to
 * MediaPlayerService on the main thread. Cancellation is checked between the blocking steps. A
 * player that gets through is passed to attachPlayer, a null result leads to handlePlayError, and
 * a player that arrives after cancellation is released in onCancelled.
 */
package com.renvezo.radiobox;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

final class MediaPrepareTask extends ServiceTask {
    final MediaPlayerService service2;

    private MediaPrepareTask(MediaPlayerService service) {
        super(service);
        this.service2 = service;
    }

    /**
     * The byte argument is ignored; it only selects this package-visible constructor.
     */
    MediaPrepareTask(MediaPlayerService service, byte ignored) {
        this(service);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // params must arrive as a String array whose first element is the stream URL.
        return prepare((String[]) params);
    }

    @Override
    @TargetApi(11)
    //Either onPostExecute or onCancelled is called, but both are called on main thread
    protected final void onCancelled(Object result) {
        final MediaPlayer player = (MediaPlayer) result;
        super.onCancelled(player);
        if (player != null)
            player.release();
    }

    @Override
    protected final void onPostExecute(Object result) {
        final MediaPlayer player = (MediaPlayer) result;
        super.onPostExecute(player);
        if (player != null)
            service2.attachPlayer(player);
        else
            service2.handlePlayError();
    }

    private MediaPlayer prepare(String... params) {
        MediaPlayer player = null;

        if (!isCancelled()) {
            final String streamUrl = params[0];
            player = new MediaPlayer();
            // the player is handed over only when it got through without being cancelled
            boolean handedOver = false;
            try {
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setDataSource(streamUrl);

                if (isCancelled())
                    return null;

                player.prepare();

                if (isCancelled())
                    return null;

                // When the service is paused, the player is prepared but not started, so it is
                // handed over silent.
                if (!service2.paused) {
                    player.start();
                }

                if (isCancelled())
                    return null;

                handedOver = true;
            } catch (final IOException ioEx) {
                Log.w("MediaPlayerService", ioEx);
                return null;
            } finally {
                // Any early return or IOException releases the half-built player, so only a player
                // that was handed over survives.
                if (!handedOver) {
                    player.release();
                }
            }
        }
        return player;
    }
}
