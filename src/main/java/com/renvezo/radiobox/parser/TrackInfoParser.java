/*
 * Turns a now-playing JSON object into a Bundle with stationId as an int, updated as a long and
 * title as a string. parseTrackInfo is public and static, so it can be called without a parser
 * instance. Any read or state error yields null rather than a partial Bundle.
 */
package com.renvezo.radiobox.parser;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

final public class TrackInfoParser extends BaseParser {

    @Override
    public final Object parse(com.renvezo.radiobox.json.JsonInput reader) {
        return parseTrackInfo(reader);
    }

    public static Bundle parseTrackInfo(com.renvezo.radiobox.json.JsonInput reader) {
        try {
            final Bundle trackInfo = new Bundle();
            reader.beginObject();
            while (reader.hasNext()) {
                final String name = reader.nextName();
                switch (name) {
                    case "stationId":
                        // Bundle keys reuse the JSON names, so readers look up stationId, updated
                        // and title.
                        trackInfo.putInt(name, reader.nextInt());
                        break;
                    case "updated":
                        trackInfo.putLong(name, reader.nextLong());
                        break;
                    case "title":
                        trackInfo.putString(name, reader.nextString());
                        break;
                    default:
                        // Unknown names are logged at info level rather than as warnings, and
                        // their values are skipped.
                        Log.i("TrackInfoParser", "Unsupported tag: " + name);
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            return trackInfo;
        } catch (IOException | IllegalStateException ex) {
            Log.w("TrackInfoParser", ex);
            return null;
        }
    }
}
