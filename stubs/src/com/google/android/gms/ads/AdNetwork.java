// Stand-in for Google AdMob: the switch a test uses to make its loads fail, and the load every
// ad of this network makes; see README.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class AdNetwork {
    /** Set by a test: every load of this network fails. */
    public static boolean failing;

    /** How many loads this network was asked for (for tests). */
    public static int loads;

    /** The error code a failing load reports: no fill. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdNetwork() {
    }

    /** Reports the load to the listener on the main looper. */
    static void load(final AdListener listener, final Runnable onLoaded) {
        loads++;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (failing) {
                    if (listener != null)
                        listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                    return;
                }
                onLoaded.run();
                if (listener != null)
                    listener.onAdLoaded();
            }
        });
    }
}
