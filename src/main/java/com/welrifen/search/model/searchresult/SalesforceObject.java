/*
 * Salesforce search result that supplies its own type, label, icon, accent colour, fixed image,
 * view type and card binder. setViewBinder hands each card to SalesforceCardBinder, and the view
 * type 4 keeps these cards apart from contact cards, which use 3.
 */
package com.welrifen.search.model.searchresult;

import android.content.Context;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.welrifen.search.R;
import com.welrifen.search.SearchResultsAdapter;
import com.welrifen.search.binder.SalesforceCardBinder;
import com.welrifen.search.viewholder.CardViewHolder;

public class SalesforceObject extends SearchResult {
    public static final String TYPE = "SALESFORCE_OBJECT";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getTypeLabel() {
        return "Salesforce";
    }

    @Override
    public Integer getTypeIcon() {
        return R.drawable.my_integrations_salesforce_icon;
    }

    @Override
    public Integer getTypeColor() {
        // ARGB value whose leading FF makes the colour fully opaque.
        return 0xFF83B5CD;
    }

    @Override
    public RequestCreator getPicasso(Context context) {
        // Always shows the same bundled icon and ignores any thumbnail parameter.
        return Picasso.with(context).load(R.drawable.salesforce_search_icon);
    }

    @Override
    public int getViewType() {
        return 4;
    }

    @Override
    public void setViewBinder(Context context, SearchResultsAdapter searchResultsAdapter, SearchResult item, CardViewHolder viewHolder, int location, String searchTerm) {
        // The binder is created for its side effects; the returned instance is not kept.
        new SalesforceCardBinder(context, searchResultsAdapter, item, viewHolder, location, searchTerm);
    }
}
