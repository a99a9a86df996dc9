// Stand-in for the Facebook Audience Network SDK; see README.
package com.facebook.ads;

import android.content.Context;

/** Native ads manager: loads a set of native ads and hands them out in turn. */
public class NativeAdsManager {
    /** Native ads manager listener: ads loaded, or the error. */
    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError error);
    }

    private final Context context;
    private final String placementId;
    private Listener listener;

    public NativeAdsManager(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Loads the ads. */
    public void loadAds() {
        AdNetwork.load(null, new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                if (listener != null)
                    listener.onAdError(error);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (listener != null)
                    listener.onAdsLoaded();
            }

            @Override
            public void onAdClicked(Ad ad) {
            }
        });
    }

    /** The next ad to show. */
    public NativeAd nextNativeAd() {
        // Each call returns a new, unloaded NativeAd, not one of the ads that loadAds fetched as
        // in the real manager.
        return new NativeAd(context, placementId);
    }
}
