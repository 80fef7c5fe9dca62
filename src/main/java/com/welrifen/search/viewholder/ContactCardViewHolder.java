/*
 * Adds the contact card's photo, name, description and four action buttons to the common card
 * holder. Each view is looked up by id once, when the holder is made, so every later bind reuses
 * the references.
 */
package com.welrifen.search.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrifen.search.R;

/**
 * Holder for card_view_contact, bound by ContactBinder.
 */
public class ContactCardViewHolder extends CardViewHolder {
    public ImageView photo;
    public TextView name;
    public TextView description;
    /**
     * The buttons are held as plain Views, so the layout may use any view type for them.
     */
    public View callButton;
    public View textButton;
    public View emailButton;
    public View pingButton;

    public ContactCardViewHolder(View itemView) {
        super(itemView);
        photo = (ImageView) itemView.findViewById(R.id.contact_photo);
        name = (TextView) itemView.findViewById(R.id.contact_name);
        description = (TextView) itemView.findViewById(R.id.contact_description);
        callButton = itemView.findViewById(R.id.contact_call_button);
        textButton = itemView.findViewById(R.id.contact_text_button);
        emailButton = itemView.findViewById(R.id.contact_email_button);
        pingButton = itemView.findViewById(R.id.contact_ping_button);
    }
}
