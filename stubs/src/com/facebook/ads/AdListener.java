// Stand-in for the Facebook Audience Network SDK; see README.
package com.facebook.ads;

/** Ad listener: error, loaded, clicked. */
public interface AdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
