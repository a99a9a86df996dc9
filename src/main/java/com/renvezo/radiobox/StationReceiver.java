/*
 * Reacts to playback broadcasts for the station screen. It logs the intent, refreshes the play
 * state and the action bar subtitle, and, when playback is playing and interstitials are not being
 * skipped, calls showInterstitial. It then requests the AdMob interstitial, or loads the Facebook
 * one when there is no AdMob ad object.
 */
package com.renvezo.radiobox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class StationReceiver extends BroadcastReceiver {
    final StationActivity activity;

    StationReceiver(StationActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("StationActivity", "broadcastSentReceiver.onReceive: " + intent.getAction());
        // The broadcast must carry extras; if getExtras() returns null, toString throws
        // NullPointerException.
        Log.v("StationActivity", intent.getExtras().toString());
        activity.refreshPlayState();
        if (activity.actionBar != null) {
            activity.actionBar.setSubtitle(activity.app.getStateText(activity.stationId));
        }
        if (!activity.skipInterstitial && activity.app.getPlaybackState() == Application.PLAYBACK_STATE_PLAYING) {
            activity.showInterstitial();
            // AdMob interstitial ad
            if (activity.interstitialAd != null) {
                // A new AdRequest is built for each broadcast that arrives while playing.
                activity.interstitialAd.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
            }
            // Facebook interstitial ad
            else if (activity.facebookInterstitialAd != null) {
                activity.facebookInterstitialAd.loadAd();
            }
        }
    }
}
