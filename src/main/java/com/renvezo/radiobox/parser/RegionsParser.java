/*
 * Reads one JSON object whose "country", "regions" and "cities" members may come in any order; any
 * other member is skipped whole. Country fields go into the returned Bundle, while regions and
 * cities are appended to the public lists, which the caller reads after parse. The lists are never
 * cleared, so parsing twice with one instance accumulates entries.
 */
package com.renvezo.radiobox.parser;

import android.os.Bundle;
import android.util.Log;

import com.renvezo.radiobox.json.JsonInput;
import com.renvezo.radiobox.model.City;
import com.renvezo.radiobox.model.Region;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a country's regions and cities; the returned Bundle holds the country's localized "name"
 * and "continentId", or is null when the document cannot be read.
 */
public final class RegionsParser extends BaseParser {
    /**
     * Filled as a side effect of parse, in document order.
     */
    public final List<Region> regions = new ArrayList<>();
    public final List<City> cities = new ArrayList<>();

    @Override
    public Object parse(JsonInput reader) {
        try {
            Bundle country = new Bundle();
            reader.beginObject();
            while (reader.hasNext()) {
                // Member names must match exactly, case included; anything else falls to the
                // default branch.
                switch (reader.nextName()) {
                    case "country":
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String name = reader.nextName();
                            // Only these two country members are kept. A missing one is simply
                            // absent from the Bundle, and getInt on a missing continentId gives 0.
                            if (name.equals("name"))
                                country.putString(name, reader.nextString());
                            else if (name.equals("continentId"))
                                country.putInt(name, reader.nextInt());
                            else
                                reader.skipValue();
                        }
                        reader.endObject();
                        break;
                    case "regions":
                        reader.beginArray();
                        while (reader.hasNext()) {
                            Region region = new Region();
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String name = reader.nextName();
                                if (name.equals("id"))
                                    region._id = reader.nextInt();
                                else if (name.equals("name"))
                                    region.name = reader.nextString();
                                else
                                    reader.skipValue();
                            }
                            reader.endObject();
                            // A region is added even when it has no id or name, leaving _id at 0
                            // and name null.
                            regions.add(region);
                        }
                        reader.endArray();
                        break;
                    case "cities":
                        reader.beginArray();
                        while (reader.hasNext()) {
                            City city = new City();
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String name = reader.nextName();
                                // regionId links the city to a region's _id; countryId is never
                                // set here.
                                if (name.equals("id"))
                                    city._id = reader.nextInt();
                                else if (name.equals("regionId"))
                                    city.regionId = reader.nextInt();
                                else if (name.equals("name"))
                                    city.name = reader.nextString();
                                else
                                    reader.skipValue();
                            }
                            reader.endObject();
                            cities.add(city);
                        }
                        reader.endArray();
                        break;
                    default:
                        // Skips an unknown member's whole value, nested objects included.
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            return country;
        } catch (IOException | IllegalStateException ex) {
            // A malformed or mistyped token aborts the whole read and drops the Bundle, but
            // entries already added to regions and cities stay in the lists.
            Log.w("RegionsParser", ex);
            return null;
        }
    }
}
