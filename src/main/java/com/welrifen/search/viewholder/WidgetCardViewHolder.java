package com.welrifen.search.viewholder;

import android.view.View;
import android.view.ViewGroup;

import com.welrifen.search.R;

/**
 * Holder for card_view_widget, bound by WidgetBinder. cardWidgetHolder hosts the widget view.
 */
public class WidgetCardViewHolder extends CardViewHolder {
    public ViewGroup cardWidgetHolder;
    public View settings;

    public WidgetCardViewHolder(View itemView) {
        super(itemView);
        cardWidgetHolder = (ViewGroup) itemView.findViewById(R.id.card_widget_holder);
        settings = itemView.findViewById(R.id.card_widget_settings);
    }
}
