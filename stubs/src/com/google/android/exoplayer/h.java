// Stand-in for ExoPlayer r1 (decompiled name as the app calls it); see README.
package com.google.android.exoplayer;

/** Player factory. */
public final class h {
    public static f_2 a() {
        return new f_2();
    }
}
