// Stand-in for the InMobi SDK's interstitial listener; see README.
package com.inmobi.ads.listeners;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;

public abstract class InterstitialAdEventListener {
    /**
     * Only three of InMobi's callbacks exist here.
     */
    public void onAdLoadSucceeded(InMobiInterstitial interstitial) {
    }

    public void onAdLoadFailed(InMobiInterstitial interstitial, InMobiAdRequestStatus status) {
    }

    public void onAdDismissed(InMobiInterstitial interstitial) {
    }
}
