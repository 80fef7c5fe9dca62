/*
 * Groups search results under a display name, keeping them in insertion order in a list the
 * constructor creates empty.
 */
package com.welrifen.search.model;

import android.content.Context;

import com.welrifen.search.R;
import com.welrifen.search.model.searchresult.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class ResultGroup {

    private List<SearchResult> searchResultList;
    private String name;

    public ResultGroup() {
        super();
        searchResultList = new ArrayList<>();
    }

    /**
     * Reads the localized categorizing text from the string resources of the given context.
     */
    public static String getCategorizingPlaceholder(Context context) {
        return context.getString(R.string.categorizing);
    }

    /**
     * Returns the backing list itself, so a caller that modifies it changes the group.
     */
    public List<SearchResult> getSearchResultList() {
        return searchResultList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addResult(SearchResult searchResult) {
        searchResultList.add(searchResult);
    }
}
