// Stand-in for the Facebook Audience Network SDK (decompiled name as the app calls it); see README.
package com.facebook.ads;

/** Banner sizes. */
public enum k {
    RECTANGLE_HEIGHT_250
}
