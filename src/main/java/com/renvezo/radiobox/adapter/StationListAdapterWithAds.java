/*
 * Interleaves Facebook native ad rows with station rows once the ads manager reports that ads have
 * loaded. Until then, adLoaded is false and every row is a station, as in the parent. After
 * loading, positions firstAdPosition, firstAdPosition + adInterval and so on are view type 1. For
 * station rows, getItem and getItemId subtract the number of ad rows before the position to reach
 * the cursor row.
 */
package com.renvezo.radiobox.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.yen.radio.R;

public final class StationListAdapterWithAds extends StationListAdapter implements NativeAdsManager.Listener {
    private final NativeAdsManager nativeAdsManager;
    private final int firstAdPosition;
    private final int adInterval;
    private boolean adLoaded;

    public StationListAdapterWithAds(Context context, OnStationClickListener clickListener) {
        super(context, clickListener);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float itemHeight = context.getResources().getDimension(R.dimen.station_list_item_height);
        // One more than the number of item heights that fit along the longer screen side; for
        // example, 1920 px with 130 px items gives 1 + 14 = 15.
        int maxItems = 1 + (int) (Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels) / itemHeight);
        // The interval is at least 3.
        adInterval = Math.max(maxItems, 3);
        // Example: interval 15 puts the first ad at 7 - 1 = 6, while the minimum interval 3 gives
        // 1 - 1 = 0, an ad on the first row.
        firstAdPosition = (adInterval >> 1) - 1;

        nativeAdsManager = new NativeAdsManager(context, "YOUR_PLACEMENT_ID");
        nativeAdsManager.setListener(this); // Set a listener to get notified on changes or when the native ad is loaded.
        nativeAdsManager.loadAds(); // load the ad
    }

    @Override
    public void onAdsLoaded() {
        Log.v("StationListNativeAd", "onAdsLoaded");
        adLoaded = true;
        // Redraws the whole list, because every position after the first ad shifts.
        notifyDataSetChanged();
    }

    @Override
    public void onAdError(com.facebook.ads.AdError error) {
        // adLoaded stays false, so the list keeps showing only stations.
        Log.v("StationListNativeAd", "onAdError: " + error.toString());
    }


    @Override
    public int getCount() {
        // Stations plus ads placed before them; interval - 1 stations lie between two ads. For
        // example, with interval 14 and first ad 6: 10 stations give 10 + 1 = 11 rows, and 20
        // stations 20 + 2 = 22 rows, the last station after the ad at 20.
        int count = super.getCount();
        if (adLoaded && count > firstAdPosition)
            count += 1 + (count - firstAdPosition - 1) / (adInterval - 1);
        return count;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Example with interval 15 and first ad 6: rows 6, 21 and 36 are ads.
        if (adLoaded && position >= firstAdPosition && (position - firstAdPosition) % adInterval == 0) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        switch (getItemViewType(position)) {
            case 0: //station
                position -= adsBefore(position);
                return super.getItem(position);
            case 1: //ad
                // nextNativeAd is called each time the row is read; no ad is stored per position.
                return nativeAdsManager.nextNativeAd();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ad ids are this offset plus the count of earlier ads, so with interval 15 the ad at row
        // 6 gets the offset plus 0 and the ad at row 21 gets the offset plus 1.
        final long AD_OFFSET = 0xFF00000000L;
        switch (getItemViewType(position)) {
            case 0:
                position -= adsBefore(position);
                return super.getItemId(position);
            case 1:
                return AD_OFFSET + adsBefore(position);
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return super.onCreateViewHolder(parent, viewType);
            case 1:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.station_list_fb_ad, parent, false);
                return new AdViewHolder(this, view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's view type, which RecyclerView took from getItemViewType when
        // the holder was created.
        switch (holder.getItemViewType()) {
            case 0:
                super.onBindViewHolder(holder, position);
                break;
            case 1:
                NativeAd ad = (NativeAd) getItem(position);
                AdViewHolder adHolder = (AdViewHolder) holder;
                adHolder.bind(ad);
                break;
        }
    }

    /**
     * Counts ad rows strictly before a position. With first ad 6 and interval 15, row 7 gives 1 +
     * 0/15 = 1 and row 22 gives 1 + 15/15 = 2.
     */
    private int adsBefore(int position) {
        if (adLoaded && position > firstAdPosition) {
            return 1 + (position - firstAdPosition - 1) / adInterval;
        } else {
            return 0;
        }
    }
}
