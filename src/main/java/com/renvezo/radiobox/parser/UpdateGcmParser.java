/*
 * Reads a JSON object and returns a Bundle holding its token string, or null when reading fails;
 * every other name is logged and skipped.
 */
package com.renvezo.radiobox.parser;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public final class UpdateGcmParser extends BaseParser {

    @Override
    public final Object parse(com.renvezo.radiobox.json.JsonInput reader) {
        return parseUpdate(reader);
    }

    private static Bundle parseUpdate(com.renvezo.radiobox.json.JsonInput reader) {
        Bundle discovery = null;
        try {
            discovery = new Bundle();
            reader.beginObject();
            while (reader.hasNext()) {
                final String name = reader.nextName();
                switch (name) {
                    case "token":
                        // A missing token leaves the Bundle empty rather than null, so callers
                        // must check for the key.
                        discovery.putString(name, reader.nextString());
                        break;
                    default:
                        Log.w("UpdateGcmParser", "Unsupported tag: " + name);
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        } catch (IOException ex) {
            Log.w("UpdateGcmParser", ex);
            discovery = null;
        }

        return discovery;
    }

}
