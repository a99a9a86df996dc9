// Stand-in for Firebase App Indexing: records each call to android.util.Log; see README.
package com.google.firebase.appindexing;

/** A user action on a page. */
public class Action {
    final String description;

    public Action(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
