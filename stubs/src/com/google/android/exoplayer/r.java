// Stand-in for ExoPlayer r1 (decompiled name as the app calls it); see README.
package com.google.android.exoplayer;

import android.media.MediaCodec;

/** Audio renderer listener. */
public interface r {
    void a(com.google.android.exoplayer.a.h e);

    void a(com.google.android.exoplayer.a.j e);

    void a(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);

    void a(y e);

    void a(MediaCodec.CryptoException e);

    void a(String decoderName, long initializedTimestampMs, long initializationDurationMs);
}
