// Stand-in for ExoPlayer r1 (decompiled name as the app calls it); see README.
package com.google.android.exoplayer;

/** Codec selector; a is the default one. */
public class s {
    public static final s a = new s();
}
