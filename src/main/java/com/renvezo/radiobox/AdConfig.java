/*
 * Loads config.properties from this class's own package once, when INSTANCE is created, and
 * answers lookups from it.
 */
package com.renvezo.radiobox;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The shipped defaults of every config value the app reads (config.properties beside this class).
 */
public final class AdConfig {
    public static final AdConfig INSTANCE = new AdConfig();

    private final Properties defaults = new Properties();

    private AdConfig() {
        // A read error fails the class's initialization with IllegalStateException rather than
        // leaving the defaults empty.
        try (InputStream in = AdConfig.class.getResourceAsStream("config.properties")) {
            defaults.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("config.properties", e);
        }
    }

    String get(String key) {
        // Gives null for a key that the file lacks.
        return defaults.getProperty(key);
    }
}
