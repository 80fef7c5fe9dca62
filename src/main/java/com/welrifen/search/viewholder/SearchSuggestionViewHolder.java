/*
 * Holds a suggestion row's title and autocomplete control; HomeScreenTest long-presses this
 * holder's root to add a suggestion to the home grid.
 */
package com.welrifen.search.viewholder;

import android.view.View;
import android.widget.TextView;

import com.welrifen.search.R;

/**
 * Holder for card_view_search_suggestion, bound by SearchSuggestionCardBinder.
 */
public class SearchSuggestionViewHolder extends CardViewHolder {
    public TextView title;
    public View autoComplete;

    public SearchSuggestionViewHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.suggestion_title);
        autoComplete = itemView.findViewById(R.id.suggestion_autocomplete);
    }
}
