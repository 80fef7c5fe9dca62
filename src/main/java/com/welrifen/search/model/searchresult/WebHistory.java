/*
 * Describes a visited-page search result whose description holds the page address. It passes title
 * and description together as the extra intent parameter and draws its icon from an external logo
 * service keyed by the page host.
 */
package com.welrifen.search.model.searchresult;

import android.content.Context;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.welrifen.search.model.ParameterIntent;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class WebHistory extends SearchResult {
    public static final String TYPE = "WEB_HISTORY";

    @Override
    public String getType() {
        return TYPE;
    }


    @Override
    public String getExtraIntentParameter() {
        return this.getTitle() + " " + this.getDescription();
    }


    @Override
    public List<ParameterIntent> getExtraObjectIntents() {

        return getWebHistoryExtraIntents();
    }


    @Override
    public String getTypeLabel() {
        return "Recent webpages";
    }

    @Override
    int getThumbnailPlaceHolder() {
        return android.R.drawable.ic_menu_recent_history;
    }



    // Loads the site's logo by domain, falling back to the history placeholder
    @Override
    public RequestCreator getPicasso(Context context) {
        // A description that does not parse as a URI goes straight to the history placeholder; one
        // that parses but whose logo fails to load falls back to the same placeholder through
        // error().
        URI realURI = null;
        try {
            realURI = new URI(this.getDescription());
        } catch (URISyntaxException e) {
            return Picasso.with(context).load(getThumbnailPlaceHolder());
        }

        String domain = realURI.getHost();

        String url = "https://logo.clearbit.com/" + domain;
        return Picasso.with(context).load(url).
                error(getThumbnailPlaceHolder());
    }

}
