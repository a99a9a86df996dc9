package com.renvezo.radiobox;

import android.content.Context;
import android.util.Log;

/**
 * Holds at most one interstitial per instance. loadAd discards any earlier one.
 */
public abstract class InterstitialAd implements com.facebook.ads.v, NativeAdSlot {
    private final Context context;
    private final String placementId;
    private com.facebook.ads.o interstitialAd;

    InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    //region ad events
    @Override
    public final void a(com.facebook.ads.h error) {
        // Errors are not filtered by instance: any error reaches onAdFailed.
        Log.v("StationInterstitialAd", "onError: " + error.toString());
        onAdFailed();
    }

    @Override
    public final void a(com.facebook.ads.a_2 ad) {
        Log.v("StationInterstitialAd", "onAdLoaded: " + ad.toString());
        // A load callback from an ad that a later loadAd has replaced fails this identity check,
        // so only the current ad triggers onAdShown.
        if (ad == interstitialAd) {
            interstitialAd.c();
            onAdShown();
        }
    }

    @Override
    public final void b(com.facebook.ads.a_2 ad) {
        Log.v("StationInterstitialAd", "onAdClicked: " + ad.toString());
    }

    @Override
    public final void c(com.facebook.ads.a_2 ad) {
        Log.v("StationInterstitialAd", "onInterstitialDisplayed: " + ad.toString());
    }

    @Override
    public final void d(com.facebook.ads.a_2 ad) {
        Log.v("StationInterstitialAd", "onInterstitialDismissed: " + ad.toString());
    }
    //endregion

    @Override
    public final void loadAd() {
        destroyAd();
        interstitialAd = new com.facebook.ads.o(context, placementId);
        // The listener is registered before the load starts.
        interstitialAd.a(this);
        interstitialAd.a();
    }

    @Override
    public final void destroyAd() {
        if (interstitialAd != null) {
            interstitialAd.b();
            // After this, late callbacks from the old ad no longer match, and repeated calls do
            // nothing.
            interstitialAd = null;
        }
    }

    /**
     * Intentionally empty: an interstitial has no container here.
     */
    @Override
    public final void hideAd() {

    }
}
