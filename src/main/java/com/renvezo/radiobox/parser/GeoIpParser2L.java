/*
 * Reads a country code from a nested shape such as {"country": {"code": "XX"}}. parseCountry walks
 * the outer object and hands the country value to parseCountryCode, which walks the inner object.
 * Both return a lower-cased two-letter code or null, and each level catches its own read errors.
 */
package com.renvezo.radiobox.parser;

import android.util.Log;

import java.io.IOException;

final public class GeoIpParser2L extends BaseParser {

    @Override
    public final Object parse(com.renvezo.radiobox.json.JsonInput reader) {
        return parseCountry(reader);
    }

    private static String parseCountry(com.renvezo.radiobox.json.JsonInput reader) {
        String country = null;
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "country":
                        // The country value must be an object. parseCountryCode reads it through
                        // its closing brace, so the outer loop resumes at the next name.
                        country = parseCountryCode(reader);
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        } catch (IOException | IllegalStateException ex) {
            Log.w("GeoIpParser2L", ex);
            // An error in the outer object also discards a code that the inner call already
            // returned.
            country = null;
        }
        return country;
    }

    private static String parseCountryCode(com.renvezo.radiobox.json.JsonInput reader) {
        String countryCode = null;
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "code":
                        final String value = reader.nextString();
                        // Only two-character codes are kept, so "DE" becomes "de" while "DEU" is
                        // dropped.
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
            Log.w("GeoIpParser2L", ex);
            countryCode = null;
        }
        return countryCode;
    }

}
