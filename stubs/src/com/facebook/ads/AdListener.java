// Stand-in for the Facebook Audience Network SDK (decompiled name as the app calls it); see README.
package com.facebook.ads;

/** Ad listener: error, loaded, clicked. */
public interface i {
    void a(h error);

    void a(a_2 ad);

    void b(a_2 ad);
}
