// Stand-in for ExoPlayer r1 (decompiled name as the app calls it); see README.
package com.google.android.exoplayer.d;

/** Sample source listener: a load error with its attempt count. */
public interface k {
    void a(int loadErrorCount);
}
