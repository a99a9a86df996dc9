// Stand-in for Firebase's RemoteMessage: carries the Bundle it is built from and the data map the
// app caches in it.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Map;

public class RemoteMessage {
    public final Bundle bundle;
    /**
     * Firebase reads this through getData() instead.
     */
    public Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
