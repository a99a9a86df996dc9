/*
 * Defines the life of one interstitial: set the listener, load, show once onAdLoaded has fired,
 * then destroy.
 */
package com.renvezo.radiobox.ads;

/**
 * One interstitial of one network: load it, show it once loaded, destroy it.
 */
public abstract class AdController {
    /**
     * Callbacks for a successful load, a failed load with its code and message, and the ad being
     * closed.
     */
    public interface AdListener {
        void onAdLoaded();

        void onAdFailed(int errorCode, String errorMessage);

        void onAdClosed();
    }

    public abstract void setListener(AdListener listener);

    public abstract void load();

    public abstract void show();

    public abstract void destroy();

    public abstract String getPlacementId();
}
