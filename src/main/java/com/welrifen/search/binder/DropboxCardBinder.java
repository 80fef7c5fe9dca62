package com.welrifen.search.binder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.welrifen.search.SearchResultsAdapter;
import com.welrifen.search.authentication.Authentication;
import com.welrifen.search.model.searchresult.DropboxFile;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.sources.remote.Dropbox;
import com.welrifen.search.viewholder.CardViewHolder;
import com.welrifen.search.viewholder.DropboxCardViewHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds a Dropbox file card from the search entry the Dropbox source kept as Gson extra data:
 * name, path, size and, when the entry says one exists, a thumbnail fetched with the token. The
 * share button gets a link through ShareDropBoxFile; tapping the card runs the result.
 */
public class DropboxCardBinder extends ViewBinder {
    public DropboxCardBinder(Context context, SearchResultsAdapter searchResultsAdapter, SearchResult searchResult, CardViewHolder cardViewHolder, int location, String searchTerm) {
        super(context, searchResultsAdapter, searchTerm, searchResult, cardViewHolder, location);
    }

    /**
     * The entry must carry "path", "size" and "thumb_exists", as every Dropbox search entry does;
     * a missing one throws.
     */
    @Override void bind(SearchResult searchResult, RecyclerView.ViewHolder cardViewHolder) {
        final DropboxFile dropboxFile = (DropboxFile) searchResult;
        DropboxCardViewHolder viewHolder = (DropboxCardViewHolder) cardViewHolder;
        JsonObject entry = dropboxFile.getExtraGsonData();
        final String path = entry.get("path").getAsString();
        final String size = entry.get("size").getAsString();
        // The source stores the file name as the description.
        final String name = dropboxFile.getDescription();
        // The same bearer header the source sends with its search.
        final Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + Authentication.getToken(context, Dropbox.SHARED_PREF_PREFIX));

        viewHolder.name.setText(highLightSearchTerm(context, name, searchTerm));
        viewHolder.path.setText(path);
        viewHolder.size.setText(size);
        if (entry.get("thumb_exists").getAsBoolean()) {
            // The raw path is appended the same way the source builds the file's content URL.
            picassoWithHeaders(headers).load("https://content.dropboxapi.com/1/thumbnails/auto/" + path + "?size=m").into(viewHolder.icon);
        } else {
            dropboxFile.getPicasso(context).into(viewHolder.icon);
        }
        viewHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dropboxFile.run(context, "search_results");
            }
        });
        viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                new ShareDropBoxFile(context, path, headers, name, size).execute();
            }
        });
    }
}
