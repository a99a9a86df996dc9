/*
 * Parses a stations payload into Station objects, which accumulate in the parser's own list and
 * are read later through getStations. loadCountryIds should run before parse, because it fills the
 * iso2-code-to-id map used to set each station's countryId. parseStations walks the top-level
 * object, accepting either a stations array or a single station object, and returns a Bundle that
 * holds only the timeStamp. Because the list is a field, stations from repeated parse calls on the
 * same instance pile up.
 */
package com.renvezo.radiobox.parser;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.renvezo.radiobox.DbContract;
import com.renvezo.radiobox.model.Country;
import com.renvezo.radiobox.model.Station;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StationsParser extends BaseParser {

    /**
     * Maps a country's iso2Code to its database _id. It is filled by loadCountryIds and read only
     * in parseStation.
     */
    private final Map<String, Integer> countryIds = new HashMap<>();

    /**
     * Holds every parsed station in input order; getStations returns this list itself, not a copy.
     */
    private final List<Station> stations = new ArrayList<>();

    @Override
    public final Object parse(com.renvezo.radiobox.json.JsonInput reader) {
        return parseStations(reader);
    }

    public final void loadCountryIds(Context context) {
        // Queries every country row, with no selection, through the content resolver.
        Cursor cursor = context.getContentResolver().query(
                DbContract.buildUri("country"),
                DbContract.getColumns(Country.class),
                null, null, null
        );
        try {
            while (cursor.moveToNext()) {
                final Country country = DbContract.readRow(Country.class, cursor);
                // A later row with the same iso2Code overwrites the earlier id.
                countryIds.put(country.iso2Code, country._id);
            }
        } finally {
            // Closed in finally so that the cursor is released even if reading a row throws.
            cursor.close();
        }
    }

    public final Collection<Station> getStations() {
        return stations;
    }

    private Bundle parseStations(com.renvezo.radiobox.json.JsonInput reader) {
        try {
            Bundle stationsResult = new Bundle();
            reader.beginObject();
            while (reader.hasNext()) {
                final String name = reader.nextName();
                switch (name) {
                    case "timeStamp":
                        stationsResult.putLong(name, reader.nextLong());
                        break;
                    case "stations":
                        parseStationList(reader);
                        break;
                    case "station":
                        final Station station = parseStation(reader);
                        stations.add(station);
                        break;
                    default:
                        Log.w("StationsParser", "Unsupported tag: " + name);
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            return stationsResult;
        } catch (IOException | IllegalStateException ex) {
            Log.w("StationsParser", ex);
            return null;
        }
    }

    private boolean parseStationList(com.renvezo.radiobox.json.JsonInput reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            final Station station = parseStation(reader);
            stations.add(station);
        }
        reader.endArray();
        return true;
    }

    private Station parseStation(com.renvezo.radiobox.json.JsonInput reader) throws IOException {
        final Station station = new Station();
        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            switch (name) {
                case "id":
                    station._id = reader.nextInt();
                    break;
                case "title":
                    station.name = reader.nextString();
                    break;
                case "alias":
                    station.alias = reader.nextString();
                    break;
                case "rank":
                    station.rank = reader.nextInt();
                    break;
                case "listeners":
                    station.listeners = reader.nextInt();
                    break;
                case "status":
                    station.status = reader.nextInt();
                    break;
                case "country":
                    station.country = reader.nextString();
                    // The code is stored as given. countryId is set only on an exact match in the
                    // map, so a code that was never loaded leaves that field untouched.
                    if (countryIds.containsKey(station.country))
                        station.countryId = countryIds.get(station.country);
                    break;
                case "genres":
                    final String[] genres = readStringArray(reader);
                    // An empty genres array leaves genres as it was; otherwise ["pop","rock"]
                    // becomes "pop,rock".
                    if (genres.length > 0)
                        station.genres = TextUtils.join(",", genres);
                    break;
                case "description":
                    station.description = reader.nextString();
                    break;
                case "cityId":
                    station.cityId = reader.nextInt();
                    break;
                default:
                    Log.w("StationsParser", "Unsupported station tag: " + name);
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        // Lower-cased text used for station search
        station.searchText = (station.alias + "," + station.name + "," + station.genres).toLowerCase();
        return station;
    }
}
