package com.welrifen.search.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welrifen.search.R;

/**
 * Views every result card has: the body (root), the header shown above the last card of a type
 * group, and the footer with the type label and the "more" button shown below the first one.
 */
public class CardViewHolder extends RecyclerView.ViewHolder {
    public View root;
    public View header;
    public View footer;
    public TextView footerLabel;
    public View moreButton;

    public CardViewHolder(View itemView) {
        super(itemView);
        root = itemView.findViewById(R.id.card_root);
        header = itemView.findViewById(R.id.card_header);
        footer = itemView.findViewById(R.id.card_footer);
        footerLabel = (TextView) itemView.findViewById(R.id.card_footer_label);
        moreButton = itemView.findViewById(R.id.card_more_button);
    }
}
