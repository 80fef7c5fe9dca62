/*
 * Stands in for the phone's own data: contacts, calendar, text messages, call log and media files
 * (content providers backed by SQLite, see TableProvider, with the platform's column names), the
 * installed apps (label, package, launcher activity, category, the intents they take) and the
 * user's Google account. Filled from phone/phone.json; the times there are relative to now.
 */
package phone;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Shadows;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneData {
    private static final long HOUR = 60 * 60 * 1000L;

    private static JsonObject data;

    /**
     * The phone's data file, as read.
     */
    public static JsonObject data() {
        if (data == null) {
            data = Services.read("phone/phone.json").getAsJsonObject();
        }
        return data;
    }

    /**
     * The e-mail of the user's Google account.
     */
    public static String account() {
        return data().get("account").getAsString();
    }

    /**
     * Registers the providers, installs the apps and adds the account, for this application.
     */
    public static void load(Application app) {
        long now = System.currentTimeMillis();
        Map<String, String> lookupUris = contacts();
        calendar(now);
        sms(now);
        callLog(now, lookupUris);
        files(now);
        apps(app);
        Shadows.shadowOf(AccountManager.get(app)).addAccount(new Account(account(), "com.google"));
    }

    /**
     * Returns each contact's lookup URI by name.
     */
    private static Map<String, String> contacts() {
        TableProvider provider = register("com.android.contacts");
        SQLiteDatabase db = provider.database();
        create(db, "contacts", new String[]{ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.TIMES_CONTACTED,
                        ContactsContract.Contacts.LAST_TIME_CONTACTED, ContactsContract.Contacts.STARRED, ContactsContract.Contacts.HAS_PHONE_NUMBER},
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
        create(db, "data", new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.IS_PRIMARY},
                ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3);
        // Data rows carry their contact's columns, as the platform's data view does.
        db.execSQL("CREATE VIEW data_view AS SELECT data.*, "
                + columns("contacts.", ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Contacts.TIMES_CONTACTED, ContactsContract.Contacts.LAST_TIME_CONTACTED,
                ContactsContract.Contacts.STARRED, ContactsContract.Contacts.HAS_PHONE_NUMBER)
                + " FROM data JOIN contacts ON data." + ContactsContract.Data.CONTACT_ID + " = contacts." + ContactsContract.Contacts._ID);

        Map<String, String> lookupUris = new HashMap<>();
        for (JsonObject contact : list("contacts")) {
            String name = text(contact, "name");
            ContentValues row = new ContentValues();
            row.put(ContactsContract.Contacts.DISPLAY_NAME, name);
            // Photo id is always 0 here, even for a contact given a photo, where the platform's
            // contacts provider points it at the data row holding the photo or leaves it null when
            // there is none.
            row.put(ContactsContract.Contacts.PHOTO_ID, 0);
            row.put(ContactsContract.Contacts.TIMES_CONTACTED, contact.get("times_contacted").getAsInt());
            row.put(ContactsContract.Contacts.LAST_TIME_CONTACTED, 0);
            row.put(ContactsContract.Contacts.STARRED, contact.has("starred") ? contact.get("starred").getAsInt() : 0);
            row.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, contact.getAsJsonArray("phones").size() > 0 ? 1 : 0);
            long id = db.insert("contacts", null, row);
            // The platform's contacts provider makes its own lookup keys; here the key is built
            // from the new row id and the low 24 bits of the name's hash in hex, so two contacts
            // never share a key because their ids differ.
            String lookupKey = "0r" + id + "-" + Long.toHexString(name.hashCode() & 0xffffffL).toUpperCase();
            ContentValues key = new ContentValues();
            key.put(ContactsContract.Contacts.LOOKUP_KEY, lookupKey);
            db.update("contacts", key, ContactsContract.Contacts._ID + " = ?", new String[]{String.valueOf(id)});
            lookupUris.put(name, ContactsContract.Contacts.getLookupUri(id, lookupKey).toString());
            if (contact.has("photo")) {
                String photo = ContactsContract.DisplayPhoto.CONTENT_URI + "/" + id;
                key.put(ContactsContract.Contacts.PHOTO_URI, photo);
                key.put(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, photo);
                db.update("contacts", key, ContactsContract.Contacts._ID + " = ?", new String[]{String.valueOf(id)});
                provider.file("display_photo/" + id, text(contact, "photo"));
            }

            insertData(db, id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, null, true);
            boolean first = true;
            for (JsonElement phone : contact.getAsJsonArray("phones")) {
                insertData(db, id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, text(phone.getAsJsonObject(), "number"),
                        phone.getAsJsonObject().get("type").getAsInt(), first);
                first = false;
            }
            first = true;
            for (JsonElement email : contact.getAsJsonArray("emails")) {
                insertData(db, id, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, text(email.getAsJsonObject(), "address"),
                        email.getAsJsonObject().get("type").getAsInt(), first);
                first = false;
            }
        }

        String mimetype = ContactsContract.Data.MIMETYPE + " = ?";
        provider.route("contacts", "contacts", null)
                .route("contacts/#", "contacts", ContactsContract.Contacts._ID + " = ?")
                .route("contacts/lookup/*", "contacts", ContactsContract.Contacts.LOOKUP_KEY + " = ?")
                .route("contacts/lookup/*/#", "contacts", ContactsContract.Contacts.LOOKUP_KEY + " = ? AND " + ContactsContract.Contacts._ID + " = ?")
                .route("data", "data_view", null)
                .route("data/#", "data_view", ContactsContract.Data._ID + " = ?")
                .route("data/phones", "data_view", mimetype, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .route("data/emails", "data_view", mimetype, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .route("data/emails/lookup/*", "data_view", mimetype + " AND " + ContactsContract.CommonDataKinds.Email.ADDRESS + " = ? COLLATE NOCASE",
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        return lookupUris;
    }

    private static void insertData(SQLiteDatabase db, long contactId, String mimetype, String value, Integer type, boolean primary) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.CONTACT_ID, contactId);
        // The platform keeps raw contacts as separate rows with their own ids; here each contact
        // is its own single raw contact, reusing the contact id.
        row.put(ContactsContract.Data.RAW_CONTACT_ID, contactId);
        row.put(ContactsContract.Data.MIMETYPE, mimetype);
        row.put(ContactsContract.Data.DATA1, value);
        row.put(ContactsContract.Data.DATA2, type);
        row.put(ContactsContract.Data.IS_PRIMARY, primary ? 1 : 0);
        db.insert("data", null, row);
    }

    private static void calendar(long now) {
        TableProvider provider = register("com.android.calendar");
        SQLiteDatabase db = provider.database();
        create(db, "events", new String[]{CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.DTSTART,
                        CalendarContract.Events.DTEND, CalendarContract.Events.ALL_DAY},
                CalendarContract.Events.TITLE, CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.EVENT_TIMEZONE, CalendarContract.Events.ORGANIZER);
        create(db, "attendees", new String[]{CalendarContract.Attendees.EVENT_ID, CalendarContract.Attendees.ATTENDEE_STATUS,
                        CalendarContract.Attendees.ATTENDEE_TYPE},
                CalendarContract.Attendees.ATTENDEE_NAME, CalendarContract.Attendees.ATTENDEE_EMAIL);
        // One instance per event: none of them repeats.
        db.execSQL("CREATE VIEW instances AS SELECT "
                + q(CalendarContract.Events._ID) + ", "
                + q(CalendarContract.Events._ID) + " AS " + q(CalendarContract.Instances.EVENT_ID) + ", "
                + q(CalendarContract.Events.DTSTART) + " AS " + q(CalendarContract.Instances.BEGIN) + ", "
                + q(CalendarContract.Events.DTEND) + " AS " + q(CalendarContract.Instances.END) + ", "
                + columns("", CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.TITLE, CalendarContract.Events.EVENT_LOCATION,
                CalendarContract.Events.DESCRIPTION, CalendarContract.Events.ALL_DAY, CalendarContract.Events.EVENT_TIMEZONE)
                + " FROM events");

        long hour = now - now % HOUR;
        for (JsonObject event : list("events")) {
            long start = hour + event.get("in_hours").getAsLong() * HOUR;
            ContentValues row = new ContentValues();
            // Every event goes to calendar 1, and no calendars table is made, unlike the
            // platform's calendar provider, which lists its calendars and ties events to them.
            row.put(CalendarContract.Events.CALENDAR_ID, 1);
            row.put(CalendarContract.Events.TITLE, text(event, "title"));
            row.put(CalendarContract.Events.EVENT_LOCATION, text(event, "location"));
            row.put(CalendarContract.Events.DESCRIPTION, text(event, "description"));
            row.put(CalendarContract.Events.DTSTART, start);
            row.put(CalendarContract.Events.DTEND, start + event.get("minutes").getAsLong() * 60 * 1000);
            row.put(CalendarContract.Events.ALL_DAY, 0);
            // The zone is fixed to UTC for every event rather than taken from the data file, so
            // times read back from the platform's provider may carry a different zone.
            row.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
            row.put(CalendarContract.Events.ORGANIZER, account());
            long id = db.insert("events", null, row);
            for (JsonElement attendee : event.getAsJsonArray("attendees")) {
                ContentValues person = new ContentValues();
                person.put(CalendarContract.Attendees.EVENT_ID, id);
                person.put(CalendarContract.Attendees.ATTENDEE_NAME, text(attendee.getAsJsonObject(), "name"));
                person.put(CalendarContract.Attendees.ATTENDEE_EMAIL, text(attendee.getAsJsonObject(), "email"));
                person.put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
                person.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_REQUIRED);
                db.insert("attendees", null, person);
            }
        }

        provider.route("events", "events", null)
                .route("events/#", "events", CalendarContract.Events._ID + " = ?")
                .route("attendees", "attendees", null)
                // Instances that overlap the window BEGIN..END.
                .route("instances/when/#/#", "instances",
                        q(CalendarContract.Instances.END) + " >= ? AND " + q(CalendarContract.Instances.BEGIN) + " <= ?");
    }

    private static void sms(long now) {
        TableProvider provider = register("sms");
        SQLiteDatabase db = provider.database();
        create(db, "sms", new String[]{Telephony.Sms.THREAD_ID, Telephony.Sms.DATE, Telephony.Sms.DATE_SENT, Telephony.Sms.READ,
                        Telephony.Sms.SEEN, Telephony.Sms.TYPE},
                Telephony.Sms.ADDRESS, Telephony.Sms.BODY);
        List<String> threads = new ArrayList<>();
        for (JsonObject message : list("sms")) {
            String address = text(message, "address");
            if (!threads.contains(address)) {
                threads.add(address);
            }
            long date = now - message.get("hours_ago").getAsLong() * HOUR;
            ContentValues row = new ContentValues();
            // The platform gives each conversation a thread id from its own threads table; here
            // the id is the address's place in order of first appearance plus one, so addresses A,
            // B, A get threads 1, 2, 1.
            row.put(Telephony.Sms.THREAD_ID, threads.indexOf(address) + 1);
            row.put(Telephony.Sms.ADDRESS, address);
            row.put(Telephony.Sms.DATE, date);
            row.put(Telephony.Sms.DATE_SENT, date);
            row.put(Telephony.Sms.READ, message.get("read").getAsInt());
            // Every message is marked seen, whatever its read flag, where the platform tracks seen
            // and read separately.
            row.put(Telephony.Sms.SEEN, 1);
            row.put(Telephony.Sms.TYPE, "sent".equals(text(message, "type")) ? Telephony.Sms.MESSAGE_TYPE_SENT : Telephony.Sms.MESSAGE_TYPE_INBOX);
            row.put(Telephony.Sms.BODY, text(message, "body"));
            db.insert("sms", null, row);
        }
        String type = Telephony.Sms.TYPE + " = ?";
        provider.route("", "sms", null)
                .route("#", "sms", Telephony.Sms._ID + " = ?")
                .route("inbox", "sms", type, String.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX))
                .route("sent", "sms", type, String.valueOf(Telephony.Sms.MESSAGE_TYPE_SENT));
    }

    private static void callLog(long now, Map<String, String> lookupUris) {
        TableProvider provider = register("call_log");
        SQLiteDatabase db = provider.database();
        create(db, "calls", new String[]{CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NUMBER_TYPE,
                        CallLog.Calls.CACHED_PHOTO_ID, CallLog.Calls.NEW, CallLog.Calls.IS_READ},
                CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.CACHED_LOOKUP_URI);
        Map<String, Integer> types = new HashMap<>();
        types.put("incoming", CallLog.Calls.INCOMING_TYPE);
        types.put("outgoing", CallLog.Calls.OUTGOING_TYPE);
        types.put("missed", CallLog.Calls.MISSED_TYPE);
        for (JsonObject call : list("calls")) {
            ContentValues row = new ContentValues();
            row.put(CallLog.Calls.NUMBER, text(call, "number"));
            row.put(CallLog.Calls.DATE, now - call.get("hours_ago").getAsLong() * HOUR);
            row.put(CallLog.Calls.DURATION, call.get("duration").getAsLong());
            row.put(CallLog.Calls.TYPE, types.get(text(call, "type")));
            row.put(CallLog.Calls.CACHED_PHOTO_ID, 0);
            row.put(CallLog.Calls.NEW, 0);
            row.put(CallLog.Calls.IS_READ, 1);
            if (call.has("contact")) {
                row.put(CallLog.Calls.CACHED_NAME, text(call, "contact"));
                // The cached number type is always mobile, even when the contact's matching phone
                // in the data file has another type, unlike the platform's call log, which caches
                // the type of the number that matched.
                row.put(CallLog.Calls.CACHED_NUMBER_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                row.put(CallLog.Calls.CACHED_LOOKUP_URI, lookupUris.get(text(call, "contact")));
            }
            db.insert("calls", null, row);
        }
        provider.route("calls", "calls", null)
                .route("calls/#", "calls", CallLog.Calls._ID + " = ?");
    }

    private static void files(long now) {
        TableProvider provider = register("media");
        SQLiteDatabase db = provider.database();
        create(db, "files", new String[]{MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.SIZE,
                        MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.DATE_MODIFIED},
                MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.TITLE, MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.DATA);
        for (JsonObject file : list("files")) {
            String name = text(file, "name");
            String mime = text(file, "mime");
            long modified = (now - file.get("days_ago").getAsLong() * 24 * HOUR) / 1000;
            ContentValues row = new ContentValues();
            row.put(MediaStore.Files.FileColumns.DISPLAY_NAME, name);
            row.put(MediaStore.Files.FileColumns.TITLE, name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            row.put(MediaStore.Files.FileColumns.MIME_TYPE, mime);
            row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mime.startsWith("image/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    : mime.startsWith("audio/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
                    : mime.startsWith("video/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
            row.put(MediaStore.Files.FileColumns.SIZE, file.get("size").getAsLong());
            // The added date equals the modified date, both in seconds as MediaStore keeps them,
            // where the platform records the time the file was first scanned; 2 days ago gives now
            // minus 172800 seconds.
            row.put(MediaStore.Files.FileColumns.DATE_ADDED, modified);
            row.put(MediaStore.Files.FileColumns.DATE_MODIFIED, modified);
            row.put(MediaStore.Files.FileColumns.DATA, "/storage/emulated/0/" + text(file, "dir") + "/" + name);
            db.insert("files", null, row);
        }
        provider.route("external/file", "files", null)
                .route("external/file/#", "files", MediaStore.Files.FileColumns._ID + " = ?");
    }

    /**
     * Each app has a launcher activity, PACKAGE.MainActivity, which also takes the intents its
     * "filters" name (always with the DEFAULT category).
     */
    private static void apps(Application app) {
        Map<String, Integer> categories = new HashMap<>();
        categories.put("game", ApplicationInfo.CATEGORY_GAME);
        categories.put("audio", ApplicationInfo.CATEGORY_AUDIO);
        categories.put("video", ApplicationInfo.CATEGORY_VIDEO);
        categories.put("image", ApplicationInfo.CATEGORY_IMAGE);
        categories.put("social", ApplicationInfo.CATEGORY_SOCIAL);
        categories.put("news", ApplicationInfo.CATEGORY_NEWS);
        categories.put("maps", ApplicationInfo.CATEGORY_MAPS);
        categories.put("productivity", ApplicationInfo.CATEGORY_PRODUCTIVITY);
        ShadowPackageManager packages = Shadows.shadowOf(app.getPackageManager());
        for (JsonObject entry : list("apps")) {
            String packageName = text(entry, "package");
            ApplicationInfo info = new ApplicationInfo();
            info.packageName = packageName;
            info.nonLocalizedLabel = text(entry, "label");
            info.category = categories.containsKey(text(entry, "category")) ? categories.get(text(entry, "category")) : ApplicationInfo.CATEGORY_UNDEFINED;
            info.enabled = true;
            info.flags = ApplicationInfo.FLAG_INSTALLED;
            ActivityInfo activity = new ActivityInfo();
            activity.packageName = packageName;
            activity.name = packageName + ".MainActivity";
            activity.applicationInfo = info;
            activity.exported = true;
            activity.enabled = true;
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.packageName = packageName;
            // Every installed app reports version 1.0, with no version code set.
            packageInfo.versionName = "1.0";
            packageInfo.applicationInfo = info;
            packages.installPackage(packageInfo);
            // Added after the package, which also registers the activity for intent filters.
            packages.addOrUpdateActivity(activity);

            ComponentName component = new ComponentName(packageName, activity.name);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(component, launcher);
            if (entry.has("filters")) {
                for (JsonElement element : entry.getAsJsonArray("filters")) {
                    packages.addIntentFilterForActivity(component, filter(element.getAsJsonObject()));
                }
            }
        }
    }

    private static IntentFilter filter(JsonObject description) {
        IntentFilter filter = new IntentFilter(text(description, "action"));
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String category : strings(description, "categories")) {
            filter.addCategory(category);
        }
        for (String scheme : strings(description, "schemes")) {
            filter.addDataScheme(scheme);
        }
        for (String type : strings(description, "mimeTypes")) {
            try {
                filter.addDataType(type);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return filter;
    }

    // ---- Helpers ----

    private static TableProvider register(String authority) {
        TableProvider provider = new TableProvider();
        ContentProviderController.of(provider).create(authority);
        return provider;
    }

    /**
     * A table with an _id key, integer and text columns (the types make text arguments compare
     * as numbers, as on the phone).
     */
    private static void create(SQLiteDatabase db, String table, String[] integers, String... texts) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (" + q("_id") + " INTEGER PRIMARY KEY");
        for (String column : integers) {
            sql.append(", ").append(q(column)).append(" INTEGER");
        }
        for (String column : texts) {
            sql.append(", ").append(q(column)).append(" TEXT");
        }
        db.execSQL(sql.append(")").toString());
    }

    private static String columns(String prefix, String... columns) {
        StringBuilder out = new StringBuilder();
        for (String column : columns) {
            out.append(out.length() == 0 ? "" : ", ").append(prefix).append(q(column));
        }
        return out.toString();
    }

    private static String q(String column) {
        return "\"" + column + "\"";
    }

    private static List<JsonObject> list(String name) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement item : data().getAsJsonArray(name)) {
            items.add(item.getAsJsonObject());
        }
        return items;
    }

    private static List<String> strings(JsonObject item, String name) {
        List<String> values = new ArrayList<>();
        if (item.has(name)) {
            for (JsonElement value : item.getAsJsonArray(name)) {
                values.add(value.getAsString());
            }
        }
        return values;
    }

    private static String text(JsonObject item, String field) {
        JsonElement value = item.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
