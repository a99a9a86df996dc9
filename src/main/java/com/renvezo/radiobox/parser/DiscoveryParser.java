/*
 * Reads one JSON object into a Bundle whose keys reuse the JSON names: timeStamp as a long,
 * countries as a string array, cdn, api and trackServer as strings, and renew as a boolean. parse
 * only delegates to the static helper. An IOException anywhere in the read turns the result into
 * null, so callers get either the whole Bundle or nothing.
 */
package com.renvezo.radiobox.parser;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public final class DiscoveryParser extends BaseParser {

    @Override
    public final Object parse(com.renvezo.radiobox.json.JsonInput reader) {
        return parseDiscovery(reader);
    }

    private static Bundle parseDiscovery(com.renvezo.radiobox.json.JsonInput reader) {
        Bundle discovery = null;
        try {
            discovery = new Bundle();
            reader.beginObject();
            while (reader.hasNext()) {
                final String name = reader.nextName();
                switch (name) {
                    case "timeStamp":
                        discovery.putLong(name, reader.nextLong());
                        break;
                    case "countries":
                        discovery.putStringArray(name, readStringArray(reader));
                        break;
                    case "cdn":
                    case "api":
                    case "trackServer":
                        discovery.putString(name, reader.nextString());
                        break;
                    case "renew":
                        discovery.putBoolean(name, reader.nextBoolean());
                        break;
                    // Unknown names are logged and their values skipped so that later names are
                    // still read.
                    default:
                        Log.w("DiscoveryParser", "Unsupported tag: " + name);
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        } catch (IOException ex) {
            Log.w("DiscoveryParser", ex);
            discovery = null;
        }

        return discovery;
    }
}
