/*
 * Search result for an app that can be connected through an Authentication, shown with its own
 * card binder. Its icon comes from the installed package named by the thumbnail parameter, or from
 * a remote icon request when that package is absent or has no icon. Its search string is built
 * from the authentication label.
 */
package com.welrifen.search.model.searchresult;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.welrifen.search.SearchResultsAdapter;
import com.welrifen.search.authentication.Authentication;
import com.welrifen.search.binder.IntegrableAppCardBinder;
import com.welrifen.search.viewholder.CardViewHolder;

import getdatafor.GetDataFor;

public class IntegrableApp extends SearchResult {

    public final static String TYPE = "INTEGRABLE_APP";

    /**
     * Must be set before getSearchString, which dereferences it without a null check.
     */
    private Authentication authentication;

    public IntegrableApp() {
        super();
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getTypeLabel() {
        return "Apps";
    }

    @Override
    public int getViewType() {
        // View type 2 differs from the 5, 8 and 9 used by other result types here.
        return 2;
    }

    @Override
    public void setViewBinder(Context context, SearchResultsAdapter searchResultsAdapter,
                              SearchResult searchResult, CardViewHolder holder, int position, String query) {
        new IntegrableAppCardBinder(context, searchResultsAdapter, searchResult, holder, position, query);
    }

    @Override
    public RequestCreator getPicasso(Context context) {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(getThumbnailParameter(), 0);
        } catch (final PackageManager.NameNotFoundException packageNameNotFoundException) {
            // Unlike AndroidApp, a missing package falls back to a remote icon rather than
            // close_icon.
            return iconFallBack(context);
        }

        RequestCreator requestCreator;
        if (ai.icon != 0) {
            Uri iconUri = Uri.parse("android.resource://" + getThumbnailParameter() + "/" + ai.icon);
            requestCreator = Picasso.with(context).
                    load(iconUri).error(getThumbnailPlaceHolder());
        } else {
            requestCreator = iconFallBack(context);
        }

        return requestCreator;
    }

    /**
     * Requests the icon over the network using the thumbnail parameter and GetDataFor.key(), and
     * shows the thumbnail placeholder on error.
     */
    RequestCreator iconFallBack(Context context) {
        return Picasso.with(context).
                load("https://icon-service.example/icon?package=" + getThumbnailParameter() + "&key=" +
                        GetDataFor.key()).error(getThumbnailPlaceHolder());
    }

    public void setAuthentication(Authentication authentication) {
        this.authentication = authentication;
    }

    public Authentication getAuthentication() {
        return authentication;
    }

    @Override
    public String getSearchString() {
        // For example, label Mail gives mail, a space, the dot command prefix, then integrations,
        // all lowercased.
        String out = authentication.getLabel() + " " + dotCommandPrefix() + "integrations";
        return out.toLowerCase();
    }

}
