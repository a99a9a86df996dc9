// Stand-in for ExoPlayer r1; see README.
package com.google.android.exoplayer.upstream;

/** Bandwidth meter. */
public class DefaultBandwidthMeter {
}
