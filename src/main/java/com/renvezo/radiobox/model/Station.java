package com.renvezo.radiobox.model;

import com.renvezo.db.Model;

import java.util.Arrays;
import java.util.List;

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
