// Stand-in for the InMobi SDK's interstitial: a load reports on the main looper, failing while
// InMobiSdk.failing is set; show only changes state; see README.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;

public class InMobiInterstitial {
    private InterstitialAdEventListener listener;

    /**
     * Context and placementId are ignored.
     */
    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void setListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void load() {
        InMobiSdk.loads++;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                if (InMobiSdk.failing)
                    listener.onAdLoadFailed(InMobiInterstitial.this, new InMobiAdRequestStatus("No fill"));
                else
                    listener.onAdLoadSucceeded(InMobiInterstitial.this);
            }
        });
    }

    /**
     * Empty here, whereas InMobi's show displays the ad and reports through the listener.
     */
    public void show() {
    }
}
