/*
 * Abstracts the streaming JSON calls the parsers use, so they can read from any source that
 * implements them. Calls must follow the order of tokens in the document.
 */
package com.renvezo.radiobox.json;

import java.io.IOException;

/**
 * The reading calls the parsers make on a JSON stream.
 */
public interface JsonInput {
    void beginArray() throws IOException;

    void endArray() throws IOException;

    void beginObject() throws IOException;

    void endObject() throws IOException;

    boolean hasNext() throws IOException;

    String nextName() throws IOException;

    String nextString() throws IOException;

    boolean nextBoolean() throws IOException;

    long nextLong() throws IOException;

    int nextInt() throws IOException;

    void skipValue() throws IOException;
}
