package com.renvezo.radiobox.model;

import android.os.Bundle;
import android.text.TextUtils;

import com.renvezo.db.Model;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Station extends Model {
    public static final List detailFields = Arrays.asList("description", "starred");
    public static final List filterFields = Arrays.asList("countryId", "starred");
    public static final List sortFields = Arrays.asList("rank", "listeners");

    public int _id;
    public int rank;
    public String name;
    public String alias;
    public int countryId;
    public String country;
    public String genres;
    public String description;
    public String searchText;
    public int listeners;
    public int status;
    public boolean starred;
    public int cityId;
    public int streamType;

    /**
     * The station stored under the prefix in the bundle (prefix + "_id", "name", "status",
     * "streamType"), or null when it holds none.
     */
    public static Station fromBundle(Bundle bundle, String prefix) {
        int id = bundle.getInt(prefix + "_id");
        if (id <= 0)
            return null;
        Station station = new Station();
        station._id = id;
        station.name = bundle.getString(prefix + "name");
        station.status = bundle.getInt(prefix + "status");
        station.streamType = bundle.getInt(prefix + "streamType");
        return station;
    }

    // status bits above the lowest (available) one
    public final boolean isHidden() {
        return (status & 0x02) != 0;
    }

    public final boolean isFeatured() {
        return (status & 0x04) != 0;
    }

    public final boolean isBlocked() {
        return (status & 0x08) != 0;
    }

    /**
     * The station's web page, the link StationPagesActivity opens: http://host/country/alias.
     */
    public final String getUrl() {
        return "http://app.service.example/" + country + "/" + alias;
    }

    /**
     * The separator and the station's country name, or "" without a country.
     */
    public final String getRegionSuffix(String separator) {
        if (TextUtils.isEmpty(country))
            return "";
        return separator + new Locale("", "uk".equals(country) ? "gb" : country).getDisplayCountry();
    }

    public final boolean isAvailable() {
        // Only the lowest status bit counts: status 3 is available, status 2 is not.
        return (status & 0x01) == 1;
    }
    public final String getGenresText() {
        // Each comma becomes a space plus a halfwidth middle dot, so "rock,pop" reads "rock ･pop".
        // Null genres stay null.
        return genres != null ? genres.replace(",", " \uff65") : null;
    }
}
