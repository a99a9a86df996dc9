// Stand-in for ExoPlayer r1; see README.
package com.google.android.exoplayer.extractor;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

/** Sample source for one stream URI. */
public class ExtractorSampleSource {
    /** Sample source listener: a load error with its attempt count. */
    public interface EventListener {
        void onLoadError(int loadErrorCount);
    }

    public final Uri uri;

    /**
     * Only the URI is kept. The other arguments are ignored, so onLoadError never fires.
     */
    public ExtractorSampleSource(Uri uri, OkHttpDataSource dataSource, DefaultBandwidthMeter bandwidthMeter,
                                 Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
    }
}
