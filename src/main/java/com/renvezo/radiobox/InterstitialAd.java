/*
 * Wraps one Facebook full-screen interstitial, shows it as soon as it loads and reports the
 * outcome through the onAdShown and onAdFailed hooks that subclasses supply. loadAd discards any
 * earlier ad, creates a new one with this object as listener and starts loading. The remaining
 * callbacks only log. The ad has no container, so hideAd does nothing.
 */
package com.renvezo.radiobox;

import android.content.Context;
import android.util.Log;

public abstract class InterstitialAd implements com.facebook.ads.InterstitialAdListener, NativeAdSlot {
    private final Context context;
    private final String placementId;
    private com.facebook.ads.InterstitialAd interstitialAd;

    InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    //region ad events
    @Override
    public final void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
        Log.v("StationInterstitialAd", "onError: " + error.toString());
        onAdFailed();
    }

    @Override
    public final void onAdLoaded(com.facebook.ads.Ad ad) {
        Log.v("StationInterstitialAd", "onAdLoaded: " + ad.toString());
        // Only the ad currently held is shown; a load callback from an ad that loadAd or destroyAd
        // has already replaced is ignored and runs no hook.
        if (ad == interstitialAd) {
            interstitialAd.show();
            onAdShown();
        }
    }

    @Override
    public final void onAdClicked(com.facebook.ads.Ad ad) {
        Log.v("StationInterstitialAd", "onAdClicked: " + ad.toString());
    }

    @Override
    public final void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
        Log.v("StationInterstitialAd", "onInterstitialDisplayed: " + ad.toString());
    }

    @Override
    public final void onInterstitialDismissed(com.facebook.ads.Ad ad) {
        Log.v("StationInterstitialAd", "onInterstitialDismissed: " + ad.toString());
    }
    //endregion

    @Override
    public final void loadAd() {
        // Freeing the previous ad first keeps at most one interstitial held at a time.
        destroyAd();
        interstitialAd = new com.facebook.ads.InterstitialAd(context, placementId);
        interstitialAd.setAdListener(this);
        interstitialAd.loadAd();
    }

    @Override
    public final void destroyAd() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            // Cleared so that repeated destroyAd calls do nothing.
            interstitialAd = null;
        }
    }

    @Override
    public final void hideAd() {

    }
}
