/*
 * Loads a native ad into a container view and shows the container once the ad has loaded, hiding
 * it on errors. Subclasses supply onAdShown and onAdFailed, which run after the container is shown
 * or hidden. loadAd destroys any earlier ad first, so only the latest request can render.
 */
package com.renvezo.radiobox;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;

public abstract class StationNativeAd implements AdListener, NativeAdSlot {
	private final Context context;
	private final ViewGroup container;
	private final String placementId;
	private NativeAd ad;
	private View adView;

	StationNativeAd(ViewGroup container, String placementId) {
		this.container = container;
		this.context = container.getContext();
		this.placementId = placementId;
	}

	@Override
	public final void onError(Ad ad, AdError adError) {
		Log.v("StationNativeAd", "onError: " + adError.toString());
		container.setVisibility(View.GONE);
		onAdFailed();
	}

	@Override
	public final void onAdLoaded(Ad nativeAd) {
		Log.v("StationNativeAd", "onAdLoaded: " + nativeAd.toString());
		// Loaded callbacks from an earlier, replaced ad are ignored because only the current
		// instance matches.
		if (nativeAd == ad) {
			adView = NativeAdView.render(context, ad, NativeAdView.Type.HEIGHT_300);
			container.addView(adView);
			container.setVisibility(View.VISIBLE);
			onAdShown();
		}
	}

	@Override
	public final void onAdClicked(Ad nativeAd) {
		Log.v("StationNativeAd", "onAdClicked: " + nativeAd.toString());
	}

	@Override
	public final void loadAd() {
		// Destroying first removes an earlier ad view before a new one can be added.
		destroyAd();
		ad = new NativeAd(context, placementId);
		// Set a listener to get notified on changes or when the user interact with the ad.
		ad.setAdListener(this);
		// load the ad
		ad.loadAd();
	}

	@Override
	public final void destroyAd() {
		if (ad != null) {
			ad.unregisterView();
			ad.destroy();
			ad = null;
		}
		if (adView != null) {
			container.removeView(adView);
			adView = null;
		}
	}

	@Override
	public final void hideAd() {
		// Only hides the container; the ad and its view are kept until destroyAd.
		container.setVisibility(View.GONE);
	}

}
