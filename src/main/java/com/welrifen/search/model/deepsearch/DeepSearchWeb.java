/*
 * Holds a web search template with a title, toolbar color and premium flag, and turns a query into
 * a Custom Tabs intent for the filled-in URL.
 */
package com.welrifen.search.model.deepsearch;

import android.graphics.Color;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;

import java.util.Locale;

/**
 * URL template for searching a web site.
 * User's parameter will replace SEARCH_QUERY, the user's language replaces USER_LOCAL.
 */
public class DeepSearchWeb implements DeepSearch {

    private static final String USER_LOCAL = "USER_LOCAL";
    private static final String SEARCH_QUERY = "SEARCH_QUERY";
    /**
     * Must hold a string Color.parseColor accepts before getCustomTabIntent runs, because that
     * method reads it through getColor.
     */
    private String color;

    private boolean premium = false;
    private String title;
    private String searchTemplate;

    /**
     * Setters return this so a source can be built in one chained expression.
     */
    public DeepSearchWeb setPremium(boolean premium) {
        this.premium = premium;
        return this;
    }

    @Override
    public boolean isPremium() {
        return premium;
    }

    public DeepSearchWeb setSearchTemplate(String searchTemplate) {
        this.searchTemplate = searchTemplate;
        return this;
    }

    /**
     * Substitutes the device language before the encoded query, so query text that happens to
     * contain USER_LOCAL stays as typed. For example, a template ending in
     * q=SEARCH_QUERY&hl=USER_LOCAL, with language en and query red shoes, gives
     * q=red%20shoes&hl=en.
     */
    public CustomTabsIntent getCustomTabIntent(String query) {
        String encodeURI = Uri.encode(query, "utf-8");
        String finalSearchUrl = searchTemplate.replace(USER_LOCAL, Locale.getDefault().getLanguage()).
                replace(SEARCH_QUERY, encodeURI);
        Uri searchUri = Uri.parse(finalSearchUrl);
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(getColor());
        CustomTabsIntent intent = builder.build();
        intent.intent.setData(searchUri);
        return intent;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public DeepSearchWeb setTitle(String title) {
        this.title = title;
        return this;
    }

    public int getColor() {
        return Color.parseColor(color);
    }

    public DeepSearchWeb setColor(String color) {
        this.color = color;
        return this;
    }
}
