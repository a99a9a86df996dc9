package com.renvezo.radiobox;

/**
 * Listener for activity.interstitialAd. When a(errorCode) is called, the Facebook interstitial is
 * loaded if the activity has one.
 */
final class StationAdListener extends com.google.android.gms.ads.a_2 {
    final StationActivity activity;

    StationAdListener(StationActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void b() {
        super.b();
        activity.interstitialAd.a();
    }

    @Override
    public void a(int errorCode) {
        super.a(errorCode);
        if (activity.facebookInterstitialAd != null) {
            activity.facebookInterstitialAd.loadAd();
        }
    }
}
