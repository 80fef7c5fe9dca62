package com.welrifen.search.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrifen.search.R;

/**
 * Holder for card_view_integrable_app, bound by IntegrableAppCardBinder. mRoot is the card body,
 * the same view as root.
 */
public class IntegrableAppCardViewHolder extends CardViewHolder {
    public View mRoot;
    public TextView mTitle;
    public ImageView mThumbnail;
    public View mIntegrateButton;

    public IntegrableAppCardViewHolder(View itemView) {
        super(itemView);
        mRoot = itemView.findViewById(R.id.card_root);
        mTitle = (TextView) itemView.findViewById(R.id.integrable_title);
        mThumbnail = (ImageView) itemView.findViewById(R.id.integrable_thumbnail);
        mIntegrateButton = itemView.findViewById(R.id.integrable_integrate_button);
    }
}
