/*
 * Binds a card that hosts a live app widget. It treats the result as a DynamicWidget, has its host
 * start listening, and creates a host view for the stored widget id and provider. That view
 * replaces whatever the card's container held before. The settings button opens the provider's
 * configuration activity when the provider declares one.
 */
package com.welrifen.search.binder;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welrifen.search.SearchResultsAdapter;
import com.welrifen.search.model.searchresult.DynamicWidget;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.viewholder.CardViewHolder;
import com.welrifen.search.viewholder.WidgetCardViewHolder;

public class WidgetBinder extends ViewBinder {

    /**
     * searchTerm comes last here, while ViewBinder's constructor takes it third.
     */
    public WidgetBinder(Context context, SearchResultsAdapter searchResultsAdapter, SearchResult searchResult, CardViewHolder viewHolder, int location, String searchTerm) {
        super(context, searchResultsAdapter, searchTerm, searchResult, viewHolder, location);
    }

    @Override
    void bind(SearchResult searchResult, RecyclerView.ViewHolder viewHolder) {
        // This binder must be paired with a DynamicWidget and a WidgetCardViewHolder; anything
        // else throws ClassCastException.
        final DynamicWidget dynamicWidget = (DynamicWidget) searchResult;
        WidgetCardViewHolder vh = (WidgetCardViewHolder) viewHolder;

        dynamicWidget.getHost().startListening();
        final int appWidgetId = dynamicWidget.getWidgetId();
        final AppWidgetProviderInfo appWidgetInfo = dynamicWidget.getProvider();

        AppWidgetHostView hostView = dynamicWidget.getHost().createView(context, appWidgetId, appWidgetInfo);
        hostView.setAppWidget(appWidgetId, appWidgetInfo);

        // Clearing first keeps a recycled container from holding two host views.
        vh.cardWidgetHolder.removeAllViews();
        vh.cardWidgetHolder.addView(hostView);

        vh.settings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If the provider has no configure activity, the button does nothing.
                if (appWidgetInfo.configure != null) {
                    // Launch over to configure widget, if needed
                    Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                    intent.setComponent(appWidgetInfo.configure);
                    // The context must be an Activity, and its onActivityResult receives the
                    // result under request code 726.
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                    ((Activity) context).startActivityForResult(intent, 726);
                }
            }

        });
    }
}
