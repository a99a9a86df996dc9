// Stand-in for the Facebook Audience Network SDK (decompiled name as the app calls it); see README.
package com.facebook.ads;

/** Native ad view heights. */
public enum am {
    HEIGHT_120, HEIGHT_300
}
