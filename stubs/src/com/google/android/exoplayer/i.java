// Stand-in for ExoPlayer r1 (decompiled name as the app calls it); see README.
package com.google.android.exoplayer;

/** Player listener: state changes, play-when-ready committed, errors. */
public interface i {
    void a(boolean playWhenReady, int state);

    void a();

    void a(e_2 error);
}
