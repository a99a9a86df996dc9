/*
 * Holds the app-wide state of the radio player. On start it restores saved settings (country list,
 * server domains, chosen location, token) from shared preferences, then sets up crash reporting,
 * the image loader and analytics. Discovery data supplies the server domains, and the URL methods
 * build every request from them; each returns null until its domain is known. Playback calls
 * (setStation, setRetryAttempt, setNowPlaying) update session-only fields and announce each change
 * through a local broadcast, and getStateText turns the same fields into a status line. Worker
 * jobs for discovery and station lists are started from here, depending on saved timestamps and
 * country data.
 */
package com.renvezo.radiobox;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.renvezo.radiobox.model.Country;
import com.renvezo.radiobox.model.Station;
import com.yen.radio.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crashes are reported through ACRA to the form endpoint, and the user sees a toast when one is
 * reported.
 */
@ReportsCrashes(
        formUri = "http://service.example/crash",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crashToastText,
        buildConfigClass = BuildConfig.class)
public class Application extends android.app.Application {
    // Initial state
    public static final int INIT_STATE_READY = 3;
    /**
     * Sent with KEY_STATE on every setInitState call. Playback broadcasts reuse KEY_STATE under
     * ACTION_STATE, so receivers must tell the two apart by action: INIT_STATE_READY and
     * PLAYBACK_STATE_ERROR are both 3.
     */
    public static final String ACTION_INIT_STATE = Application.class.getName() + ".ACTION_INIT_STATE";
    public static final String KEY_STATE = "com.renvezo.radiobox.Application.KEY_STATE";

    // Playback state
    public static final int PLAYBACK_STATE_IDLE = 0;
    public static final int PLAYBACK_STATE_PLAYING = 1;
    public static final int PLAYBACK_STATE_LOADING = 2;
    public static final int PLAYBACK_STATE_ERROR = 3;
    public static final int PLAYBACK_STATE_PAUSED = 4;
    /**
     * Carries KEY_STATE, one of the PLAYBACK_STATE values, and KEY_STATION_ID of the current
     * station.
     */
    public static final String ACTION_STATE = Application.class.getName() + ".ACTION_STATE";
    public static final String KEY_STATION_ID = "com.renvezo.radiobox.Application.KEY_STATION_ID";

    private SharedPreferences prefs;

    // initState (session only)
    private int initState;
    /**
     * Comes from discovery and is stored in preferences as one comma-joined string, which onCreate
     * splits back; it stays null until one of the two supplies it.
     */
    private String[] countries;

    // playerState (session only)
    private Station station;
    private int playbackState;
    private String nowPlaying;
    private int retryCount;
    /**
     * The id list passed with the latest play request from startPlayback or togglePlayback,
     * exposed through getStationIds.
     */
    private int[] stationIds;

    // countryId (saved), with the region and city chosen in it (0: none)
    private int countryId;
    /**
     * Restored in onCreate and saved by setLocation; 0 means none.
     */
    int regionId;
    int cityId;

    /**
     * Set from discovery or restored from preferences; while one of these is null, the URL methods
     * built on it return null.
     */
    private String cdnDomain;
    private String apiDomain;
    private String trackUrl;

    FirebaseAnalytics firebaseAnalytics;
    private com.google.android.gms.analytics.GoogleAnalytics googleAnalytics;
    private Tracker defaultTracker;

    private String token;

    // station pages (session only)
    public int lastStationId;
    /**
     * These are not saved, so they start at 0 with each process; onInterstitialShown advances the
     * last two.
     */
    public int interstitialCount;
    public long lastInterstitialTime;

    private static final String KEY_COUNTRIES = Application.class.getName() + ".KEY_COUNTRIES";
    private static final String KEY_CDN_DOMAIN = Application.class.getName() + ".KEY_CDN_DOMAIN";
    private static final String KEY_API_DOMAIN = Application.class.getName() + ".KEY_API_DOMAIN";
    private static final String KEY_TRACK_URL = Application.class.getName() + ".KEY_TRACK_URL";
    private static final String KEY_LAST_DISCOVERY = Application.class.getName() + ".KEY_LAST_DISCOVERY";
    private static final String KEY_LAST_STATIONS_LIST = Application.class.getName() + ".KEY_LAST_STATIONS_LIST";
    private static final String KEY_COUNTRY_ID = Application.class.getName() + ".KEY_COUNTRY_ID.1";
    private static final String KEY_REGION_ID = Application.class.getName() + ".KEY_REGION_ID";
    private static final String KEY_CITY_ID = Application.class.getName() + ".KEY_CITY_ID";
    private static final String KEY_PURCHASED = Application.class.getName() + ".KEY_PURCHASED";
    private static final String KEY_PAIRED = Application.class.getName() + ".KEY_PAIRED";
    /** Prefix of the config values that override the shipped defaults. */
    static final String KEY_CONFIG = Application.class.getName() + ".KEY_CONFIG.";
    private static final String KEY_RADIO_BOX_TOKEN = Application.class.getName() + ".KEY_RADIO_BOX_TOKEN.1";

    /**
     * Built once when the class loads, so SDK_INT is read a single time; the stream, country and
     * update URLs all share it.
     */
    private static final String platformParams =
            "platform=android&sdk=" + Build.VERSION.SDK_INT + "&app=6";

    @Override
    public void onCreate() {
        try {
            // Loads the AsyncTask class here on the main thread, before other code can first touch
            // it, so its static setup happens now; any failure is swallowed.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }

        super.onCreate();

        // Init ACRA
        ACRA.init(this);

        // Init app params
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // prefs must be assigned before any other method runs, since most of them read or write
        // it. A missing or empty string leaves countries null.
        String buf = prefs.getString(KEY_COUNTRIES, null);

        if(!TextUtils.isEmpty(buf)) countries = TextUtils.split(buf, ",");
        cdnDomain = prefs.getString(KEY_CDN_DOMAIN, null);
        apiDomain = prefs.getString(KEY_API_DOMAIN, null);
        trackUrl = prefs.getString(KEY_TRACK_URL, null);
        // Missing keys give 0 for country, region and city (none chosen) and null for the token.
        countryId = prefs.getInt(KEY_COUNTRY_ID, 0);
        regionId = prefs.getInt(KEY_REGION_ID, 0);
        cityId = prefs.getInt(KEY_CITY_ID, 0);
        token = prefs.getString(KEY_RADIO_BOX_TOKEN, null);

        // Init image loader
        DisplayImageOptions opts = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        // Every image display that brings no options of its own uses these: the view is cleared
        // first, images are cached in memory and on disk, scaled exactly to the view and rotated
        // according to their EXIF data.
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(opts);
        // ImageLoader is a singleton and must be initialized before any screen asks it to display
        // an image.
        ImageLoader.getInstance().init(config.build());

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Init Google Analytics
        googleAnalytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(this);
        googleAnalytics.g();
        defaultTracker = googleAnalytics.newTracker("UA-XXXXXXXX-X");
        defaultTracker.c();
        defaultTracker.b();

        // The Facebook SDK starts only from API 15 and Flurry only from API 10; older devices skip
        // them.
        if (Build.VERSION.SDK_INT >= 15) {
            com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());
        }

        if (Build.VERSION.SDK_INT >= 10) {
            com.flurry.android.FlurryAgent.setLogEnabled(false);
            com.flurry.android.FlurryAgent.init(this, "YOUR_API_KEY");
        }
    }

    public final int getInitState() {
        return initState;
    }

    /**
     * Every value is broadcast locally; only INIT_STATE_READY also stamps KEY_LAST_STATIONS_LIST
     * with the current time.
     */
    public final void setInitState(int value) {
        initState = value;
        if(initState == INIT_STATE_READY) {
            SharedPreferences.Editor edit = prefs.edit();

            edit.putLong(KEY_LAST_STATIONS_LIST, System.currentTimeMillis());

            edit.apply();
        }

        Intent intent = new Intent(ACTION_INIT_STATE);
        intent.putExtra(KEY_STATE, initState);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public final int getStationId() {
        return station != null ? station._id : 0;
    }

    /**
     * value must be non-null, since its _id is read. The retry count always resets, but nowPlaying
     * survives when the same station is set again, so a change such as PLAYING to PAUSED keeps the
     * track title.
     */
    public final void setStation(Station value, int playbackState) {
        retryCount = 0;
        if (getStationId() != value._id) {
            nowPlaying = null;
        }

        station = value;
        this.playbackState = playbackState;

        broadcastState();
    }

    /**
     * A retry counts only for the current station while it is loading. An attempt reported for
     * another station, or in another state, just zeroes retryCount and sends no broadcast.
     */
    public final void setRetryAttempt(Station value, int attempt) {
        if (getStationId() == value._id &&
                playbackState == PLAYBACK_STATE_LOADING) {
            retryCount = attempt;
            broadcastState();
        } else {
            retryCount = 0;
        }
    }

    public final String getStationName() {
        return station != null ? station.name : null;
    }

    /**
     * A title from a station that is no longer current clears nowPlaying instead of being shown,
     * and nothing is broadcast.
     */
    public final void setNowPlaying(int stationId, String value) {
        if (getStationId() == stationId) {
            nowPlaying = value;
            broadcastState();
        } else {
            nowPlaying = null;
        }
    }

    public final int[] getStationIds() {
        return stationIds;
    }

    /**
     * Only keys present in the bundle change; missing ones keep their old values. The discovery
     * time is written on every call, even with an empty bundle, which holds scheduleDiscovery off
     * for half a day. For example, countries {"de","fr"} is saved as "de,fr".
     */
    public final void applyDiscovery(Bundle discoveryData) {
        SharedPreferences.Editor edit = prefs.edit();

        if (discoveryData.containsKey("countries")) {
            countries = discoveryData.getStringArray("countries");
            if(countries != null) {
                edit.putString(KEY_COUNTRIES, TextUtils.join(",", countries));
            }
        }
        if (discoveryData.containsKey("cdn")) {
            cdnDomain = discoveryData.getString("cdn");
            edit.putString(KEY_CDN_DOMAIN, cdnDomain);
        }
        if (discoveryData.containsKey("api")) {
            apiDomain = discoveryData.getString("api");
            edit.putString(KEY_API_DOMAIN, apiDomain);
        }

        if (discoveryData.containsKey("trackServer")) {
            trackUrl = discoveryData.getString("trackServer");
            edit.putString(KEY_TRACK_URL, trackUrl);
        }

        edit.putLong(KEY_LAST_DISCOVERY, System.currentTimeMillis());
        edit.apply();
    }

    public final String[] getCountries() {
        return countries;
    }

    public final String getStationsListUrl() {
        return "http://app.service.example/json/" + buildTokenQuery('?');
    }

    /**
     * Logos are grouped by the last decimal digit of the id: id 1234 gives /img/logo/4/1234.png on
     * the CDN domain.
     */
    public final String getLogoUrl(Station item) {
        return cdnDomain != null ?
                "http://" + cdnDomain + "/img/logo/" + item._id % 10 + "/" + item._id + ".png"
                : null;
    }

    public final String getStationImage(Station item) {
        return getLogoUrl(item);
    }

    /**
     * For example, country "de", alias "jazz" and token "a b" give the path /json/de/jazz/play
     * with query platformParams followed by &token=a+b; with no token the query ends after
     * platformParams.
     */
    public final String getStreamUrl(Station item) {
        return apiDomain != null ?
                "http://" + apiDomain + "/json/" + item.country + "/" + item.alias + "/play?" +
                        platformParams + buildTokenQuery('&') :
                null;
    }

    public final String getCountryUrl(String country) {
        return apiDomain != null ?
                "http://" + apiDomain + "/json/" + country + "/?" + platformParams :
                null;
    }

    /**
     * lastUpdate is the first query value, so platformParams follow after '&' and the token after
     * another '&'.
     */
    public final String getUpdateUrl(String country, long lastUpdate) {
        return apiDomain != null ?
                "http://" + apiDomain + "/json/" + country + "/update?lastUpdate=" + lastUpdate + "&" +
                        platformParams + buildTokenQuery('&') :
                null;
    }

    /**
     * Here, and in getStationInfoUrl and getPingUrl, the token is the only query value, so it
     * starts with '?'; with no token the URL has no query at all.
     */
    public final String getRegionsUrl(String country) {
        return apiDomain != null ?
                "http://" + apiDomain + "/json/" + country + "/regions" + buildTokenQuery('?') :
                null;
    }

    public final String getPairUrl(int code) {
        return apiDomain != null ?
                "http://" + apiDomain + "/json/pair?code=" + code + buildTokenQuery('&') :
                null;
    }

    public final String getStationInfoUrl(Station item) {
        return apiDomain != null ?
                "http://" + apiDomain + "/json/" + item.country + "/" + item.alias +
                        buildTokenQuery('?') :
                null;
    }

    public final String getPingUrl(Station item) {
        return apiDomain != null ?
                "http://" + apiDomain + "/ping/" + item.country + "." + item.alias + buildTokenQuery('?') :
                null;
    }

    /**
     * This URL carries neither the platform parameters nor the token.
     */
    public final String getGcmUpdateUrl() {
        return apiDomain != null ?
                "http://" + apiDomain + "/json/updategcm/" :
                null;
    }

    /**
     * trackUrl is used as a prefix exactly as stored, with nothing inserted: country "de", alias
     * "jazz" and timestamp 5 give trackUrl + "de.jazz?l=5".
     */
    public final String getTrackUrl(Station item, long timestamp) {
        return trackUrl != null ? trackUrl + item.country + "." + item.alias + "?l=" + timestamp : null;
    }

    public final int getPlaybackState() {
        return playbackState;
    }

    /**
     * Returns null unless id is the current station, and also for any state outside the five known
     * ones. LOADING shows the retry count once setRetryAttempt has set one above 0 (2 formats
     * stateRetry with 2). PLAYING shows the current title when there is one.
     */
    public final String getStateText(int id) {
        int stationId = getStationId();
        String statusText = null;
        try {
            if (id == stationId) {
                switch (playbackState) {
                    case PLAYBACK_STATE_IDLE:
                        statusText = getResources().getString(R.string.stateStopped);
                        break;

                    case PLAYBACK_STATE_LOADING:
                        if (retryCount > 0) {
                            statusText = getResources().getString(R.string.stateRetry, retryCount);
                        } else {
                            statusText = getResources().getString(R.string.stateLoading);
                        }
                        break;

                    case PLAYBACK_STATE_ERROR:
                        statusText = getResources().getString(R.string.stateError);
                        break;

                    case PLAYBACK_STATE_PAUSED:
                        statusText = getResources().getString(R.string.statePaused);
                        break;

                    case PLAYBACK_STATE_PLAYING:
                        statusText = !TextUtils.isEmpty(nowPlaying) ? nowPlaying :
                                getResources().getString(R.string.statePlaying);
                        break;

                    default:
                        break;
                }
            }
        } catch(IndexOutOfBoundsException ignored) {
            // ignored
        }

        return statusText;
    }

    /**
     * isActive is checked first, so station is known to be non-null before its id is read; an idle
     * or failed station never counts as current.
     */
    public final boolean isCurrentStation(int id) {
        return isActive() && station._id == id;
    }

    public final boolean isActive() {
        return station != null && (playbackState == PLAYBACK_STATE_PLAYING ||
                playbackState == PLAYBACK_STATE_LOADING ||
                playbackState == PLAYBACK_STATE_PAUSED);
    }

    /**
     * Starts only if the station is not already active, and only then replaces the stored id list.
     */
    public final void startPlayback(int stationId, int[] data) {
        if (!isCurrentStation(stationId)) {
            stationIds = data;
            PlayerService.play(this, stationId);
        }
    }

    /**
     * Makes the same check, but stops an active station instead, so two calls for one station
     * first start it and then stop it.
     */
    public final void togglePlayback(int stationId, int[] data) {
        if (isCurrentStation(stationId)) {
            PlayerService.stop(this);
        } else {
            stationIds = data;
            PlayerService.play(this, stationId);
        }
    }

    public final int getCountryId() {
        return countryId;
    }

    /**
     * Saved at once through apply(), so the choice survives a restart.
     */
    public final void setCountryId(int value) {
        countryId = value;

        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(KEY_COUNTRY_ID, countryId);
        edit.apply();
    }

    /**
     * Saves the chosen country with the region and city chosen in it (0 for none).
     */
    public final void setLocation(int countryId, int regionId, int cityId) {
        // Region and city go into one edit and the country into a second through setCountryId, so
        // all three are updated both in memory and in preferences.
        this.regionId = regionId;
        this.cityId = cityId;
        prefs.edit().putInt(KEY_REGION_ID, regionId).putInt(KEY_CITY_ID, cityId).apply();
        setCountryId(countryId);
    }

    /**
     * The iso2 code of the chosen country, or null when none is chosen or stored.
     */
    public final String getCountryCode() {
        Country country = DbContract.getDatabase().load(DbContract.buildUri("country", countryId), Country.class, this);
        return country != null ? country.iso2Code : null;
    }

    public final Tracker getTracker() {
        return defaultTracker;
    }

    public final void scheduleDiscovery() {
        // No discovery stamp at all means a first run, which starts a full load. Otherwise
        // discovery is refreshed only after more than INTERVAL_HALF_DAY (12 hours): with a stamp
        // at 08:00, a call at 19:00 does nothing and a call at 21:00 starts the update.
        if (prefs.contains(KEY_LAST_DISCOVERY)) {
            long lastUpdate = prefs.getLong(KEY_LAST_DISCOVERY, 0);
            if (System.currentTimeMillis() > (lastUpdate + AlarmManager.INTERVAL_HALF_DAY)) {
                WorkerService.startUpdateDiscovery(this);
            }
        } else {
            WorkerService.startLoadFull(this);
        }
    }

    public final void refreshFavorites() {
        // Does nothing when no country is chosen (0) or no stored row exists for it. List and rank
        // refresh as separate jobs, each only when its own flag says it is outdated.
        if (countryId > 0) {
            Country country = DbContract.getDatabase().load(
                    DbContract.buildUri("country", countryId), Country.class, this);
            if (country != null) {
                if (country.isListOutdated()) {
                    WorkerService.startUpdateList(this, countryId);
                }

                if (country.isRankOutdated()) {
                    WorkerService.startUpdateRank(this, countryId);
                }
            }
        }
    }

    /**
     * The config value of the key: an override saved under KEY_CONFIG, else the shipped default
     * (AdConfig), also when defaults is null.
     */
    public final String getString(String key, AdConfig defaults) {
        return prefs.getString(KEY_CONFIG + key, AdConfig.INSTANCE.get(key));
    }

    public final long getLong(String key, AdConfig defaults) {
        // A missing or empty value reads as 0; a non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        String value = getString(key, defaults);
        return TextUtils.isEmpty(value) ? 0 : Long.parseLong(value);
    }

    public final boolean getBoolean(String key) {
        // Only "true", in any letter case, gives true; a missing value gives false.
        return Boolean.parseBoolean(getString(key, null));
    }

    /**
     * The purchase and pairing flags are kept in preferences and default to false.
     */
    public final boolean isPurchased() {
        return prefs.getBoolean(KEY_PURCHASED, false);
    }

    public final void setPurchased(boolean value) {
        prefs.edit().putBoolean(KEY_PURCHASED, value).apply();
    }

    public final boolean isPaired() {
        return prefs.getBoolean(KEY_PAIRED, false);
    }

    public final void setPaired(boolean value) {
        prefs.edit().putBoolean(KEY_PAIRED, value).apply();
    }

    /**
     * A station page may be the app's first screen (a link), so it loads the station directory
     * as MainActivity does.
     */
    public final void onStationPageOpened() {
        scheduleDiscovery();
    }

    public final void onInterstitialShown() {
        // Neither counter is saved, so both restart with the process.
        interstitialCount++;
        lastInterstitialTime = System.currentTimeMillis();
    }

    public final String getNowPlaying() {
        return nowPlaying;
    }

    public final boolean hasToken() {
        return !TextUtils.isEmpty(token);
    }

    /**
     * A null or empty value removes the saved token, so hasToken stays false after a restart too.
     */
    public final void setToken(String value) {
        token = value;

        SharedPreferences.Editor edit = prefs.edit();
        if (TextUtils.isEmpty(token)) {
            edit.remove(KEY_RADIO_BOX_TOKEN);
        } else {
            edit.putString(KEY_RADIO_BOX_TOKEN, token);
        }
        edit.apply();
    }

    /**
     * sep is '?' when the token is the URL's first query value and '&' when it follows others. The
     * token is form-encoded, so "a b" becomes "token=a+b"; with no token the result is empty.
     */
    private String buildTokenQuery(char sep) {
        try {
            return !TextUtils.isEmpty(token) ?
                    sep + "token=" + URLEncoder.encode(token, "UTF-8") : "";
        } catch (UnsupportedEncodingException ignored) {
            // never
        }
        return "";
    }

    /**
     * Expects a station to be set, since it sends station._id along with playbackState.
     */
    private void broadcastState() {
        Intent intent = new Intent(ACTION_STATE);
        intent.putExtra(KEY_STATE, playbackState);
        intent.putExtra(KEY_STATION_ID, station._id);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
