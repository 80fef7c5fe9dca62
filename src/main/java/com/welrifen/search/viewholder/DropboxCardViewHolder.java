/*
 * Looks up the icon, name, path, size and share views of one inflated file card, once at
 * construction, so a binder can fill and reuse them without searching the view tree on each bind.
 */
package com.welrifen.search.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrifen.search.R;

/**
 * Holder for card_view_dropbox, bound by DropboxCardBinder.
 */
public class DropboxCardViewHolder extends CardViewHolder {
    public ImageView icon;
    public TextView name;
    public TextView path;
    public TextView size;
    public View shareButton;

    public DropboxCardViewHolder(View itemView) {
        super(itemView);
        // A view of another type under any of these ids fails its cast, and an id absent from the
        // layout leaves the field null.
        icon = (ImageView) itemView.findViewById(R.id.dropbox_icon);
        name = (TextView) itemView.findViewById(R.id.dropbox_name);
        path = (TextView) itemView.findViewById(R.id.dropbox_path);
        size = (TextView) itemView.findViewById(R.id.dropbox_size);
        shareButton = itemView.findViewById(R.id.dropbox_share_button);
    }
}
