/*
 * Maps the server's continent ids to the string resources of their names. The array's order
 * decides which id means which continent, so the order must not change.
 */
package com.renvezo.radiobox;

import com.yen.radio.R;

/**
 * The continents that countries belong to, by the continentId the server gives them.
 */
final class ContinentsActivity {
    static final class Continent {
        /**
         * A string resource id, not text.
         */
        final int title;

        Continent(int title) {
            this.title = title;
        }
    }

    private static final Continent[] continents = {
            new Continent(R.string.continentAfrica),
            new Continent(R.string.continentAsia),
            new Continent(R.string.continentEurope),
            new Continent(R.string.continentNorthAmerica),
            new Continent(R.string.continentSouthAmerica),
            new Continent(R.string.continentOceania),
    };

    private ContinentsActivity() {
    }

    /**
     * The continent with the id (1 to 6), or null.
     */
    static Continent getContinent(int id) {
        // Ids are 1-based: 3 gives continents[2], Europe, while 0, negatives and 7 or more give
        // null.
        return id > 0 && id <= continents.length ? continents[id - 1] : null;
    }
}
