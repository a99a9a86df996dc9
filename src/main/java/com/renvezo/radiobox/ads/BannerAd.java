/*
 * Wraps one banner view of either network behind the same calls. The constructor picks the network
 * by BannerType, attaches a listener that forwards load success or failure together with this
 * BannerAd, and starts loading at once. The view field is what the owner places on screen. pause
 * and resume reach only the Google AdView, and destroy releases whichever network's view was made.
 */
package com.renvezo.radiobox.ads;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * One banner of one network, loading as soon as it is made; the listener hears whether it loaded.
 */
public class BannerAd {
    /**
     * A banner network: key is the config key of its unit id, value its name in banner orders.
     */
    public enum BannerType {
        AM("AM_BANNER_UNIT_ID", "am"),
        FB("FB_BANNER_PLACEMENT_ID", "fb");

        public final String key;
        public final String value;

        BannerType(String key, String value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Gives null for a key that belongs to neither network.
         */
        public static BannerType fromKey(String key) {
            for (BannerType type : values())
                if (type.key.equals(key))
                    return type;
            return null;
        }

        /**
         * Maps a banner-order name such as "fb" to FB; an unknown name gives null.
         */
        public static BannerType fromString(String value) {
            for (BannerType type : values())
                if (type.value.equals(value))
                    return type;
            return null;
        }
    }

    interface Listener {
        void onLoaded(BannerAd banner);

        void onFailed(BannerAd banner);
    }

    private final BannerType type;
    final View view;

    BannerAd(Context context, BannerType type, String unitId, final Listener listener) {
        this.type = type;
        // Every type other than AM builds the Facebook Audience Network view.
        if (type == BannerType.AM) {
            AdView adView = new AdView(context, null);
            // Load success and failure go to the listener along with this wrapper, so one listener
            // can serve several banners.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    listener.onLoaded(BannerAd.this);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    listener.onFailed(BannerAd.this);
                }
            });
            // An empty request; loading starts before the view is shown.
            adView.loadAd(new AdRequest.Builder().build());
            view = adView;
        } else {
            // The unit id is the Audience Network placement, shown at the RECTANGLE_HEIGHT_250
            // size.
            com.facebook.ads.AdView adView = new com.facebook.ads.AdView(context, unitId, com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250);
            adView.setAdListener(new com.facebook.ads.AdListener() {
                @Override
                public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
                    listener.onFailed(BannerAd.this);
                }

                @Override
                public void onAdLoaded(com.facebook.ads.Ad ad) {
                    listener.onLoaded(BannerAd.this);
                }

                // Clicks are not passed on.
                @Override
                public void onAdClicked(com.facebook.ads.Ad ad) {
                }
            });
            adView.loadAd();
            view = adView;
        }
    }

    /**
     * The config key of the banner's network.
     */
    public String getType() {
        // Returns the config key, e.g. "FB_BANNER_PLACEMENT_ID", not the enum or its short name.
        return type.key;
    }

    void pause() {
        // Only the Google view gets pause and resume; the Facebook view is left as it is.
        if (view instanceof AdView)
            ((AdView) view).pause();
    }

    void resume() {
        if (view instanceof AdView)
            ((AdView) view).resume();
    }

    public void destroy() {
        // The instanceof test picks the right network's destroy, because the two AdView classes
        // share no type here.
        if (view instanceof AdView)
            ((AdView) view).destroy();
        else
            ((com.facebook.ads.AdView) view).destroy();
    }
}
