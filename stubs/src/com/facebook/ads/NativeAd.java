// Stand-in for the Facebook Audience Network SDK (decompiled name as the app calls it); see README.
package com.facebook.ads;

import android.content.Context;

/** Native ad. */
public class x implements a_2 {
    private i listener;

    public x(Context context, String placementId) {
    }

    /** Sets the listener. */
    public void a(i listener) {
        this.listener = listener;
    }

    /** Loads the ad. */
    public void b() {
        AdNetwork.load(this, listener);
    }

    /** Destroys the ad. */
    public void c() {
        listener = null;
    }

    /** Unregisters the ad's view. */
    public void w() {
    }
}
