// Stand-in for ExoPlayer r1; see README.
package com.google.android.exoplayer;

import android.media.MediaCodec;

/** A renderer that decodes through a codec: its decoder events. */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {
    /** A decoder that could not start. */
    public static class DecoderInitializationException extends Exception {
    }

    /** Decoder listener. */
    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }
}
