/*
 * Search result type for calendar events, with a fixed type label and a bundled calendar icon
 * instead of a per-item thumbnail.
 */
package com.welrifen.search.model.searchresult;

import android.content.Context;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.welrifen.search.R;

public class CalendarEvent extends SearchResult {

    public final static String TYPE = "CALENDAR_EVENT";

    public CalendarEvent() {
        super();
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getTypeLabel() {
        return "Calendar";
    }

    /**
     * Ignores the thumbnail parameter; every calendar event shows the same drawable.
     */
    @Override
    public RequestCreator getPicasso(Context context) {
        return Picasso.with(context).load(R.drawable.my_integrations_calendar_icon);
    }
}
