/*
 * A native ad slot for the station screen. When it shows, it hides the Facebook banner if the
 * activity has one and removes the activity's bannerAd view. When it fails, it loads the Facebook
 * banner instead, or calls loadAdmobBanner when no Facebook banner exists.
 */
package com.renvezo.radiobox;

import android.view.View;
import android.view.ViewGroup;

final class FallbackInterstitialAd extends StationNativeAd {
    final StationActivity activity;

    FallbackInterstitialAd(StationActivity activity, ViewGroup container, String placementId) {
        super(container, placementId);
        this.activity = activity;
    }

    @Override
    public void onAdShown() {
        if (activity.facebookBannerAd != null) {
            activity.facebookBannerAd.hideAd();
        }
        activity.bannerAd.setVisibility(View.GONE);
        activity.bannerAd.destroy();
    }

    @Override
    public void onAdFailed() {
        if (activity.facebookBannerAd != null) {
            activity.facebookBannerAd.loadAd();
        }
        else {
            activity.loadAdmobBanner();
        }
    }
}
