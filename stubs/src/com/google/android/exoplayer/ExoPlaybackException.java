// Stand-in for ExoPlayer r1; see README.
package com.google.android.exoplayer;

/** A playback failure. */
public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message) {
        super(message);
    }
}
