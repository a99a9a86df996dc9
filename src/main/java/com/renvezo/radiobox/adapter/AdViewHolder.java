package com.renvezo.radiobox.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.al;
import com.facebook.ads.am;
import com.facebook.ads.x;

final class AdViewHolder extends RecyclerView.ViewHolder {
    final StationListAdapterWithAds adapter;
    private View adView;

    public AdViewHolder(StationListAdapterWithAds adapter, View view) {
        super(view);
        this.adapter = adapter;
    }

    /**
     * A null ad leaves the current content in place. Otherwise any earlier ad view is removed
     * first, so a reused holder holds only one.
     */
    public void bind(x nativeAd) {
        ViewGroup adBox = (ViewGroup) itemView;
        if (nativeAd != null) {
            nativeAd.w();
            if (adView != null) {
                adBox.removeView(adView);
            }
            adView = al.a(adapter.context, nativeAd, am.HEIGHT_120);
            adBox.addView(adView);
        }
    }
}
