// Stand-in for ExoPlayer r1 (decompiled name as the app calls it); see README.
package com.google.android.exoplayer.f;

/** Bandwidth meter. */
public class e {
}
