/*
 * Search result type for mail threads, with its own card binder, view type, fixed icon and type
 * color.
 */
package com.welrifen.search.model.searchresult;

import android.content.Context;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.welrifen.search.R;
import com.welrifen.search.SearchResultsAdapter;
import com.welrifen.search.binder.GmailCardBinder;
import com.welrifen.search.viewholder.CardViewHolder;

public class GmailThread extends SearchResult {

    public final static String TYPE = "GMAIL_THREAD";

    public GmailThread() {
        super();
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getTypeLabel() {
        return "Gmail";
    }

    @Override
    public RequestCreator getPicasso(Context context) {
        return Picasso.with(context).load(R.drawable.my_integrations_gmail_icon);
    }

    @Override
    public int getViewType() {
        // View type 5 is distinct from the 2, 8 and 9 returned by other result types here.
        return 5;
    }

    @Override
    public void setViewBinder(Context context, SearchResultsAdapter searchResultsAdapter,
                              SearchResult searchResult, CardViewHolder holder, int position, String query) {
        // The binder instance is discarded, so its constructor carries out the binding.
        new GmailCardBinder(context, searchResultsAdapter, searchResult, holder, position, query);
    }

    /**
     * Same drawable as getPicasso, here used as the icon for the type.
     */
    @Override
    public Integer getTypeIcon() {
        return R.drawable.my_integrations_gmail_icon;
    }

    @Override
    public Integer getTypeColor() {
        // Opaque ARGB color, alpha byte 0xff.
        return 0xffda4336;
    }

}
