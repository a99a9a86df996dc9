// Stand-in for the MoPub SDK: initialisation is recorded to android.util.Log; failing (set by a
// test) makes every interstitial load fail, and loads counts them; see README.
package com.mopub.common;

import android.content.Context;
import android.util.Log;

public class MoPub {
    public static boolean failing;
    public static int loads;

    /**
     * Listener is never called; MoPub notifies it when initialised.
     */
    public static void initializeSdk(Context context, SdkConfiguration configuration, Object listener) {
        Log.i("MoPub", "initializeSdk " + configuration.adUnitId);
    }
}
