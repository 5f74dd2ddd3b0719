/*
 * Serves recent search queries from the database set up with the authority and mode below; code
 * that saves queries through SearchRecentSuggestions must pass these same two values.
 */
package com.evdavex.smugchat;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the recent contact searches of SmugSearchActivity, each with a second line.
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "com.evdavex.smugchat.SuggestionProvider";
	public final static int MODE = DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES;

	public SuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
