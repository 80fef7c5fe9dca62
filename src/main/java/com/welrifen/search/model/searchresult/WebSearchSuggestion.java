/*
 * Turns a search suggestion into intents. Running it opens the Google app's web search for the
 * title, or a browser on the search page when no activity accepts that intent; terms that look
 * like URLs open directly in a browser. It also offers two extra actions that format the search
 * term into fixed search URLs. isCallable decides the fallback by asking the package manager
 * whether any default activity resolves the intent.
 */
package com.welrifen.search.model.searchresult;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Patterns;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.welrifen.search.R;
import com.welrifen.search.SearchResultsAdapter;
import com.welrifen.search.WhereDat;
import com.welrifen.search.binder.SearchSuggestionCardBinder;
import com.welrifen.search.model.ParameterIntent;
import com.welrifen.search.viewholder.CardViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class WebSearchSuggestion extends SearchResult {
    public static final String TYPE = "WEB_SEARCH_SUGGESTION";

    @Override
    public String getType() {
        return TYPE;
    }


    public List<ParameterIntent> getExtraObjectIntents() {
        return searchParamIntents();
    }

    private List<ParameterIntent> searchParamIntents() {
        // A TreeMap keeps the actions in key order, so Feeling Lucky is listed before Image
        // search.
        final SortedMap<String, String> listEntries = new TreeMap<>();
        listEntries.put("Feeling Lucky", "http://www.google.com/search?btnI&q=%s");
        listEntries.put("Image search", "https://www.google.com/search?tbm=isch&q=%s");

        List<ParameterIntent> actions = new ArrayList<>();

        for (final Map.Entry<String, String> entry : listEntries.entrySet()) {
            // Each anonymous intent captures its own map entry, so the loop yields one action per
            // URL template.
            final ParameterIntent intentParam = new ParameterIntent() {
                @Override
                public Intent setParameterToIntent(String searchTerm) {

                    // String.format puts the encoded search term in place of %s.
                    return WebSearchSuggestion.browseIntent(
                            String.format(entry.getValue(), Uri.encode(searchTerm)));

                }
            };
            intentParam.setDescription(entry.getKey());
            actions.add(intentParam);
        }
        return actions;
    }

    @Override
    public String getExtraIntentParameter() {

        return this.getTitle();
    }


    @Override
    public String getTypeLabel() {
        return "Google";
    }


    public static Intent getSearchIntent(String term) {
        Intent intent;

        if (Patterns.WEB_URL.matcher(term).matches()) {
            Uri uri = Uri.parse(term);
            if (uri.getScheme() == null) {
                uri = Uri.parse("http://" + term);
            }
            intent = browseIntent(uri);
        } else {
            intent = googleSearchIntent(term);
        }
        return intent;
    }


    static Intent googleSearchIntent(String term) {
        Intent intent;

        String googleAppPackageName = "com.google.android.googlequicksearchbox";
        intent = new Intent(android.content.Intent.ACTION_WEB_SEARCH);
        intent.putExtra(SearchManager.QUERY, term);
        intent.setPackage(googleAppPackageName);
        intent.setClassName(googleAppPackageName, googleAppPackageName + ".SearchActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // Fall back to the web search page when the Google app can't handle the intent
        if (!isCallable(WhereDat.context(), intent)) {
            String encodedQueryString = Uri.encode(term, "utf-8");
            Uri uri = Uri.parse("http://www.google.com/search?q=" + encodedQueryString);
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        return intent;
    }

    public static Intent browseIntent(Uri uri) {
        Intent intentObject = new Intent();
        intentObject.setAction(Intent.ACTION_VIEW);
        intentObject.setData(uri);

        return intentObject;
    }

    /**
     * Parses the string first; the extra actions call this once the encoded term has been
     * formatted into the URL.
     */
    public static Intent browseIntent(String uri) {
        return browseIntent(Uri.parse(uri));
    }

    public static void searchGoogle(Context context, String term) {
        context.startActivity(getSearchIntent(term));
    }

    private static boolean isCallable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, which are
        // the ones an implicit startActivity can pick from.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public int getViewType() {
        return 7;
    }

    /**
     * Searches with the suggestion's title, not the typed term, so the suggestion text itself is
     * what gets sent.
     */
    public void search(Context context) {
        searchGoogle(context, this.getTitle());
    }


    public void setViewBinder(Context context, SearchResultsAdapter searchResultsAdapter, SearchResult hit, CardViewHolder holder, int position, String searchTerm) {
        new SearchSuggestionCardBinder(context, searchResultsAdapter, hit, holder, position, searchTerm);
    }

    @Override
    public Integer getIntentFlags() {
        return Intent.FLAG_ACTIVITY_NEW_TASK;
    }



    /**
     * Tracking is recorded before the search starts, so it is counted even if starting the
     * activity throws.
     */
    @Override
    public void run(Context context, String callerNameForStatistics) {
        track(context, callerNameForStatistics);
        search(context);
    }


    @Override
    public RequestCreator getPicasso(Context context) {
        return Picasso.with(context).load(R.drawable.my_integrations_google_icon);
    }

}
