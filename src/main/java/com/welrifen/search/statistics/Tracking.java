/*
 * Sends analytics events to Mixpanel, rebuilding the client setup before each event: the user is
 * identified by the first device account name that looks like an email, or else by a random ID
 * kept in shared preferences. Each event also resends profile fields (email, first-seen time,
 * plan, hosting package) and super properties (default launcher, plan, hosting package) that
 * attach to events. The install ID and first-seen time are loaded lazily, once per process, into
 * static fields under the class lock. A missing value is created and written back with apply. The
 * three track overloads differ only in how they build the properties object.
 */
package com.welrifen.search.statistics;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.welrifen.search.Billing;
import com.welrifen.search.ExceptionCatcher;
import com.welrifen.search.SettingsActivity;

import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Tracking {

    /**
     * Project token handed to MixpanelAPI.getInstance on every call.
     */
    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    /**
     * Cached install ID; null until the first id() call in this process.
     */
    private static String sID = null;

    /**
     * Runs in full for every track call, so identity, profile fields and super properties are set
     * again each time. The identify calls come first so that the later people.set calls apply to
     * the chosen identity.
     */
    private static MixpanelAPI getMixPanel(Context context) {
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(context.getApplicationContext(), MIXPANEL_TOKEN);

        String email = getEmailAddress(context);
        String id = id(context);

        if (email != null) {
            mixpanel.identify(email);
            mixpanel.getPeople().identify(email);
            mixpanel.getPeople().set("$email", getEmailAddress(context));
        } else {
            mixpanel.identify(id);
            mixpanel.getPeople().identify(id);
        }

        mixpanel.getPeople().set("$created", getAccountCreationDate(context));
        mixpanel.getPeople().set("Plan", getPlan(context));
        mixpanel.getPeople().set("HostingApp", context.getPackageName());

        mixpanel.registerSuperProperties(getSuperProperties(context));
        return mixpanel;
    }

    /**
     * If a put throws, the keys after it are missing, but the partly filled object is still
     * returned and registered.
     */
    private static JSONObject getSuperProperties(Context context) {

        JSONObject properties = new JSONObject();
        try {
            properties.put("DefaultLauncher", SettingsActivity.getCurrentHomePackage(context));
            properties.put("Plan", getPlan(context));
            properties.put("HostingApp", context.getPackageName());
        } catch (JSONException e) {
            ExceptionCatcher.catchError(e);
        }
        return properties;
    }

    /**
     * Scans accounts in the order AccountManager returns them and returns the first name that
     * fully matches Android's email pattern. Returns null when there are no accounts or none
     * matches.
     */
    public static String getEmailAddress(Context context) {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                return account.name;
            }
        }
        return null;
    }

    public static void track(Context context, String eventID) {
        getMixPanel(context).track(eventID, null);
    }

    public static void track(Context context, String eventID, JSONObject properties) {
        getMixPanel(context).track(eventID, properties);
    }

    /**
     * Wraps one key/value pair. If put throws, the event is still sent with an empty properties
     * object.
     */
    public static void track(Context context, String eventID, String key, String value) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(key, value);
        } catch (JSONException e) {
            ExceptionCatcher.catchError(e);
        }
        track(context, eventID, properties);
    }

    /**
     * Synchronized so that two threads cannot each generate a different UUID before the first one
     * is stored. The preferences file and its key share the same name. Later calls return the
     * cached field without reading storage.
     */
    public synchronized static String id(Context context) {

        if (sID == null) {

            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    PREF_UNIQUE_ID, Context.MODE_PRIVATE);

            sID = sharedPrefs.getString(PREF_UNIQUE_ID, null);

            if (sID == null) {

                sID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, sID);
                // apply writes asynchronously, but sID already holds the value, so this process
                // keeps using it.
                editor.apply();

            }
        }

        return sID;
    }

    private static final String PREF_ACCT_CREATION_DATE = "PREF_ACCT_CREATION_DATE";
    private static Long sAcctCreationDate = null;

    /**
     * Same lazy pattern as id(). A stored 0 means "not yet recorded", so the first call on an
     * install stores the current epoch milliseconds. Every later call returns that value, which
     * acts as a first-seen time.
     */
    public synchronized static Long getAccountCreationDate(Context context) {

        if (sAcctCreationDate == null) {

            SharedPreferences sharedPrefs = context.getSharedPreferences(
                    PREF_ACCT_CREATION_DATE, Context.MODE_PRIVATE);

            sAcctCreationDate = sharedPrefs.getLong(PREF_ACCT_CREATION_DATE, 0L);

            if (sAcctCreationDate == 0L) {

                sAcctCreationDate = System.currentTimeMillis();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putLong(PREF_ACCT_CREATION_DATE, sAcctCreationDate);
                editor.apply();

            }
        }

        return sAcctCreationDate;
    }

    /**
     * Billing's premium type, or "notPremium" when it returns null.
     */
    static String getPlan(Context context) {
        String plan = Billing.getPremiumType(context);
        if (plan == null)
            plan = "notPremium";
        return plan;
    }
}
