package com.renvezo.radiobox.ads;

import android.content.Context;

/**
 * A Facebook interstitial behind AdController.
 */
public class FbInterstitialAd extends AdController implements com.facebook.ads.v {
    private final com.facebook.ads.o ad;
    private final String placementId;
    private AdListener listener;

    public FbInterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
        ad = new com.facebook.ads.o(context, placementId);
        ad.a(this);
    }

    @Override
    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void load() {
        ad.a();
    }

    @Override
    public void show() {
        ad.c();
    }

    @Override
    public void destroy() {
        ad.b();
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public void a(com.facebook.ads.h error) {
        if (listener != null)
            listener.onAdFailed(0, error.toString());
    }

    @Override
    public void a(com.facebook.ads.a_2 loaded) {
        if (listener != null)
            listener.onAdLoaded();
    }

    @Override
    public void b(com.facebook.ads.a_2 clicked) {
    }

    @Override
    public void c(com.facebook.ads.a_2 displayed) {
    }

    @Override
    public void d(com.facebook.ads.a_2 dismissed) {
        if (listener != null)
            listener.onAdClosed();
    }
}
