// Stand-in for the Facebook Audience Network SDK; see README.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/** Renders a native ad into a view. */
public class NativeAdView {
    /** Native ad view heights. */
    public enum Type {
        HEIGHT_120, HEIGHT_300
    }

    /**
     * The ad and type are ignored, so every call returns the same placeholder.
     */
    public static View render(Context context, NativeAd ad, Type type) {
        return AdNetwork.placeholder(context);
    }
}
