/*
 * Logs each completed seek on a MediaPlayer; playback state is left untouched.
 */
package com.renvezo.radiobox;

import android.media.MediaPlayer;
import android.util.Log;

final class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
    final MediaPlayerService service;

    SeekCompleteListener(MediaPlayerService service) {
        this.service = service;
    }

    @Override
    public final void onSeekComplete(MediaPlayer mediaPlayer) {
        Log.v("MediaPlayerService", "onSeekComplete");
    }
}
