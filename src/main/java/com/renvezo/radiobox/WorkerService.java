/*
 * Runs background network and database jobs for the radio app on the single worker thread of an
 * IntentService. Static start methods queue an intent whose action string selects a handler in
 * onHandleIntent. Most handlers load a country or station row from the content provider, call
 * request to fetch and parse JSON from a server, write the parsed rows back as one batch of
 * provider operations, and then notify observers of the changed table. Intents are handled one
 * after another, so a job queued from inside another job, such as GCM registration, runs only
 * after the current one returns. Shared state lives in the Application object: init state, country
 * id, token and server URLs.
 */
package com.renvezo.radiobox;

import android.accounts.NetworkErrorException;
import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.renvezo.db.ContentOperations;
import com.renvezo.radiobox.model.Country;
import com.renvezo.radiobox.model.Station;
import com.renvezo.radiobox.json.JsonReader;
import com.renvezo.radiobox.parser.BaseParser;
import com.renvezo.radiobox.parser.DiscoveryParser;
import com.renvezo.radiobox.parser.GeoIpParser;
import com.renvezo.radiobox.parser.GeoIpParser2L;
import com.renvezo.radiobox.parser.StationsParser;
import com.renvezo.radiobox.parser.UpdateGcmParser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.iid.InstanceID;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class WorkerService extends IntentService {
    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so the handlers use it
     * without a null check.
     */
    private Application application;

    /**
     * Each start method builds an explicit intent whose action and extra keys must match the
     * strings tested in onHandleIntent exactly; an action that matches no case falls through the
     * switch and does nothing.
     */
    public static void startToggleStarred(Context context, int stationId) {
        Intent intent = new Intent(context, WorkerService.class);
        intent.setAction("com.renvezo.radiobox.WorkerService.ACTION_TOGGLE_STARRED");
        intent.putExtra("com.renvezo.radiobox.WorkerService.KEY_STATION_ID", stationId);
        context.startService(intent);
    }

    public static void startLoadFull(Context context) {
        Intent intent = new Intent(context, WorkerService.class);
        intent.setAction("com.renvezo.radiobox.WorkerService.ACTION_LOAD_FULL");
        context.startService(intent);
    }

    public static void startUpdateStation(Context context, int stationId) {
        Intent intent = new Intent(context, WorkerService.class);
        intent.setAction("com.renvezo.radiobox.WorkerService.ACTION_UPDATE_STATION");
        intent.putExtra("com.renvezo.radiobox.WorkerService.KEY_STATION_ID", stationId);
        context.startService(intent);
    }

    public static void startUpdateDiscovery(Context context) {
        Intent intent = new Intent(context, WorkerService.class);
        intent.setAction("com.renvezo.radiobox.WorkerService.ACTION_UPDATE_DISCOVERY");
        context.startService(intent);
    }

    public static void startUpdateList(Context context, int countryId) {
        Intent intent = new Intent(context, WorkerService.class);
        intent.setAction("com.renvezo.radiobox.WorkerService.ACTION_UPDATE_LIST");
        intent.putExtra("com.renvezo.radiobox.WorkerService.KEY_COUNTRY_ID", countryId);
        context.startService(intent);
    }

    public static void startUpdateRank(Context context, int countryId) {
        Intent intent = new Intent(context, WorkerService.class);
        intent.setAction("com.renvezo.radiobox.WorkerService.ACTION_UPDATE_RANK");
        intent.putExtra("com.renvezo.radiobox.WorkerService.KEY_COUNTRY_ID", countryId);
        context.startService(intent);
    }

    public static void startPing(Context context, int stationId) {
        Intent intent = new Intent(context, WorkerService.class);
        intent.setAction("com.renvezo.radiobox.WorkerService.ACTION_PING");
        intent.putExtra("com.renvezo.radiobox.WorkerService.KEY_STATION_ID", stationId);
        context.startService(intent);
    }

    public static void startGcmRegistration(Context context) {
        Intent intent = new Intent(context, WorkerService.class);
        intent.setAction("com.renvezo.radiobox.WorkerService.ACTION_GCM_REGISTRATION");
        context.startService(intent);
    }

    /**
     * A constructor is required, and must call the super <code>IntentService(String)</code>
     * constructor with a name for the worker thread.
     */
    public WorkerService() {
        super("WorkerService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = (Application)getApplication();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null)
            return;

        Log.d("WorkerService", "onHandleIntent: " + intent.getAction());
        Bundle extras = intent.getExtras();
        if(extras != null)
            Log.v("WorkerService", extras.toString());

        switch(intent.getAction()) {
        case "com.renvezo.radiobox.WorkerService.ACTION_PING":
            // A missing id extra reads as 0; the handler then looks up row 0 and stops if load
            // returns null.
            pingStation(intent.getIntExtra("com.renvezo.radiobox.WorkerService.KEY_STATION_ID", 0));
            break;
        case "com.renvezo.radiobox.WorkerService.ACTION_UPDATE_STATION":
            updateStation(intent.getIntExtra("com.renvezo.radiobox.WorkerService.KEY_STATION_ID", 0));
            break;
        case "com.renvezo.radiobox.WorkerService.ACTION_UPDATE_RANK":
            updateRanks(intent.getIntExtra("com.renvezo.radiobox.WorkerService.KEY_COUNTRY_ID", 0));
            break;
        case "com.renvezo.radiobox.WorkerService.ACTION_UPDATE_LIST":
            loadStations(intent.getIntExtra("com.renvezo.radiobox.WorkerService.KEY_COUNTRY_ID", 0));
            break;
        case "com.renvezo.radiobox.WorkerService.ACTION_UPDATE_DISCOVERY":
            loadCountries();
            break;
        case "com.renvezo.radiobox.WorkerService.ACTION_TOGGLE_STARRED":
            int stationId = intent.getIntExtra("com.renvezo.radiobox.WorkerService.KEY_STATION_ID", 0);
            // Reads the current row, flips starred in memory and writes it back, so two toggles
            // queued for the same station cancel out because the intents run in order.
            Station station = DbContract.getDatabase().load(
                    DbContract.buildUri("station", stationId), Station.class, this);

            if(station != null) {
                station.starred = !station.starred;
                // The values are built from the station with only the starred column named, and
                // the update targets that station's own row.
                getContentResolver().update(
                        DbContract.buildUri("station", station._id),
                        DbContract.getDatabase().toContentValues(station, null, Collections.singletonList("starred")), null, null);
            }
            break;
        case "com.renvezo.radiobox.WorkerService.ACTION_GCM_REGISTRATION":
            registerGcm();
            break;
        case "com.renvezo.radiobox.WorkerService.ACTION_LOAD_FULL":
            // State 2 is set before any network work; a failed country download sets state 1 and
            // ends the job without detecting a country or loading stations.
            application.setInitState(2);
            Bundle b = loadCountries();
            if(b == null) {
                application.setInitState(1);
                break;
            }
            int countryId = application.getCountryId();
            // A stored id of 0 or less means no country is known yet, so detection runs; a failed
            // detection stores 0, and the next full load tries detection again.
            if(countryId <= 0) {
                countryId = detectCountryId();
                application.setCountryId(countryId);
            }
            if(countryId <= 0) {
                // No station list can be fetched without a country, so the state goes straight to
                // ready.
                application.setInitState(Application.INIT_STATE_READY);
            } else {
                // loadStations sets the init state itself on every path.
                b = loadStations(countryId);
            }
            break;
        }
    }

    /**
     * Fetches the country codes, inserts one country row per code, may queue GCM registration, and
     * passes the parsed Bundle to the Application. Returns that Bundle, or null when the request
     * fails or the parser yields null.
     */
    private Bundle loadCountries() {
        Bundle result = null;
        BaseParser parser = new DiscoveryParser();
        try {
            result = (Bundle)request(new URL(application.getStationsListUrl()), null, parser, false);
            if(result != null) {
                String[] countries = result.getStringArray("countries");
                if(countries != null) {
                    ArrayList<ContentProviderOperation> batch = new ArrayList<>(countries.length);
                    Uri uri = DbContract.buildUri("country");
                    List<String> idColumn = Collections.singletonList(BaseColumns._ID);
                    ContentValues values;
                    // One Country object is reused for every code; each pass turns it into fresh
                    // values and withValues copies them into the builder, so changing iso2Code on
                    // the next pass does not alter earlier operations.
                    Country country = new Country();
                    for (String code : countries) {
                        country.iso2Code = code;
                        // The _id column is passed as the second argument, keeping it out of the
                        // inserted values.
                        values = DbContract.getDatabase().toContentValues(country, idColumn, null);
                        batch.add(ContentProviderOperation.newInsert(uri)
                                .withValues(values)
                                .build());
                    }
                    // All inserts go in one batch, and observers are notified once afterwards
                    // instead of once per row.
                    getContentResolver().applyBatch("com.yen.radio.ContentProvider", batch);
                    getContentResolver().notifyChange(DbContract.buildUri("country"), null);
                }
                // A renew flag only leads to registration when a token is already held; the queued
                // intent runs after this job finishes.
                if(result.getBoolean("renew") && application.hasToken()) {
                    startGcmRegistration(this);
                }
                application.applyDiscovery(result);
            }
        } catch (NetworkErrorException | MalformedURLException e) {
            Log.w("WorkerService", e);
        } catch (RemoteException | OperationApplicationException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Returns Bundle.EMPTY when the list is still fresh (no request is made) or when it was
     * stored, and null on any failure. The init state is set to 3 on the fresh path, to 1 for an
     * unknown country, and otherwise in the finally block.
     */
    private Bundle loadStations(int countryId) {
        Bundle result = null;
        Country country = DbContract.getDatabase().load(
                DbContract.buildUri("country", countryId), Country.class, this);
        if(country == null) {
            application.setInitState(1);
            return result;
        }
        // A fresh list returns before the try block, so the finally block does not run on this
        // path.
        if(!country.isListOutdated()) {
            application.setInitState(Application.INIT_STATE_READY);
            return Bundle.EMPTY;
        }
        application.setInitState(2);
        boolean ok = false;
        try {
            StationsParser parser = new StationsParser();
            // Country ids are loaded into the parser before the request, so they are in place when
            // parse runs on the response.
            parser.loadCountryIds(this);
            result = (Bundle)request(new URL(application.getCountryUrl(country.iso2Code)), null, parser, false);
            if(result != null) {
                Collection<Station> collection = parser.getStations();
                if(!collection.isEmpty()) {
                    ContentValues values;
                    ArrayList<ContentProviderOperation> batch = new ArrayList<>();
                    for (Station station : collection) {
                        // Stations the parser reports as available are inserted or updated,
                        // matched on Station.detailFields; the rest are deleted by id.
                        if(station.isAvailable()) {
                            values = DbContract.getDatabase().toContentValues(station, null, null);
                            ContentOperations.addInsertOrUpdate(batch,
                                    DbContract.buildUri("station"),
                                    values, Station.detailFields);
                        } else {
                            batch.add(ContentProviderOperation
                                    .newDelete(DbContract.buildUri("station", station._id))
                                    .build());
                        }
                    }
                    // The country's listUpdateTime is stamped as the last operation of the same
                    // batch, after the station changes.
                    batch.add(ContentProviderOperation
                            .newUpdate(DbContract.buildUri("country", countryId))
                            .withValue("listUpdateTime", System.currentTimeMillis())
                            .build());
                    Log.v("WorkerService", "Start inserting");
                    getContentResolver().applyBatch("com.yen.radio.ContentProvider", batch);
                    getContentResolver().notifyChange(DbContract.buildUri("station"), null);
                    Log.v("WorkerService", "Done inserting");
                    // ok is set before the return so the finally block records success; a null
                    // result or an empty station collection leaves ok false and the method returns
                    // null.
                    ok = true;
                    return Bundle.EMPTY;
                }
            }
        } catch (NetworkErrorException | MalformedURLException e) {
            Log.w("WorkerService", e);
        } catch (RemoteException | OperationApplicationException e) {
            throw new RuntimeException(e);
        } finally {
            // Runs on the successful return and before a wrapped provider exception propagates, so
            // a failure always ends in state 1.
            application.setInitState(ok ? 3 : 1);
        }
        return null;
    }

    /**
     * Refreshes the ranking columns of one country's stations when isRankOutdated says so. Returns
     * Bundle.EMPTY when ranks are fresh or were stored, and null for an unknown country, a failed
     * request or an empty response.
     */
    private Bundle updateRanks(int countryId) {
        Bundle result = null;
        Country country = DbContract.getDatabase().load(
                DbContract.buildUri("country", countryId), Country.class, this);
        if(country == null)
            return result;
        if(!country.isRankOutdated())
            return Bundle.EMPTY;
        try {
            StationsParser parser = new StationsParser();
            result = (Bundle)request(new URL(application.getUpdateUrl(
                    country.iso2Code, country.rankTimeStamp)), null, parser, false);
            if(result != null) {
                Collection<Station> collection = parser.getStations();
                if(!collection.isEmpty()) {
                    Uri uri = DbContract.buildUri("station");
                    ArrayList<ContentProviderOperation> batch = new ArrayList<>();
                    // The first operation overwrites the sort fields of every station in the
                    // country with the values of a new Station. The per-station updates that
                    // follow then restore values only for stations in the response. The order
                    // matters: placing the reset last would wipe the fresh ranks.
                    Station station = new Station();
                    ContentValues values = DbContract.getDatabase().toContentValues(station, null, Station.sortFields);
                    batch.add(ContentProviderOperation.newUpdate(uri)
                            .withSelection("countryId = " + countryId, null)
                            .withValues(values)
                            .build());
                    for (Station station1 : collection) {
                        values = DbContract.getDatabase().toContentValues(station1, null, Station.sortFields);
                        batch.add(ContentProviderOperation.newUpdate(DbContract.buildUri("station", station1._id))
                                .withValues(values)
                                .build());
                    }
                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newUpdate(DbContract.buildUri("country", countryId))
                            .withValue("rankUpdateTime", System.currentTimeMillis());
                    // rankTimeStamp is replaced only when the response carries a timeStamp, so a
                    // missing one keeps the previous value for the next request.
                    if (result.containsKey("timeStamp")) {
                        builder.withValue("rankTimeStamp", result.getLong("timeStamp"));
                    }
                    batch.add(builder.build());
                    getContentResolver().applyBatch("com.yen.radio.ContentProvider", batch);
                    getContentResolver().notifyChange(uri, null);
                    result = Bundle.EMPTY;
                } else {
                    // A response with no stations counts as a failure, and nothing is written.
                    result = null;
                }
            }
        } catch (NetworkErrorException | MalformedURLException e) {
            Log.w("WorkerService", e);
        } catch (RemoteException | OperationApplicationException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Re-fetches one saved station and applies the response. Returns Bundle.EMPTY when rows were
     * written, and null for an unknown station, a failed request or an empty response.
     */
    private Bundle updateStation(int stationId) {
        Bundle result = null;
        Station savedStation = DbContract.getDatabase().load(
                DbContract.buildUri("station", stationId), Station.class, this);
        if(savedStation == null)
            return result;
        try {
            StationsParser parser = new StationsParser();
            result = (Bundle)request(new URL(application.getStationInfoUrl(savedStation)), null, parser, false);
            if(result != null) {
                Collection<Station> collection = parser.getStations();
                if(!collection.isEmpty()) {
                    Uri uri = DbContract.buildUri("station");
                    ArrayList<ContentProviderOperation> batch = new ArrayList<>();
                    // rank and listeners of the requested station are zeroed first. If the
                    // response omits that station it keeps the zeros; otherwise the later
                    // insert-or-update in the same batch overwrites them.
                    batch.add(ContentProviderOperation.newUpdate(uri)
                            .withValue("rank", 0)
                            .withValue("listeners", 0)
                            .withSelection("_id = " + stationId, null)
                            .build());
                    ContentValues values;
                    for (Station station : collection) {
                        if(station.isAvailable()) {
                            values = DbContract.getDatabase().toContentValues(station, null, null);
                            // Matching here uses Station.filterFields, whereas loadStations uses
                            // Station.detailFields.
                            ContentOperations.addInsertOrUpdate(batch, uri, values, Station.filterFields);
                        } else {
                            batch.add(ContentProviderOperation.newDelete(
                                    DbContract.buildUri("station", station._id)).build());
                        }
                    }
                    getContentResolver().applyBatch("com.yen.radio.ContentProvider", batch);
                    getContentResolver().notifyChange(uri, null);
                    result = Bundle.EMPTY;
                } else {
                    result = null;
                }
            }
        } catch (NetworkErrorException | MalformedURLException e) {
            Log.w("WorkerService", e);
        } catch (RemoteException | OperationApplicationException e) {
            throw new RuntimeException(e);
        }

        return result;
    }

    /**
     * Records a listen screen view with the analytics tracker, then sends a ping for the saved
     * station. The response body is not read, and the method always returns null.
     */
    private Bundle pingStation(int stationId) {
        Station savedStation = DbContract.getDatabase().load(
                DbContract.buildUri("station", stationId), Station.class, this);
        if(savedStation != null) {
            Tracker tracker = application.getTracker();
            tracker.setScreenName("listen");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
            try {
                // Without a parser, request disables input and returns null on status 200 or 202.
                request(new URL(application.getPingUrl(savedStation)), null, null, false);
            } catch (NetworkErrorException | MalformedURLException e) {
                Log.w("WorkerService", e);
            }
        }
        return null;
    }

    /**
     * Gets a GCM token, posts it with device details to the server, and stores the token the
     * server returns. Returns the parsed Bundle, or null on any failure.
     */
    private Bundle registerGcm() {
        // The token is cleared first, so any failure below leaves the app with no token rather
        // than a stale one.
        application.setToken(null);
        Bundle result = null;
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM");

            String android_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String language = Locale.getDefault().getLanguage();
            Log.v("WorkerService", "GCM Registration: androidId " + android_id);

            // Each value is URL-encoded into a form body; after encoding the string is ASCII, so
            // getBytes yields one byte per character.
            String params = "gcmid=" + URLEncoder.encode(token, "UTF-8")
                    + "&deviceId=" + URLEncoder.encode(android_id, "UTF-8")
                    + "&language=" + URLEncoder.encode(language, "UTF-8")
                    + "&platform=android"
                    + "&sdk=" + Build.VERSION.SDK_INT
                    + "&app=" + "6";

            BaseParser parser = new UpdateGcmParser();
            // Passing a body makes request write it with fixed-length streaming, which
            // HttpURLConnection sends as a POST.
            result = (Bundle)request(new URL(application.getGcmUpdateUrl()),
                    params.getBytes(), parser, false);
            if(result != null) {
                token = result.getString("token");
                // A null or empty token in the response is treated as failure and the method
                // returns null.
                if(!TextUtils.isEmpty(token)) {
                    Log.v("WorkerService", "RadioBox Token received");
                    application.setToken(token);
                } else {
                    result = null;
                }
            }
        } catch (IOException | NetworkErrorException e) {
            Log.w("WorkerService", e);
        }
        return result;
    }

    /**
     * Finds the user's country code and maps it to a country row id, returning 0 when no code is
     * found or no row matches. Each lookup below runs only while the code is still empty, and its
     * failures are logged so the next source is tried.
     */
    private int detectCountryId() {
        String code = null;
        if(TextUtils.isEmpty(code)) {
            try {
                String spec = "http://radio.example/json/ip";
                code = (String)request(new URL(spec), null, new GeoIpParser(), false);
                Log.v("WorkerService", spec + ": " + code);
            } catch (NetworkErrorException | MalformedURLException e) {
                Log.w("WorkerService", e);
            }
        }
        if(TextUtils.isEmpty(code)) {
            try {
                String spec = "http://ip-api.com/json";
                code = (String)request(new URL(spec), null, new GeoIpParser(), false);
                Log.v("WorkerService", spec + ": " + code);
            } catch (NetworkErrorException | MalformedURLException e) {
                Log.w("WorkerService", e);
            }
        }
        if(TextUtils.isEmpty(code)) {
            try {
                String spec = "http://freegeoip.net/json/";
                code = (String)request(new URL(spec), null, new GeoIpParser(), false);
                Log.v("WorkerService", spec + ": " + code);
            } catch (NetworkErrorException | MalformedURLException e) {
                Log.w("WorkerService", e);
            }
        }
        // This source is read with GeoIpParser2L instead of GeoIpParser.
        if(TextUtils.isEmpty(code)) {
            try {
                String spec = "http://geoip.nekudo.com/api/";
                code = (String)request(new URL(spec), null, new GeoIpParser2L(), false);
                Log.v("WorkerService", spec + ": " + code);
            } catch (NetworkErrorException | MalformedURLException e) {
                Log.w("WorkerService", e);
            }
        }
        if(TextUtils.isEmpty(code)) {
            // Falls back to the device locale, accepting only a two-letter country, lowercased;
            // for example "DE" becomes "de".
            String country = getResources().getConfiguration().locale.getCountry();
            if(!TextUtils.isEmpty(country) && country.length() == 2) {
                code = country.toLowerCase();
            }
            Log.v("WorkerService", "locale.getCountry(): " + code);
        }
        if(TextUtils.isEmpty(code))
            return 0;
        // The code "gb" is rewritten to "uk" before the table lookup.
        if("gb".equals(code)) {
            code = "uk";
        }
        Uri uri = DbContract.buildUri("country");
        // Returns the _id of the first country row whose iso2Code equals the code, or 0 when none
        // does; the cursor is closed on both paths.
        Cursor c = getContentResolver().query(uri, new String[] {BaseColumns._ID},
                "iso2Code = ?", new String[] {code}, null);
        try {
            if(c.moveToFirst())
                return c.getInt(0);
            return 0;
        } finally {
            c.close();
        }
    }

    /**
     * Opens an HTTP connection, optionally writes a body, and on status 200 or 202 parses the JSON
     * response with the given parser, returning whatever parse returns. Every other outcome ends
     * in showError followed by a NetworkErrorException. repeat is false on the first attempt and
     * true on the single retry.
     */
    private Object request(URL url, byte[] bytes, BaseParser parser, boolean repeat)
            throws NetworkErrorException {
        HttpURLConnection urlConnection = null;
        try {
            Log.v("WorkerService", "Loading: " + url.toString());
            urlConnection = (HttpURLConnection) url.openConnection();
            // Connect timeout of 10 s and read timeout of 20 s.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(20000);
            // Redirects are not followed, so a 3xx status is reported through the error path.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setUseCaches(false);
            // With no parser the response body is never read.
            if(parser == null) {
                urlConnection.setDoInput(false);
            }
            if(bytes != null) {
                urlConnection.setDoOutput(true);
                urlConnection.setFixedLengthStreamingMode(bytes.length);
                urlConnection.getOutputStream().write(bytes);
            }
            int responseCode;
            try {
                responseCode = urlConnection.getResponseCode();
            } catch (IOException | NumberFormatException ex) {
                // retry once, a second failure is passed on
                if (repeat)
                    throw ex;
                Log.d("WorkerService", "Connection lost. Try reconnect ...");
                // The retry opens a new connection; this one is still disconnected in the finally
                // block once the retry returns. A second IOException reaches the outer catch,
                // while a second NumberFormatException is not caught here and propagates
                // unchecked.
                return request(url, bytes, parser, true);
            }
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == 202/*Accepted*/) {
                if(parser == null)
                    return null;
                JsonReader reader = null;
                try {
                    // The reader is closed in the finally block even when parse throws, and
                    // closing it also closes the connection's input stream.
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
                    Log.v("WorkerService", "Encoding: " + url.toString());
                    return parser.parse(reader);
                } finally {
                    if (reader != null)
                        reader.close();
                }
            }
            // The message combines status code and text, for example "404 Not Found".
            String error = responseCode + " " + urlConnection.getResponseMessage();
            showError(error);
            throw new NetworkErrorException(error);
        } catch (IOException e) {
            // Also reached by I/O failures while writing the body or reading the response.
            showError(e.getMessage());
            throw new NetworkErrorException(e.getMessage(), e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Logs the text and starts a ToastThread with it; any exception from creating or starting the
     * thread is only logged, so showError never replaces the NetworkErrorException that request
     * throws next.
     */
    private void showError(String text) {
        Log.i("WorkerService", "Error: " + text);
        try {
            ToastThread thread = new ToastThread(this, text);
            thread.start();
        } catch (Exception e) {
            Log.w("WorkerService", e);
        }
    }
}
