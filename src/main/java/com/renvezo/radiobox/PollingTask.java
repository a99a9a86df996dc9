/*
 * Fetches now-playing track info for one station over HTTP on a background thread, then hands the
 * title to the PlayerService on the main thread. It acts only while its station is still the
 * service's current one and the application is active, and it checks this both before starting and
 * when a result arrives. A non-empty result resets the retry count and, if it carries an update
 * time above zero, starts a copy of the service's trackTask. An empty or failed result posts the
 * service's stopRunnable after 20 seconds, up to five times, and after that clears the track info.
 */
package com.renvezo.radiobox;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.renvezo.radiobox.json.JsonReader;
import com.renvezo.radiobox.model.Station;
import com.renvezo.radiobox.parser.TrackInfoParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

final class PollingTask extends ServiceTask {
    final PlayerService service;
    /**
     * Counts consecutive empty or failed polls. It is carried into copies, so the retry limit
     * spans the whole chain of tasks.
     */
    private int pollAttempts = 0;
    private final Station station;
    private long lastUpdated;

    public PollingTask(PlayerService service, Station station, long lastUpdated) {
        super(service);
        this.service = service;
        this.station = station;
        this.lastUpdated = lastUpdated;
    }

    /**
     * Builds a fresh task with the same station, last update time and retry count, so a new poll
     * can run after this one has executed.
     */
    public PollingTask copy() {
        PollingTask pollingTask = new PollingTask(service, station, lastUpdated);
        pollingTask.pollAttempts = pollAttempts;
        return pollingTask;
    }

    private boolean isCurrent() {
        return station._id == service.currentStation._id && service.application.isActive();
    }

    @Override
    protected void onPostExecute(Object value) {
        Bundle result = (Bundle) value;
        super.onPostExecute(result);
        if (isCurrent()) {
            if (result != null && !result.isEmpty()) {
                pollAttempts = 0;
                // A result for another station id is dropped, although the retry count above has
                // already been reset.
                if (result.getInt("stationId") == station._id) {
                    String title = result.getString("title");
                    service.setTrackInfo(station._id, title);
                    // The server's update time is kept and passed to getTrackUrl on the next
                    // request; when it is zero or less, no follow-up task is started.
                    lastUpdated = result.getLong("updated");
                    if (lastUpdated > 0) {
                        service.trackTask = service.trackTask.copy();
                        service.trackTask.start();
                    }
                }
            } else {
                // Post-increment: attempts 0 through 4 schedule a retry, so there are five
                // retries, and the sixth empty result clears the title.
                if (pollAttempts++ < 5) {
                    service.stopHandler.postDelayed(service.stopRunnable, 20000);
                } else {
                    service.setTrackInfo(station._id, null);
                }
            }
        }
    }

    @Override
    protected Bundle doInBackground(Object... urls) {
        URL url = (URL) urls[0];
        Log.v("PlayerService", "PollingTask.doInBackground: " + url.toString());

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            // A read may wait 5 * 60000 ms, five minutes, far longer than the 10 s connect limit.
            urlConnection.setReadTimeout(5 * 60000);
            // Redirects are not followed, so a 3xx reply fails the HTTP_OK check below and yields
            // an empty bundle.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setUseCaches(false);

            int responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.w("PlayerService", responseCode + " " +
                        urlConnection.getResponseMessage());
                // Bundle.EMPTY, like the null returned after an exception, counts as a failed poll
                // in onPostExecute.
                return Bundle.EMPTY;
            }

            InputStream in = urlConnection.getInputStream();
            in = new BufferedInputStream(in);

            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            try {
                return new TrackInfoParser().parseTrackInfo(reader);
            } finally {
                reader.close();
            }

        } catch (IOException e) {
            Log.v("PlayerService", "PollingTask.doInBackground: IOException");
            Log.w("PlayerService", e);
        } catch (NumberFormatException e) {
            Log.v("PlayerService", "PollingTask.doInBackground: NumberFormatException");
            Log.w("PlayerService", e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Reached only after an IOException or NumberFormatException has been logged.
        return null;
    }

    public AsyncTask start() {
        // Returns null without running when the station is no longer current or the URL is
        // malformed.
        if (isCurrent()) {
            try {
                URL url = new URL(service.application.getTrackUrl(station, lastUpdated));
                return executeTask(url);
            } catch (MalformedURLException e) {
                Log.w("PlayerService", e);
            }
        }
        return null;
    }
}
