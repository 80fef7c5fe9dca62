/*
 * Models a device contact as a search result and turns its taps into actions: opening the contact
 * card, emailing, calling, texting and sending a fixed SMS ping. The email, call, text and ping
 * handlers all fetch the contact's rows through getDetails, keyed by the lookupKey that
 * setLookupKey must supply first. Based on how many rows come back, each handler falls back to the
 * contact card, acts on the single entry directly, or shows a picker dialog. Texting depends on a
 * package name stored in shared preferences, and showTextingAppDefine asks the user for one when
 * it is missing or cannot be launched. getPicasso builds the avatar from a thumbnail URL or from a
 * drawable chosen by the contact's first word character.
 */
package com.welrifen.search.model.searchresult;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.welrifen.search.PermissionsHelper;
import com.welrifen.search.R;
import com.welrifen.search.SearchPreferencesActivity;
import com.welrifen.search.SearchResultsAdapter;
import com.welrifen.search.WhereDat;
import com.welrifen.search.binder.ContactBinder;
import com.welrifen.search.db.SharedPrefs;
import com.welrifen.search.design.CircleBgTransform;
import com.welrifen.search.design.CircleTransform;
import com.welrifen.search.statistics.Tracking;
import com.welrifen.search.viewholder.CardViewHolder;

import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneContact extends SearchResult {
    public static final String TYPE = "PHONE_CONTACT";
    private static final String IMAGE_LETTER_PREFIX = "flat_font_";
    /**
     * The lookup key is a bound "?" parameter, while the MIME type is a constant written into the
     * SQL, so only email rows of this one contact match.
     */
    private static final String EMAIL_SELECTION =
            ContactsContract.Data.LOOKUP_KEY + " = ?" + " AND "
                    + ContactsContract.Data.MIMETYPE + " = '"
                    + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";
    /**
     * getDetails reads columns by position, so the address must stay at index 1 and the type at
     * index 2.
     */
    private static final String[] EMAIL_PROJECTION = new String[]{
            ContactsContract.Data._ID,
            ContactsContract.CommonDataKinds.Email.ADDRESS,
            ContactsContract.CommonDataKinds.Email.TYPE,
            ContactsContract.CommonDataKinds.Email.LABEL
    };
    // Defines a string that specifies a sort order of contact type
    private static final String EMAIL_SORT_ORDER = ContactsContract.CommonDataKinds.Email.TYPE + " ASC ";
    private static final String PHONE_SELECTION =
            ContactsContract.Data.LOOKUP_KEY + " = ?" + " AND "
                    + ContactsContract.Data.MIMETYPE + " = '"
                    + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
    /**
     * Same column layout as EMAIL_PROJECTION, because getDetails reads the number from index 1 and
     * the type from index 2.
     */
    private static final String[] PHONE_PROJECTION = new String[]{
            ContactsContract.Data._ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL
    };
    // Defines a string that specifies a sort order of contact type
    private static final String PHONE_SORT_ORDER = ContactsContract.CommonDataKinds.Phone.TYPE + " ASC ";
    /**
     * Identifies the contact in every query and in the contact-card URI; while it is unset, the
     * queries bind a null key and the card URI is incomplete.
     */
    private String lookupKey;

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getTypeLabel() {
        return "Contacts";
    }

    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }

    @Override
    public String getExtraIntentParameter() {
        return getDescription();
    }

    @Override
    int getThumbnailPlaceHolder() {
        return android.R.drawable.ic_menu_call;
    }

    /**
     * FLAG_ACTIVITY_NO_HISTORY keeps the launched activity out of the back stack once the user
     * leaves it.
     */
    @Override
    public Integer getIntentFlags() {
        return Intent.FLAG_ACTIVITY_NO_HISTORY;
    }

    @Override
    public Intent getIntent() {
        // An intent set on the base class takes priority; the contact card is used only when none
        // is set.
        return (super.getIntent() != null) ? super.getIntent() : getContactCardIntent();
    }

    private Intent getContactCardIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
        intent.setData(lookupUri);
        return intent;
    }

    private Intent getEmailIntent(String email) {
        return new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", email, null));
    }

    private Intent textIntent(String number) {
        // The number is normalised first, so the same contact reached through differently written
        // numbers gives the same smsto: URI.
        Uri uri = Uri.parse("smsto:" + internationalNumber(number));
        Intent textingIntent = new Intent(Intent.ACTION_SENDTO, uri);
        // Restricting the intent to the stored package skips the system chooser; with no stored
        // package, Android resolves the intent itself.
        if (defaultTextingApp() != null)
            textingIntent.setPackage(defaultTextingApp());
        return textingIntent;
    }

    /**
     * Parses the number against the SIM's country and reformats it in international form, e.g.
     * "020 7946 0000" with SIM country "GB" becomes "+44 20 7946 0000"; input the parser rejects
     * is returned unchanged.
     */
    private String internationalNumber(String number) {
        String internationalNumber;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        TelephonyManager tm = (TelephonyManager) WhereDat.context().getSystemService(Context.TELEPHONY_SERVICE);
        String isoCountryCode = tm.getSimCountryIso().toUpperCase(Locale.ROOT);
        try {
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(number, isoCountryCode);
            internationalNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            internationalNumber = number;
        }
        return internationalNumber;
    }

    private String defaultTextingApp() {
        return SharedPrefs.settings(WhereDat.context()).getString("TEXTING_APP_PACKAGE_KEY", null);
    }

    public int getImageLetter(Context context) {
        return getImageLetter(context, getTitle());
    }

    /**
     * Maps a name to a drawable called IMAGE_LETTER_PREFIX plus its lowercase initial, e.g.
     * "Alice" looks up "flat_font_a"; getIdentifier returns 0 when no such drawable exists, and a
     * system icon is used instead.
     */
    public static int getImageLetter(Context context, String name) {
        String text = getInitials(name);
        String identifier = IMAGE_LETTER_PREFIX + text.toLowerCase();
        int imageLetter = context.getResources().getIdentifier(identifier, "drawable", context.getPackageName());
        if (imageLetter == 0)
            imageLetter = android.R.drawable.ic_menu_recent_history;
        return imageLetter;
    }

    /**
     * Returns the first word character (letter, digit or underscore) anywhere in the title, e.g. "
     * bob" gives "b"; a title with none, such as "!!!", gives "?".
     */
    public static String getInitials(String title) {
        final Pattern p = Pattern.compile("\\w");
        final Matcher m = p.matcher(title);
        return m.find() ? m.group(0) : "?";
    }

    public String getInitials() {
        return getInitials(getTitle());
    }

    @Override
    public void setViewBinder(Context context, SearchResultsAdapter searchResultsAdapter, SearchResult item, CardViewHolder viewHolder, int location, String searchTerm) {
        new ContactBinder(context, searchResultsAdapter, item, viewHolder, location, searchTerm);
    }

    @Override
    public int getViewType() {
        return 3;
    }


    /**
     * Zero addresses opens the contact card and shows a not-found toast, one address goes straight
     * to a mailto intent, and several open a picker.
     */
    public void emailClicked(final Context context) {
        final TreeMap<String, String> emails = getDetails(context, EMAIL_PROJECTION, EMAIL_SELECTION, EMAIL_SORT_ORDER);
        final CharSequence[] emailsArray = emails.values().toArray(new CharSequence[emails.size()]);
        if (emails.size() == 0) {
            startActivity(context, getContactCardIntent());
            Toast.makeText(context, R.string.not_found, Toast.LENGTH_SHORT).show();
        } else if (emails.size() == 1) {
            // The map's keys are the raw addresses, while its values are the "address (label)"
            // strings shown in the picker.
            startActivity(context, getEmailIntent(emails.keySet().toArray()[0].toString()));
        } else {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(context);
            builder.setTitle(getTitle());
            builder.setItems(emailsArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // values() and keySet() of a TreeMap iterate in the same key order, so the
                    // tapped row index picks the matching key.
                    startActivity(context, getEmailIntent(emails.keySet().toArray()[which].toString()));

                }
            });
            builder.create().show();
        }
    }

    /**
     * Queries the Data rows of this contact and returns them keyed by the formatted column-1
     * value, with "value (type label)" as the text to display. Because the result is a TreeMap,
     * equal values collapse into one entry and entries come back sorted by that string, not in the
     * query's type order. For example, a mobile and a home row with the same number produce a
     * single entry.
     */
    private TreeMap<String, String> getDetails(Context context, String[] projection, String selection, String sortOrder) {
        TreeMap<String, String> details = new TreeMap<>();
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                projection,
                selection,
                new String[]{lookupKey},
                sortOrder);
        if (cursor != null)
            try {
                while (cursor.moveToNext()) {
                    String address = internationalNumber(cursor.getString(1));
                    final int type = cursor.getInt(2);
                    // The projection array is compared by reference to choose between email and
                    // phone type labels, so callers must pass the shared constants themselves
                    // rather than copies.
                    final String label = (String) (projection == EMAIL_PROJECTION
                            ? ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(), type, "")
                            : ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, ""));
                    details.put(address, address + " (" + label + ")");
                }
            } finally {
                // Closing in finally releases the cursor even when formatting or label lookup
                // throws.
                cursor.close();
            }
        else
            details = new TreeMap<>();
        return details;
    }

    /**
     * Unlike emailClicked, an empty result only opens the contact card and shows no toast.
     */
    public void phoneClicked(final Context context) {
        final TreeMap<String, String> phoneNumbers = getDetails(context, PHONE_PROJECTION, PHONE_SELECTION, PHONE_SORT_ORDER);
        final CharSequence[] phoneNumbersArray = phoneNumbers.values().toArray(new CharSequence[phoneNumbers.size()]);
        if (phoneNumbers.size() == 0) {
            startActivity(context, getContactCardIntent());
        } else if (phoneNumbers.size() == 1) {
            runCallIntent(context, phoneNumbers.keySet().toArray()[0].toString());
        } else {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(context);
            builder.setTitle(getTitle());
            builder.setItems(phoneNumbersArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    runCallIntent(context, phoneNumbers.keySet().toArray()[which].toString());
                }
            });
            builder.create().show();
        }
    }

    /**
     * Without CALL_PHONE, this only requests the permission and places no call, so the user has to
     * tap again once it is granted.
     */
    void runCallIntent(Context context, String number) {
        if (!PermissionsHelper.isPermissionGranted(context, android.Manifest.permission.CALL_PHONE))
            PermissionsHelper.checkAndAskPermission(context, android.Manifest.permission.CALL_PHONE);
        else {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
            startActivity(context, callIntent);
        }
    }


    /**
     * Same zero, one or many branching as phoneClicked, but each branch ends in text() instead of
     * a call.
     */
    public void textClicked(final Context context) {
        final TreeMap<String, String> phoneNumbers = getDetails(context, PHONE_PROJECTION, PHONE_SELECTION, PHONE_SORT_ORDER);
        final CharSequence[] phoneNumbersArray = phoneNumbers.values().toArray(new CharSequence[phoneNumbers.size()]);
        if (phoneNumbers.size() == 0) {
            startActivity(context, getContactCardIntent());
            Toast.makeText(context, R.string.not_found, Toast.LENGTH_SHORT).show();
        } else if (phoneNumbers.size() == 1) {
            text(context, phoneNumbers.keySet().toArray()[0].toString());
        } else {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(context);
            builder.setTitle(getTitle());
            builder.setItems(phoneNumbersArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    text(context, phoneNumbers.keySet().toArray()[which].toString());
                }
            });
            builder.create().show();
        }
    }

    /**
     * Falls back to the app picker both when no package is stored and when the stored package
     * cannot handle the intent, for example after it has been uninstalled.
     */
    private void text(final Context context, final String number) {
        if (defaultTextingApp() == null)
            showTextingAppDefine(context, number);
        else
            try {
                context.startActivity(textIntent(number));
            } catch (ActivityNotFoundException anfe) {
                showTextingAppDefine(context, number);
            }

    }

    /**
     * Assumes packages and intentLabels return lists in the same order, so the tapped label's
     * index selects the matching package.
     */
    private void showTextingAppDefine(final Context context, final String number) {
        final List<CharSequence> packages = SearchPreferencesActivity.packages(context);
        List<CharSequence> labels = SearchPreferencesActivity.intentLabels(context);
        final CharSequence[] textingAppsArray = labels.toArray(new CharSequence[labels.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.choose_texting_app);
        builder.setItems(textingAppsArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = SharedPrefs.settings(context).edit();
                editor.putString("TEXTING_APP_PACKAGE_KEY", packages.get(which).toString());
                // commit() writes synchronously, so the recursive text() call reads the new
                // package and does not show the picker again.
                editor.commit();
                text(context, number);
            }
        });
        builder.create().show();
    }

    @Override
    public RequestCreator getPicasso(Context context) {
        RequestCreator picasso;
        // A contact with no title gets the generic contact icon; otherwise the avatar is a round
        // thumbnail, or a letter drawable on a circular background when there is no thumbnail.
        if (getTitle() == null) {
            picasso = Picasso.with(context).load(R.drawable.my_integrations_contact_icon);
        } else {
            String thumbnailParameter = getThumbnailParameter();
            if (TextUtils.isEmpty(thumbnailParameter)) {
                int resId = getImageLetter(context);
                picasso = Picasso.with(context).load(resId).transform(new CircleBgTransform(getGUID(), context, resId, getTitle(), calculateColor(null)));
            } else {
                picasso = Picasso.with(context).load(thumbnailParameter).transform(new CircleTransform());
            }
        }
        return picasso;
    }


    /**
     * Sends the SMS only when checkAndAskPermission returns true; otherwise nothing is sent and no
     * toast is shown.
     */
    public void pingClicked(final Context context) {
        Tracking.track(context, "ping_clicked");
        final TreeMap<String, String> phoneNumbers = getDetails(context, PHONE_PROJECTION, PHONE_SELECTION, PHONE_SORT_ORDER);
        if (phoneNumbers.size() < 1) {
            Toast.makeText(context, "No phone numbers to ping...", Toast.LENGTH_LONG).show();
        } else if (PermissionsHelper.checkAndAskPermission(context, android.Manifest.permission.SEND_SMS)) {
            // Takes the first key of the TreeMap, which is the smallest formatted number as a
            // string and not necessarily the primary number.
            final String number = phoneNumbers.keySet().iterator().next();
            SmsManager.getDefault().sendTextMessage(number, null, "whered.at ?", null, null); //TODO: Add intent receiver for result
            Toast.makeText(context, "Ping sent", Toast.LENGTH_LONG).show();
        }
    }
}
