/*
 * Holds the views of one mail result card: the sender, subject, date, snippet and photo, plus
 * three reply actions. They are found once, so a binder can fill them without further lookups.
 */
package com.welrifen.search.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrifen.search.R;

/**
 * Holder for card_view_gmail, bound by GmailCardBinder.
 */
public class GmailCardViewHolder extends CardViewHolder {
    public TextView snippet;
    public TextView from;
    public TextView subject;
    public TextView date;
    public ImageView photo;
    /**
     * These three are kept as plain View, so the layout may use any view type under these ids
     * without a cast failing.
     */
    public View reply;
    public View replyAll;
    public View forward;

    public GmailCardViewHolder(View itemView) {
        super(itemView);
        snippet = (TextView) itemView.findViewById(R.id.gmail_snippet);
        from = (TextView) itemView.findViewById(R.id.gmail_from);
        subject = (TextView) itemView.findViewById(R.id.gmail_subject);
        date = (TextView) itemView.findViewById(R.id.gmail_date);
        photo = (ImageView) itemView.findViewById(R.id.gmail_photo);
        reply = itemView.findViewById(R.id.gmail_reply);
        replyAll = itemView.findViewById(R.id.gmail_reply_all);
        forward = itemView.findViewById(R.id.gmail_forward);
    }
}
