// Stand-in for ExoPlayer r1's OkHttp extension; see README.
package com.google.android.exoplayer.ext.okhttp;

import com.google.android.exoplayer.upstream.TransferListener;

import okhttp3.OkHttpClient;

/** HTTP data source over OkHttp. */
public class OkHttpDataSource {
    /**
     * This keeps nothing, and this stub never fetches data.
     */
    public OkHttpDataSource(OkHttpClient client, String userAgent, TransferListener listener) {
    }
}
