/*
 * Queries the external MediaStore files table for display names containing the query, newest
 * modification first, and turns each row into a SimpleSearchResult whose intent views the file's
 * content URI. Reading stops early on cancellation or once count rows are taken. A null cursor
 * gives null rather than an empty list. getSearchResultTypeObject builds each result with the
 * read-grant flag, and PERMISSION_CONSTANT names the storage permission the search depends on.
 */
package com.welrifen.search.sources.asynchronous;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.model.searchresult.SimpleSearchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the device's files by name through MediaStore, newest first. Each result opens the file
 * by its content URI with read permission granted to the viewer.
 */
public class FileSearch extends AsyncSearchPermitted {
    /**
     * Only these four columns are read from each row.
     */
    private static final String[] PROJECTION = new String[]{
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.DATE_MODIFIED
    };

    @Override
    String PERMISSION_CONSTANT() {
        return Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    @Override
    protected List<SearchResult> searchAsyncIfPermitted(Context context, String query) {
        List<SearchResult> results = new ArrayList<>();
        Uri filesUri = MediaStore.Files.getContentUri("external");
        // The query is a bound argument wrapped in %, so LIKE matches it anywhere in the name:
        // "rep" matches "report.pdf".
        Cursor cursor = context.getContentResolver().query(filesUri,
                PROJECTION, MediaStore.Files.FileColumns.DISPLAY_NAME + " like ?",
                new String[]{"%" + query + "%"}, MediaStore.Files.FileColumns.DATE_MODIFIED + " desc");
        if (cursor == null)
            return null;

        int counter = 0;
        try {
            // With count 0 there is no limit.
            while (cursor.moveToNext() && !isCancelled()) {
                if (count != 0) {
                    // The limit is checked before a row is read: with count 3, rows one to three
                    // raise counter to 3, and the fourth row returns the three results unread.
                    if (counter == count)
                        return results;
                    counter++;
                }
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME));
                String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
                // MediaStore keeps the modification time in seconds.
                long modified = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED));

                // The cast holds because getSearchResultTypeObject always builds a
                // SimpleSearchResult.
                SimpleSearchResult result = (SimpleSearchResult) getSearchResultTypeObject();
                result.setTitle(name);
                result.setDescription(mimeType);
                // Seconds become milliseconds here: 1500000000 becomes 1500000000000.
                result.setTime(modified * 1000);
                result.setIntent(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(ContentUris.withAppendedId(filesUri, id), mimeType));
                results.add(result);
            }
        } finally {
            // Runs on every exit, including the early return at the limit, so the cursor is always
            // closed.
            cursor.close();
        }
        return results;
    }

    @Override
    public SearchResult getSearchResultTypeObject() {
        return new SimpleSearchResult("Files", android.R.drawable.ic_menu_save) {
            // startActivity replaces the intent's flags with these, so the read grant is kept here.
            @Override
            public Integer getIntentFlags() {
                return Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
            }
        };
    }

    @Override
    public String integrationID() {
        return "FILES";
    }
}
