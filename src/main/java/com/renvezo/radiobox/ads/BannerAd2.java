/*
 * Fills a container with one banner, trying banner types in a configured order. loadNext walks
 * order from the cursor next and creates one BannerAd for the first usable type, and that banner
 * reports back through onLoaded or onFailed. A failure moves the cursor on to the next type. Only
 * the banner held in loadingBanner is acted on. The host forwards its start, resume, pause and
 * destroy callbacks.
 */
package com.renvezo.radiobox.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.renvezo.radiobox.Application;

/**
 * Shows one banner in the container: walks the order of banner types from the start, passing over
 * skipBannerType and types without a unit id, until one loads.
 */
public class BannerAd2 implements BannerAd.Listener {
    private final Activity activity;
    private final String[] order;
    private final ViewGroup container;
    public BannerAd.BannerType skipBannerType;
    public BannerAd loadingBanner;
    public BannerAd currentBanner;
    /**
     * Index of the next entry in order to try; only onStart resets it to 0.
     */
    private int next;

    public BannerAd2(Activity activity, String[] order, ViewGroup container) {
        this.activity = activity;
        this.order = order;
        this.container = container;
    }

    /**
     * Shows the loaded banner in place of the current one.
     */
    public void onBannerLoaded(BannerAd bannerAd) {
        // The loaded banner may already be the current one; it is then kept, not destroyed.
        if (currentBanner != null && currentBanner != bannerAd)
            currentBanner.destroy();
        container.removeAllViews();
        container.addView(bannerAd.view);
        currentBanner = bannerAd;
    }

    @Override
    public final void onLoaded(BannerAd banner) {
        // Callbacks from a banner that onDestroy or a newer load has let go are dropped here.
        if (banner != loadingBanner)
            return;
        loadingBanner = null;
        onBannerLoaded(banner);
    }

    @Override
    public final void onFailed(BannerAd banner) {
        if (banner != loadingBanner)
            return;
        banner.destroy();
        loadingBanner = null;
        // Tries the following type. When order runs out, loadingBanner stays null and any current
        // banner stays shown.
        loadNext();
    }

    public void onStart() {
        // A restart while a banner is shown or loading does nothing, so returning to the screen
        // keeps the shown banner.
        if (currentBanner == null && loadingBanner == null) {
            next = 0;
            loadNext();
        }
    }

    public void onResume() {
        if (currentBanner != null)
            currentBanner.resume();
    }

    public void onPause() {
        if (currentBanner != null)
            currentBanner.pause();
    }

    public void onDestroy() {
        if (loadingBanner != null)
            loadingBanner.destroy();
        if (currentBanner != null)
            currentBanner.destroy();
        loadingBanner = null;
        currentBanner = null;
    }

    private void loadNext() {
        Application app = (Application) activity.getApplication();
        while (next < order.length) {
            // Entries are trimmed, so an order like "a, b" works. Names for which fromString
            // returns null are passed over.
            BannerAd.BannerType type = BannerAd.BannerType.fromString(order[next++].trim());
            if (type == null || type == skipBannerType)
                continue;
            String unitId = app.getString(type.key, null);
            if (TextUtils.isEmpty(unitId))
                continue;
            loadingBanner = new BannerAd(activity, type, unitId, this);
            return;
        }
    }
}
