// Stand-in for Google AdMob's banner view: shows a plain "Ad" placeholder once loaded; see README.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private AdListener listener;
    private boolean destroyed;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * The request is ignored and nothing is fetched.
     */
    public void loadAd(AdRequest request) {
        destroyed = false;
        AdNetwork.load(listener, new Runnable() {
            @Override
            public void run() {
                if (destroyed || getChildCount() > 0)
                    return;
                TextView view = new TextView(getContext());
                view.setText("Ad");
                view.setGravity(Gravity.CENTER);
                view.setTextColor(Color.BLACK);
                view.setBackgroundColor(Color.LTGRAY);
                addView(view);
            }
        });
    }

    /**
     * Does nothing here, while the real AdView pauses its refreshes.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
