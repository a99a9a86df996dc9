// Stand-in for the Facebook SDK's initialiser (called by its decompiled name): records the call
// to android.util.Log.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class t {
    public static void a(Context context) {
        Log.i("FacebookSdk", "sdkInitialize");
    }
}
