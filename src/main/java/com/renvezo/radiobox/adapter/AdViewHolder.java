/*
 * Holds one station-list row that shows a Facebook native ad. bind renders the ad as a view 120
 * high and puts it inside the row's ViewGroup, replacing the view it added before.
 */
package com.renvezo.radiobox.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;

final class AdViewHolder extends RecyclerView.ViewHolder {
    final StationListAdapterWithAds adapter;
    private View adView;

    public AdViewHolder(StationListAdapterWithAds adapter, View view) {
        super(view);
        this.adapter = adapter;
    }

    public void bind(NativeAd nativeAd) {
        ViewGroup adBox = (ViewGroup) itemView;
        // A null ad leaves the row as it was, including any earlier ad view.
        if (nativeAd != null) {
            // Detaches the ad from the view it was registered with before it is rendered again.
            nativeAd.unregisterView();
            if (adView != null) {
                adBox.removeView(adView);
            }
            adView = NativeAdView.render(adapter.context, nativeAd, NativeAdView.Type.HEIGHT_120);
            adBox.addView(adView);
        }
    }
}
