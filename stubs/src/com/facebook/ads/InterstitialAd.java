// Stand-in for the Facebook Audience Network SDK; see README.
package com.facebook.ads;

import android.content.Context;

/** Interstitial ad. */
public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /** Loads the ad. */
    public void loadAd() {
        AdNetwork.load(this, listener);
    }

    /** Destroys the ad: no more callbacks. */
    public void destroy() {
        listener = null;
    }

    /** Shows the loaded ad. */
    public void show() {
        // show displays nothing here. It only reports onInterstitialDisplayed, and no dismissal
        // callback ever follows.
        if (listener != null)
            listener.onInterstitialDisplayed(this);
    }
}
