package com.renvezo.radiobox;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds at most one banner view inside container. The container is made visible only when a load
 * succeeds, and is hidden on error or hideAd.
 */
public abstract class BannerAd implements com.facebook.ads.i, NativeAdSlot {
    private final ViewGroup container;
    private final Context context;
    private final String placementId;
    private com.facebook.ads.l adView;

    BannerAd(ViewGroup container, String placementId) {
        this.container = container;
        // The context comes from the container, so the container must not be null.
        this.context = container.getContext();
        this.placementId = placementId;
    }

    //region ad events
    @Override
    public final void a(com.facebook.ads.h error) {
        Log.v("StationBannerAd", "onError: " + error.toString());
        container.setVisibility(View.GONE);
        onAdFailed();
    }

    @Override
    public final void a(com.facebook.ads.a_2 ad) {
        Log.v("StationBannerAd", "onAdLoaded: " + ad.toString());
        container.setVisibility(View.VISIBLE);
        onAdShown();
    }

    @Override
    public final void b(com.facebook.ads.a_2 ad) {
        Log.v("StationBannerAd", "onAdClicked: " + ad.toString());
    }
    //endregion

    @Override
    public final void loadAd() {
        // Any earlier view is destroyed first, so each instance holds only one.
        destroyAd();
        adView = new com.facebook.ads.l(context, placementId, com.facebook.ads.k.RECTANGLE_HEIGHT_250);
        // The listener is attached before the view is added and started, so load callbacks reach
        // this object.
        adView.setAdListener(this);
        container.addView(adView);
        adView.a();
    }

    @Override
    public final void destroyAd() {
        if (adView != null) {
            adView.removeAllViews();
            container.removeView(adView);
            adView.b();
            // Nulled so that repeated destroyAd calls do nothing.
            adView = null;
        }
    }

    @Override
    public final void hideAd() {
        container.setVisibility(View.GONE);
    }
}
