package com.ixmelio.providers;

import android.content.SearchRecentSuggestionsProvider;

/**
 * This provider exists to make a search suggestion provider to search against a user's list of
 * recent entries.
 */
public class RecentSuggestionProvider extends SearchRecentSuggestionsProvider {

    public RecentSuggestionProvider() {
        // This authority and mode must match those used when queries are saved through
        // SearchRecentSuggestions.
        setupSuggestions("com.ixmelio.providers.RecentSuggestionProvider",
                SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
    }

}
