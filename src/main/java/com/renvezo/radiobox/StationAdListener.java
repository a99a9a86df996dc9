package com.renvezo.radiobox;

/**
 * Listener for activity.interstitialAd. When onAdFailedToLoad is called, the Facebook interstitial is
 * loaded if the activity has one.
 */
final class StationAdListener extends com.google.android.gms.ads.AdListener {
    final StationActivity activity;

    StationAdListener(StationActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        activity.interstitialAd.show();
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        if (activity.facebookInterstitialAd != null) {
            activity.facebookInterstitialAd.loadAd();
        }
    }
}
