// Stand-in for Flurry analytics (called by its decompiled name): records each call to
// android.util.Log.
package com.a.a;

import android.content.Context;
import android.util.Log;

public class a_2 {
    public static void a(boolean logEnabled) {
        Log.i("Flurry", "setLogEnabled " + logEnabled);
    }

    public static void a(Context context, String apiKey) {
        Log.i("Flurry", "init " + apiKey);
    }

    public static void a(Context context) {
        Log.i("Flurry", "onStartSession");
    }

    public static void b(Context context) {
        Log.i("Flurry", "onEndSession");
    }
}
