package com.welrifen.search.sources.remote;

import android.content.Context;
import android.net.Uri;

import com.welrifen.search.R;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.model.searchresult.SimpleSearchResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Asks Google's "I'm feeling lucky" for the query and offers the page it redirects to as a single
 * result that opens it. No token is needed.
 */
public class FeelingLucky extends AsyncSearchRemote {

    public static final String SHARED_PREF_PREFIX = "FEELING_LUCKY_SHARED_PREF_PREFIX";

    @Override
    protected List<SearchResult> searchAsyncRemote(Context context, String searchQuery) throws IOException, JSONException {
        String url = "https://www.google.com/search?btnI&q=" + Uri.encode(searchQuery);

        HttpURLConnection conn = getUrlConnection(url);
        // The redirect itself is the answer, so it is read rather than followed.
        conn.setInstanceFollowRedirects(false);
        conn.getResponseCode();
        String location = conn.getHeaderField("Location");

        List<SearchResult> searchResultList = new ArrayList<>();

        // Without a redirect there is no page to offer.
        if (location == null) {
            return searchResultList;
        }

        SearchResult searchResult = getSearchResultTypeObject();
        searchResult.setTitle(location);
        searchResult.setDescription(searchQuery);
        searchResult.setIntent(browseIntent(location));
        searchResultList.add(searchResult);

        return searchResultList;
    }

    @Override
    public SearchResult getSearchResultTypeObject() {
        return new SimpleSearchResult("Feeling Lucky", R.drawable.my_integrations_google_icon);
    }

    @Override
    public String integrationID() {
        return FeelingLucky.SHARED_PREF_PREFIX;
    }
}
