// Stand-in for the Facebook Audience Network SDK; see README.
package com.facebook.ads;

/** Interstitial listener: also displayed and dismissed. */
public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
