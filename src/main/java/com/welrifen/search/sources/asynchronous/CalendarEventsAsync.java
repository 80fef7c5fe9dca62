/*
 * Finds calendar event occurrences whose title contains the query, from a week before now to a
 * week after. Each match becomes a result carrying its time, location and attendees and an intent
 * to open the event, plus a navigation action when a location exists. A query that prefixes the
 * word calendar also gets a new-event result and the next upcoming event. query is reached through
 * searchAsyncIfPermitted after the READ_CALENDAR check, and both query and nextEvent build their
 * results through calendarSearchResult.
 */
package com.welrifen.search.sources.asynchronous;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.welrifen.search.R;
import com.welrifen.search.model.ParameterIntent;
import com.welrifen.search.model.searchresult.CalendarEvent;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.model.searchresult.SimpleSearchResult;
import com.welrifen.search.sources.CalendarAttendees;

import java.util.ArrayList;
import java.util.List;

public class CalendarEventsAsync extends AsyncSearchPermitted {
    /**
     * The loops look up each column by name through getColumnIndex, so they do not depend on the
     * order of this array.
     */
    public static final String[] INSTANCE_PROJECTION = new String[]{
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.EVENT_LOCATION
    };

    public List<SearchResult> query(Context context, String query) {
        List<SearchResult> searchResults = new ArrayList<>();
        // 1000 * 60 * 60 * 24 * 7 is 604,800,000 ms, seven days. The product still fits in an int
        // before it is widened to long.
        long startMillis = System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 7;
        long endMillis = System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 7;

        ContentResolver cr = context.getContentResolver();
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI takes its begin and end times as two appended path segments in that
        // order. Each occurrence of a recurring event in the range comes back as its own row.
        ContentUris.appendId(builder, startMillis);
        ContentUris.appendId(builder, endMillis);

        // The query is a bound argument wrapped in % wildcards, so its text is not parsed as SQL,
        // though % or _ inside it still act as LIKE wildcards. The sort string also carries LIMIT
        // 10, so at most ten rows ordered by event id are read.
        Cursor cur = cr.query(builder.build(),
                INSTANCE_PROJECTION,
                CalendarContract.Events.TITLE + " like ?",
                new String[]{"%" + query + "%"},
                CalendarContract.Instances.EVENT_ID + " LIMIT 10");

        if (cur == null)
            return null;

        try {
            // If the task is cancelled the loop stops early, and the results gathered so far are
            // still returned.
            while (cur.moveToNext() && !isCancelled()) {
                long eventID = cur.getLong(cur.getColumnIndex(CalendarContract.Instances.EVENT_ID));
                long beginVal = cur.getLong(cur.getColumnIndex(CalendarContract.Instances.BEGIN));
                String title = cur.getString(cur.getColumnIndex(CalendarContract.Instances.TITLE));
                String location = cur.getString(cur.getColumnIndex(CalendarContract.Instances.EVENT_LOCATION));
                searchResults.add(calendarSearchResult(context, eventID, title, location, beginVal));
            }
        } finally {
            cur.close();
        }

        // The check is case-sensitive: "cal" qualifies and "Cal" does not.
        if ("calendar".startsWith(query)) {
            SimpleSearchResult createEvent = new SimpleSearchResult("Calendar", android.R.drawable.ic_menu_add);
            createEvent.setTitle("Calendar");
            createEvent.setDescription("New Event");
            Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
            createEvent.setIntent(intent);
            searchResults.add(createEvent);

            // Null when the calendar returns no row for the coming week.
            SearchResult nextEvent = nextEvent(context);
            if (nextEvent != null)
                searchResults.add(nextEvent);
        }
        return searchResults;
    }

    /**
     * Fills a new CalendarEvent. Both the search string and the description join the title, the
     * location when there is one, and the attendees.
     */
    private SearchResult calendarSearchResult(Context context, long eventID, String title, final String location, long beginVal) {
        String attendees = CalendarAttendees.get(context, eventID);

        SearchResult searchResult = getSearchResultTypeObject();
        searchResult.setTitle(title);
        // String concatenation turns null attendees into the text "null". An event without a
        // location leaves out its place and offers no navigation.
        boolean located = !TextUtils.isEmpty(location);
        searchResult.setSearchString(title + (located ? " " + location : "") + " " + attendees);
        searchResult.setDescription(getTimeForDisplay(context, beginVal) + (located ? " at " + location : "") + " " + attendees);
        searchResult.setIntent(createIntent(eventID));

        // The anonymous class ignores its parameter and captures location in a geo:0,0?q= URI,
        // which asks a maps app to search for the place.
        ParameterIntent navigateParamIntent = new ParameterIntent() {
            @Override
            public Intent setParameterToIntent(String parameter) {
                return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + location));
            }
        };
        navigateParamIntent.setIcon(R.drawable.car);
        navigateParamIntent.setRunWithChooser(true);
        // The navigation intent is built for every event but attached only when the event has a
        // location.
        if (located)
            searchResult.addExtraIntent(navigateParamIntent);
        return searchResult;
    }

    /**
     * Uses the same projection over the next seven days with no title filter, ordered by begin
     * time with LIMIT 1. The loop therefore builds at most one result.
     */
    private SearchResult nextEvent(Context context) {
        ContentResolver cr = context.getContentResolver();
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        final long startMillis = System.currentTimeMillis();
        final long endMillis = startMillis + 1000 * 60 * 60 * 24 * 7;
        ContentUris.appendId(builder, startMillis);
        ContentUris.appendId(builder, endMillis);

        Cursor cur = cr.query(builder.build(),
                INSTANCE_PROJECTION,
                null,
                null,
                CalendarContract.Instances.BEGIN + " LIMIT 1");

        if (cur == null)
            return null;

        SearchResult nextEvent = null;
        try {
            while (cur.moveToNext()) {
                long eventID = cur.getLong(cur.getColumnIndex(CalendarContract.Instances.EVENT_ID));
                long beginVal = cur.getLong(cur.getColumnIndex(CalendarContract.Instances.BEGIN));
                String title = cur.getString(cur.getColumnIndex(CalendarContract.Instances.TITLE));
                String location = cur.getString(cur.getColumnIndex(CalendarContract.Instances.EVENT_LOCATION));
                nextEvent = calendarSearchResult(context, eventID, title, location, beginVal);
                nextEvent.setDescription("Next: " + nextEvent.getDescription());
            }
        } finally {
            cur.close();
        }

        return nextEvent;
    }

    /**
     * The event id is appended to the Events URI rather than to an instance, so every occurrence
     * of a recurring event opens the same event.
     */
    private static Intent createIntent(long eventID) {
        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
        return new Intent(Intent.ACTION_VIEW).setData(uri);
    }

    /**
     * Picks a format by delta = begin minus now. Under 2 hours (7,200,000 ms), which includes
     * every past time, it gives a relative string at minute resolution. Over 48 hours (172,800,000
     * ms) it gives the weekday and date. In between it gives a relative day span plus the clock
     * time; an event 5 hours ahead takes this middle branch.
     */
    public static String getTimeForDisplay(Context context, long time) {
        return getTimeDelta(time) < 7200000 ?
                DateUtils.getRelativeDateTimeString(context, time, DateUtils.MINUTE_IN_MILLIS, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL).toString() :
                getTimeDelta(time) > 172800000 ?
                        DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL) :
                        DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_ALL).toString() + ", " +
                                DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_ABBREV_ALL);
    }

    /**
     * Positive for future times and negative for past ones. It reads the clock on every call.
     */
    static long getTimeDelta(long time) {
        return (time - System.currentTimeMillis());
    }


    @Override
    String PERMISSION_CONSTANT() {
        return Manifest.permission.READ_CALENDAR;
    }

    @Override
    protected List<SearchResult> searchAsyncIfPermitted(Context context, String query) {
        return query(context, query);
    }

    @Override
    public SearchResult getSearchResultTypeObject() {
        // Returns a new object on each call, so each result in a list is a separate instance.
        return new CalendarEvent();
    }

    @Override
    public String integrationID() {
        return "CALENDAR";
    }
}
