/*
 * Binds an integrable-app card: a highlighted title, a thumbnail, a root tap that runs the app
 * result, and an integrate button that opens the integrations screen.
 */
package com.welrifen.search.binder;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welrifen.search.IntegrationsActivity;
import com.welrifen.search.SearchResultsAdapter;
import com.welrifen.search.model.searchresult.IntegrableApp;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.viewholder.CardViewHolder;
import com.welrifen.search.viewholder.IntegrableAppCardViewHolder;

public class IntegrableAppCardBinder extends ViewBinder {
    public IntegrableAppCardBinder(Context context, SearchResultsAdapter searchResultsAdapter, SearchResult searchResult, CardViewHolder cardViewHolder, int location, String searchTerm) {
        super(context, searchResultsAdapter, searchTerm, searchResult, cardViewHolder, location);
    }

    /**
     * The casts assume an IntegrableApp result and an IntegrableAppCardViewHolder; any other
     * pairing throws ClassCastException.
     */
    @Override void bind(SearchResult searchResult, RecyclerView.ViewHolder cardViewHolder) {
        final IntegrableApp integrableApp = (IntegrableApp) searchResult;
        IntegrableAppCardViewHolder viewHolder = (IntegrableAppCardViewHolder) cardViewHolder;
        viewHolder.mTitle.setText(highLightSearchTerm(context, integrableApp.getTitle(), searchTerm));
        integrableApp.getPicasso(context).into(viewHolder.mThumbnail);
        viewHolder.mRoot.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                integrableApp.run(context, "search_results");
            }
        });
        viewHolder.mIntegrateButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Opens IntegrationsActivity with no extras, so the screen is the same whichever
                // app card was tapped.
                context.startActivity(new Intent(context, IntegrationsActivity.class));
            }
        });
    }
}
