/*
 * Wraps one Facebook AdView of the 250-high rectangle size inside a given container and turns its
 * listener callbacks into the onAdShown and onAdFailed hooks that subclasses supply. loadAd
 * replaces any existing view, attaches a new one to the container and starts loading. The
 * container is made visible on a load and hidden on an error, before the matching hook runs, so a
 * hook sees the container already in its final state. destroyAd detaches and frees the current
 * view.
 */
package com.renvezo.radiobox;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public abstract class BannerAd implements com.facebook.ads.AdListener, NativeAdSlot {
    private final ViewGroup container;
    private final Context context;
    private final String placementId;
    private com.facebook.ads.AdView adView;

    BannerAd(ViewGroup container, String placementId) {
        this.container = container;
        // The context is read once from the container, so the container must be non-null when the
        // object is built.
        this.context = container.getContext();
        this.placementId = placementId;
    }

    //region ad events
    @Override
    public final void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
        Log.v("StationBannerAd", "onError: " + error.toString());
        container.setVisibility(View.GONE);
        onAdFailed();
    }

    @Override
    public final void onAdLoaded(com.facebook.ads.Ad ad) {
        Log.v("StationBannerAd", "onAdLoaded: " + ad.toString());
        container.setVisibility(View.VISIBLE);
        onAdShown();
    }

    @Override
    public final void onAdClicked(com.facebook.ads.Ad ad) {
        Log.v("StationBannerAd", "onAdClicked: " + ad.toString());
    }
    //endregion

    @Override
    public final void loadAd() {
        // Destroying first keeps at most one AdView in the container when loadAd is called again.
        destroyAd();
        adView = new com.facebook.ads.AdView(context, placementId, com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250);
        adView.setAdListener(this);
        container.addView(adView);
        adView.loadAd();
    }

    @Override
    public final void destroyAd() {
        if (adView != null) {
            adView.removeAllViews();
            container.removeView(adView);
            adView.destroy();
            // Nulling the field makes any later destroyAd a no-op until the next loadAd.
            adView = null;
        }
    }

    @Override
    public final void hideAd() {
        // Only the container is hidden; the AdView stays attached and alive until destroyAd.
        container.setVisibility(View.GONE);
    }
}
