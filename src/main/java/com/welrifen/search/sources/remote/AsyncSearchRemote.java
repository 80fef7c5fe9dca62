/*
 * Base class for sources that fetch results over the network. searchAsync waits a fixed delay,
 * then calls the subclass's searchAsyncRemote, turning I/O and JSON failures into a reported error
 * and a null result. Subclasses open connections through getUrlConnection, which keeps the latest
 * one so that cancelPreviousOperation can disconnect it. Static helpers read a response body into
 * text and build view intents, optionally carrying HTTP headers for the browser.
 */
package com.welrifen.search.sources.remote;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;

import com.google.gson.JsonSyntaxException;
import com.welrifen.search.ExceptionCatcher;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.sources.asynchronous.AsyncSearch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public abstract class AsyncSearchRemote extends AsyncSearch {

    /**
     * Milliseconds to sleep before each request. A subclass can return 0 or less to skip the wait.
     */
    public int waitBetweenRequests() {
        return 1000;
    }

    @Override
    public void cancelPreviousOperation() {
        // Only the most recently opened connection is disconnected, and nothing happens before the
        // first request.
        if (urlConnection != null) {
            urlConnection.disconnect();
        }
    }

    private HttpURLConnection urlConnection;

    HttpURLConnection getUrlConnection(String url) throws IOException {
        // Overwrites the stored connection, so each source instance tracks only one connection at
        // a time.
        urlConnection = (HttpURLConnection) new URL(url).openConnection();

        return urlConnection;
    }

    @Override
    protected List<SearchResult> searchAsync(Context context, String query) {

        if (waitBetweenRequests() > 0) {
            try {
                // An interrupt during the wait is swallowed, and the request still goes ahead.
                Thread.sleep(waitBetweenRequests());
            } catch (InterruptedException e) {
            }
        }

        try {
            return searchAsyncRemote(context, query);
        } catch (IOException e) {
            ExceptionCatcher.catchError(e);
        } catch (JSONException e) {
            ExceptionCatcher.catchError(e);
        } catch (JsonSyntaxException e) {
            ExceptionCatcher.catchError(e);
        }

        // Reached only after one of the caught failures. Null marks a failed search, unlike an
        // empty list.
        return null;
    }

    protected abstract List<SearchResult> searchAsyncRemote(Context context, String query) throws IOException, JSONException;


    public static StringBuilder streamToBuilder(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, "UTF-8"));
        String line;
        StringBuilder responseBuilder = new StringBuilder();
        // readLine strips the original line terminators, and each line is given a trailing "\n". A
        // non-empty body therefore always ends with a newline.
        while ((line = reader.readLine()) != null) {
            responseBuilder.append(line).append("\n");
        }
        reader.close();

        return responseBuilder;
    }

    public static Intent browseIntent(String link, Map<String, String> headers) {

        Intent intent = browseIntent(link);

        Bundle headerBundle = new Bundle();

        if (headers != null) {
            for (String key : headers.keySet()) {
                headerBundle.putString(key, headers.get(key));
            }
        }

        // The headers go as a Bundle under the browser's extra-headers key. A null map yields an
        // empty bundle.
        intent.putExtra(Browser.EXTRA_HEADERS, headerBundle);

        return intent;
    }

    public static Intent browseIntent(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }
}
