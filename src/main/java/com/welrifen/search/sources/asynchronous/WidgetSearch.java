/*
 * Finds an installed app widget provider whose label contains the query and wraps it as a
 * DynamicWidget result that is ready to be hosted. The match is given the shared AppWidgetManager,
 * a new AppWidgetHost and a widget id allocated from that host. Cancellation returns null.
 */
package com.welrifen.search.sources.asynchronous;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import com.welrifen.search.R;
import com.welrifen.search.model.searchresult.DynamicWidget;
import com.welrifen.search.model.searchresult.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class WidgetSearch extends AsyncSearch {
    @Override
    protected List<SearchResult> searchAsync(Context context, String searchQuery) {

        List<SearchResult> results = new ArrayList<>();

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        List<AppWidgetProviderInfo> widgetProviders = manager.getInstalledProviders();

        for (AppWidgetProviderInfo widget : widgetProviders) {

            if (isCancelled()){
                results = null;
                break;
            }

            // The provider label must contain the query, ignoring case, and other providers are
            // skipped.
            if (!widget.label.toLowerCase().contains(searchQuery.toLowerCase())) {
                continue;
            }

            DynamicWidget result = (DynamicWidget) getSearchResultTypeObject();
            result.setProvider(widget);

            // A new host is created and a widget id is allocated for the match as soon as it is
            // found, before anything is shown.
            AppWidgetHost host = new AppWidgetHost(context, R.id.SEARCHABLE_APPWIDGET_HOST_ID);

            result.setHost(host);
            result.setManager(manager);
            result.setWidgetId(host.allocateAppWidgetId());

            result.setTitle(widget.label);

            results.add(result);
            // The loop stops after the first match, so at most one result is returned.
            break;
        }

        return results;
    }

    @Override
    public SearchResult getSearchResultTypeObject() {
        return new DynamicWidget();
    }

    @Override
    public String integrationID() {
        return "WIDGETS";
    }

    @Override
    protected boolean isEnabledByDefault(Context context) {
        return false;
    }
}
