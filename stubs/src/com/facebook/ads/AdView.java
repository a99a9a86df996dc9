// Stand-in for the Facebook Audience Network SDK (decompiled name as the app calls it); see README.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** Banner view: shows the placeholder once loaded. */
public class l extends FrameLayout implements a_2 {
    private i listener;

    public l(Context context, String placementId, k size) {
        super(context);
    }

    public void setAdListener(i listener) {
        this.listener = listener;
    }

    /** Loads the banner. */
    public void a() {
        final i target = listener;
        AdNetwork.load(this, new i() {
            @Override
            public void a(h error) {
                target.a(error);
            }

            @Override
            public void a(a_2 ad) {
                addView(AdNetwork.placeholder(getContext()));
                target.a(ad);
            }

            @Override
            public void b(a_2 ad) {
                target.b(ad);
            }
        });
    }

    /** Destroys the banner: no more callbacks. */
    public void b() {
        listener = null;
    }
}
