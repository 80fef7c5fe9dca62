/*
 * Searches a user's Box content through the Box search API using the stored bearer token. Each
 * item in the response's entries array becomes a SimpleSearchResult whose title is the entry type
 * and whose description is its name. Its intent opens the file's content URL with the same
 * Authorization header attached. The integration id doubles as the shared-preference prefix, and
 * the source is marked premium.
 */
package com.welrifen.search.sources.remote;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.welrifen.search.R;
import com.welrifen.search.authentication.Authentication;
import com.welrifen.search.authentication.BoxAuthentication;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.model.searchresult.SimpleSearchResult;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class Box extends AsyncSearchRemoteAuth {

    public static final String SHARED_PREF_PREFIX = "BOX_SHARED_PREF_PREFIX";

    @Override
    protected List<SearchResult> searchAsyncRemoteAuth(Context context, String searchQuery) throws IOException, JSONException {

        // count caps the number of entries requested, and the query is URL-encoded so that spaces
        // and symbols survive.
        String url = "https://api.box.com/2.0/search?limit=" + count + "&query=" + Uri.encode(searchQuery);
        HttpURLConnection urlConnection = getUrlConnection(url);
        urlConnection.setRequestProperty("Authorization", "Bearer " + getToken(context));

        // Any status of 400 or above is logged and yields null without reading the body.
        if (urlConnection.getResponseCode() >= 400) {
            Log.e("authlog", "response:" + urlConnection.getResponseMessage() + " | uri: " + url);
            return null;
        }

        InputStream stream = new BufferedInputStream(urlConnection.getInputStream());

        JsonElement jsonResponse = new JsonParser().parse(streamToBuilder(stream).toString());

        List<SearchResult> results = new ArrayList<>();

        for (JsonElement entry : jsonResponse.getAsJsonObject().get("entries").getAsJsonArray()) {
            SearchResult result = getSearchResultTypeObject();
            String name = entry.getAsJsonObject().get("name").getAsString();
            String type = entry.getAsJsonObject().get("type").getAsString();

            // The id builds the content download URL for this entry.
            String fileId = entry.getAsJsonObject().get("id").getAsString();

            result.setDescription(name);
            result.setTitle(type);

            Map<String, String> headers = new HashMap<>();

            // The token is fetched again for each result and sent as a header on the browse
            // intent, not in the URL.
            headers.put("Authorization", "Bearer " + getToken(context));

            result.setIntent(browseIntent("https://api.box.com/2.0/files/" + fileId + "/content", headers));
            results.add(result);
        }

        return results;
    }

    @Override
    public Authentication initAuthentication() {
        return new BoxAuthentication();
    }

    @Override
    public SearchResult getSearchResultTypeObject() {
        return new SimpleSearchResult("Box", R.drawable.my_integrations_box_icon);
    }

    @Override
    public String integrationID() {
        return SHARED_PREF_PREFIX;
    }

    @Override
    public boolean isPremium() {
        return true;
    }
}
