/*
 * Looks up people by name through the Graph API search endpoint using the stored access token. The
 * response's data array is mapped to PhotoSearchResult entries. Each is titled with the user's
 * name, opens that user's profile page and shows a profile picture requested at 128 by 128 pixels
 * as its thumbnail. The response code is not checked here, so failures are left to the base
 * class's error handling.
 */
package com.welrifen.search.sources.remote;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welrifen.search.R;
import com.welrifen.search.authentication.Authentication;
import com.welrifen.search.authentication.FacebookAuthentication;
import com.welrifen.search.model.searchresult.PhotoSearchResult;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.model.searchresult.WebSearchSuggestion;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class Facebook extends AsyncSearchRemoteAuth {

    public static final String SHARED_PREF_PREFIX = "FACEBOOK_SHARED_PREF_PREFIX";

    @Override
    protected List<SearchResult> searchAsyncRemoteAuth(Context context, String searchQuery) throws IOException,
            JSONException {

        // The token is passed as the access_token query parameter instead of a header, and count
        // limits the number of users returned.
        String url = "https://graph.facebook.com/search?limit=" +
                count + "&q=" + Uri.encode(searchQuery) + "&type=user" + "&access_token=" + getToken
                (context);

        // HttpURLConnection's getInputStream throws an IOException for an error status, and the
        // base class reports this and returns null.
        InputStream stream = getUrlConnection(url).getInputStream();

        JsonElement jsonResponse = new JsonParser().parse(streamToBuilder(stream).toString());

        JsonArray data = jsonResponse.getAsJsonObject().get("data").getAsJsonArray();

        List<SearchResult> searchResultList = new ArrayList<>();

        for (JsonElement entry : data) {
            SearchResult searchResult = getSearchResultTypeObject();
            JsonObject user = entry.getAsJsonObject();

            searchResult.setTitle(user.get("name").getAsString());
            // The user id builds both the profile link and the picture URL.
            String id = user.get("id").getAsString();

            searchResult.setIntent(WebSearchSuggestion.browseIntent("https://facebook.com/" + id));
            searchResult.setThumbnailParameter("https://graph.facebook.com/" + id + "/picture?width=128&height=128");

            searchResultList.add(searchResult);
        }

        return searchResultList;
    }

    @Override
    public Authentication initAuthentication() {
        return new FacebookAuthentication();
    }

    @Override
    public SearchResult getSearchResultTypeObject() {
        return new PhotoSearchResult("Facebook", R.drawable.my_integrations_facebook_icon);
    }

    @Override
    public String integrationID() {
        return Facebook.SHARED_PREF_PREFIX;
    }
}
