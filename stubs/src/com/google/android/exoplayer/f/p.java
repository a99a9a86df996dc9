// Stand-in for ExoPlayer r1 (decompiled name as the app calls it); see README.
package com.google.android.exoplayer.f;

/** Transfer listener: start and end of a transfer. */
public interface p {
    void b();

    void c();
}
