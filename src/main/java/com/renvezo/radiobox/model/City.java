/*
 * A city row; RegionsParser sets _id, regionId and name, leaving countryId at 0.
 */
package com.renvezo.radiobox.model;

import com.renvezo.db.Model;

public class City extends Model {
    public int _id;
    public int countryId;
    public int regionId;
    public String name;
}
