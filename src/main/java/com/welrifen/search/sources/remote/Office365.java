/*
 * Calls the Microsoft Graph messages endpoint with a quoted search term, a $top of count and a
 * bearer token, then turns each entry of the reply's value array into a SimpleSearchResult. The
 * subject is the title, the body preview the description, and the message's webLink the intent.
 * Office365Authentication supplies the sign-in, and the source reports itself as premium.
 */
package com.welrifen.search.sources.remote;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welrifen.search.ExceptionCatcher;
import com.welrifen.search.R;
import com.welrifen.search.authentication.Authentication;
import com.welrifen.search.authentication.Office365Authentication;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.model.searchresult.SimpleSearchResult;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Finds the user's mail through the Microsoft Graph messages search. A result opens the message
 * in Outlook on the web.
 */
public class Office365 extends AsyncSearchRemoteAuth {

    public static final String SHARED_PREF_PREFIX = "OFFICE365_SHARED_PREF_PREFIX";

    @Override
    protected List<SearchResult> searchAsyncRemoteAuth(Context context, String query) throws IOException, JSONException {
        // $search takes the term in double quotes.
        String url = "https://graph.microsoft.com/v1.0/me/messages?$search=" + Uri.encode("\"" + query + "\"") + "&$top=" + count;
        // For the query budget, the term is sent as %22budget%22, and $top limits the reply to
        // count messages.
        HttpURLConnection con = getUrlConnection(url);
        con.setRequestProperty("Authorization", "Bearer " + getToken(context));
        ExceptionCatcher.checkConnectionException(con);

        InputStream in = new BufferedInputStream(con.getInputStream());

        // The reply is parsed with Gson; a missing value array, or a message without subject,
        // bodyPreview or webLink, throws and ends the whole search.
        JsonObject root = new JsonParser().parse(streamToBuilder(in).toString()).getAsJsonObject();
        List<SearchResult> results = new ArrayList<>();
        for (JsonElement entry : root.get("value").getAsJsonArray()) {
            JsonObject message = entry.getAsJsonObject();
            SearchResult result = getSearchResultTypeObject();
            result.setTitle(message.get("subject").getAsString());
            result.setDescription(message.get("bodyPreview").getAsString());
            // The link comes from the reply and is opened as given.
            result.setIntent(browseIntent(message.get("webLink").getAsString()));
            results.add(result);
        }
        return results;
    }

    @Override
    public Authentication initAuthentication() {
        return new Office365Authentication();
    }

    @Override
    public SearchResult getSearchResultTypeObject() {
        return new SimpleSearchResult("Office 365", R.drawable.office365_icon);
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
