// Stand-in for ExoPlayer r1 (decompiled name as the app calls it); see README.
package com.google.android.exoplayer;

/** A playback failure. */
public class e_2 extends Exception {
    public e_2(String message) {
        super(message);
    }
}
