/*
 * Shows a full-screen interstitial whose banners are rotated by a BannerAd2 built from a
 * comma-separated order passed in the launching intent. The activity forwards start, resume, pause
 * and destroy to the rotator, hides the spinner and sets RESULT_OK once a banner loads, and offers
 * a close button plus an optional remove-ads link to the purchase screen. A screen view goes to
 * the analytics tracker on first creation only.
 */
package com.renvezo.radiobox.ads;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvezo.radiobox.Application;
import com.renvezo.radiobox.PurchaseActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.yen.radio.R;

public class InterstitialActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Intent extra naming a banner type the rotator should skip; it is read only on a fresh
     * create.
     */
    public static final String KEY_SKIP_BANNER_TYPE = "com.renvezo.radiobox.ads.InterstitialActivity.KEY_SKIP_BANNER_TYPE";
    /**
     * Intent extra holding banner names separated by commas, so "a,b" becomes the array {"a","b"}
     * and a missing extra gives an empty array.
     */
    public static final String KEY_BANNER_ORDER = "com.renvezo.radiobox.ads.InterstitialActivity.KEY_BANNER_ORDER";
    private Application application;
    private BannerAd2 bannerRotator;

    public InterstitialActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (Application) getApplication();

        // A value of 1 selects the first layout, and any other value selects the second.
        if (application.getLong("BANNER_INTERSTITIAL_TYPE", null) == 1) {
            setContentView(R.layout.activity_interstitial);
        } else {
            setContentView(R.layout.activity_interstitial2);
        }

        ViewGroup container = (ViewGroup) findViewById(R.id.container);
        String orderStr = getIntent().getStringExtra(KEY_BANNER_ORDER);
        // The override keeps the base handling, then hides the spinner and returns the launching
        // intent with RESULT_OK, so the caller sees success only after a banner has loaded.
        bannerRotator = new BannerAd2(this, orderStr != null ? orderStr.split(",") : new String[0], container) {
            @Override
            public final void onBannerLoaded(BannerAd bannerAd) {
                super.onBannerLoaded(bannerAd);
                ((ProgressBar) InterstitialActivity.this.findViewById(R.id.progress)).setVisibility(View.GONE);
                InterstitialActivity.this.setResult(RESULT_OK, InterstitialActivity.this.getIntent());
            }
        };
        // On recreation from saved state the skip type is not applied again.
        if (savedInstanceState == null) {
            String skipBannerType = getIntent().getStringExtra(KEY_SKIP_BANNER_TYPE);
            if (!TextUtils.isEmpty(skipBannerType)) {
                bannerRotator.skipBannerType = BannerAd.BannerType.fromString(skipBannerType);
            }
        }

        findViewById(R.id.close).setOnClickListener(this);
        TextView removeAds = (TextView) findViewById(R.id.remove);
        // findViewById returns null when the chosen layout has no remove view.
        if (removeAds != null) {
            String sku = application.getString("PRODUCT_NOAD_SKU", null);
            // With no product SKU configured there is nothing to buy, so the link is hidden.
            if (!TextUtils.isEmpty(sku)) {
                removeAds.setOnClickListener(this);
                // Buttons keep their own look; plain text views are underlined to read as a link.
                if (!(removeAds instanceof Button)) {
                    removeAds.setPaintFlags(removeAds.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }
            } else {
                removeAds.setVisibility(View.GONE);
            }
        }

        // Sending only when savedInstanceState is null keeps a recreated activity from counting a
        // second screen view.
        if (savedInstanceState == null) {
            //Google Analytics
            Tracker tracker = application.getTracker();
            tracker.set("&cd", "interstitial");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        bannerRotator.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        bannerRotator.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        bannerRotator.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        BannerAd2 rotator = this.bannerRotator;
        // Drop a banner that is still loading unless it is the one on screen
        if (rotator.loadingBanner != null && rotator.loadingBanner != rotator.currentBanner) {
            rotator.loadingBanner.destroy();
            rotator.loadingBanner = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bannerRotator.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view are ignored.
        switch (v.getId()) {
            case R.id.close:
                finish();
                break;

            case R.id.remove:
                startActivity(new Intent(this, PurchaseActivity.class));
                break;
        }
    }
}
