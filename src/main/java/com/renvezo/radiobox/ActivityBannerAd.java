/*
 * Connects a Facebook banner to the station screen: once it loads, the activity's bannerAd view is
 * hidden and destroyed, and if it fails the activity's loadAdmobBanner runs instead.
 */
package com.renvezo.radiobox;

import android.view.View;
import android.view.ViewGroup;

final class ActivityBannerAd extends BannerAd {
    final StationActivity activity;

    ActivityBannerAd(StationActivity activity, ViewGroup container, String placementId) {
        super(container, placementId);
        this.activity = activity;
    }

    @Override
    public void onAdShown() {
        activity.bannerAd.setVisibility(View.GONE);
        activity.bannerAd.destroy();
    }

    @Override
    public void onAdFailed() {
        activity.loadAdmobBanner();
    }
}
