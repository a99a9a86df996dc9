package com.renvezo.radiobox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Captures media button events and forwards them to the player service.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("MediaButtonReceiver", "onReceive: " + intent.toString());
        // Keeps the original action and extras but redirects them to the player service class
        // chosen at runtime.
        Intent serviceIntent = new Intent(intent).setClass(context, PlayerService.getServiceClass());
        context.startService(serviceIntent);
    }
}
