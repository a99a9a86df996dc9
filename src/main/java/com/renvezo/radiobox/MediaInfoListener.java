/*
 * Logs MediaPlayer info events with their what and extra codes and takes no other action.
 */
package com.renvezo.radiobox;

import android.media.MediaPlayer;
import android.util.Log;

final class MediaInfoListener implements MediaPlayer.OnInfoListener {
    final MediaPlayerService service;

    MediaInfoListener(MediaPlayerService service) {
        this.service = service;
    }

    @Override
    public final boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        Log.v("MediaPlayerService", "onInfo: " + what + ", " + extra);
        // Returning false reports the event as not handled.
        return false;
    }
}
