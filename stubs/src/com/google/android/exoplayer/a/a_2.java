// Stand-in for ExoPlayer r1 (decompiled name as the app calls it); see README.
package com.google.android.exoplayer.a;

import android.content.Context;

/** The audio capabilities of the device. */
public class a_2 {
    public static a_2 a(Context context) {
        return new a_2();
    }
}
