// Stand-in for the Facebook SDK's app events logger: records each call to android.util.Log.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Context context) {
        // This only writes a log line, and nothing is sent.
        Log.i("FacebookAppEvents", "activate");
    }

    public static void deactivateApp(Context context) {
        Log.i("FacebookAppEvents", "deactivate");
    }
}
