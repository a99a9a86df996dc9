/*
 * Harness installs this as the JVM-wide handler for http URLs. Each request is opened on the JVM's
 * own http handler, and the resulting connection is wrapped. The wrapper forwards settings,
 * headers, streams and response calls to the inner connection, but ignores requests to turn input
 * off. As a result, getResponseCode still succeeds after a caller has disabled input, as it does
 * on a device.
 */
package com.renvezo.radiobox;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;

/**
 * The host's part: http connections as a device makes them. Android's HttpURLConnection answers
 * getResponseCode() with input turned off, as the app's pings ask; the JVM's refuses, so this
 * handler hands each call on to the JVM's connection but keeps input on.
 */
final class DeviceHttpHandler extends URLStreamHandler {
    /** Made before the handler is installed, so it keeps the JVM's own http handler. */
    private static final URL JVM_HTTP;

    static {
        // The literal is well formed, but the checked exception still has to be caught. Any
        // failure would surface as a class-initialization error.
        try {
            JVM_HTTP = new URL("http://localhost/");
        } catch (MalformedURLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // Resolving the request's full URL against JVM_HTTP reuses JVM_HTTP's handler, because a
        // spec with the same protocol takes the context's handler. So the inner connection is the
        // JVM's, and this handler is not entered again.
        return new Connection(url, (HttpURLConnection) new URL(JVM_HTTP, url.toExternalForm()).openConnection());
    }

    /**
     * Extends HttpURLConnection so callers can cast to it. Every call overridden below goes to
     * jvm.
     */
    private static final class Connection extends HttpURLConnection {
        private final HttpURLConnection jvm;

        Connection(URL url, HttpURLConnection jvm) {
            super(url);
            this.jvm = jvm;
        }

        @Override
        public void setDoInput(boolean doInput) {
            // input stays on
        }

        @Override public void connect() throws IOException { jvm.connect(); }
        @Override public void disconnect() { jvm.disconnect(); }
        @Override public boolean usingProxy() { return jvm.usingProxy(); }
        @Override public void setConnectTimeout(int timeout) { jvm.setConnectTimeout(timeout); }
        @Override public void setReadTimeout(int timeout) { jvm.setReadTimeout(timeout); }
        @Override public void setInstanceFollowRedirects(boolean follow) { jvm.setInstanceFollowRedirects(follow); }
        @Override public void setUseCaches(boolean useCaches) { jvm.setUseCaches(useCaches); }
        @Override public void setDoOutput(boolean doOutput) { jvm.setDoOutput(doOutput); }
        @Override public void setFixedLengthStreamingMode(int length) { jvm.setFixedLengthStreamingMode(length); }
        @Override public void setRequestMethod(String method) throws java.net.ProtocolException { jvm.setRequestMethod(method); }
        @Override public void setRequestProperty(String key, String value) { jvm.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { jvm.addRequestProperty(key, value); }
        @Override public OutputStream getOutputStream() throws IOException { return jvm.getOutputStream(); }
        @Override public InputStream getInputStream() throws IOException { return jvm.getInputStream(); }
        @Override public InputStream getErrorStream() { return jvm.getErrorStream(); }
        /**
         * The inner connection connects if needed and reads the status line, which only works
         * while its input is on.
         */
        @Override public int getResponseCode() throws IOException { return jvm.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return jvm.getResponseMessage(); }
        @Override public int getContentLength() { return jvm.getContentLength(); }
        @Override public String getContentType() { return jvm.getContentType(); }
        @Override public String getHeaderField(String name) { return jvm.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return jvm.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return jvm.getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return jvm.getHeaderFields(); }
    }
}
