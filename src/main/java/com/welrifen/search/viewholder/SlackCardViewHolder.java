/*
 * Looks up, once, the views of a chat message card: the message text, channel, user, time, an
 * image and a share button. Its binder can then fill them on each reuse without searching.
 */
package com.welrifen.search.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrifen.search.R;

/**
 * Holder for card_view_slack, bound by SlackCardBinder. mRoot is the card body, the same view as
 * root.
 */
public class SlackCardViewHolder extends CardViewHolder {
    public View mRoot;
    public TextView mTitle;
    public TextView mChannel;
    public TextView mUser;
    public TextView mDateTime;
    public ImageView mImage;
    public View mShareButton;

    public SlackCardViewHolder(View itemView) {
        super(itemView);
        // Found by the id card_root, which IntegrableAppCardViewHolder also uses; a layout lacking
        // that id leaves this field null.
        mRoot = itemView.findViewById(R.id.card_root);
        mTitle = (TextView) itemView.findViewById(R.id.slack_title);
        mChannel = (TextView) itemView.findViewById(R.id.slack_channel);
        mUser = (TextView) itemView.findViewById(R.id.slack_user);
        mDateTime = (TextView) itemView.findViewById(R.id.slack_date_time);
        mImage = (ImageView) itemView.findViewById(R.id.slack_image);
        mShareButton = itemView.findViewById(R.id.slack_share_button);
    }
}
