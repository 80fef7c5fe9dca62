/*
 * Turns recent call log entries that are linked to a contact into PhoneLogContact search results.
 * crawl reads at most 100 rows in the provider's default sort order and keeps one result per
 * cached lookup URI. It closes the cursor and then adds the collected results to the Index.
 * Nothing happens when READ_CALL_LOG isn't granted or when the query returns null.
 */
package com.welrifen.search.sources;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.support.v4.content.PermissionChecker;

import com.welrifen.search.Index;
import com.welrifen.search.model.searchresult.PhoneLogContact;
import com.welrifen.search.model.searchresult.SearchResult;

import java.util.HashMap;

public class CallLogSource {
    /**
     * Column indices are looked up by name below, so the order of this projection doesn't matter.
     */
    private static final String[] PROJECTION = new String[] {
            CallLog.Calls.CACHED_LOOKUP_URI,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.NUMBER,
            CallLog.Calls.CACHED_PHOTO_ID
    };
    public static void crawl(Context context, Index index, int maxElements) {
        if (PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            Cursor cur = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                    PROJECTION,
                    null,
                    null,
                    CallLog.Calls.DEFAULT_SORT_ORDER+" LIMIT 100");
            if (cur != null) {
                final int nameFieldColumnIndex = cur.getColumnIndex(CallLog.Calls.CACHED_NAME);
                final int backUpNumberFieldColumnIndex =  cur.getColumnIndex(CallLog.Calls.NUMBER);
                final int lookupKeyFieldColumnIndex =  cur.getColumnIndex(CallLog.Calls.CACHED_LOOKUP_URI);
                final int photoFieldColumnIndex =  cur.getColumnIndex(CallLog.Calls.CACHED_PHOTO_ID);

                HashMap<String, SearchResult> lookupKeyToContact = new HashMap<>();
                // The loop stops once the map holds maxElements distinct lookup keys, and a
                // maxElements of 0 or less reads nothing. Repeat calls from one contact reuse one
                // key and replace the earlier entry, so rows A, A, B, C, D with maxElements 3
                // yield A, B and C.
                while(lookupKeyToContact.size() < maxElements && cur.moveToNext()) {
                    String contactName = cur.getString(nameFieldColumnIndex);
                    String number = cur.getString(backUpNumberFieldColumnIndex);
                    String lookupKey = cur.getString(lookupKeyFieldColumnIndex);
                    int photo_id = cur.getInt(photoFieldColumnIndex);
                    // Rows without a cached lookup URI, such as numbers that match no contact, are
                    // skipped.
                    if (lookupKey != null) {
                        SearchResult searchResult = new PhoneLogContact();

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The cached lookup URI points at the contact, so the VIEW intent opens
                        // that contact's card.
                        Uri contactUri = Uri.parse(lookupKey);
                        intent.setData(contactUri);

                        searchResult.setTitle(contactName);
                        searchResult.setDescription(number);
                        searchResult.setIntent(intent);

                        // A photo id of 0 means no cached photo, so no thumbnail parameter is set
                        // and the lookup URI serves as the thumbnail key otherwise.
                        if(photo_id != 0) {
                            searchResult.setThumbnailParameter(lookupKey);
                        }
                        lookupKeyToContact.put(lookupKey, searchResult);
                    }
                }
                cur.close();

                // HashMap iteration order is unspecified, so results reach the index in no
                // particular call order.
                for (SearchResult searchResult : lookupKeyToContact.values()) {
                    index.add(searchResult);
                }
            }
        }
    }
}
