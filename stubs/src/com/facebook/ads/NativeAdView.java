// Stand-in for the Facebook Audience Network SDK (decompiled name as the app calls it); see README.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/** Renders a native ad into a view. */
public class al {
    public static View a(Context context, x ad, am type) {
        return AdNetwork.placeholder(context);
    }
}
