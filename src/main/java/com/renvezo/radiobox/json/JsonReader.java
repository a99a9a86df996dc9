/*
 * Implements JsonInput by forwarding each call unchanged to android.util.JsonReader, which reads
 * the text from the given Reader as tokens are requested. Malformed text fails with an
 * IOException, and a call that does not match the next token fails with an IllegalStateException,
 * which is why the parsers catch both.
 */
package com.renvezo.radiobox.json;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/**
 * {@link JsonInput} over the framework's streaming reader.
 */
public final class JsonReader implements JsonInput, Closeable {
    private final android.util.JsonReader reader;

    public JsonReader(Reader in) {
        // The framework reader is strict by default, so lenient JSON is rejected.
        reader = new android.util.JsonReader(in);
    }

    @Override
    public void beginArray() throws IOException {
        reader.beginArray();
    }

    @Override
    public void endArray() throws IOException {
        reader.endArray();
    }

    @Override
    public void beginObject() throws IOException {
        reader.beginObject();
    }

    @Override
    public void endObject() throws IOException {
        reader.endObject();
    }

    @Override
    public boolean hasNext() throws IOException {
        return reader.hasNext();
    }

    @Override
    public String nextName() throws IOException {
        return reader.nextName();
    }

    @Override
    public String nextString() throws IOException {
        return reader.nextString();
    }

    @Override
    public boolean nextBoolean() throws IOException {
        return reader.nextBoolean();
    }

    @Override
    public long nextLong() throws IOException {
        return reader.nextLong();
    }

    @Override
    public int nextInt() throws IOException {
        return reader.nextInt();
    }

    @Override
    public void skipValue() throws IOException {
        reader.skipValue();
    }

    @Override
    public void close() throws IOException {
        // Closing also closes the Reader passed to the constructor.
        reader.close();
    }
}
