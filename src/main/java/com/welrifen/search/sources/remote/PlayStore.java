package com.welrifen.search.sources.remote;

import android.content.Context;
import android.net.Uri;
import android.text.Html;

import com.welrifen.search.R;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.model.searchresult.SimpleSearchResult;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Finds apps in the Play Store matching the query. Each result opens the app's store page. No token
 * is needed.
 */
public class PlayStore extends AsyncSearchRemote {

    public static final String SHARED_PREF_PREFIX = "PLAY_STORE_SHARED_PREF_PREFIX";

    // An app on the results page is a link to its details page: group 1 the package, group 2 the
    // title.
    private static final Pattern APP_LINK = Pattern.compile(
            "<a [^>]*href=\"/store/apps/details\\?id=([^\"&]+)[^\"]*\"[^>]*>(.*?)</a>", Pattern.DOTALL);

    @Override
    protected List<SearchResult> searchAsyncRemote(Context context, String searchQuery) throws IOException, JSONException {
        String url = "https://play.google.com/store/search?q=" + Uri.encode(searchQuery) + "&c=apps";

        HttpURLConnection conn = getUrlConnection(url);

        String page = streamToBuilder(conn.getInputStream()).toString();

        List<SearchResult> searchResultList = new ArrayList<>();

        Matcher matcher = APP_LINK.matcher(page);
        while (matcher.find()) {
            String packageName = matcher.group(1);

            SearchResult searchResult = getSearchResultTypeObject();
            // The title is HTML, so entities such as &amp; are decoded.
            searchResult.setTitle(Html.fromHtml(matcher.group(2)).toString().trim());
            searchResult.setDescription(packageName);
            searchResult.setIntent(SearchResult.getMarketIntent(packageName));
            searchResultList.add(searchResult);
        }

        return searchResultList;
    }

    @Override
    public SearchResult getSearchResultTypeObject() {
        return new SimpleSearchResult("Play Store", R.drawable.my_integrations_google_icon);
    }

    @Override
    public String integrationID() {
        return PlayStore.SHARED_PREF_PREFIX;
    }
}
