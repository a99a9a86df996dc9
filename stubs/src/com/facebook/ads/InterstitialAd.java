// Stand-in for the Facebook Audience Network SDK (decompiled name as the app calls it); see README.
package com.facebook.ads;

import android.content.Context;

/** Interstitial ad. */
public class o implements a_2 {
    private v listener;

    public o(Context context, String placementId) {
    }

    /** Sets the listener. */
    public void a(v listener) {
        this.listener = listener;
    }

    /** Loads the ad. */
    public void a() {
        AdNetwork.load(this, listener);
    }

    /** Destroys the ad: no more callbacks. */
    public void b() {
        listener = null;
    }

    /** Shows the loaded ad. */
    public void c() {
        if (listener != null)
            listener.c(this);
    }
}
