/*
 * Supplies the type key, label, image request, card view type, type icon and color for one kind of
 * search result. getPicasso loads the same bundled drawable for every result of this type, and
 * setViewBinder hands card binding to a separate binder class.
 */
package com.welrifen.search.model.searchresult;

import android.content.Context;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.welrifen.search.R;
import com.welrifen.search.SearchResultsAdapter;
import com.welrifen.search.binder.SlackCardBinder;
import com.welrifen.search.viewholder.CardViewHolder;

public class SlackMatch extends SearchResult {
    public static final String TYPE = "SLACK_MATCH";

    @Override
    public String getType() {
        return TYPE;
    }


    @Override
    public String getTypeLabel() {
        return "Slack";
    }


    @Override
    public RequestCreator getPicasso(Context context) {
        return Picasso.with(context).load(R.drawable.my_integrations_slack_icon);
    }

    public int getViewType() {
        return 1;
    }

    /**
     * The binder is constructed and then dropped, so whatever binding it does has to happen inside
     * its constructor.
     */
    public void setViewBinder(Context context, SearchResultsAdapter searchResultsAdapter, SearchResult searchResult, CardViewHolder holder, int position, String searchTerm) {
        new SlackCardBinder(context, searchResultsAdapter, searchResult, holder, position, searchTerm);
    }

    public Integer getTypeIcon() {
        return R.drawable.slack_search_icon;
    }

    public Integer getTypeColor() {
        return -2153374;
    }
}
