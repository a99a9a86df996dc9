/*
 * Keeps recent search queries as suggestions: the provider registers its authority in queries
 * mode, and saveQuery writes through the same authority and mode.
 */
package com.renvezo.radiobox;

import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.provider.SearchRecentSuggestions;

public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.yen.radio.SuggestionProvider";
    private static final int MODE = DATABASE_MODE_QUERIES;

    public SuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

    public static void saveQuery(Context context, String query) {
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(context, AUTHORITY, MODE);
        // The second line is null because this mode stores one line per query.
        suggestions.saveRecentQuery(query, null);
    }
}
