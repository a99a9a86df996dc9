// Stand-in for the Facebook SDK's app events logger (decompiled name as the app calls it):
// records each call to android.util.Log.
package com.facebook.a;

import android.content.Context;
import android.util.Log;

public class a_2 {
    public static void a(Context context) {
        Log.i("FacebookAppEvents", "activate");
    }

    public static void b(Context context) {
        Log.i("FacebookAppEvents", "deactivate");
    }
}
