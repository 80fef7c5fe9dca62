package com.welrifen.search.sources.remote;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.model.searchresult.WebSearchSuggestion;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Offers Google's query suggestions for the typed text, one card per suggestion. No token is
 * needed.
 */
public class GoogleSearchSuggestions extends AsyncSearchRemote {

    public static final String SHARED_PREF_PREFIX = "GOOGLE_SEARCH_SUGGESTIONS_SHARED_PREF_PREFIX";

    @Override
    protected List<SearchResult> searchAsyncRemote(Context context, String searchQuery) throws IOException, JSONException {
        String url = "https://suggestqueries.google.com/complete/search?client=firefox&q=" + Uri.encode(searchQuery);

        HttpURLConnection conn = getUrlConnection(url);

        JsonElement jsonResponse = new JsonParser().parse(streamToBuilder(conn.getInputStream()).toString());

        List<SearchResult> searchResultList = new ArrayList<>();

        // Expects an array: the query first, then an array of suggestion strings.
        for (JsonElement suggestion : jsonResponse.getAsJsonArray().get(1).getAsJsonArray()) {
            SearchResult searchResult = getSearchResultTypeObject();
            // No intent: running a suggestion searches Google for its title, which also serves as
            // its GUID.
            searchResult.setTitle(suggestion.getAsString());
            searchResultList.add(searchResult);
        }

        return searchResultList;
    }

    @Override
    public SearchResult getSearchResultTypeObject() {
        return new WebSearchSuggestion();
    }

    @Override
    public String integrationID() {
        return GoogleSearchSuggestions.SHARED_PREF_PREFIX;
    }
}
