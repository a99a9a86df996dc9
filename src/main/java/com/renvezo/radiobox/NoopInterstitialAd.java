/*
 * An interstitial slot whose hooks are empty: the ad still loads and shows itself through the base
 * class, but neither success nor failure changes the station screen.
 */
package com.renvezo.radiobox;

import android.content.Context;

final class NoopInterstitialAd extends InterstitialAd {
    final StationActivity activity;

    NoopInterstitialAd(StationActivity activity, Context context, String placementId) {
        super(context, placementId);
        this.activity = activity;
    }

    @Override
    public void onAdShown() {
        // do nothing
    }

    @Override
    public void onAdFailed() {
        // do nothing
    }
}
