// Stand-in for Flurry analytics: records each call to android.util.Log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
    public static void setLogEnabled(boolean logEnabled) {
        Log.i("Flurry", "setLogEnabled " + logEnabled);
    }

    public static void init(Context context, String apiKey) {
        // This only logs the key. No agent is started and no data is sent.
        Log.i("Flurry", "init " + apiKey);
    }

    public static void onStartSession(Context context) {
        Log.i("Flurry", "onStartSession");
    }

    public static void onEndSession(Context context) {
        Log.i("Flurry", "onEndSession");
    }
}
