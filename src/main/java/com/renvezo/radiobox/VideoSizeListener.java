/*
 * Logs MediaPlayer video size changes with width and height; no layout or playback state changes
 * in response.
 */
package com.renvezo.radiobox;

import android.media.MediaPlayer;
import android.util.Log;

final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    final MediaPlayerService service;

    VideoSizeListener(MediaPlayerService service) {
        this.service = service;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        Log.v("MediaPlayerService", "onVideoSizeChanged: " + width + ", " + height);
    }
}
