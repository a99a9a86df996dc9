// Stand-in for ExoPlayer r1 (decompiled name as the app calls it); see README.
package com.google.android.exoplayer.a;

/** An audio track write that failed. */
public class j extends Exception {
}
