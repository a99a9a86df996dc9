/*
 * A region row; RegionsParser sets only _id and name, leaving countryId at 0.
 */
package com.renvezo.radiobox.model;

import com.renvezo.db.Model;

public class Region extends Model {
    public int _id;
    public int countryId;
    public String name;
}
