/*
 * Fills a ContactCardViewHolder for one PhoneContact, using the context and searchTerm held by
 * ViewBinder. bind casts both the result and the holder, so it must only be paired with contact
 * results and contact card holders. Every click listener is set again on each bind, so a recycled
 * card acts on the contact it now shows, not the one it showed before.
 */
package com.welrifen.search.binder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welrifen.search.SearchResultsAdapter;
import com.welrifen.search.model.searchresult.PhoneContact;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.viewholder.CardViewHolder;
import com.welrifen.search.viewholder.ContactCardViewHolder;

/**
 * Binds a contact card: photo or letter avatar, highlighted name and description. Its call, text,
 * e-mail and ping buttons hand over to the contact; tapping the card runs the result.
 */
public class ContactBinder extends ViewBinder {
    public ContactBinder(Context context, SearchResultsAdapter searchResultsAdapter, SearchResult searchResult, CardViewHolder cardViewHolder, int location, String searchTerm) {
        super(context, searchResultsAdapter, searchTerm, searchResult, cardViewHolder, location);
    }

    @Override void bind(SearchResult searchResult, RecyclerView.ViewHolder cardViewHolder) {
        final PhoneContact contact = (PhoneContact) searchResult;
        ContactCardViewHolder viewHolder = (ContactCardViewHolder) cardViewHolder;
        // getPicasso gives the photo or the letter avatar. Loading into the view also cancels any
        // pending Picasso load for the previous contact in that view.
        contact.getPicasso(context).into(viewHolder.photo);
        // The name is shown with the search term marked inside it.
        viewHolder.name.setText(highLightSearchTerm(context, contact.getTitle(), searchTerm));
        String description = contact.getDescription();
        // Holders are recycled, so the description row is hidden when this contact has none.
        if (description != null) {
            viewHolder.description.setText(description);
            viewHolder.description.setVisibility(View.VISIBLE);
        } else {
            viewHolder.description.setVisibility(View.GONE);
        }
        viewHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                contact.run(context, "search_results");
            }
        });
        // Call, text, e-mail and ping each hand over to PhoneContact, which decides how that
        // channel reaches the contact.
        viewHolder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                contact.phoneClicked(context);
            }
        });
        viewHolder.textButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                contact.textClicked(context);
            }
        });
        viewHolder.emailButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                contact.emailClicked(context);
            }
        });
        viewHolder.pingButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                contact.pingClicked(context);
            }
        });
    }
}
