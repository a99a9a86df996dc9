// Stand-in for ExoPlayer r1 (decompiled name as the app calls it); see README.
package com.google.android.exoplayer.c.a;

import com.google.android.exoplayer.f.p;

import okhttp3.OkHttpClient;

/** HTTP data source over OkHttp. */
public class a_2 {
    public a_2(OkHttpClient client, String userAgent, p listener) {
    }
}
