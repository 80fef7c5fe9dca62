/*
 * A search result whose type and label are the same given string and whose picture is a fixed
 * drawable resource, shown through its own view type and SimpleCardBinder.
 */
package com.welrifen.search.model.searchresult;

import android.content.Context;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.welrifen.search.SearchResultsAdapter;
import com.welrifen.search.binder.SimpleCardBinder;
import com.welrifen.search.viewholder.CardViewHolder;

public class SimpleSearchResult extends SearchResult {

    private String typeLabel;
    private String type;
    int icon;
    /**
     * Nullable time value, only stored and returned here.
     */
    private Long time;

    public SimpleSearchResult(String typeLabel, int icon) {
        // The label serves as both the type and the type label.
        this.type = typeLabel;
        this.typeLabel = typeLabel;
        this.icon = icon;
    }
    public RequestCreator getPicasso(Context context) {
        // Loads the icon resource and ignores any thumbnail parameter, with no error image set.
        return Picasso.with(context).load(icon);
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getTypeLabel() {
        return typeLabel;
    }

    public int getViewType() {
        // A view type of its own, matching the SimpleCardBinder created in setViewBinder.
        return 6;
    }

    public void setViewBinder(Context context,
                              SearchResultsAdapter searchResultsAdapter,
                              SearchResult item,
                              CardViewHolder viewHolder,
                              int location,
                              String searchTerm) {
        new SimpleCardBinder(context, searchResultsAdapter, searchTerm, item, viewHolder, location);
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }
}
