/*
 * Fills a simple result card. The icon is loaded through the result's own Picasso request, the
 * title is set plain while the description gets the search term highlighted, the time row is
 * filled or cleared, and a tap runs the result with the "search_results" label.
 */
package com.welrifen.search.binder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welrifen.search.SearchResultsAdapter;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.model.searchresult.SimpleSearchResult;
import com.welrifen.search.viewholder.CardViewHolder;
import com.welrifen.search.viewholder.SimpleCardViewHolder;

public class SimpleCardBinder extends ViewBinder{
    public SimpleCardBinder(Context context, SearchResultsAdapter searchResultsAdapter, String searchTerm, SearchResult searchResult, CardViewHolder viewHolder, int position) {
        super(context, searchResultsAdapter, searchTerm, searchResult, viewHolder, position);
    }

    @Override
    void bind(SearchResult searchResult, RecyclerView.ViewHolder viewHolder) {
        // Both casts assume the adapter paired this binder with a SimpleCardViewHolder and a
        // SimpleSearchResult; any other pairing throws ClassCastException.
        SimpleCardViewHolder vh = (SimpleCardViewHolder) viewHolder;
        final SimpleSearchResult simpleSearchResult = (SimpleSearchResult) searchResult;

        simpleSearchResult.getPicasso(context).into(vh.icon);

        vh.title.setText(simpleSearchResult.getTitle());

        vh.content.setText(highLightSearchTerm(context, simpleSearchResult.getDescription(), searchTerm));

        //show time if available
        if (simpleSearchResult.getTime() != null) {
            vh.time.setText(getTimeForDisplay(context, simpleSearchResult.getTime()));
        } else {
            // Clearing is needed because a reused RecyclerView holder would otherwise keep the
            // previous result's time.
            vh.time.setText(null);
        }

        //bind on click
        vh.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                simpleSearchResult.run(context, "search_results");
            }
        });
    }
}
