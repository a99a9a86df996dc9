// Stand-in for the MoPub SDK's interstitial: a load reports on the main looper, failing while
// MoPub.failing is set; show and destroy only change state; see README.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.MoPub;

public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private InterstitialAdListener listener;
    private boolean destroyed;

    /**
     * Activity and adUnitId are ignored.
     */
    public MoPubInterstitial(Activity activity, String adUnitId) {
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        MoPub.loads++;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null || destroyed)
                    return;
                if (MoPub.failing)
                    listener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
                else
                    listener.onInterstitialLoaded(MoPubInterstitial.this);
            }
        });
    }

    /**
     * Fires onInterstitialShown even when nothing has loaded or after destroy, and returns true
     * whenever not destroyed; MoPub shows only a loaded ad.
     */
    public boolean show() {
        if (listener != null)
            listener.onInterstitialShown(this);
        return !destroyed;
    }

    public void destroy() {
        destroyed = true;
    }
}
