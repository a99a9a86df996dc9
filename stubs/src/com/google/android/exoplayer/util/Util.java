// Stand-in for ExoPlayer r1; see README.
package com.google.android.exoplayer.util;

import android.content.Context;
import android.os.Build;

/** Utilities: the user agent string. */
public final class Util {

    public static String getUserAgent(Context context, String applicationName) {
        // This leaves out the app version and the library suffix that the real user agent adds.
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
