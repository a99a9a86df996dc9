package com.renvezo.radiobox.model;

import android.text.TextUtils;

import com.renvezo.db.Model;

import java.util.Locale;

public class Country extends Model {
    public int _id;
    public String iso2Code;
    public long listUpdateTime;
    public long rankUpdateTime;
    public long rankTimeStamp;
    public int continentId;
    public String nameLocalized;
    // counts stored by the regions download; -1 until it has run
    public int regions = -1;
    public int cities = -1;

    /**
     * The localized name from the server, else the locale's name for the code ("uk" is GB), else
     * the code upper-cased.
     */
    public final String getName() {
        if (!TextUtils.isEmpty(nameLocalized))
            return nameLocalized;
        String name = new Locale("", "uk".equals(iso2Code) ? "gb" : iso2Code).getDisplayCountry();
        return TextUtils.isEmpty(name) ? iso2Code.toUpperCase() : name;
    }

    public final String getTitle() {
        return getName();
    }

    /**
     * Whether the country has regions or cities to choose from, or may have them because the
     * regions download has not run yet.
     */
    public final boolean hasRegions() {
        return regions != 0 || cities != 0;
    }

    public final boolean hasCitiesOnly() {
        return regions == 0 && cities > 0;
    }

    public final boolean isListOutdated() {
        // Times are epoch milliseconds; the list expires after 12 hours (43,200,000 ms).
        return System.currentTimeMillis() > listUpdateTime + 12 * 60 * 60 * 1000;
    }

    public final boolean isRankOutdated() {
        // Ranks expire after 10 minutes (600,000 ms).
        return System.currentTimeMillis() > rankUpdateTime + 10 * 60 * 1000;
    }
}
