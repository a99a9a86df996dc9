// Stand-in for ExoPlayer r1; see README.
package com.google.android.exoplayer;

/** Codec selector; DEFAULT is the default one. */
public class MediaCodecSelector {
    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();
}
