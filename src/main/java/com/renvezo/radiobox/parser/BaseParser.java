/*
 * Base for the parsers, each of which turns a JSON reader's stream into one result object through
 * parse, plus a shared string-array helper.
 */
package com.renvezo.radiobox.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseParser {

    public abstract Object parse(com.renvezo.radiobox.json.JsonInput reader);

    // Reads a JSON array of strings
    protected static String[] readStringArray(com.renvezo.radiobox.json.JsonInput reader) throws IOException {
        List<String> list = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            list.add(reader.nextString());
        }
        reader.endArray();
        // An empty JSON array yields a zero-length array, not null.
        return list.toArray(new String[list.size()]);
    }
}
