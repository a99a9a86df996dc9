/*
 * Shows one radio station's details, a play/stop button, and next/previous buttons that step
 * through a list of station ids. onCreate wires the views, registers a local receiver for
 * playback-state broadcasts and sets up the ad slots. It then calls handleIntent to read the
 * station id before starting the cursor loader, so the loader queries that station; onNewIntent
 * repeats this and restarts the loader. onLoadFinished fills the views from the station row and
 * starts playback once if the intent asked for it. Play state is read from the Application object,
 * and refreshPlayState and updatePlayButton turn it into the button's color, icon and spinner.
 */
package com.renvezo.radiobox;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvezo.radiobox.model.Station;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.yen.radio.R;

/**
 * The same instance is the service connection, the loader callbacks and the click listener, so
 * binding, loading and every button tap are handled here.
 */
public class StationActivity extends AppCompatActivity implements ServiceConnection, LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    private static final String TAG = "StationActivity";
    /**
     * Intent extra keys: the station id is an int that reads as 0 when absent, auto-start is a
     * boolean, and the play list is an int array of station ids.
     */
    public static final String
            KEY_STATION_ID = "com.renvezo.radiobox.StationActivity.KEY_STATION_ID",
            KEY_AUTO_START = "com.renvezo.radiobox.StationActivity.KEY_AUTO_START",
            KEY_PLAY_LIST = "com.renvezo.radiobox.StationActivity.KEY_PLAY_LIST";
    static final String ADMOB_UNIT_INTERSTITIAL = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
    private static final String
            WORKAROUND_FOR_BUG_19917_KEY = "WORKAROUND_FOR_BUG_19917_KEY",
            WORKAROUND_FOR_BUG_19917_VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";
    public static final String FB_BANNER_PLACEMENT_ID = "YOUR_FB_BANNER_PLACEMENT_ID";
    private static final String FB_NATIVE_PLACEMENT_ID = "YOUR_FB_NATIVE_PLACEMENT_ID";
    private static final String FB_INTERSTITIAL_PLACEMENT_ID = "YOUR_FB_INTERSTITIAL_PLACEMENT_ID";

    private TextView genresText, rankText, listenersText, descriptionText;
    private ImageView starredIcon;
    private ImageView loadingIcon, actionBarIcon;
    private ProgressBar progressBar;
    private FloatingActionButton mainFab, nextFab, prevFab;

    InterstitialAd interstitialAd;
    NativeAdSlot facebookBannerAd, facebookInterstitialAd;
    private NativeAdSlot facebookNativeAd;
    AdView bannerAd;

    Application app;
    ActionBar actionBar;
    /**
     * Set by handleIntent from the intent. It builds the loader URI and decides whether the app's
     * current station is the one shown here.
     */
    int stationId; //current station ID

    private Station station;    //cursor row mapped to Station class
    private LoaderManager loaderManager;
    private LocalBroadcastManager localBroadcastManager;
    private final IntentFilter stateFilter = new IntentFilter("com.renvezo.radiobox.Application.ACTION_STATE");
    /**
     * Registered in onCreate and unregistered in onDestroy for the state action above.
     */
    private final BroadcastReceiver stateReceiver = new StationReceiver(this);
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; onStop unbinds only while it
     * is non-null.
     */
    private PlayerService playerService;

    /**
     * Set by handleIntent and consumed once in onLoadFinished, so auto-started playback waits
     * until the station row has loaded.
     */
    private boolean autoStartPending;
    /**
     * Ids used by prev/next and passed along to playback; it comes from the intent, else from the
     * app, and may still be null.
     */
    private int[] playList;
    /**
     * Cleared on a user play tap and set by showInterstitial, or by handleIntent when an
     * auto-start intent carries the skip extra.
     */
    boolean skipInterstitial = false; //skip the interstitial ad

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station);
        Intent intent = getIntent();
        // Without an intent, the rest of the setup (views, receiver, ads, loader) is skipped.
        if (intent == null) {
            return;
        }
        Log.v(TAG, "onCreate: #" + intent.getIntExtra(KEY_STATION_ID, 0) + ": " + intent.toString());

        app = (Application) getApplication();
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_custom);
            // This icon later receives the station logo in onLoadFinished.
            actionBarIcon = (ImageView) actionBar.getCustomView().findViewById(R.id.icon);
        }
        genresText = (TextView) findViewById(R.id.genres);
        rankText = (TextView) findViewById(R.id.rank);
        listenersText = (TextView) findViewById(R.id.listeners);
        descriptionText = (TextView) findViewById(R.id.description);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        starredIcon = (ImageView) findViewById(R.id.starredIcon);
        starredIcon.setOnClickListener(this);
        mainFab = (FloatingActionButton) findViewById(R.id.mainFab);
        mainFab.setOnClickListener(this);
        // The separate loading icon is looked up only below API 21; elsewhere it stays null and
        // updatePlayButton spins the main button instead.
        if (Build.VERSION.SDK_INT < 21) {
            loadingIcon = (ImageView) findViewById(R.id.loadingIcon);
            loadingIcon.setOnClickListener(this);
        }
        nextFab = (FloatingActionButton) findViewById(R.id.nextFab);
        nextFab.setOnClickListener(this);
        prevFab = (FloatingActionButton) findViewById(R.id.prevFab);
        prevFab.setOnClickListener(this);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(stateReceiver, stateFilter);

        playList = intent.getIntArrayExtra(KEY_PLAY_LIST);
        if (playList == null)
            playList = app.getStationIds();
        // Navigation is shown only for two or more ids. For example, a one-id list or a null list
        // hides both buttons.
        boolean hasNav = playList != null && playList.length > 1;
        prevFab.setVisibility(hasNav ? View.VISIBLE : View.GONE);
        nextFab.setVisibility(hasNav ? View.VISIBLE : View.GONE);

        bannerAd = (AdView) findViewById(R.id.banner);
        // These ad slots exist only on API 15 and up; below that the fields stay null, and
        // handleIntent falls back to the banner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            ViewGroup adContainer = (ViewGroup) findViewById(R.id.fbBannerAd);
            facebookBannerAd = new ActivityBannerAd(this, adContainer, FB_BANNER_PLACEMENT_ID);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            ViewGroup adContainer = (ViewGroup) findViewById(R.id.fbNativeAd);
            facebookNativeAd = new FallbackInterstitialAd(this, adContainer, FB_NATIVE_PLACEMENT_ID);
        }
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(ADMOB_UNIT_INTERSTITIAL);
        interstitialAd.setAdListener(new StationAdListener(this));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            facebookInterstitialAd = new NoopInterstitialAd(this, this, FB_INTERSTITIAL_PLACEMENT_ID);

        // This must run before the loader is requested, because onCreateLoader builds its URI from the
        // stationId set here.
        handleIntent(intent, savedInstanceState);

        loaderManager = getSupportLoaderManager();
        // Loader id 3 is the same id that onNewIntent restarts.
        loaderManager.initLoader(3, null, this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.v(TAG, "onNewIntent: #" + intent.getIntExtra(KEY_STATION_ID, 0) + ": " + intent.toString());
        super.onNewIntent(intent);

        // A null bundle makes the new intent count as a fresh start, so the update request,
        // auto-start check and screen hit all run again.
        handleIntent(intent, null);

        // Restart rather than init, because init would keep the existing loader built from the
        // previous stationId's URI.
        loaderManager.restartLoader(3, null, this);
    }

    @SuppressWarnings("deprecation")
    private void handleIntent(Intent intent, Bundle savedInstanceState) {
        progressBar.setVisibility(View.VISIBLE);

        stationId = intent.getIntExtra(KEY_STATION_ID, 0);
        // Updates the button from the app's current state right away, before the station row
        // arrives.
        refreshPlayState();

        // Exactly one ad is loaded per call: native first, then the banner slot, then the banner;
        // below API 15 both slots are null, so the banner is used.
        if (facebookNativeAd != null) {
            facebookNativeAd.loadAd();
        } else if (facebookBannerAd != null) {
            facebookBannerAd.loadAd();
        } else {
            loadAdmobBanner();
        }

        // On a restore the station refresh, auto-start and screen hit are skipped, so recreating
        // the activity does not start playback again.
        if (savedInstanceState == null) {
            WorkerService.startUpdateStation(this, stationId);

            // Auto-start is armed only when app.isActive() is false; the skip-interstitial extra
            // is read only in that case.
            if (intent.getBooleanExtra(KEY_AUTO_START, false) && !app.isActive()) {
                autoStartPending = true;
                if (intent.getBooleanExtra("com.renvezo.radiobox.StationActivity.KEY_SKIP_INTERSTITIAL", false))
                    skipInterstitial = true;
            }

            Tracker tracker = app.getTracker();
            tracker.setScreenName("station screen");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
            com.flurry.android.FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        // Unbinding a connection that was never bound throws IllegalArgumentException, hence the
        // null check.
        if (playerService != null)
            unbindService(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
            com.flurry.android.FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Pausing and resuming happen only while the banner is visible; loadAdmobBanner hides it
        // when loading failed and it was destroyed.
        if (bannerAd.getVisibility() == View.VISIBLE)
            bannerAd.pause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            com.facebook.appevents.AppEventsLogger.deactivateApp(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAd.getVisibility() == View.VISIBLE)
            bannerAd.resume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            com.facebook.appevents.AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        localBroadcastManager.unregisterReceiver(stateReceiver);
        if (facebookNativeAd != null)
            facebookNativeAd.destroyAd();
        if (facebookBannerAd != null)
            facebookBannerAd.destroyAd();
        if (facebookInterstitialAd != null)
            facebookInterstitialAd.destroyAd();
        bannerAd.destroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //Workaround for bug 19917
        outState.putString(WORKAROUND_FOR_BUG_19917_KEY, WORKAROUND_FOR_BUG_19917_VALUE);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.v(TAG, "onServiceConnected: " + name.toString());
        // Assumes the binder handed over is a ServiceBinder; any other type throws
        // ClassCastException.
        playerService = ((ServiceBinder) service).service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.v(TAG, "onServiceDisconnected: " + name.toString());
        playerService = null;
    }

    @Override
    public void onClick(View v) {
        String action = null;
        switch (v.getId()) {
            case R.id.starredIcon:
                action = "toggleStarred";
                WorkerService.startToggleStarred(app, stationId);
                break;
            case R.id.mainFab:
            case R.id.loadingIcon:
                // The label is chosen before toggling, because togglePlayback can change which
                // station is current.
                action = app.isCurrentStation(stationId) ? "stopFab" : "playFab";
                // A user tap re-arms the interstitial for this play.
                skipInterstitial = false;
                app.togglePlayback(stationId, playList);
                if (!app.isCurrentStation(stationId))
                    updatePlayButton(stationId, 2); // show the loading spinner
                break;
            case R.id.nextFab:
                Log.v(TAG, "onClick: nextFab");
                skipToAdjacentStation(1);
                action = "nextFab";
                break;
            case R.id.prevFab:
                Log.v(TAG, "onClick: prevFab");
                skipToAdjacentStation(-1);
                action = "prevFab";
                break;
        }
        // Views not handled above leave action null and send no event.
        if (action != null) {
            Tracker tracker = app.getTracker();
            tracker.setScreenName("station screen");
            tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel(action).build());
        }
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The URI uses the field stationId, so handleIntent must have set it before this runs. The
        // columns are those mapped by Station.
        return new CursorLoader(this, DbContract.buildUri("station", stationId),
                DbContract.getColumns(Station.class), null, null, null);
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty cursor leaves the views and any pending auto-start untouched until a later
        // load.
        if (cursor.moveToFirst()) {
            station = DbContract.readRow(Station.class, cursor);

            if (actionBar != null) {
                actionBar.setTitle(station.name);
                actionBar.setSubtitle(app.getStateText(station._id));
                ImageLoader.getInstance().displayImage(app.getLogoUrl(station), actionBarIcon);
            }
            genresText.setText(station.getGenresText());
            rankText.setText(String.valueOf(station.rank));
            listenersText.setText(String.valueOf(station.listeners));
            descriptionText.setText(station.description);
            starredIcon.setImageResource(station.starred ? R.drawable.b_favorited : R.drawable.b_favorite);

            // The progress bar stays visible while the description is empty.
            if (!TextUtils.isEmpty(station.description))
                progressBar.setVisibility(View.GONE);

            // The flag is cleared before starting playback, so a later reload of the same cursor
            // does not start it a second time.
            if (autoStartPending) {
                autoStartPending = false;
                app.startPlayback(stationId, playList);
            }
        }
    }

    /**
     * One interstitial per user-started play: later state broadcasts of the same play load none.
     */
    final void showInterstitial() {
        skipInterstitial = true;
    }

    final void refreshPlayState() {
        // Passes the app's current station id. If that id is a different station, updatePlayButton
        // shows the stopped look whatever the state.
        updatePlayButton(app.getStationId(), app.getPlaybackState());
    }

    private void skipToAdjacentStation(int direction) {
        if (playList != null && playList.length > 1)
            for (int i = 0; i < playList.length; i++) {
                if (playList[i] == stationId) {
                    int j = i + direction;
                    if (j < 0)
                        j += playList.length;
                    else if (j >= playList.length)
                        j -= playList.length;
                    // This local shadows the field; the field keeps the current station.
                    int stationId = playList[j];

                    Intent intent = new Intent(this, StationActivity.class);
                    intent.putExtra(KEY_STATION_ID, stationId);
                    intent.putExtra(KEY_PLAY_LIST, playList);
                    startActivity(intent);
                    return;
                }
            }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void updatePlayButton(int stationId, int playbackState) {
        final int icon, color;
        boolean spinner;
        // Another station being current is drawn like idle: play icon, stopped color, no spinner.
        if (stationId != this.stationId) {
            icon = R.drawable.ic_play;
            color = R.color.mainFabBgStopped;
            spinner = false;
        } else {
            switch (playbackState) {
                case Application.PLAYBACK_STATE_IDLE:
                case Application.PLAYBACK_STATE_PAUSED:
                    icon = R.drawable.ic_play;
                    color = R.color.mainFabBgStopped;
                    spinner = false;
                    break;
                case Application.PLAYBACK_STATE_LOADING:
                    // An icon of 0 leaves the button's current image in place.
                    icon = 0;
                    color = R.color.mainOrange;
                    spinner = true;
                    break;
                case Application.PLAYBACK_STATE_PLAYING:
                    icon = R.drawable.ic_stop;
                    color = R.color.mainOrange;
                    spinner = false;
                    break;
                case Application.PLAYBACK_STATE_ERROR:
                    icon = R.drawable.ic_sync_problem;
                    color = R.color.mainFabBgError;
                    spinner = false;
                    break;
                // An unlisted state yields the transparent color, which hides the button and the
                // loading icon below.
                default:
                    icon = 0;
                    color = android.R.color.transparent;
                    spinner = false;
                    break;
            }
        }
        if (icon != 0)
            mainFab.setImageResource(icon);
        // A listed state shows the button again after a hide.
        mainFab.setVisibility(View.VISIBLE);
        if (color == android.R.color.transparent) {
            if (loadingIcon != null)
                loadingIcon.setVisibility(View.GONE);
            mainFab.setVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mainFab.setBackgroundTintList(getResources().getColorStateList(color, getTheme()));
        else
            mainFab.setBackgroundTintList(getResources().getColorStateList(color));
        if (loadingIcon != null) {
            if (!spinner) {
                loadingIcon.setVisibility(View.GONE);
                loadingIcon.clearAnimation();
            } else if (loadingIcon.getAnimation() == null) {
                mainFab.setImageResource(android.R.color.transparent);
                loadingIcon.setVisibility(View.VISIBLE);
                loadingIcon.startAnimation(AnimationUtils.loadAnimation(StationActivity.this, R.anim.rotate_center));
            }
        } else {
            // Without the separate loading icon (API 21 and up), the main button itself carries
            // the sync icon and the rotation.
            if (!spinner) {
                mainFab.clearAnimation();
            } else if (mainFab.getAnimation() == null) {
                mainFab.setImageResource(R.drawable.ic_sync);
                mainFab.startAnimation(AnimationUtils.loadAnimation(StationActivity.this, R.anim.rotate_center));
            }
        }
    }

    /**
     * The banner is made visible only after loadAd returns; onPause and onResume rely on that
     * visibility.
     */
    final void loadAdmobBanner() {
        //If loading the banner throws, hide and destroy it
        try {
            bannerAd.loadAd(new AdRequest.Builder().build());
            bannerAd.setVisibility(View.VISIBLE);
        } catch (Throwable e) {
            Log.w(TAG, e);
            bannerAd.setVisibility(View.GONE);
            bannerAd.destroy();
        }
    }
}
