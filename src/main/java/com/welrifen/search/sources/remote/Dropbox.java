/*
 * Searches a user's Dropbox through the version 1 search endpoint with the stored bearer token.
 * The response is a JSON array of entries. Each entry becomes a DropboxFile titled with its full
 * path, described by the path's last segment and carrying the raw entry JSON. Its intent opens the
 * file's content URL with the Authorization header attached. The integration id is the
 * shared-preference prefix, and the source is premium.
 */
package com.welrifen.search.sources.remote;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.welrifen.search.ExceptionCatcher;
import com.welrifen.search.authentication.Authentication;
import com.welrifen.search.authentication.DropBoxAuthentication;
import com.welrifen.search.model.searchresult.DropboxFile;
import com.welrifen.search.model.searchresult.SearchResult;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class Dropbox extends AsyncSearchRemoteAuth {

    public static final String SHARED_PREF_PREFIX = "DROPBOX_SHARED_PREF_PREFIX";

    @Override
    public String integrationID() {
        return Dropbox.SHARED_PREF_PREFIX;
    }

    @Override
    protected List<SearchResult> searchAsyncRemoteAuth(Context context, String searchQuery) throws IOException, JSONException {
        List<SearchResult> results = new ArrayList<>();

        // Shared folders are included, file_limit is bounded by count, and the query is
        // URL-encoded.
        String url = "https://api.dropboxapi.com/1/search/auto?include_membership=true&file_limit=" + count + "&query=" + Uri.encode(searchQuery);

        HttpURLConnection urlConnection = getUrlConnection(url);

        urlConnection.setRequestProperty("Authorization", "Bearer " + getToken(context));

        ExceptionCatcher.checkConnectionException(urlConnection);

        InputStream stream = new BufferedInputStream(urlConnection.getInputStream());

        JsonElement jsonResponse = new JsonParser().parse(streamToBuilder(stream).toString());

        for (JsonElement entry : jsonResponse.getAsJsonArray()) {
            SearchResult result = getSearchResultTypeObject();
            String path = entry.getAsJsonObject().get("path").getAsString();

            // Parsing the path as a Uri yields its last segment as the display name: for example,
            // "/Docs/plan.txt" gives "plan.txt".
            Uri uri = Uri.parse(path);
            String name = uri.getLastPathSegment();

            result.setTitle(path);
            result.setDescription(name);
            // The whole entry JSON is stored on the result along with the title and description.
            result.setExtraGsonData(entry.getAsJsonObject());

            // Uri.encode with "/" allowed keeps the path's slashes while escaping spaces and other
            // characters, so "/My Docs/a.txt" becomes "/My%20Docs/a.txt". Each result gets its own
            // header map.
            Map<String, String> headers = new HashMap<>();

            headers.put("Authorization", "Bearer " + getToken(context));
            // The path, which starts with "/", is encoded onto the content URL, and the token
            // travels as a header.
            result.setIntent(browseIntent("https://content.dropboxapi.com/1/files/auto" + Uri.encode(path, "/"), headers));

            results.add(result);
        }

        return results;
    }

    @Override
    public Authentication initAuthentication() {
        return new DropBoxAuthentication();
    }

    @Override
    public SearchResult getSearchResultTypeObject() {
        return new DropboxFile();
    }

    @Override
    public boolean isPremium() {
        return true;
    }
}
