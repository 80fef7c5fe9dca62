/*
 * Search result that hosts a widget. It carries the AppWidgetHost, AppWidgetManager, provider info
 * and widget id, each set through a plain setter, and hands its card to WidgetBinder.
 */
package com.welrifen.search.model.searchresult;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.welrifen.search.SearchResultsAdapter;
import com.welrifen.search.binder.WidgetBinder;
import com.welrifen.search.viewholder.CardViewHolder;

public class DynamicWidget extends SearchResult {

    private AppWidgetHost host;
    private AppWidgetManager appWidgetManager;
    private AppWidgetProviderInfo appWidgetInfo;
    /**
     * Stays 0 until setWidgetId is called, because it is a primitive int.
     */
    private int appWidgetId;

    public DynamicWidget() {
        super();
    }

    @Override
    public String getType() {
        // Returns a literal string, unlike the other result types in this package, which return a
        // TYPE constant.
        return "WIDGET";
    }

    @Override
    public String getTypeLabel() {
        return "Widgets (beta)";
    }

    @Override
    public RequestCreator getPicasso(Context context) {
        // Uses the platform default app icon for every widget result.
        return Picasso.with(context).load(android.R.drawable.sym_def_app_icon);
    }

    @Override
    public void setViewBinder(Context context, SearchResultsAdapter searchResultsAdapter,
                              SearchResult searchResult, CardViewHolder holder, int position, String searchQuery) {
        // The binder is created and discarded, so it must do its work in its constructor.
        new WidgetBinder(context, searchResultsAdapter, searchResult, holder, position, searchQuery);
    }

    @Override
    public int getViewType() {
        // View type 8 keeps widget cards apart from the 2, 5 and 9 used by other result types
        // here.
        return 8;
    }

    public void setProvider(AppWidgetProviderInfo appWidgetInfo) {
        this.appWidgetInfo = appWidgetInfo;
    }

    public AppWidgetProviderInfo getProvider() {
        return appWidgetInfo;
    }

    public void setHost(AppWidgetHost host) {
        this.host = host;
    }

    public AppWidgetHost getHost() {
        return host;
    }

    public void setWidgetId(int widgetId) {
        this.appWidgetId = widgetId;
    }

    public int getWidgetId() {
        return appWidgetId;
    }

    public void setManager(AppWidgetManager appWidgetManager) {
        this.appWidgetManager = appWidgetManager;
    }

    public AppWidgetManager getManager() {
        return appWidgetManager;
    }
}
