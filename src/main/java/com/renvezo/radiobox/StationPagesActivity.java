/*
 * Shows one radio station's pages, with a play button, tabs, an optional sleep timer, an alarm and
 * a cast button, and shows interstitial ads around playback. The station comes from the launching
 * intent, either by id or by a country/alias view link, and is loaded through a cursor loader.
 * Playback runs through a media browser connection to PlaybackService, and its controller
 * callbacks keep the button, subtitle and timer in sync. The load and the connection can finish in
 * either order, so both paths call maybeAutoPlay. After the user starts playback, the first
 * PLAYING state starts an ad waterfall that walks a configured key order until one network loads.
 */
package com.renvezo.radiobox;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.app.MediaRouteDiscoveryFragment;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.renvezo.radiobox.adapter.StationPagesAdapter;
import com.renvezo.radiobox.ads.AdController;
import com.renvezo.radiobox.ads.BannerAd;
import com.renvezo.radiobox.ads.FbInterstitialAd;
import com.renvezo.radiobox.ads.InterstitialActivity;
import com.renvezo.radiobox.fragment.AboutFragment;
import com.renvezo.radiobox.fragment.TimerDialog;
import com.renvezo.radiobox.model.City;
import com.renvezo.radiobox.model.Station;
import com.renvezo.radiobox.player.AlarmManager;
import com.renvezo.radiobox.player.PlaybackService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.yen.radio.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;

/**
 * Implements tab, loader, page and click callbacks itself, so every view in this screen reports
 * back to this one instance.
 */
public class StationPagesActivity extends AppCompatActivity
        implements TabLayout.OnTabSelectedListener, LoaderManager.LoaderCallbacks<Cursor>,
        ViewPager.OnPageChangeListener, View.OnClickListener {
    private static final String TAG = "StationPagesActivity";

    /**
     * Set in onCreate after the null-intent check, so every later callback assumes onCreate ran
     * past that point.
     */
    private Application app;

    private com.renvezo.radiobox.util.ViewPager viewPager;
    private StationPagesAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ProgressBar progressBar;
    private FloatingActionButton mainFab;
    private FloatingActionButton prevFab;
    private FloatingActionButton nextFab;
    private ImageView loadingIcon;

    private ActionBar actionBar;
    private ViewGroup timerContainer;
    private TextView timerText;
    private ViewGroup alarmContainer;
    private TextView alarmText;

    private LoaderManager loaderManager;

    private LocalBroadcastManager broadcastManager;
    private MediaBrowserCompat browser;
    private MediaControllerCompat mediaController;
    private MediaRouteCallback mediaRouteHelper;

    /**
     * Null between applyIntent and the next finished load; isAppIndexingEnabled and the controller
     * callbacks test it before using it.
     */
    private Station station;
    /**
     * Zero or negative means no station id was given; then the station is looked up by country and
     * alias instead.
     */
    private int stationId;
    /**
     * Country and alias come from the first two path segments of a view link and are used only
     * when stationId is not positive.
     */
    private String country;
    private String alias;
    /**
     * Playlist position used by switchStation; it defaults to stationId when the intent has no
     * parent id.
     */
    private int parentId;
    /**
     * Station ids to page through with the prev/next buttons; it may arrive in the intent or later
     * from session metadata.
     */
    private int[] playList;
    /**
     * City cached for the subtitle; updateSubtitle compares it with the station's city to avoid
     * reloading the same city.
     */
    private int cityId;
    private String cityName;
    /**
     * Wall-clock end of the sleep timer, taken from playback state extras; zero or past values
     * hide the timer text.
     */
    private long timerEndTime;
    /**
     * True when the user has purchased ad removal; it stops every interstitial path through
     * shouldShowInterstitial.
     */
    private boolean noAds;
    /**
     * Each network listener below stays null unless onCreate found its id configured and the API
     * level high enough; the waterfall skips networks whose listener is null.
     */
    private AdController.AdListener fbListener;
    private AdListener amInterstitialListener;
    private MoPubInterstitial.InterstitialAdListener mopubListener;
    private InterstitialAdEventListener inmobiListener;
    /**
     * Comma-split config keys that give the order in which ad networks are tried; each entry must
     * start with an InterstitialType key.
     */
    private String[] interstitialOrder;
    AdController fbInterstitial;
    InterstitialAd amInterstitial;
    String mopubAdUnitId;
    private MoPubInterstitial mopubInterstitial;
    String inmobiPlacementId;
    private InMobiInterstitial inmobiInterstitial;
    /**
     * Order key of the last interstitial shown when banner-type skipping is on;
     * findNextInterstitial passes over it once and then clears it.
     */
    private String skippedInterstitial;

    /**
     * A method reference held in a field, so the same Runnable instance can be removed from the
     * handler before rescheduling.
     */
    private final Runnable timerRunnable = this::updateTimer;
    private Handler handler;

    /**
     * Starts true and is narrowed by applyIntent; maybeAutoPlay clears it after its first attempt,
     * so playback starts at most once per intent.
     */
    private boolean autoStart = true;
    /**
     * Set when the user taps play; the first PLAYING state then clears it and tries to show an
     * interstitial.
     */
    private boolean interstitialPending;
    /**
     * True between onSaveInstanceState and the next onPostResume, while showing a dialog fragment
     * would fail because state is already saved.
     */
    private boolean stateSaved;

    private final ControllerCallback controllerCallback = new ControllerCallback();

    /**
     * Registered through LocalBroadcastManager in onCreate, so it only receives broadcasts sent
     * inside this process.
     */
    private final IntentFilter alarmFilter = new IntentFilter() {{
        addAction("com.renvezo.radiobox.player.AlarmManager.ACTION_ALARM");
    }};
    private final BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can still arrive while the activity is finishing; its views are no longer
            // worth updating then.
            if (isFinishing()) {
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            switch (action) {
                case "com.renvezo.radiobox.player.AlarmManager.ACTION_ALARM":
                    // alarmText is only set when the timer/alarm feature flag is on, so a null
                    // here means the alarm views were never bound.
                    if (alarmText != null) {
                        updateAlarmView(intent.getExtras());
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_pages);

        Intent intent = getIntent();
        // With no intent none of the fields below are set, so later lifecycle methods rely on an
        // intent having been present.
        if (intent == null) {
            return;
        }

        Crashlytics.log(Log.VERBOSE, TAG, "onCreate: #"
                + intent.getIntExtra("com.renvezo.radiobox.StationPagesActivity.KEY_STATION_ID", 0)
                + ": " + intent.getExtras());
        Log.v(TAG, "onCreate: savedInstanceState: " + savedInstanceState);

        app = (Application) getApplication();
        // The browser is only created here; onStart connects it and BrowserCallback builds the
        // media controller once the connection is up.
        browser = new MediaBrowserCompat(this,
                new ComponentName(this, PlaybackService.class),
                new BrowserCallback(), null);
        handler = new Handler();

        actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
        }

        viewPager = findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(this);

        tabLayout = findViewById(R.id.slidingTabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(this);

        progressBar = findViewById(R.id.progress);

        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_custom);
            View actionBarView = actionBar.getCustomView();

            // Timer and alarm views are bound only under this flag, which is why timerText and
            // alarmText are null-checked elsewhere.
            if (app.getBoolean("TIMER_ALARM_ENABLED")) {
                timerText = actionBarView.findViewById(R.id.timer);
                timerContainer = actionBarView.findViewById(R.id.timerContainer);
                timerContainer.setOnClickListener(this);
                timerContainer.setVisibility(View.VISIBLE);

                alarmText = actionBarView.findViewById(R.id.alarm);
                alarmContainer = actionBarView.findViewById(R.id.alarmContainer);
                alarmContainer.setOnClickListener(this);
                alarmContainer.setVisibility(View.VISIBLE);

                // Draws the alarm state once at start; later changes arrive through alarmReceiver.
                updateAlarmView(AlarmManager.getAlarmState(this));
            }

            if (app.getBoolean("CAST_ENABLED")) {
                MediaRouteButton mediaRouteButton = actionBarView.findViewById(R.id.media_route_button);
                mediaRouteButton.setVisibility(View.VISIBLE);
                // The helper is kept only when casting is enabled; onStart and onStop use its null
                // state to decide whether to add the router callback.
                mediaRouteHelper = new MediaRouteCallback(this, mediaRouteButton);
                FragmentManager fm = getSupportFragmentManager();
                // Looks the discovery fragment up by tag first, so a recreated activity reuses the
                // retained one instead of adding a second.
                MediaRouteDiscoveryFragment frag = (MediaRouteDiscoveryFragment) fm
                        .findFragmentByTag("com.renvezo.radiobox.StationPagesActivity.DiscoveryFragment");
                if (frag == null) {
                    frag = new MediaRouteDiscoveryFragment();
                    frag.setRouteSelector(MediaRouteCallback.ROUTE_SELECTOR);
                    fm.beginTransaction()
                            .add(frag, "com.renvezo.radiobox.StationPagesActivity.DiscoveryFragment")
                            .commit();
                } else {
                    frag.setRouteSelector(MediaRouteCallback.ROUTE_SELECTOR);
                }
            }
        }

        mainFab = findViewById(R.id.mainFab);
        mainFab.setOnClickListener(this);
        // Before Lollipop a separate spinning icon is used over the button; setFabState checks
        // loadingIcon for null to choose which view to animate.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            loadingIcon = findViewById(R.id.loadingIcon); // For old devices
            loadingIcon.setOnClickListener(this);
        }
        nextFab = findViewById(R.id.nextFab);
        nextFab.setOnClickListener(this);
        prevFab = findViewById(R.id.prevFab);
        prevFab.setOnClickListener(this);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(alarmReceiver, alarmFilter);

        // A playlist with fewer than two entries hides the prev/next buttons in
        // updatePlaylistButtons.
        playList = intent.getIntArrayExtra("com.renvezo.radiobox.StationPagesActivity.KEY_PLAY_LIST");
        updatePlaylistButtons();

        noAds = app.isPurchased();
        // Read even when ads are purchased, because findNextInterstitial and
        // detectInterstitialType index into this array.
        interstitialOrder = app.getString("STATION_INTERSTITIAL_ORDER", AdConfig.INSTANCE).split(",");

        if (!noAds) {
            // Computed once, so no network listener is created when interstitials are ineligible
            // for this user or country.
            final boolean shouldShowInterstitial = shouldShowInterstitial();

            final String amUnitId = app.getString("AM_INTERSTITIAL_UNIT_ID", AdConfig.INSTANCE);
            if (shouldShowInterstitial && !TextUtils.isEmpty(amUnitId)) {
                // Each listener shows the ad as soon as it loads, and maps the unit id back to its
                // order key so a failure resumes the waterfall after the right entry.
                amInterstitialListener = new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        amInterstitial.show();
                        String adType = detectInterstitialType(
                                InterstitialType.AM_INTERSTITIAL, amInterstitial.getAdUnitId());
                        onInterstitialAdShow(adType);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        String adType = detectInterstitialType(
                                InterstitialType.AM_INTERSTITIAL, amInterstitial.getAdUnitId());
                        onInterstitialAdFailed(adType, errorCode, null);
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        String adType = detectInterstitialType(
                                InterstitialType.AM_INTERSTITIAL, amInterstitial.getAdUnitId());
                        Crashlytics.log(Log.VERBOSE, TAG, "_onInterstitialAdClosed: " + adType);
                    }
                };
            }

            final String fbPlacementId = app.getString("FB_INTERSTITIAL_PLACEMENT_ID", AdConfig.INSTANCE);
            // Each network needs both a configured id and a minimum API level;
            // shouldShowInterstitial applies the same pairs.
            if (shouldShowInterstitial && !TextUtils.isEmpty(fbPlacementId)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                fbListener = new AdController.AdListener() {
                    @Override
                    public void onAdLoaded() {
                        fbInterstitial.show();
                        String adType = detectInterstitialType(
                                InterstitialType.FB_INTERSTITIAL, fbInterstitial.getPlacementId());
                        onInterstitialAdShow(adType);
                    }

                    @Override
                    public void onAdFailed(int errorCode, String errorMessage) {
                        String adType = detectInterstitialType(
                                InterstitialType.FB_INTERSTITIAL, fbInterstitial.getPlacementId());
                        onInterstitialAdFailed(adType, errorCode, errorMessage);
                    }

                    @Override
                    public void onAdClosed() {
                        String adType = detectInterstitialType(
                                InterstitialType.FB_INTERSTITIAL, fbInterstitial.getPlacementId());
                        Crashlytics.log(Log.VERBOSE, TAG, "_onInterstitialAdClosed: " + adType);
                    }
                };
            }

            final String mopubId = app.getString("MP_INTERSTITIAL_UNIT_ID", AdConfig.INSTANCE);
            if (shouldShowInterstitial && !TextUtils.isEmpty(mopubId)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // The SDK is initialised here, only once its unit id is known to be set, before
                // any interstitial of this network is created in the waterfall.
                SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(mopubId).build();
                MoPub.initializeSdk(this, sdkConfiguration, null);
                mopubListener = new MoPubInterstitial.InterstitialAdListener() {
                    @Override
                    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                        interstitial.show();
                        String adType = detectInterstitialType(
                                InterstitialType.MP_INTERSTITIAL, mopubAdUnitId);
                        onInterstitialAdShow(adType);
                    }

                    @Override
                    public void onInterstitialFailed(
                            MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                        String adType = detectInterstitialType(
                                InterstitialType.MP_INTERSTITIAL, mopubAdUnitId);
                        // The network's error enum is turned into an int code and a name for the
                        // shared failure handler.
                        onInterstitialAdFailed(adType, errorCode.getIntCode(), errorCode.name());
                    }

                    @Override
                    public void onInterstitialShown(MoPubInterstitial interstitial) {
                        // do nothing
                    }

                    @Override
                    public void onInterstitialClicked(MoPubInterstitial interstitial) {
                        // do nothing
                    }

                    @Override
                    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                        String adType = detectInterstitialType(
                                InterstitialType.MP_INTERSTITIAL, mopubAdUnitId);
                        Crashlytics.log(Log.VERBOSE, TAG, "_onInterstitialAdClosed: " + adType);
                    }
                };
            }

            final String inmobAccountId = app.getString("INMOBI_ACCOUNT_ID", AdConfig.INSTANCE);
            final long inmobPlacementId =
                    app.getLong("IM_INTERSTITIAL_PLACEMENT_ID", AdConfig.INSTANCE);
            // A placement id of zero counts as not configured, matching the zero test in
            // shouldShowInterstitial.
            if (shouldShowInterstitial && !TextUtils.isEmpty(inmobAccountId) && inmobPlacementId != 0
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                InMobiSdk.init(this, inmobAccountId);
                inmobiListener = new InterstitialAdEventListener() {
                    @Override
                    public void onAdLoadSucceeded(InMobiInterstitial interstitial) {
                        super.onAdLoadSucceeded(interstitial);
                        interstitial.show();
                        String adType = detectInterstitialType(
                                InterstitialType.IM_INTERSTITIAL, inmobiPlacementId);
                        onInterstitialAdShow(adType);
                    }

                    @Override
                    public void onAdLoadFailed(InMobiInterstitial interstitial, InMobiAdRequestStatus status) {
                        super.onAdLoadFailed(interstitial, status);
                        String adType = detectInterstitialType(InterstitialType.IM_INTERSTITIAL, inmobiPlacementId);
                        // This network gives no numeric error code, so -1 is passed along with its
                        // status message.
                        onInterstitialAdFailed(adType, -1, status.getMessage());
                    }

                    @Override
                    public void onAdDismissed(InMobiInterstitial interstitial) {
                        super.onAdDismissed(interstitial);
                        String adType = detectInterstitialType(InterstitialType.IM_INTERSTITIAL, inmobiPlacementId);
                        Crashlytics.log(Log.VERBOSE, TAG, "_onInterstitialAdClosed: " + adType);
                    }
                };
            }
        }

        // Must run after the ad setup, because it calls shouldShowInterstitial to decide whether
        // auto-start may proceed.
        applyIntent(intent, savedInstanceState);

        loaderManager = LoaderManager.getInstance(this);
        // Loader id 3 is the only id handled by onCreateLoader and onLoadFinished; onNewIntent
        // restarts this same id.
        loaderManager.initLoader(3, null, this);

        app.onStationPageOpened();
    }

    @Override
    public void onStart() {
        super.onStart();

        // If the browser is still in a connecting or connected state, connect throws; the catch
        // disconnects and connects again.
        try {
            browser.connect();
        } catch (IllegalStateException e) {
            Log.w(TAG, e);
            Crashlytics.logException(e);
            browser.disconnect();
            browser.connect();
        }
        if (mediaRouteHelper != null) {
            mediaRouteHelper.updateVisibility();
            // The router callback is added on start and removed on stop, so route changes refresh
            // the button only while the screen is visible.
            mediaRouteHelper.router.addCallback(MediaRouteCallback.ROUTE_SELECTOR, mediaRouteHelper, 0);
        }
        if (isAppIndexingEnabled()) {
            FirebaseUserActions.getInstance().start(buildIndexable());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // Fragment transactions are allowed again from here on, so the timer dialog can be shown.
        stateSaved = false;
    }

    @Override
    public void onStop() {
        // Dropping the controller before disconnecting stops callbacks into a stopped activity;
        // refreshFab below then sees no controller and hides the button.
        if (mediaController != null) {
            mediaController.unregisterCallback(controllerCallback);
            mediaController = null;
        }
        try {
            browser.disconnect();
        } catch (RuntimeException e) {
            Log.w(TAG, e);
            Crashlytics.logException(e);
        }

        refreshFab();

        // Any pending interstitial is abandoned and ad listeners are detached, so an ad that loads
        // late is not shown over another screen.
        releaseInterstitials();
        handler.removeCallbacks(timerRunnable);

        if (mediaRouteHelper != null) {
            mediaRouteHelper.router.removeCallback(mediaRouteHelper);
        }
        if (isAppIndexingEnabled()) {
            FirebaseUserActions.getInstance().end(buildIndexable());
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        // autoStart is saved so a recreated activity neither replays nor loses a pending
        // auto-start; applyIntent reads it back.
        outState.putBoolean("com.renvezo.radiobox.StationPagesActivity.KEY_AUTO_START", autoStart);
        super.onSaveInstanceState(outState);
        // Set after the super call, so onClick will not open the timer dialog until onPostResume
        // clears it.
        stateSaved = true;
    }

    @Override
    public void onDestroy() {
        broadcastManager.unregisterReceiver(alarmReceiver);
        // Listeners are detached first, then the two ad objects that expose destroy are released.
        releaseInterstitials();
        if (fbInterstitial != null) {
            fbInterstitial.destroy();
        }
        if (mopubInterstitial != null) {
            mopubInterstitial.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        Crashlytics.log(Log.VERBOSE, TAG, "onNewIntent: #"
                + intent.getIntExtra("com.renvezo.radiobox.StationPagesActivity.KEY_STATION_ID", 0)
                + ": " + intent.getExtras());
        Log.v(TAG, "onNewIntent: getIntent(): #"
                + getIntent().getIntExtra("com.renvezo.radiobox.StationPagesActivity.KEY_STATION_ID", 0)
                + ": " + getIntent().getExtras());

        super.onNewIntent(intent);
        // An intent with a station id replaces the current one; one without keeps the previous
        // station and turns auto-start off, so reopening the screen does not restart playback.
        if (intent.getIntExtra("com.renvezo.radiobox.StationPagesActivity.KEY_STATION_ID", 0) > 0) {
            setIntent(intent);
        } else if (getIntent().getIntExtra("com.renvezo.radiobox.StationPagesActivity.KEY_STATION_ID", 0) > 0) {
            intent = getIntent();
            autoStart = false;
        }
        applyIntent(intent, null);

        // The loader is restarted only if it already exists, so the fresh stationId, country and
        // alias are read by onCreateLoader.
        if (loaderManager != null) {
            Loader<?> loader = loaderManager.getLoader(3);
            if (loader != null) {
                loaderManager.restartLoader(3, null, this);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 5345 is the request code used when the waterfall launches InterstitialActivity; its
        // result reports which banner order entry was shown.
        if (requestCode == 5345 && resultCode == RESULT_OK && data != null) {
            String adOrder = data.getStringExtra(InterstitialActivity.KEY_BANNER_ORDER);
            String adType = detectInterstitialType(InterstitialType.BANNER_INTERSTITIAL, adOrder);
            onInterstitialAdShow(adType);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On API levels below 21 the play key is forwarded to the session; if the controller does
        // not consume it, normal key handling runs.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY && Build.VERSION.SDK_INT < 21
                && mediaController != null && mediaController.dispatchMediaButtonEvent(event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Log.v(TAG, "onTabSelected: #" + tab.getPosition() + ": " + tab.getText());
        viewPager.setCurrentItem(tab.getPosition());

        TextView tabView = (TextView) tab.getCustomView();
        if (tabView != null) {
            // Selected tabs are fully opaque and unselected ones use 0.64, matching
            // updateTabIcons.
            tabView.setAlpha(1);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        TextView tabView = (TextView) tab.getCustomView();
        if (tabView != null) {
            tabView.setAlpha(0.64F);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // do nothing
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // do nothing
    }

    @Override
    public void onPageSelected(int position) {
        Log.v(TAG, "onPageSelected: " + position);

        // Stays 0 when no adapter exists yet, and that value is what analytics then records.
        long adPageType = 0;
        if (pagerAdapter != null) {
            adPageType = pagerAdapter.getItemId(position);
            // The adapter's item id is the page type's ordinal, so opening the playlist page
            // queues a background request for this station's playlist.
            if (StationPagesAdapter.PageType.PLAYLIST.ordinal() == adPageType) {
                Intent intent = new Intent("com.renvezo.radiobox.Worker.ACTION_PLAYLIST");
                intent.putExtra("com.renvezo.radiobox.Worker.KEY_STATION_ID", stationId);
                WorkService.enqueue(this, intent);
            }
        }

        final Bundle selectItem = new Bundle();
        selectItem.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "stationTab");
        selectItem.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(adPageType));
        app.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, selectItem);

        final Tracker tracker = app.getTracker();
        tracker.set("&cd", "station screen");
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("UX")
                .setAction("click")
                .setLabel("stationTab")
                .set(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(adPageType))
                .build());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // do nothing
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 3:
                Log.v(TAG, "onCreateLoader: station " + stationId +
                        " (" + country + ", " + alias + ")");
                // A positive station id wins; the country/alias query is used only for view links
                // without an id.
                if (stationId > 0) {
                    return new CursorLoader(this,
                            DbContract.buildUri("station", stationId),
                            DbContract.getColumns(Station.class),
                            null, null, null);
                }
                if (!TextUtils.isEmpty(country) && !TextUtils.isEmpty(alias)) {
                    return new CursorLoader(this,
                            DbContract.buildUri("station"),
                            DbContract.getColumns(Station.class),
                            "country = ? AND alias = ?",
                            new String[]{country, alias},
                            null);
                }
                // Falls through to an unfiltered query on the station table when neither an id nor
                // a country/alias pair is known.
                break;
        }
        // return empty loader if no parameters:
        return new CursorLoader(this,
                DbContract.buildUri("station"),
                DbContract.getColumns(Station.class),
                null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.v(TAG, "onLoadFinished #" + loader.getId());
        switch (loader.getId()) {
            case 3:
                // An empty cursor leaves the progress bar showing and the station unset.
                if (cursor.moveToFirst()) {
                    // Captured before station is replaced, so indexing starts only when this load
                    // turns indexing on, for example after applyIntent reset station to null.
                    boolean isAppIndexActive = isAppIndexingEnabled();
                    Station oldStation = station;
                    station = DbContract.readRow(Station.class, cursor);
                    // Loads by alias end up with a real id here, which later playback and
                    // analytics use.
                    stationId = station._id;
                    Log.v(TAG, "_populate: " + station._id);

                    if (actionBar != null) {
                        actionBar.setTitle(station.name);
                        updateSubtitle(station);
                    }
                    // The tab strip is shown only for stations that are hidden, featured or
                    // blocked; otherwise the pager shows without tabs.
                    if (station.isHidden() || station.isFeatured() || station.isBlocked()) {
                        tabLayout.setVisibility(View.VISIBLE);
                    } else {
                        tabLayout.setVisibility(View.GONE);
                    }
                    // The adapter is created once; later loads only swap its station, and a first
                    // station after a reset returns to page 0.
                    if (pagerAdapter == null) {
                        pagerAdapter = new StationPagesAdapter(getSupportFragmentManager(),
                                viewPager, station, parentId, playList);
                        viewPager.setAdapter(pagerAdapter);
                    } else {
                        pagerAdapter.setStation(station, parentId);
                        if (oldStation == null) {
                            viewPager.setCurrentItem(0);
                        }
                    }
                    updateTabIcons();
                    progressBar.setVisibility(View.GONE);
                    // If the controller is already connected this starts playback; otherwise
                    // onBrowserConnected will try again.
                    maybeAutoPlay();

                    // Index data is built from the station's name, link, description, search text
                    // and optional image.
                    if (!isAppIndexActive && isAppIndexingEnabled()) {
                        Indexable.Builder builder = new Indexable.Builder();
                        builder.setName(station.name);
                        String url = station.getUrl();
                        builder.setUrl(url);
                        builder.setDescription(station.description + '\n' + station.searchText);
                        String image = app.getStationImage(station);
                        if (!TextUtils.isEmpty(image)) {
                            builder.setImage(image);
                        }
                        FirebaseAppIndex.getInstance()
                                .update(builder.build());

                        Action thingToIndex = buildIndexable();
                        FirebaseUserActions.getInstance().start(thingToIndex);
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // do nothing
    }

    @Override
    public void onClick(View view) {
        String type = null;
        Intent intent;
        switch (view.getId()) {
            case R.id.mainFab:
            case R.id.loadingIcon:
                Pair<MediaMetadataCompat, PlaybackStateCompat> playback = getStationPlayback(stationId);
                // Treats the session as playing when it offers a pause action for this same
                // station; another station's playback counts as not playing here.
                boolean isPlaying = playback != null
                        && (playback.second.getActions() & PlaybackStateCompat.ACTION_PAUSE) != 0;
                type = isPlaying ? "stopFab" : "playFab";
                // Without a station id or controller the tap is still logged but does nothing
                // else.
                if (stationId > 0 && mediaController != null) {
                    if (isPlaying) {
                        mediaController.getTransportControls().stop();
                    } else {
                        playStation();
                        // The interstitial waits until the controller reports PLAYING, so it
                        // appears after the stream starts and not before.
                        interstitialPending = true;
                    }
                }
                break;
            case R.id.nextFab:
                Log.v(TAG, "onClick: nextFab");
                type = "nextFab";
                switchStation(+1);
                break;
            case R.id.prevFab:
                Log.v(TAG, "onClick: prevFab");
                type = "prevFab";
                switchStation(-1);
                break;
            case R.id.timerContainer:
                Log.v(TAG, "TIMER");
                type = "timer";
                // Showing the dialog after state is saved, or while finishing, would fail, so the
                // tap is only logged then.
                if (!stateSaved && !isFinishing()) {
                    TimerDialog.newInstance().show(getSupportFragmentManager(), "timer");
                }
                break;
            case R.id.alarmContainer:
                Log.v(TAG, "ALARM");
                type = "alarm";
                intent = new Intent(this, AlarmActivity.class);
                intent.putExtra("com.renvezo.radiobox.AlarmActivity.KEY_STATION_ID", stationId);
                startActivity(intent);
                break;
        }

        // Every button above sets a type, so each handled tap sends one content-selection event
        // and one UX click event for this station.
        if (type != null) {
            final Bundle selectItem = new Bundle();
            selectItem.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
            selectItem.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(stationId));
            app.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, selectItem);

            final Tracker tracker = app.getTracker();
            tracker.set("&cd", "station screen");
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("UX")
                    .setAction("click")
                    .setLabel(type)
                    .set(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(stationId))
                    .build());
        }
    }

    /**
     * Resets station fields from an intent and queues a background refresh; with a saved state it
     * only restores autoStart.
     */
    private void applyIntent(Intent intent, Bundle savedInstanceState) {
        progressBar.setVisibility(View.VISIBLE);

        // Ends the indexing action for the station being left, before station is cleared below.
        if (isAppIndexingEnabled()) {
            FirebaseUserActions.getInstance().end(buildIndexable());
        }
        stationId = intent.getIntExtra("com.renvezo.radiobox.StationPagesActivity.KEY_STATION_ID", 0);
        // Example: an intent with station id 42 and no parent id gives parentId 42, so
        // switchStation finds 42 in the playlist.
        parentId = intent.getIntExtra("com.renvezo.radiobox.StationPagesActivity.KEY_PARENT_ID", stationId);
        station = null;
        country = null;
        alias = null;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                List<String> segments = uri.getPathSegments();
                if (segments != null && segments.size() >= 2) {
                    country = segments.get(0);
                    alias = segments.get(1);
                    Crashlytics.log(Log.VERBOSE, TAG, "ACTION_VIEW: country " + country + "; alias " + alias);
                } else {
                    Crashlytics.log(Log.VERBOSE, TAG, "ACTION_VIEW: " + uri + ": wrong count of segments");
                }
            } else {
                Crashlytics.log(Log.VERBOSE, TAG, "ACTION_VIEW: empty uri");
            }
        }

        // With stationId already updated, the button reflects whether the session is playing this
        // new station.
        refreshFab();

        if (savedInstanceState == null) {
            if (stationId > 0) {
                // A known id queues a station refresh by id; a view link queues a lookup by
                // country and alias.
                JobService.enqueue(this, JobWorker.stationIntent(stationId));
            } else if (!TextUtils.isEmpty(country) && !TextUtils.isEmpty(alias)) {
                WorkService.enqueue(this, JobWorker.aliasIntent(country, alias));
            }
            // autoStart only stays true if it was true, the intent asks for it and no interstitial
            // is eligible; any false step sticks.
            if (autoStart) {
                autoStart = intent.getBooleanExtra("com.renvezo.radiobox.StationPagesActivity.KEY_AUTO_START", false);
            }
            if (autoStart) {
                autoStart = !shouldShowInterstitial();
            }

            final Tracker tracker = app.getTracker();
            tracker.set("&cd", "station screen");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } else {
            autoStart = savedInstanceState.getBoolean("com.renvezo.radiobox.StationPagesActivity.KEY_AUTO_START");
        }
    }

    private void updateAlarmView(Bundle state) {
        // Hour and minute default to -1 when missing, which hides the time text while still
        // showing the alarm as active.
        if (AlarmManager.isAlarmActive(state)) {
            int hour = state.getInt("com.renvezo.radiobox.player.AlarmManager.KEY_HOUR", -1);
            int minute = state.getInt("com.renvezo.radiobox.player.AlarmManager.KEY_MINUTE", -1);
            if (hour >= 0 && minute >= 0) {
                // Only the hour and minute of today's date are set, and only the time part is
                // formatted.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                alarmText.setText(
                        DateUtils.formatDateTime(this, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME));
                alarmText.setVisibility(View.VISIBLE);
            } else {
                alarmText.setVisibility(View.GONE);
            }
            alarmContainer.setAlpha(1);
        } else {
            alarmText.setVisibility(View.GONE);
            alarmContainer.setAlpha(0.64F);
        }
    }

    private void updateTabIcons() {
        // Tab views exist only while the tab strip is visible and the adapter knows the page
        // types, so the method returns early otherwise.
        if (tabLayout.getVisibility() != View.VISIBLE || pagerAdapter == null) {
            return;
        }

        int count = tabLayout.getTabCount();
        for (int i = 0; i < count; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                TextView tabView = (TextView) tab.getCustomView();
                // The custom tab view is inflated once per tab and reused, so repeated loads only
                // update its icon and alpha.
                if (tabView == null) {
                    TabLayout.Tab tabRootView = tab.setCustomView(R.layout.station_tab_item);
                    tabView = (TextView) tabRootView.getCustomView();
                }
                if (tabView != null) {
                    StationPagesAdapter.PageType pageType = pagerAdapter.pageTypes.get(i);
                    // Page types not listed below keep 0, which clears the top drawable.
                    int iconId = 0;
                    switch (pageType) {
                        case ABOUT:
                            iconId = R.drawable.ic_info_white;
                            break;
                        case PLAYLIST:
                            iconId = R.drawable.ic_playlist_white;
                            break;
                        case CHANNELS:
                            iconId = R.drawable.ic_list_white;
                            break;
                        case REGIONS:
                            iconId = R.drawable.ic_location_white;
                            break;
                    }
                    tabView.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
                    tabView.setAlpha(tabLayout.getSelectedTabPosition() == i ?
                            1 : 0.64F);
                }
            }
        }
    }

    private void refreshFab() {
        // Uses STATE_NONE when the session is playing another station or no controller is
        // connected, which shows the play icon or hides the button.
        Pair<MediaMetadataCompat, PlaybackStateCompat> playback = getStationPlayback(stationId);
        if (playback != null) {
            setFabState(playback.second.getState());
        } else {
            setFabState(PlaybackStateCompat.STATE_NONE);
        }
    }

    private void setFabState(int state) {
        int color = android.R.color.transparent;
        boolean isSyncing = false;
        // Without a controller the button is hidden whatever the state, since tapping it could not
        // start playback.
        if (mediaController == null) {
            color = android.R.color.transparent;
        } else {
            switch (state) {
                case PlaybackStateCompat.STATE_STOPPED:
                case PlaybackStateCompat.STATE_NONE:
                case PlaybackStateCompat.STATE_PAUSED:
                    color = R.color.mainFabBgStopped;
                    mainFab.setImageResource(R.drawable.ic_play);
                    break;

                case PlaybackStateCompat.STATE_PLAYING:
                    color = R.color.mainOrange;
                    mainFab.setImageResource(R.drawable.ic_stop);
                    break;

                // Buffering keeps the previous icon and sets isSyncing, so the spin animation
                // below takes over the button's look.
                case PlaybackStateCompat.STATE_BUFFERING:
                    color = R.color.mainOrange;
                    isSyncing = true;
                    break;

                case PlaybackStateCompat.STATE_ERROR:
                    color = R.color.mainFabBgError;
                    mainFab.setImageResource(R.drawable.ic_sync_problem);
                    break;
            }
        }
        // The transparent color doubles as a "hide" marker: the button becomes INVISIBLE and the
        // old-device icon GONE.
        if (color == android.R.color.transparent) {
            if (loadingIcon != null) {
                loadingIcon.setVisibility(View.GONE);
            }
            mainFab.setVisibility(View.INVISIBLE);
        } else {
            mainFab.setBackgroundTintList(ContextCompat.getColorStateList(this, color));
            mainFab.setVisibility(View.VISIBLE);
        }
        if (loadingIcon != null) {
            if (!isSyncing) {
                loadingIcon.setVisibility(View.GONE);
                loadingIcon.clearAnimation();
            } else if (loadingIcon.getAnimation() == null) {
                mainFab.setImageResource(android.R.color.transparent);
                loadingIcon.setVisibility(View.VISIBLE);
                loadingIcon.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_center));
            }
        } else {
            if (!isSyncing) {
                mainFab.clearAnimation();
            } else if (mainFab.getAnimation() == null) {
                mainFab.setImageResource(R.drawable.ic_sync);
                mainFab.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_center));
            }
        }
    }

    private void updatePlaylistButtons() {
        // One station cannot be paged through, so the buttons show only for two or more entries.
        int visibility = playList != null && playList.length > 1 ? View.VISIBLE : View.GONE;
        prevFab.setVisibility(visibility);
        nextFab.setVisibility(visibility);
    }

    /**
     * Returns metadata and state only when the session's current media id parses to the given
     * station id; any other case gives null.
     */
    private Pair<MediaMetadataCompat, PlaybackStateCompat> getStationPlayback(int stationId) {
        if (mediaController == null) {
            return null;
        }
        MediaMetadataCompat metadata = mediaController.getMetadata();
        PlaybackStateCompat state = mediaController.getPlaybackState();
        if (metadata == null || state == null) {
            return null;
        }
        String adMediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        if (TextUtils.isEmpty(adMediaId)) {
            return null;
        }
        if (Integer.parseInt(adMediaId) != stationId) {
            return null;
        }
        return Pair.create(metadata, state);
    }

    private void maybeAutoPlay() {
        // autoStart is cleared before checking the state, so a session that is already playing
        // also uses up the auto-start.
        if (stationId > 0 && autoStart && mediaController != null) {
            autoStart = false;
            PlaybackStateCompat state = mediaController.getPlaybackState();
            // The pause action being available is read as already playing, so an existing stream
            // is not restarted.
            if (state != null && (state.getActions() & PlaybackStateCompat.ACTION_PAUSE) != 0) {
                // already playing
                return;
            }
            playStation();
        }
    }

    private void playStation() {
        Bundle extras = null;
        // The playlist goes to the service with the play request, so the service can page through
        // the same station ids.
        if (playList != null) {
            extras = new Bundle(1);
            extras.putIntArray("com.renvezo.radiobox.player.PlaybackService.KEY_PLAYLIST", playList);
        }
        mediaController.getTransportControls().playFromMediaId(String.valueOf(stationId), extras);
        // Shows the buffering spinner straight away instead of waiting for the session's next
        // state.
        setFabState(PlaybackStateCompat.STATE_BUFFERING);
    }

    /**
     * Wraps around the playlist: with [10, 20, 30] and parentId 10, -1 gives index -1, then 3 + -1
     * = 2, opening 30; from 30, +1 gives index 3, then 3 - 3 = 0, opening 10.
     */
    private void switchStation(int inc) {
        if (playList == null || playList.length <= 1) {
            return;
        }
        for (int i = 0; i < playList.length; i++) {
            // If parentId is not in the playlist the loop ends without opening anything.
            if (playList[i] == parentId) {
                int newIndex = i + inc;
                int newParentId;
                if (newIndex < 0) {
                    newParentId = playList[playList.length + newIndex];
                } else if (newIndex >= playList.length) {
                    newParentId = playList[newIndex - playList.length];
                } else {
                    newParentId = playList[newIndex];
                }
                Intent intent = new Intent(this, StationPagesActivity.class);
                intent.putExtra("com.renvezo.radiobox.StationPagesActivity.KEY_STATION_ID", newParentId);
                intent.putExtra("com.renvezo.radiobox.StationPagesActivity.KEY_PLAY_LIST", playList);
                // The new intent has a station id, so in an existing instance onNewIntent adopts
                // it rather than keeping the old one.
                startActivity(intent);
                return;
            }
        }
    }

    private boolean isAppIndexingEnabled() {
        // Indexing needs a loaded station with a description as well as the remote flag;
        // buildIndexable is called only after this returns true.
        return station != null && !TextUtils.isEmpty(station.description)
                && app.getBoolean("ENABLE_APP_INDEXING");
    }

    private Action buildIndexable() {
        return Actions.newView(station.name, station.getUrl());
    }

    private void updateSubtitle(Station station) {
        Pair<MediaMetadataCompat, PlaybackStateCompat> playback = getStationPlayback(station._id);
        if (playback != null) {
            // While this station is the session's current media, the subtitle shows the playback
            // status text built from the stream title.
            CharSequence title = PlaybackService.getStatusText(this, playback.second,
                    playback.first.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            actionBar.setSubtitle(title);
        } else if (cityId == station.cityId) {
            if (!TextUtils.isEmpty(cityName)) {
                actionBar.setSubtitle(cityName + station.getRegionSuffix(", "));
            } else {
                actionBar.setSubtitle(null);
            }
        } else {
            // Clears the old subtitle and loads the city in the background; onCityLoaded caches it
            // and calls back here, which then takes the cached-city branch.
            actionBar.setSubtitle(null);
            new CityLoadTask(this).execute(station.cityId);
        }
    }

    private boolean shouldShowInterstitial() {
        // Checks ad removal, then whether any network is configured, then the country include and
        // exclude lists; any failing step returns false.
        if (noAds) {
            return false;
        }

        String amUnitId = app.getString("AM_INTERSTITIAL_UNIT_ID", AdConfig.INSTANCE);
        String fbPlacementId = app.getString("FB_INTERSTITIAL_PLACEMENT_ID", AdConfig.INSTANCE);
        String mopubId = app.getString("MP_INTERSTITIAL_UNIT_ID", AdConfig.INSTANCE);
        long inmobiPlacementId = app.getLong("IM_INTERSTITIAL_PLACEMENT_ID", AdConfig.INSTANCE);
        String dfpOrder = app.getString("BANNER_INTERSTITIAL_ORDER", AdConfig.INSTANCE);
        // Returns false when no network has both its id set and its minimum API level met, and no
        // banner order is set.
        if (TextUtils.isEmpty(amUnitId)
                && (TextUtils.isEmpty(fbPlacementId) || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
                && (TextUtils.isEmpty(mopubId) || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                && (inmobiPlacementId == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                && TextUtils.isEmpty(dfpOrder)) {
            return false;
        }

        String country = app.getCountryCode();
        String include = app.getString("STATION_INTERSTITIAL_INCLUDE", AdConfig.INSTANCE);
        // The include list is matched as a substring, so a country code must appear somewhere in
        // it; an unknown country is rejected whenever an include list exists.
        if (!TextUtils.isEmpty(include)
                && (TextUtils.isEmpty(country) || !include.contains(country))) {
            return false;
        }

        String exclude = app.getString("STATION_INTERSTITIAL_EXCLUDE", AdConfig.INSTANCE);
        //noinspection RedundantIfStatement
        if (!TextUtils.isEmpty(exclude)
                && (TextUtils.isEmpty(country) || exclude.contains(country))) {
            return false;
        }

        return true;
    }

    private void onInterstitialAdShow(String type) {
        Crashlytics.log(Log.VERBOSE, TAG, "_onInterstitialAdShow: " + type);
        // The NONE key marks that no ad was shown, so it is neither counted nor recorded as a type
        // to skip.
        if (!InterstitialType.NONE.key.equals(type)) {
            app.onInterstitialShown();
            if (app.getBoolean("AD_BANNER_SKIP_TYPE")) {
                // Remembered so that findNextInterstitial passes over this order entry once on the
                // next waterfall.
                skippedInterstitial = type;
            }
        }
    }

    /**
     * Takes the order key that just failed, or NONE to start, and moves to the next entry in the
     * configured order, looping instead of recursing across entries that cannot be used.
     */
    void onInterstitialAdFailed(String type, int errorCode, String errorMessage) {
        while (true) {
            Crashlytics.log(Log.VERBOSE, TAG, "_onInterstitialAdFailedToLoad: " + type
                    + " (" + errorCode + ": " + errorMessage + ")");
            Pair<InterstitialType, String> pair = findNextInterstitial(type);
            if (pair == null) {
                Log.v(TAG, "_onInterstitialAdFailedToLoad: " + type + "; next null");
                // Reaching the end of the order is reported as a show of NONE, which only logs.
                onInterstitialAdShow(InterstitialType.NONE.key);
                return;
            }

            InterstitialType interstitialType = pair.first;
            String interstitialKey = pair.second;
            String interstitialValue = app.getString(interstitialKey, AdConfig.INSTANCE);
            // An entry with no configured value is skipped by moving type to this key and looping
            // to the entry after it.
            if (TextUtils.isEmpty(interstitialValue)) {
                type = interstitialKey;
                errorCode = 0;
                errorMessage = "no value";
                continue;
            }

            Crashlytics.log(Log.VERBOSE, TAG, "_onInterstitialAdFailedToLoad: " + type
                    + "; next " + interstitialType + "/" + interstitialKey + "/" + interstitialValue);
            switch (interstitialType) {
                case FB_INTERSTITIAL:
                    // A null listener means onCreate did not set this network up, so it falls
                    // through to the next entry.
                    if (fbListener != null) {
                        if (fbInterstitial != null) {
                            // The previous ad object is detached and destroyed before a new one
                            // takes its place, so its callbacks cannot fire later.
                            fbInterstitial.setListener(null);
                            fbInterstitial.destroy();
                        }
                        fbInterstitial = new FbInterstitialAd(this, interstitialValue);
                        fbInterstitial.setListener(fbListener);
                        fbInterstitial.load();
                        return;
                    }
                    break;
                case MP_INTERSTITIAL:
                    if (mopubListener != null) {
                        if (mopubInterstitial != null) {
                            mopubInterstitial.setInterstitialAdListener(null);
                            mopubInterstitial.destroy();
                        }
                        // Stored before the ad is created so the listener can map this unit id
                        // back to its order key.
                        mopubAdUnitId = interstitialValue;
                        try {
                            mopubInterstitial = new MoPubInterstitial(this, interstitialValue);
                            mopubInterstitial.setInterstitialAdListener(mopubListener);
                            mopubInterstitial.load();
                            return;
                        } catch (Throwable e) {
                            Log.w(TAG, e);
                        }
                    }
                    break;
                case AM_INTERSTITIAL:
                    if (amInterstitialListener != null && loadAmInterstitial(interstitialValue)) {
                        return;
                    }
                    break;
                case IM_INTERSTITIAL:
                    if (inmobiListener != null) {
                        if (inmobiInterstitial != null) {
                            inmobiInterstitial.setListener(null);
                        }
                        // The placement is kept as a string for detectInterstitialType and parsed
                        // as a long for the ad object.
                        inmobiPlacementId = interstitialValue;
                        inmobiInterstitial = new InMobiInterstitial(this, Long.parseLong(interstitialValue), inmobiListener);
                        inmobiInterstitial.load();
                        return;
                    }
                    break;
                // A banner interstitial always ends the loop by launching InterstitialActivity;
                // the result comes back in onActivityResult.
                case BANNER_INTERSTITIAL:
                    Intent bannerIntent = new Intent(this, InterstitialActivity.class);
                    bannerIntent.putExtra(InterstitialActivity.KEY_BANNER_ORDER,
                            interstitialValue);
                    if (pagerAdapter != null) {
                        boolean skipInterstitialType = app.getBoolean("AD_BANNER_SKIP_TYPE");
                        BannerAd.BannerType bannerType = null;
                        int position = pagerAdapter.viewPager.getCurrentItem();
                        StationPagesAdapter.PageType pageType = pagerAdapter.pageTypes.get(position);
                        // Only the about page carries a banner whose current type can be passed
                        // along to be skipped in the interstitial.
                        if (pageType == StationPagesAdapter.PageType.ABOUT) {
                            AboutFragment frag =
                                    (AboutFragment) pagerAdapter.instantiateItem(pagerAdapter.viewPager, position);
                            if (frag.bannerAd2 != null && frag.bannerAd2.currentBanner != null) {
                                bannerType = BannerAd.BannerType.fromKey(frag.bannerAd2.currentBanner.getType());
                            }
                        }
                        if (skipInterstitialType && bannerType != null) {
                            bannerIntent.putExtra(InterstitialActivity.KEY_SKIP_BANNER_TYPE,
                                    bannerType.value);
                        }
                    }
                    startActivityForResult(bannerIntent, 5345);
                    return;
            }
            // Reached when a network's listener is missing or loading failed; the loop continues
            // after this entry.
            errorCode = 0;
            errorMessage = "try next...";
            type = interstitialKey;
        }
    }

    /**
     * Returns false only when creating or loading the ad throws, letting the waterfall try the
     * next entry.
     */
    private boolean loadAmInterstitial(String interstitialValue) {
        try {
            if (amInterstitial != null) {
                // Detaches the previous ad so its late callbacks do not reach the shared listener.
                amInterstitial.setAdListener(null);
            }
            amInterstitial = new InterstitialAd(this);
            amInterstitial.setAdUnitId(interstitialValue);
            amInterstitial.setAdListener(amInterstitialListener);
            amInterstitial.loadAd(new AdRequest.Builder().build());
            return true;
        } catch (Throwable e) {
            Log.w(TAG, e);
        }
        return false;
    }

    /**
     * Example: with order [AM_INTERSTITIAL_UNIT_ID, FB_INTERSTITIAL_PLACEMENT_ID] and key NONE,
     * the search starts at index 0 and returns the AM entry; with the AM key it returns the FB
     * entry; with the FB key it returns null.
     */
    private Pair<InterstitialType, String> findNextInterstitial(String key) {
        int index;
        if (!InterstitialType.NONE.key.equals(key)) {
            // A key not in the order leaves index at the array length, so nothing is left to try
            // and the result is null.
            for (index = 0; index < interstitialOrder.length; index++) {
                if (TextUtils.equals(interstitialOrder[index], key)) {
                    break;
                }
            }
        } else {
            index = -1;
        }
        InterstitialType interstitialType = InterstitialType.NONE;
        String interstitialKey = null;
        for (int i = index + 1; i < interstitialOrder.length; i++) {
            try {
                // An entry starting with NONE maps to the NONE type and stops the search, which
                // ends the waterfall there.
                interstitialType = InterstitialType.fromKey(interstitialOrder[i]);
                interstitialKey = interstitialOrder[i];
                // A skipped entry is passed over only once, because the skip marker is cleared
                // here.
                if (interstitialKey.equals(skippedInterstitial)) {
                    skippedInterstitial = null;
                    interstitialType = InterstitialType.NONE;
                } else {
                    break;
                }
            } catch (IllegalArgumentException e) {
                Crashlytics.log(Log.WARN, TAG,
                        "_getNextInterstitial: IllegalArgumentException: " + e.getMessage());
                Log.w(TAG, e);
            }
        }

        if (interstitialType != InterstitialType.NONE && !TextUtils.isEmpty(interstitialKey)) {
            return Pair.create(interstitialType, interstitialKey);
        }
        return null;
    }

    /**
     * Finds the order key whose configured value equals the given id for this network; if none
     * match, the type's base key is returned.
     */
    private String detectInterstitialType(InterstitialType detectType, String key) {
        for (String interstitialKey : interstitialOrder) {
            try {
                InterstitialType interstitialType = InterstitialType.fromKey(interstitialKey);
                if (interstitialType == detectType) {
                    // Example: if the AM key and a second key starting with it hold different unit
                    // ids, the id of the loaded ad picks which of the two keys is reported.
                    String interstitialValue = app.getString(interstitialKey, AdConfig.INSTANCE);
                    if (TextUtils.equals(interstitialValue, key)) {
                        return interstitialKey;
                    }
                }
            } catch (IllegalArgumentException e) {
                Crashlytics.log(Log.WARN, TAG,
                        "_detectInterstitialType: IllegalArgumentException: " + e.getMessage());
                Log.w(TAG, e);
            }
        }
        return detectType.key;
    }

    private void releaseInterstitials() {
        // Clears the pending flag too, so a later PLAYING state does not start an ad on a stopped
        // screen.
        interstitialPending = false;

        if (fbInterstitial != null) {
            fbInterstitial.setListener(null);
        }
        if (amInterstitial != null) {
            amInterstitial.setAdListener(null);
        }
        if (mopubInterstitial != null) {
            mopubInterstitial.setInterstitialAdListener(null);
        }
        if (inmobiInterstitial != null) {
            inmobiInterstitial.setListener(null);
        }
    }

    /**
     * Reschedules itself to run near each minute boundary until less than half a second remains.
     */
    private void updateTimer() {
        long period = timerEndTime - System.currentTimeMillis();
        // Example: 300 ms left hides the timer and stops rescheduling.
        if (period < 500) {
            timerText.setVisibility(View.GONE);
            timerContainer.setAlpha(0.64F);
            return;
        }

        // Example: 125300 ms left gives 5300 ms to the next update and ceil(125300 / 60000) = 3
        // minutes shown.
        long nextUpdatePeriod = period % 60000;
        // close to a minute boundary: show the lower minute count and wait one more minute
        if (nextUpdatePeriod < 500 && period >= 60000) {
            // Example: 120000 ms left gives remainder 0, so period becomes 60001 and the wait
            // 60000; ceil(60001 / 60000) = 2 minutes shows for a full minute.
            period -= 59999;
            nextUpdatePeriod += 60000;
        }
        int minutes = (int) Math.ceil(((double) period) / 60000);
        timerText.setText(getString(R.string.minutesLeft, minutes));
        timerText.setVisibility(View.VISIBLE);
        timerContainer.setAlpha(1);

        handler.postDelayed(timerRunnable, nextUpdatePeriod);
    }

    private void onBrowserConnected() {
        // Drops any controller left from an earlier connection before registering a new one, so
        // callbacks are not doubled.
        if (mediaController != null) {
            mediaController.unregisterCallback(controllerCallback);
            mediaController = null;
        }
        try {
            MediaSessionCompat.Token token = browser.getSessionToken();
            mediaController = new MediaControllerCompat(this, token);
            mediaController.registerCallback(controllerCallback);
            // Attaching the controller to the activity lets the framework route media keys and
            // volume to this session.
            MediaControllerCompat.setMediaController(this, mediaController);
            // Calls the callback by hand with the current values, so the button, subtitle and
            // timer reflect a session that was already running.
            controllerCallback.onMetadataChanged(mediaController.getMetadata());
            controllerCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
            // Covers the case where the station loaded before the connection was up.
            maybeAutoPlay();
        } catch (RemoteException e) {
            Crashlytics.log(Log.WARN, TAG, "_onBrowserConnect: RemoteException: " + e.getMessage());
            Log.w(TAG, e);
        }
    }

    private void maybeShowInterstitial() {
        boolean shouldShowInterstitial = shouldShowInterstitial();
        if (shouldShowInterstitial) {
            // Frequency cap: once the shown count reaches the limit, a new ad is allowed only
            // after the period in seconds has passed since the last one.
            int limit = (int) app.getLong("AD_INTERSTITIAL_LIMIT", null);
            long period = (int) app.getLong("AD_INTERSTITIAL_PERIOD", null) * 1000L;
            if (limit > 0 && period > 0 && app.interstitialCount >= limit) {
                long now = System.currentTimeMillis();
                // Example: limit 3, period 600 s, count 3 and the last ad 5 minutes ago gives no
                // ad; a last time in the future also allows one.
                shouldShowInterstitial = app.lastInterstitialTime < now - period || app.lastInterstitialTime > now;
            }
        }

        if (shouldShowInterstitial) {
            // Passing NONE makes the waterfall start from the first entry of the configured order.
            onInterstitialAdFailed(InterstitialType.NONE.key, 0, "loading...");
        }
    }

    private void onCityLoaded(City city) {
        // Drops results for a city the current station no longer uses, for example after switching
        // station while the task ran.
        if (city == null || station == null || station.cityId != city._id) {
            return;
        }

        cityId = city._id;
        cityName = city.name;
        updateSubtitle(station);
    }

    /**
     * Shows the cast button only while the router's check for the remote playback selector passes,
     * rechecking after each router callback below.
     */
    static final class MediaRouteCallback extends MediaRouter.Callback {
        static final MediaRouteSelector ROUTE_SELECTOR = new MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
                .build();
        final MediaRouter router;

        private final MediaRouteButton button;

        public MediaRouteCallback(Context context, MediaRouteButton button) {
            this.button = button;
            button.setRouteSelector(ROUTE_SELECTOR);
            router = MediaRouter.getInstance(context);
        }

        /**
         * Each override below calls its super method and then refreshes the button's visibility.
         */
        @Override
        public void d(MediaRouter router, MediaRouter.RouteInfo route) {
            super.d(router, route);
            updateVisibility();
        }

        @Override
        public void e(MediaRouter router, MediaRouter.RouteInfo route) {
            super.e(router, route);
            updateVisibility();
        }

        @Override
        public void a(MediaRouter router, MediaRouter.RouteInfo route, int code) {
            super.a(router, route, code);
            updateVisibility();
        }

        @Override
        public void a(MediaRouter router, MediaRouter.RouteInfo route) {
            super.a(router, route);
            updateVisibility();
        }

        @Override
        public void b(MediaRouter router, MediaRouter.RouteInfo route) {
            super.b(router, route);
            updateVisibility();
        }

        @Override
        public void c(MediaRouter router, MediaRouter.RouteInfo route) {
            super.c(router, route);
            updateVisibility();
        }

        @Override
        public void a(MediaRouter router, MediaRouter.ProviderInfo group) {
            super.a(router, group);
            updateVisibility();
        }

        @Override
        public void b(MediaRouter router, MediaRouter.ProviderInfo group) {
            super.b(router, group);
            updateVisibility();
        }

        @Override
        public void c(MediaRouter router, MediaRouter.ProviderInfo group) {
            super.c(router, group);
            updateVisibility();
        }

        void updateVisibility() {
            // The router's static check against the same selector the button uses decides the
            // button's visibility.
            boolean isCastActive = MediaRouter.a(ROUTE_SELECTOR);
            button.setVisibility(isCastActive ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Loads a city row off the main thread and hands it to onCityLoaded; a weak reference lets a
     * finished activity be collected while the task runs.
     */
    static final class CityLoadTask extends AsyncTask<Integer, Void, City> {
        private final WeakReference<StationPagesActivity> activityRef;

        public CityLoadTask(StationPagesActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected City doInBackground(Integer... cityIds) {
            StationPagesActivity activity = activityRef.get();
            // If the activity is already gone there is no context for the query, so it returns
            // null, which onCityLoaded ignores.
            if (activity == null) {
                return null;
            }

            return DbContract.getDatabase().load(
                    DbContract.buildUri("city", cityIds[0]),
                    City.class,
                    activity);
        }

        @Override
        protected void onPostExecute(City city) {
            super.onPostExecute(city);

            StationPagesActivity activity = activityRef.get();
            // Results are dropped for an activity that is gone or finishing.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.onCityLoaded(city);
        }
    }

    /**
     * Mirrors session changes into the UI: subtitle, playlist buttons, play button, sleep timer
     * and the pending interstitial.
     */
    final class ControllerCallback extends MediaControllerCompat.Callback {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            super.onMetadataChanged(metadata);
            Crashlytics.log(Log.VERBOSE, TAG, "onMetadataChanged");
            if (station != null) {
                updateSubtitle(station);
            }
            if (metadata != null) {
                // A playlist from the intent takes priority; only a missing one is filled from the
                // comma-separated ids in the session metadata.
                if (playList == null) {
                    String playListStr = metadata.getString("com.renvezo.radiobox.player.PlaybackService.KEY_PLAYLIST_STR");
                    if (!TextUtils.isEmpty(playListStr)) {
                        String[] strings = playListStr.split(",");
                        int[] play = new int[strings.length];
                        for (int i = 0; i < strings.length; i++) {
                            play[i] = Integer.parseInt(strings[i]);
                        }
                        playList = play;
                        updatePlaylistButtons();
                    }
                }
                String adMediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
                if (!TextUtils.isEmpty(adMediaId)) {
                    int id = Integer.parseInt(adMediaId);
                    // Only positive ids are remembered as the app's last station.
                    if (id > 0) {
                        app.lastStationId = id;
                    }
                }
            }
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            Crashlytics.log(Log.VERBOSE, TAG, "onPlaybackStateChanged: " +
                    (state != null ? state.getState() : "null"));
            refreshFab();
            if (station != null) {
                updateSubtitle(station);
            }
            // Timer views exist only with the feature flag on; missing extras give an end time of
            // 0, which hides the timer.
            if (state != null && timerText != null) {
                Bundle extras = state.getExtras();
                if (extras != null) {
                    timerEndTime = extras.getLong("com.renvezo.radiobox.player.PlaybackService.KEY_TIMER_END_TIME");
                } else {
                    timerEndTime = 0;
                }
                // The old schedule is removed first, so only one update chain runs after each
                // state change.
                handler.removeCallbacks(timerRunnable);
                updateTimer();
            }
            if (interstitialPending) {
                // Buffering and other states keep the interstitial pending; only the first PLAYING
                // state uses it.
                if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    interstitialPending = false;
                    maybeShowInterstitial();
                }
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            Crashlytics.log(Log.VERBOSE, TAG, "onSessionDestroyed");
            // Shows the error look on the button when the session is destroyed.
            setFabState(PlaybackStateCompat.STATE_ERROR);
        }
    }

    /**
     * A successful connection builds the media controller; a suspended one detaches it from the
     * activity.
     */
    final class BrowserCallback extends MediaBrowserCompat.ConnectionCallback {
        @Override
        public void onConnected() {
            super.onConnected();
            Crashlytics.log(Log.VERBOSE, TAG, "onConnected");
            onBrowserConnected();
        }

        @Override
        public void onConnectionSuspended() {
            super.onConnectionSuspended();
            Crashlytics.log(Log.VERBOSE, TAG, "onConnectionSuspended");
            MediaControllerCompat.setMediaController(StationPagesActivity.this, null);
        }

        @Override
        public void onConnectionFailed() {
            super.onConnectionFailed();
            Crashlytics.log(Log.VERBOSE, TAG, "onConnectionFailed");
        }
    }

    /**
     * Each key is a prefix for order entries and config keys, so several entries of one network
     * can share a type.
     */
    enum InterstitialType {
        NONE("NONE"),

        FB_INTERSTITIAL("FB_INTERSTITIAL_PLACEMENT_ID"),

        AM_INTERSTITIAL("AM_INTERSTITIAL_UNIT_ID"),

        MP_INTERSTITIAL("MP_INTERSTITIAL_UNIT_ID"),

        IM_INTERSTITIAL("IM_INTERSTITIAL_PLACEMENT_ID"),

        BANNER_INTERSTITIAL("BANNER_INTERSTITIAL_ORDER");

        public final String key;

        InterstitialType(String key) {
            this.key = key;
        }

        /**
         * Matches by prefix in declaration order, so NONE is tested first; an unknown prefix
         * throws IllegalArgumentException, which callers catch and log.
         */
        static InterstitialType fromKey(String key) {
            for (InterstitialType value : values()) {
                if (key.startsWith(value.key)) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Unknown type " + key);
        }
    }
}
