// Stand-in for the Facebook Audience Network SDK (decompiled name as the app calls it); see README.
package com.facebook.ads;

import android.content.Context;

/** Native ads manager: loads a set of native ads and hands them out in turn. */
public class ao {
    private final Context context;
    private final String placementId;
    private ar listener;

    public ao(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    /** Sets the listener. */
    public void a(ar listener) {
        this.listener = listener;
    }

    /** Loads the ads. */
    public void a() {
        AdNetwork.load(null, new i() {
            @Override
            public void a(h error) {
                if (listener != null)
                    listener.a(error);
            }

            @Override
            public void a(a_2 ad) {
                if (listener != null)
                    listener.a();
            }

            @Override
            public void b(a_2 ad) {
            }
        });
    }

    /** The next ad to show. */
    public x b() {
        return new x(context, placementId);
    }
}
