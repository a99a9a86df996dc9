/*
 * Runs queued jobs, each described by an Intent: the action picks the handler in handleIntent, and
 * the extras carry its arguments. The static factory methods build these Intents. The
 * station-alias, region and pair jobs fetch JSON with OkHttp through get, hand it to a parser, and
 * write the results as one batch to the app's content provider. The GCM and station-update actions
 * go to WorkerService. Failures are logged and not retried here, but loadRegions and pair still
 * record their outcome in Application.
 */
package com.renvezo.radiobox;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renvezo.db.ContentOperations;
import com.renvezo.radiobox.json.JsonReader;
import com.renvezo.radiobox.model.City;
import com.renvezo.radiobox.model.Country;
import com.renvezo.radiobox.model.Region;
import com.renvezo.radiobox.model.Station;
import com.renvezo.radiobox.parser.BaseParser;
import com.renvezo.radiobox.parser.PairParser;
import com.renvezo.radiobox.parser.RegionsParser;
import com.renvezo.radiobox.parser.StationsParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The work that JobService and WorkService queue. Each job that WorkerService already does is
 * handed to WorkerService's own request, parse and store path.
 */
final class JobWorker {
    private static final String ACTION_GCM_REGISTRATION = "com.renvezo.radiobox.WorkerService.ACTION_GCM_REGISTRATION";
    private static final String ACTION_UPDATE_STATION = "com.renvezo.radiobox.WorkerService.ACTION_UPDATE_STATION";
    private static final String ACTION_ALIAS = "com.renvezo.radiobox.Worker.ACTION_ALIAS";
    private static final String KEY_STATION_ID = "com.renvezo.radiobox.WorkerService.KEY_STATION_ID";
    private static final String KEY_COUNTRY = "com.renvezo.radiobox.Worker.KEY_COUNTRY";
    private static final String KEY_ALIAS = "com.renvezo.radiobox.Worker.KEY_ALIAS";
    private static final String ACTION_REGIONS = "com.renvezo.radiobox.Worker.ACTION_REGIONS";
    private static final String ACTION_PAIR = "com.renvezo.radiobox.Worker.ACTION_PAIR";
    private static final String KEY_PAIR_CODE = "com.renvezo.radiobox.Worker.KEY_PAIR_CODE";
    private static final String KEY_COUNTRY_ID = "com.renvezo.radiobox.Worker.KEY_COUNTRY_ID";

    private final Context context;
    private final Application app;
    /**
     * One client per worker, reused by every get call.
     */
    private final OkHttpClient client = new OkHttpClient();

    JobWorker(Context context) {
        this.context = context;
        // The application object, whose setters and URL getters the jobs use.
        this.app = (Application) context.getApplicationContext();
    }

    /**
     * Downloads the country's regions and cities.
     */
    static Intent createIntent(int countryId) {
        // Same intent as getRegionsIntent.
        return getRegionsIntent(countryId);
    }

    /**
     * Refreshes the stored station from the server.
     */
    static Intent stationIntent(int stationId) {
        return new Intent(ACTION_UPDATE_STATION).putExtra(KEY_STATION_ID, stationId);
    }

    /**
     * Loads the station with the alias in the country from the server and stores it.
     */
    static Intent aliasIntent(String country, String alias) {
        return new Intent(ACTION_ALIAS).putExtra(KEY_COUNTRY, country).putExtra(KEY_ALIAS, alias);
    }

    static Intent getRegionsIntent(int countryId) {
        return new Intent(ACTION_REGIONS).putExtra(KEY_COUNTRY_ID, countryId);
    }

    /**
     * A new push token: registers it with the server.
     */
    static Intent createIntent() {
        return new Intent(ACTION_GCM_REGISTRATION);
    }

    void handleIntent(Intent intent) {
        Log.v("JobWorker", "handleIntent: " + intent.getAction());
        // String.valueOf turns a null action into "null", so the switch does not throw; unknown
        // actions match no case and are ignored.
        switch (String.valueOf(intent.getAction())) {
            case ACTION_GCM_REGISTRATION:
                WorkerService.startGcmRegistration(context);
                break;
            case ACTION_UPDATE_STATION:
                // A missing station id reaches WorkerService as 0.
                WorkerService.startUpdateStation(context, intent.getIntExtra(KEY_STATION_ID, 0));
                break;
            case ACTION_ALIAS:
                loadStation(intent.getStringExtra(KEY_COUNTRY), intent.getStringExtra(KEY_ALIAS));
                break;
            case ACTION_REGIONS:
                loadRegions(intent.getIntExtra(KEY_COUNTRY_ID, 0));
                break;
            case ACTION_PAIR:
                pair(intent.getIntExtra(KEY_PAIR_CODE, 0));
                break;
        }
    }

    private void loadStation(String country, String alias) {
        // A station holding only country and alias, which is all that getStationInfoUrl is given
        // here.
        Station wanted = new Station();
        wanted.country = country;
        wanted.alias = alias;
        try {
            StationsParser parser = new StationsParser();
            // Must run before get, which parses the answer with this parser.
            parser.loadCountryIds(context);
            // A null parse result ends the job with nothing written.
            if (get(app.getStationInfoUrl(wanted), parser) == null)
                return;
            ArrayList<ContentProviderOperation> batch = new ArrayList<>();
            // Each station is inserted when new; an existing row is updated but keeps its starred
            // value.
            for (Station station : parser.getStations())
                ContentOperations.addInsertOrUpdate(batch, DbContract.buildUri("station"),
                        DbContract.getDatabase().toContentValues(station, null, null),
                        Collections.singletonList("starred"));
            // The whole batch goes to the app's provider authority in one applyBatch call.
            context.getContentResolver().applyBatch("com.yen.radio.ContentProvider", batch);
        } catch (IOException | RemoteException | OperationApplicationException e) {
            Log.w("JobWorker", e);
        }
    }

    /**
     * Stores the country's regions, cities, localized name and continent; the init state goes 2,
     * then 3, or 1 when the download fails.
     */
    private void loadRegions(int countryId) {
        // When the country row is not stored yet, the job ends here and the init state stays as it
        // was.
        Country country = DbContract.getDatabase().load(DbContract.buildUri("country", countryId), Country.class, context);
        if (country == null)
            return;
        // 2 marks the download as running; the finally block always replaces it.
        app.setInitState(2);
        boolean ok = false;
        try {
            RegionsParser parser = new RegionsParser();
            Bundle result = (Bundle) get(app.getRegionsUrl(country.iso2Code), parser);
            if (result != null) {
                ContentOperations database = DbContract.getDatabase();
                ArrayList<ContentProviderOperation> batch = new ArrayList<>();
                for (Region region : parser.regions) {
                    // Each region and each city is tagged with the requested country before it is
                    // stored.
                    region.countryId = countryId;
                    ContentOperations.addInsertOrUpdate(batch, DbContract.buildUri("region"),
                            database.toContentValues(region, null, null), Collections.emptyList());
                }
                for (City city : parser.cities) {
                    city.countryId = countryId;
                    ContentOperations.addInsertOrUpdate(batch, DbContract.buildUri("city"),
                            database.toContentValues(city, null, null), Collections.emptyList());
                }
                // The country row takes the localized name and continent from the parse result,
                // plus the list sizes, e.g. 12 regions and 340 cities.
                batch.add(ContentProviderOperation.newUpdate(DbContract.buildUri("country", countryId))
                        .withValue("nameLocalized", result.getString("name"))
                        .withValue("continentId", result.getInt("continentId"))
                        .withValue("regions", parser.regions.size())
                        .withValue("cities", parser.cities.size())
                        .build());
                context.getContentResolver().applyBatch("com.yen.radio.ContentProvider", batch);
                // Set only after applyBatch returns, so a failed batch or a null result gives
                // state 1.
                ok = true;
            }
        } catch (IOException | RemoteException | OperationApplicationException e) {
            Log.w("JobWorker", e);
        } finally {
            // Example: a 500 answer makes get throw, the exception is logged, and the state
            // becomes 1.
            app.setInitState(ok ? 3 : 1);
        }
    }

    /**
     * Sends the code to the server, stores whether it paired the app, and answers with the
     * ACTION_PAIR local broadcast.
     */
    private void pair(int code) {
        boolean paired = false;
        try {
            Bundle result = (Bundle) get(app.getPairUrl(code), new PairParser());
            // A null result, a false paired flag or an IOException all count as not paired.
            paired = result != null && result.getBoolean("paired");
        } catch (IOException e) {
            Log.w("JobWorker", e);
        }
        // Stored and broadcast on every outcome, so a receiver of ACTION_PAIR always hears back.
        app.setPaired(paired);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_PAIR));
    }

    /**
     * The parser's result for the answer to a GET of the URL.
     */
    private Object get(String url, BaseParser parser) throws IOException {
        // A null URL fails like a network error, so callers need no separate check.
        if (url == null)
            throw new IOException("no API server known yet");
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            // A non-2xx status becomes an IOException carrying the code and message, e.g. "404 Not
            // Found".
            if (!response.isSuccessful())
                throw new IOException(response.code() + " " + response.message());
            // Both the reader and the response close after parsing, even when the parser throws.
            try (JsonReader reader = new JsonReader(response.body().charStream())) {
                return parser.parse(reader);
            }
        }
    }
}
