// Stand-in for the Facebook Audience Network SDK; see README.
package com.facebook.ads;

/** Banner sizes. */
public enum AdSize {
    RECTANGLE_HEIGHT_250
}
