// Stand-in for Firebase App Indexing: records each call to android.util.Log; see README.
package com.google.firebase.appindexing;

import android.util.Log;

public class FirebaseAppIndex {
    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex();

    public static FirebaseAppIndex getInstance() {
        return INSTANCE;
    }

    /**
     * This only logs, while the real update returns a Task.
     */
    public void update(Indexable... indexables) {
        for (Indexable indexable : indexables)
            Log.i("FirebaseAppIndex", "update" + indexable.description);
    }
}
