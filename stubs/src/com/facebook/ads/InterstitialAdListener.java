// Stand-in for the Facebook Audience Network SDK (decompiled name as the app calls it); see README.
package com.facebook.ads;

/** Interstitial listener: also displayed and dismissed. */
public interface v extends i {
    void c(a_2 ad);

    void d(a_2 ad);
}
