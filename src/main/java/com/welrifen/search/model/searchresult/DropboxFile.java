/*
 * Search result type for cloud-stored files, bound with its own card binder and drawn with a fixed
 * icon and color.
 */
package com.welrifen.search.model.searchresult;

import android.content.Context;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.welrifen.search.R;
import com.welrifen.search.SearchResultsAdapter;
import com.welrifen.search.binder.DropboxCardBinder;
import com.welrifen.search.viewholder.CardViewHolder;

public class DropboxFile extends SearchResult {

    public final static String TYPE = "DROPBOX_FILE";

    public DropboxFile() {
        super();
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getTypeLabel() {
        return "Dropbox";
    }

    @Override
    public RequestCreator getPicasso(Context context) {
        return Picasso.with(context).load(R.drawable.my_integrations_dropbox_icon);
    }

    /**
     * View type 9 separates this card layout from the 2, 5 and 8 returned by other result types
     * here.
     */
    @Override
    public int getViewType() {
        return 9;
    }

    @Override
    public void setViewBinder(Context context, SearchResultsAdapter searchResultsAdapter,
                              SearchResult searchResult, CardViewHolder holder, int position, String query) {
        // The binder is not kept, so its constructor must do all the attaching to the holder.
        new DropboxCardBinder(context, searchResultsAdapter, searchResult, holder, position, query);
    }

    @Override
    public Integer getTypeIcon() {
        return R.drawable.my_integrations_dropbox_icon;
    }

    @Override
    public Integer getTypeColor() {
        // Opaque ARGB color: the leading 0xff byte is full alpha.
        return 0xff67bbff;
    }

}
