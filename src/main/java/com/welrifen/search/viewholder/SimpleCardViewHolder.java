/*
 * Caches the icon, title, content and time views of the simple card. HomeScreenTest finds such a
 * card for a text result and long-presses its root.
 */
package com.welrifen.search.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrifen.search.R;

/**
 * Holder for card_view_simple, bound by SimpleCardBinder.
 */
public class SimpleCardViewHolder extends CardViewHolder {
    public ImageView icon;
    public TextView title;
    public TextView content;
    public TextView time;

    public SimpleCardViewHolder(View itemView) {
        super(itemView);
        icon = (ImageView) itemView.findViewById(R.id.simple_icon);
        title = (TextView) itemView.findViewById(R.id.simple_title);
        content = (TextView) itemView.findViewById(R.id.simple_content);
        time = (TextView) itemView.findViewById(R.id.simple_time);
    }
}
