/*
 * Builds one space-separated string of attendee names and emails for a calendar event by querying
 * the calendar attendees provider. It returns null when READ_CALENDAR isn't granted, and an empty
 * string when the event has no attendee rows.
 */
package com.welrifen.search.sources;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.support.v4.content.PermissionChecker;

public class CalendarAttendees {
    static final int MAX_ATTENDEES = 5;

    public static String get(Context context, long eventID) {
        String ret = null;
        if (PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            StringBuilder out = new StringBuilder();
            String[] projection = new String[] {
                    CalendarContract.Attendees.ATTENDEE_NAME,
                    CalendarContract.Attendees.ATTENDEE_EMAIL
            };
            String selection = "(event_id = ?)";
            // The event id is passed as a bound argument to the "?" placeholder, as a string.
            String[] selectionArgs = new String[]{""+eventID};
            Cursor cursor = context.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI, projection, selection, selectionArgs, null);
            assert cursor != null;
            try {

                int numberOfAttendees = 0;
                while (cursor.moveToNext()) {
                    out.append(cursor.getString(cursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_NAME)));
                    out.append(" ");
                    out.append(cursor.getString(cursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_EMAIL)));
                    out.append(" ");
                    numberOfAttendees++;
                    // The count is checked after appending, so exactly MAX_ATTENDEES rows are read
                    // at most. For example, 7 attendees give "n1 e1 n2 e2 n3 e3 n4 e4 n5 e5 " with
                    // a trailing space.
                    if (numberOfAttendees >= MAX_ATTENDEES) break;
                }
            } finally {
                // Closing in finally releases the cursor even if reading a column throws.
                cursor.close();
            }
            ret = out.toString();
        }
        return ret;
    }
}
