// Stand-in for the Facebook Audience Network SDK; see README.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** Banner view: shows the placeholder once loaded. */
public class AdView extends FrameLayout implements Ad {
    private AdListener listener;

    /**
     * The placement id and size are ignored in this stub, while the real AdView uses them to
     * choose the placement and banner size.
     */
    public AdView(Context context, String placementId, AdSize size) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Loads the banner. */
    public void loadAd() {
        final AdListener target = listener;
        AdNetwork.load(this, new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                target.onError(ad, error);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                addView(AdNetwork.placeholder(getContext()));
                target.onAdLoaded(ad);
            }

            @Override
            public void onAdClicked(Ad ad) {
                target.onAdClicked(ad);
            }
        });
    }

    /** Destroys the banner: no more callbacks. */
    public void destroy() {
        listener = null;
    }
}
