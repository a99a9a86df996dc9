// Stand-in for ExoPlayer r1 (decompiled name as the app calls it); see README.
package com.google.android.exoplayer;

/** A decoder that could not start. */
public class y extends Exception {
}
