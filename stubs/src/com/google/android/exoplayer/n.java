// Stand-in for ExoPlayer r1 (decompiled name as the app calls it); see README.
package com.google.android.exoplayer;

import android.os.Handler;

/** Audio renderer: plays its sample source's stream through the player. */
public class n extends ao {
    final com.google.android.exoplayer.d.h source;

    public n(com.google.android.exoplayer.d.h source, s codecSelector, Handler handler, r listener,
             com.google.android.exoplayer.a.a_2 capabilities) {
        this.source = source;
    }
}
