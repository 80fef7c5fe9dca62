/*
 * Gates an async search behind one Android runtime permission that each subclass names. Without
 * the permission the search returns null, the source counts as disabled and is off by default, and
 * both configuring it and opening its settings ask the user for the permission.
 */
package com.welrifen.search.sources.asynchronous;

import android.content.Context;

import com.welrifen.search.PermissionsHelper;
import com.welrifen.search.model.searchresult.SearchResult;

import java.util.List;

public abstract class AsyncSearchPermitted extends AsyncSearch {

    @Override
    protected void runConfigurationFlow(Context context, boolean enable) {
        if (!isPermitted(context))
            PermissionsHelper.checkAndAskPermission(context, PERMISSION_CONSTANT());
    }

    abstract String PERMISSION_CONSTANT();

    @Override
    protected final List<SearchResult> searchAsync(Context context, String query) {
        // A null result reaches the listener unchanged, because AsyncSearch passes null results
        // through without trimming.
        return !isPermitted(context) ? null : searchAsyncIfPermitted(context, query);
    }

    @Override
    protected boolean isEnabledByDefault(Context context) {
        return isPermitted(context);
    }

    abstract List<SearchResult> searchAsyncIfPermitted(Context context, String query);
    private boolean isPermitted(Context context) {return PermissionsHelper.isPermissionGranted(context, PERMISSION_CONSTANT());}
    @Override
    public boolean isEnabled(Context context) {
        return isPermitted(context) && super.isEnabled(context);
    }

    @Override
    public void showSettings(Context context) {
            PermissionsHelper.askPermission(context,PERMISSION_CONSTANT());
    }
}
