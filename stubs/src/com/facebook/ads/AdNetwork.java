// Stand-in for the Facebook Audience Network SDK: the switch a test uses to make its loads fail,
// and the load every ad of this network makes; see README.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public final class AdNetwork {
    /** Set by a test: every load of this network fails. */
    public static boolean failing;
    /** How many loads this network was asked for (for tests). */
    public static int loads;

    private AdNetwork() {
    }

    /** Reports the load on the main looper: loaded, or the error while the network is failing. */
    static void load(final Ad ad, final AdListener listener) {
        loads++;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                if (failing)
                    listener.onError(ad, new AdError("No fill"));
                else
                    listener.onAdLoaded(ad);
            }
        });
    }

    /** The plain placeholder an ad shows. */
    static TextView placeholder(Context context) {
        TextView view = new TextView(context);
        view.setText("Ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.LTGRAY);
        return view;
    }
}
