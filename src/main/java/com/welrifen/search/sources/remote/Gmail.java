/*
 * Calls the Gmail threads list with the encoded query and a bearer token, reads and parses the
 * JSON reply, and makes one GmailThread result per thread, titled by its snippet and opening the
 * thread in the web client. GmailAuthentication supplies the sign-in, and the source reports
 * itself as premium.
 */
package com.welrifen.search.sources.remote;

import android.content.Context;
import android.net.Uri;

import com.welrifen.search.ExceptionCatcher;
import com.welrifen.search.authentication.Authentication;
import com.welrifen.search.authentication.GmailAuthentication;
import com.welrifen.search.model.searchresult.GmailThread;
import com.welrifen.search.model.searchresult.SearchResult;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds the user's mail threads. GmailCardBinder fills in sender, subject and date from the thread
 * id kept on each result.
 */
public class Gmail extends AsyncSearchRemoteAuth {

    public static final String SHARED_PREF_PREFIX = "GMAIL_SHARED_PREF_PREFIX";

    @Override
    protected List<SearchResult> searchAsyncRemoteAuth(Context context, String query) throws IOException, JSONException {
        // count goes out as maxResults, so the server caps the number of threads returned.
        String url = "https://www.googleapis.com/gmail/v1/users/me/threads?q=" + Uri.encode(query) + "&maxResults=" + count;
        HttpURLConnection con = getUrlConnection(url);
        con.setRequestProperty("Authorization", "Bearer " + getToken(context));
        ExceptionCatcher.checkConnectionException(con);

        InputStream in = new BufferedInputStream(con.getInputStream());

        // The whole body is read into memory and parsed in one step.
        JSONObject response = new JSONObject(streamToBuilder(in).toString());
        List<SearchResult> results = new ArrayList<>();
        // "threads" is left out when nothing matches.
        JSONArray threads = response.optJSONArray("threads");
        if (threads == null) {
            return results;
        }
        for (int i = 0; i < threads.length(); i++) {
            // getJSONObject and getString throw JSONException when a thread lacks its object,
            // snippet or id, which fails the whole search instead of skipping that thread.
            JSONObject thread = threads.getJSONObject(i);
            SearchResult result = getSearchResultTypeObject();
            result.setTitle(thread.getString("snippet"));
            // The card reads the thread "id" from here.
            result.setExtraJsonData(thread);
            // The thread id ends the web link: id abc gives a URL ending in #all/abc.
            result.setIntent(browseIntent("https://mail.google.com/mail/#all/" + thread.getString("id")));
            results.add(result);
        }
        return results;
    }

    @Override
    public Authentication initAuthentication() {
        return new GmailAuthentication();
    }

    @Override
    public SearchResult getSearchResultTypeObject() {
        return new GmailThread();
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
