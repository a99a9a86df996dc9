/*
 * Contract for an ad slot: load, hide, destroy, and outcome callbacks.
 */
package com.renvezo.radiobox;

public interface NativeAdSlot {
	void onAdShown();
	void onAdFailed();

	void loadAd();
	void destroyAd();
	void hideAd();
}
