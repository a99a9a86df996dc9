// Stand-in for Google Analytics' Tracker: records each call to android.util.Log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    /** Sets the screen name of the hits that follow. */
    public void setScreenName(String screenName) {
        Log.i("Analytics", "screen " + screenName);
    }

    public void b() {
        Log.i("Analytics", "b");
    }

    public void c() {
        Log.i("Analytics", "c");
    }

    public void set(String key, String value) {
        Log.i("Analytics", "set " + key + "=" + value);
    }

    public void send(Map<String, String> hit) {
        // This only logs the hit, and nothing is sent.
        Log.i("Analytics", "send " + hit);
    }
}
