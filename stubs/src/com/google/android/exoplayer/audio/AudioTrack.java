// Stand-in for ExoPlayer r1; see README.
package com.google.android.exoplayer.audio;

/** The audio track: its failures. */
public final class AudioTrack {

    /** An audio track that could not start. */
    public static class InitializationException extends Exception {
    }

    /** An audio track write that failed. */
    public static class WriteException extends Exception {
    }
}
