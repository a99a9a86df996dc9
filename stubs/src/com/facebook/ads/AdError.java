// Stand-in for the Facebook Audience Network SDK (decompiled name as the app calls it); see README.
package com.facebook.ads;

/** An ad error. */
public class h {
    private final String message;

    h(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
