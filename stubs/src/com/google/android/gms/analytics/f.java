// Stand-in for Google Analytics' entry point (the app calls it by its decompiled name): records
// each call to android.util.Log and hands out trackers that do the same.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class f {
    public static f a(Context context) {
        Log.i("Analytics", "getInstance");
        return new f();
    }

    public void g() {
        Log.i("Analytics", "g");
    }

    public Tracker a(String trackingId) {
        Log.i("Analytics", "newTracker " + trackingId);
        return new Tracker();
    }
}
