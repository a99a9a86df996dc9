// Stand-in for Firebase's RemoteMessage: carries the Bundle it is built from (a) and the data map
// the app caches in it (b).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Map;

public class RemoteMessage {
    public final Bundle a;
    public Map<String, String> b;

    public RemoteMessage(Bundle bundle) {
        a = bundle;
    }
}
