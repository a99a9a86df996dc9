// Stand-in for ExoPlayer r1; see README.
package com.google.android.exoplayer;

/** A track renderer. */
public abstract class TrackRenderer {
}
