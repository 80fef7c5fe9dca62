/*
 * Fills a web search suggestion card. The title is shown with the current search term highlighted.
 * A tap on the card root runs the suggestion's own search, while a tap on the autocomplete control
 * hands the title back to the adapter through completeSearchTerm instead of searching.
 */
package com.welrifen.search.binder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welrifen.search.SearchResultsAdapter;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.model.searchresult.WebSearchSuggestion;
import com.welrifen.search.viewholder.CardViewHolder;
import com.welrifen.search.viewholder.SearchSuggestionViewHolder;

public class SearchSuggestionCardBinder extends ViewBinder {

    /**
     * Takes the search term last, unlike SimpleCardBinder, and moves it ahead of the item when
     * calling the parent constructor.
     */
    public SearchSuggestionCardBinder(Context context, SearchResultsAdapter searchResultsAdapter, SearchResult item, CardViewHolder viewHolder, int position, String searchTerm) {
        super(context, searchResultsAdapter, searchTerm, item, viewHolder, position);
    }

    @Override
    void bind(SearchResult searchResult, RecyclerView.ViewHolder viewHolder) {
        // Both casts assume the adapter paired this binder with a suggestion holder and a
        // WebSearchSuggestion; any other pairing throws ClassCastException.
        SearchSuggestionViewHolder searchSuggestionViewHolder  = (SearchSuggestionViewHolder) viewHolder;
        final WebSearchSuggestion webSearchSuggestion = (WebSearchSuggestion) searchResult;

        searchSuggestionViewHolder.title.setText(highLightSearchTerm(context, webSearchSuggestion.getTitle(), searchTerm));

        searchSuggestionViewHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webSearchSuggestion.search(context);
            }
        });

        searchSuggestionViewHolder.autoComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchResultsAdapter.completeSearchTerm(webSearchSuggestion.getTitle());
            }
        });
    }
}
