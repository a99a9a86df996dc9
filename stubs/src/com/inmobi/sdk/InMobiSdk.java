// Stand-in for the InMobi SDK: initialisation is recorded to android.util.Log; failing (set by a
// test) makes every interstitial load fail, and loads counts them; see README.
package com.inmobi.sdk;

import android.content.Context;
import android.util.Log;

public class InMobiSdk {
    public static boolean failing;
    public static int loads;

    /**
     * Only logs; InMobi's init sets up the SDK.
     */
    public static void init(Context context, String accountId) {
        Log.i("InMobiSdk", "init " + accountId);
    }
}
