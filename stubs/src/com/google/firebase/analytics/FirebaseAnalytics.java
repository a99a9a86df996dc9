// Stand-in for Firebase Analytics: records each event to android.util.Log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        // This only writes to the log. No event is uploaded or checked.
        Log.i("FirebaseAnalytics", name + " " + params);
    }

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
        public static final String ECOMMERCE_PURCHASE = "ecommerce_purchase";
    }

    public static class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_ID = "item_id";
        public static final String CURRENCY = "currency";
        public static final String PRICE = "price";
    }
}
