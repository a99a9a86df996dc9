/*
 * Only logs when a MediaPlayer reports that it has finished preparing; no state changes.
 */
package com.renvezo.radiobox;

import android.media.MediaPlayer;
import android.util.Log;

final class PreparedListener implements MediaPlayer.OnPreparedListener {
    final MediaPlayerService service;

    PreparedListener(MediaPlayerService service) {
        this.service = service;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        Log.v("MediaPlayerService", "onPrepared");
    }
}
