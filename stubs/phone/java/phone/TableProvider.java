/*
 * Stands in for one of the phone's content providers (contacts, calendar, text messages, call log,
 * media files): an SQLite database whose tables answer the caller's own projection, selection,
 * selection arguments and sort order. Each URI path maps to a table plus the condition the path
 * implies (contacts/lookup/KEY, instances/when/BEGIN/END, sms/inbox, ...). Read only. Files (a
 * contact's photo) are served from resources.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableProvider extends ContentProvider {
    private final SQLiteDatabase database = SQLiteDatabase.create(null);
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, String> files = new HashMap<>();

    /**
     * A path pattern: literal segments, "#" for a number and "*" for any segment. The matched "#"
     * and "*" segments are the arguments of the where clause, after the fixed ones.
     */
    private static class Route {
        final String[] pattern;
        final String table;
        final String where;
        final List<String> args;

        Route(String path, String table, String where, String... args) {
            this.pattern = path.isEmpty() ? new String[0] : path.split("/");
            this.table = table;
            this.where = where;
            this.args = Arrays.asList(args);
        }

        List<String> match(List<String> segments) {
            if (segments.size() != pattern.length) {
                return null;
            }
            List<String> captured = new ArrayList<>(args);
            for (int i = 0; i < pattern.length; i++) {
                String segment = segments.get(i);
                if (pattern[i].equals("#") && segment.matches("-?\\d+") || pattern[i].equals("*")) {
                    captured.add(segment);
                } else if (!pattern[i].equals(segment)) {
                    return null;
                }
            }
            return captured;
        }
    }

    SQLiteDatabase database() {
        return database;
    }

    TableProvider route(String path, String table, String where, String... args) {
        routes.add(new Route(path, table, where, args));
        return this;
    }

    TableProvider file(String path, String resource) {
        files.put(path, resource);
        return this;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String resource = files.get(uri.getPath().substring(1));
        if (resource == null) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            File file = File.createTempFile("phone", null);
            file.deleteOnExit();
            Files.copy(getClass().getClassLoader().getResourceAsStream(resource), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        for (Route route : routes) {
            List<String> args = route.match(uri.getPathSegments());
            if (args == null) {
                continue;
            }
            String where = route.where;
            if (selection != null && !selection.isEmpty()) {
                where = where == null ? selection : "(" + where + ") AND (" + selection + ")";
                Collections.addAll(args, selectionArgs == null ? new String[0] : selectionArgs);
            }
            Cursor cursor = database.query(route.table, projection, where, args.toArray(new String[0]), null, null, sortOrder);
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, whereas the phone's providers return a MIME type for each URI
        // they recognise.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The phone's data is read only here");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The phone's data is read only here");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The phone's data is read only here");
    }
}
