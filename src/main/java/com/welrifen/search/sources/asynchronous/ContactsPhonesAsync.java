/*
 * Searches phone contacts by name in two passes over the provider's phone rows, ordered by how
 * often each contact was contacted. The fast pass asks the provider for names that start with the
 * query or contain a word starting with it, and caps the rows at count. Only when that pass
 * returns an empty list does a slower pass read every row and match names against a pattern of the
 * query's characters in order. Each match becomes a PhoneContact with its name, its lookup key
 * and, when present, its photo URI.
 */
package com.welrifen.search.sources.asynchronous;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.welrifen.search.model.searchresult.PhoneContact;
import com.welrifen.search.model.searchresult.SearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ContactsPhonesAsync extends AsyncSearchPermitted {

    /**
     * DISPLAY_NAME_PRIMARY is requested while rows are read through the DISPLAY_NAME index; both
     * constants name the provider's display_name column.
     */
    private static final String[] PROJECTION = {
            ContactsContract.Data.DISPLAY_NAME_PRIMARY,
            ContactsContract.Data.LOOKUP_KEY,
            ContactsContract.Data.PHOTO_URI
    };

    public List<SearchResult> searchFast(Context context, String query) {
        List<SearchResult> searchResults = new ArrayList<>();

        // count comes from AsyncSearch. With count 3 the order ends in DESC LIMIT 3. With count 0
        // it reads LIMIT 0, which returns no rows, so the partial-match pass runs instead.
        String sortOrder = ContactsContract.Contacts.TIMES_CONTACTED + " DESC LIMIT " + count;
        ContentResolver cr = context.getContentResolver();
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

        // query% matches names that start with the query, and % query% matches a later word that
        // starts with it. For example, "smi" finds "John Smith" through the second pattern.
        Cursor phones = cr.query(uri,
                PROJECTION,
                "display_name like ? OR display_name like ?",
                new String[]{query + "%", "% " + query + "%"},
                sortOrder);

        if (phones == null) {
            return null;
        }

        // The column indexes are looked up once, before the loop, and reused for every row.
        int nameFieldColumnIndex = phones.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
        int lookupKeyFieldColumnIndex = phones.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
        int photoFieldColumnIndex = phones.getColumnIndex(ContactsContract.Data.PHOTO_URI);
        while (phones.moveToNext()) {
            String name = phones.getString(nameFieldColumnIndex);
            if (name == null)
                continue;
            String lookupKey = phones.getString(lookupKeyFieldColumnIndex);
            String photoUri = phones.getString(photoFieldColumnIndex);

            PhoneContact contact = (PhoneContact) getSearchResultTypeObject();
            contact.setTitle(name);
            contact.setLookupKey(lookupKey);
            if (!TextUtils.isEmpty(photoUri))
                contact.setThumbnailParameter(photoUri);
            searchResults.add(contact);
        }
        phones.close();

        return searchResults;
    }

    @Override
    String PERMISSION_CONSTANT() {
        return Manifest.permission.READ_CONTACTS;
    }

    @Override
    protected List<SearchResult> searchAsyncIfPermitted(Context context, String query) {
        List<SearchResult> results = searchFast(context, query);
        // The slower full scan runs only when the prefix search returns no rows. Without a cursor
        // the result stays null.
        if (results != null && results.size() <= 0)
            results = searchPartialMatch(context, query);
        return results;
    }

    /**
     * Returns an empty list when the pattern cannot compile, and null when there is no cursor.
     * Unlike the fast pass it uses no SQL filter or LIMIT, and it checks for cancellation on each
     * row.
     */
    private List<SearchResult> searchPartialMatch(Context context, String query) {
        List<SearchResult> searchResults = new ArrayList<>();

        Pattern queryRegex;
        try {
            queryRegex = createPattern(query);
        } catch (PatternSyntaxException e) {
            return searchResults;
        }

        ContentResolver cr = context.getContentResolver();
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

        Cursor phones = cr.query(uri,
                PROJECTION,
                null,
                null,
                ContactsContract.Contacts.TIMES_CONTACTED + " DESC");

        if (phones == null) {
            return null;
        }

        int nameFieldColumnIndex = phones.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
        int lookupKeyFieldColumnIndex = phones.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
        int photoFieldColumnIndex = phones.getColumnIndex(ContactsContract.Data.PHOTO_URI);
        while (phones.moveToNext() && !isCancelled()) {
            String name = phones.getString(nameFieldColumnIndex);
            if (name == null)
                continue;
            Matcher m = queryRegex.matcher(name);
            if (m.find()) {
                String lookupKey = phones.getString(lookupKeyFieldColumnIndex);
                String photoUri = phones.getString(photoFieldColumnIndex);

                PhoneContact contact = (PhoneContact) getSearchResultTypeObject();
                contact.setTitle(name);
                contact.setLookupKey(lookupKey);
                if (!TextUtils.isEmpty(photoUri))
                    contact.setThumbnailParameter(photoUri);
                searchResults.add(contact);
                // Stops after count matches. With count 0 there is no limit.
                if (count != 0 && searchResults.size() >= count)
                    break;
            }
        }
        phones.close();
        return searchResults;
    }

    /**
     * Static and non-final, so every instance shares this one value.
     */
    static String anyCharacterRegex = ".*";

    /**
     * Builds a case-insensitive pattern matching the query characters in order, each taken
     * literally, with anything between them. For example, "jsm" matches "John Smith".
     */
    private Pattern createPattern(String query) {
        // For "js" the pattern becomes (?i).*\Qj\E.*\Qs\E.*, so find succeeds whenever a j is
        // followed somewhere later by an s.
        StringBuilder queryRegex = new StringBuilder("(?i)");
        queryRegex.append(anyCharacterRegex);
        for (int i = 0; i < query.length(); i++) {
            queryRegex.append(Pattern.quote(String.valueOf(query.charAt(i))));
            queryRegex.append(anyCharacterRegex);
        }
        return Pattern.compile(queryRegex.toString());
    }

    @Override
    public SearchResult getSearchResultTypeObject() {
        return new PhoneContact();
    }

    @Override
    public String integrationID() {
        return "CONTACTS";
    }
}
