/*
 * Extracts a two-letter country code from a geo-IP JSON object, accepting either countryCode or
 * country_code as the key, and returns it lower-cased or null.
 */
package com.renvezo.radiobox.parser;

import android.util.Log;

import java.io.IOException;

final public class GeoIpParser extends BaseParser {

    @Override
    public final Object parse(com.renvezo.radiobox.json.JsonInput reader) {
        return parseCountryCode(reader);
    }

    private static String parseCountryCode(com.renvezo.radiobox.json.JsonInput reader) {
        String countryCode = null;
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "countryCode":
                    case "country_code":
                        final String value = reader.nextString();
                        // Values of any other length are ignored: "US" becomes "us", but "USA"
                        // leaves the result unchanged. If both keys appear, the last valid one
                        // wins.
                        if (value.length() == 2)
                            countryCode = value.toLowerCase();
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        } catch (IOException | IllegalStateException ex) {
            Log.w("GeoIpParser", ex);
            countryCode = null;
        }
        return countryCode;
    }
}
