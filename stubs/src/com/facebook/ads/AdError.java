// Stand-in for the Facebook Audience Network SDK; see README.
package com.facebook.ads;

/** An ad error. */
public class AdError {
    private final String message;

    AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
