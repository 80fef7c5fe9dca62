/*
 * Searches the SMS inbox for messages whose body contains the query, newest first, after the
 * READ_SMS check in AsyncSearchPermitted. Each message becomes a result titled with the sender
 * address, described by the body and stamped with its date. Tapping a result shares the address
 * and body as plain text.
 */
package com.welrifen.search.sources.asynchronous;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.welrifen.search.R;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.model.searchresult.SimpleSearchResult;

import java.util.ArrayList;
import java.util.List;

public class TextMessages extends AsyncSearchPermitted {
    @Override
    String PERMISSION_CONSTANT() {
        return Manifest.permission.READ_SMS;
    }

    @Override
    protected List<SearchResult> searchAsyncIfPermitted(Context context, String query) {
        ArrayList<SearchResult> results = new ArrayList<>();

        Uri smsInboxQueryUri = Uri.parse("content://sms/inbox");
        String[] PROJECTION = new String[]{"address", "date", "body", "read"};
        // The query is a bound LIKE argument with % on both sides. No LIMIT is set, so the count
        // cap is applied while reading.
        Cursor cursor = context.getContentResolver().query(smsInboxQueryUri,
                PROJECTION, "body like ?",
                new String[]{"%" + query + "%"}, "date desc");
        if (cursor == null)
            return null;
        int counter = 0;
        try {
            while (cursor.moveToNext() && !isCancelled()) {
                // counter tracks the rows taken. With count 3, reaching the fourth row returns the
                // three results built, and the finally block still closes the cursor. Count 0
                // reads every row.
                if (count != 0) {
                    if (counter == count)
                        return results;
                    counter++;
                }
                String address = cursor.getString(cursor.getColumnIndex("address"));
                Long date = cursor.getLong(cursor.getColumnIndex("date"));
                String body = cursor.getString(cursor.getColumnIndex("body"));
                Integer read = cursor.getInt(cursor.getColumnIndex("read"));

                SimpleSearchResult simpleSearchResult = (SimpleSearchResult)getSearchResultTypeObject();
                simpleSearchResult.setTitle(address);
                simpleSearchResult.setDescription(body);
                simpleSearchResult.setTime(date);
                simpleSearchResult.setIntent(shareIntent(address, body));
                results.add(simpleSearchResult);
            }
        } finally {
            cursor.close();
        }
        return results;

    }

    @Override
    public SearchResult getSearchResultTypeObject() {
        return new SimpleSearchResult("Text", R.drawable.my_integrations_messages_icon);
    }

    @Override
    public String integrationID() {
        return "TEXT_MESSAGES";
    }
    private Intent shareIntent(String address, String body) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The shared text is the address, " : ", then the body; for example, address 555 and body
        // hi give "555 : hi".
        sendIntent.putExtra(Intent.EXTRA_TEXT, address + " : " + body);
        sendIntent.setType("text/plain");
        return sendIntent;
    }
}
