/*
 * Adapts an interstitial from the Facebook Audience Network SDK to AdController. load, show and
 * destroy forward to the SDK object, and the SDK's callbacks reach the one AdListener set, if any.
 */
package com.renvezo.radiobox.ads;

import android.content.Context;

/**
 * A Facebook interstitial behind AdController.
 */
public class FbInterstitialAd extends AdController implements com.facebook.ads.InterstitialAdListener {
    private final com.facebook.ads.InterstitialAd ad;
    private final String placementId;
    private AdListener listener;

    public FbInterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
        ad = new com.facebook.ads.InterstitialAd(context, placementId);
        // The SDK reports to this object, which relays only errors, loads and dismissals to the
        // listener.
        ad.setAdListener(this);
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void load() {
        ad.loadAd();
    }

    @Override
    public void show() {
        ad.show();
    }

    @Override
    public void destroy() {
        ad.destroy();
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public void onError(com.facebook.ads.Ad failed, com.facebook.ads.AdError error) {
        // The listener always gets 0 as the error code, with the SDK error passed only as text.
        if (listener != null)
            listener.onAdFailed(0, error.toString());
    }

    @Override
    public void onAdLoaded(com.facebook.ads.Ad loaded) {
        if (listener != null)
            listener.onAdLoaded();
    }

    /**
     * Clicks and displays are not passed to the listener.
     */
    @Override
    public void onAdClicked(com.facebook.ads.Ad clicked) {
    }

    @Override
    public void onInterstitialDisplayed(com.facebook.ads.Ad displayed) {
    }

    @Override
    public void onInterstitialDismissed(com.facebook.ads.Ad dismissed) {
        if (listener != null)
            listener.onAdClosed();
    }
}
