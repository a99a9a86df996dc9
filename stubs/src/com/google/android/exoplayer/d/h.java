// Stand-in for ExoPlayer r1 (decompiled name as the app calls it); see README.
package com.google.android.exoplayer.d;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.c.a.a_2;
import com.google.android.exoplayer.f.e;

/** Sample source for one stream URI. */
public class h {
    public final Uri uri;

    public h(Uri uri, a_2 dataSource, e bandwidthMeter, Handler handler, k listener) {
        this.uri = uri;
    }
}
