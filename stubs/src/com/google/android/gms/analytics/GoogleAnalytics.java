// Stand-in for Google Analytics' entry point: records each call to android.util.Log and hands out trackers that do the same.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    public static GoogleAnalytics getInstance(Context context) {
        Log.i("Analytics", "getInstance");
        // A new instance is made on each call, where the real getInstance returns one shared
        // instance.
        return new GoogleAnalytics();
    }

    public void g() {
        Log.i("Analytics", "g");
    }

    public Tracker newTracker(String trackingId) {
        Log.i("Analytics", "newTracker " + trackingId);
        return new Tracker();
    }
}
