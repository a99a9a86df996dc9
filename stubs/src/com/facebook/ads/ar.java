// Stand-in for the Facebook Audience Network SDK (decompiled name as the app calls it); see README.
package com.facebook.ads;

/** Native ads manager listener: ads loaded, or the error. */
public interface ar {
    void a();

    void a(h error);
}
