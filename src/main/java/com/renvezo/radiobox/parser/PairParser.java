/*
 * Reads a one-object pairing reply, keeping only its boolean "paired" and skipping every other
 * member.
 */
package com.renvezo.radiobox.parser;

import android.os.Bundle;
import android.util.Log;

import com.renvezo.radiobox.json.JsonInput;

import java.io.IOException;

/**
 * Reads the server's answer to a pairing code: a Bundle with "paired", or null when unreadable.
 */
public final class PairParser extends BaseParser {
    @Override
    public Object parse(JsonInput reader) {
        try {
            Bundle result = new Bundle();
            reader.beginObject();
            while (reader.hasNext()) {
                if (reader.nextName().equals("paired"))
                    result.putBoolean("paired", reader.nextBoolean());
                else
                    reader.skipValue();
            }
            reader.endObject();
            // A reply without "paired" still returns a Bundle, just without the key, so callers
            // must check for the key, not only for null.
            return result;
        } catch (IOException | IllegalStateException ex) {
            // A failure logs the exception and returns null instead of throwing.
            Log.w("PairParser", ex);
            return null;
        }
    }
}
