package com.renvezo.radiobox.model;

import com.renvezo.db.Model;

public class Country extends Model {
    public int _id;
    public String iso2Code;
    public long listUpdateTime;
    public long rankUpdateTime;
    public long rankTimeStamp;

    public final boolean isListOutdated() {
        // Times are epoch milliseconds; the list expires after 12 hours (43,200,000 ms).
        return System.currentTimeMillis() > listUpdateTime + 12 * 60 * 60 * 1000;
    }

    public final boolean isRankOutdated() {
        // Ranks expire after 10 minutes (600,000 ms).
        return System.currentTimeMillis() > rankUpdateTime + 10 * 60 * 1000;
    }
}
