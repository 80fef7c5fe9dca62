/*
 * Runnable search result for built-in tools, whose thumbnail parameter names a drawable in this
 * app and whose launches are flagged to stay out of history.
 */
package com.welrifen.search.model.searchresult;

import android.content.Context;
import android.content.Intent;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class CustomIntent extends RunnableSearchResult {

    public final static String TYPE = "CUSTOM_INTENT";

    public CustomIntent() {
        super();
    }

    @Override
    public RequestCreator getPicasso(Context context) {
        // Looks the drawable up by name in this app's own package; getIdentifier yields 0 when no
        // drawable has that name.
        int idByName = context.getResources().
                getIdentifier(getThumbnailParameter(), "drawable", context.getPackageName());
        return Picasso.with(context).load(idByName);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getTypeLabel() {
        return "Tools";
    }

    @Override
    public Integer getIntentFlags() {
        // FLAG_ACTIVITY_NO_HISTORY drops the launched activity from the back stack once the user
        // leaves it.
        return Intent.FLAG_ACTIVITY_NO_HISTORY;
    }
}
