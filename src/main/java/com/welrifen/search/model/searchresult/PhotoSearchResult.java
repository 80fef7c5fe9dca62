/*
 * Search result whose image is loaded from its thumbnail parameter, falling back to the parent's
 * image.
 */
package com.welrifen.search.model.searchresult;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class PhotoSearchResult extends SimpleSearchResult {
    public PhotoSearchResult(String typeLabel, int icon) {
        super(typeLabel, icon);
    }


    @Override
    public RequestCreator getPicasso(Context context) {
        Uri thumbnailUri = null;
        if (getThumbnailParameter() != null)
            thumbnailUri = Uri.parse(getThumbnailParameter());
        // When a thumbnail URI is present, the result's own icon resource is shown if loading it
        // fails.
        return thumbnailUri == null ? super.getPicasso(context)
                : Picasso.with(context).load(thumbnailUri).error(icon);
    }

}
