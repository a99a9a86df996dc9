// Stand-in for the Facebook Audience Network SDK; see README.
package com.facebook.ads;

import android.content.Context;

/** Native ad. */
public class NativeAd implements Ad {
    private AdListener listener;

    /**
     * The placement id is ignored in this stub.
     */
    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Loads the ad. */
    public void loadAd() {
        AdNetwork.load(this, listener);
    }

    /** Destroys the ad. */
    public void destroy() {
        listener = null;
    }

    /** Unregisters the ad's view. */
    public void unregisterView() {
    }
}
