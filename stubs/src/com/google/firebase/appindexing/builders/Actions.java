// Stand-in for Firebase App Indexing: records each call to android.util.Log; see README.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public class Actions {
    public static Action newView(String name, String url) {
        return new Action("view " + name + " " + url);
    }
}
