/*
 * Builds a settings screen in code with two swipe-action lists, a keyboard-vibration checkbox and
 * an app sort-order list, all stored in one named preferences file. Each swipe choice is saved as
 * an intent URI string, or as a sentinel meaning no action. getUserSwipeIntent turns the stored
 * string back into an Intent, or returns null for the sentinel. The sort values come from a
 * resource array in which index 0 means by name and index 1 means by category.
 */
package com.welrifen.search;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.welrifen.search.db.SharedPrefs;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends PreferenceActivity {

	public static final String KEYBOARD_VIBRATION_KEY = "KEYBOARD_VIBRATION_KEY";
	public static final String ALL_APPS_SCREEN_SORT_KEY = "ALL_APPS_SCREEN_SORT_KEY";
	public static final String SWIPE_LEFT_INTENT_KEY = "SWIPE_LEFT_INTENT_KEY";
	/**
	 * The stored key string differs from the constant's name. Saved values stay readable only
	 * while this exact string is kept.
	 */
	public static final String SWIPE_RIGHT_INTENT_KEY = "SWIPE_INTENT_KEY";


    /**
     * This sentinel is both the "Old launcher" entry value and the default. getUserSwipeIntent
     * returns null for it.
     */
    static final String SHOW_DIALOG_DEFAULT_VALUE = "SHOW_DIALOG_DEFAULT_VALUE";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("com.nextstagesearch_preferences");
        PreferenceScreen rootPrefScreen = getPreferenceManager().createPreferenceScreen(this);
        rootPrefScreen.addPreference(getSwipeIntentPref(SWIPE_LEFT_INTENT_KEY, "Swipe left action"));
        rootPrefScreen.addPreference(getSwipeIntentPref(SWIPE_RIGHT_INTENT_KEY, "Swipe right action"));
        rootPrefScreen.addPreference(getVibratePref());
        rootPrefScreen.addPreference(getCategoryScreenSortPref());
        setPreferenceScreen(rootPrefScreen);
    }

    private Preference getCategoryScreenSortPref() {
        ListPreference listPreference = new ListPreference(this);
        listPreference.setTitle(R.string.app_sort_pref_title);
        listPreference.setEntries(R.array.app_sort_pref_entries);
        listPreference.setEntryValues(R.array.app_sort_pref_values);
        listPreference.setKey(ALL_APPS_SCREEN_SORT_KEY);
        // The default is the first array value, which sorts by name.
        listPreference.setDefaultValue(getAppSortDefaultValue(this));

        listPreference.setSummary("%s");
        return listPreference;
    }

    public static String getAppSortDefaultValue(Context context) {
        return sortByNameResourceString(context);
    }

    static String sortByNameResourceString(final Context context) {
        // These two helpers rely on the order of the resource array. Reordering
        // app_sort_pref_values would swap their meanings.
        return context.getResources().getStringArray(R.array.app_sort_pref_values)[0];
    }

    static String sortByCategoryResourceString(final Context context) {
        return context.getResources().getStringArray(R.array.app_sort_pref_values)[1];
    }

    public static void setSortByCategory(final Context context) {
        // apply() saves the change in the background without waiting for the write to finish.
        SharedPrefs.settings(context).edit().putString(ALL_APPS_SCREEN_SORT_KEY, sortByCategoryResourceString(context)).apply();
    }

    private Preference getVibratePref() {
        CheckBoxPreference preference = new CheckBoxPreference(this);
        preference.setTitle(R.string.keyboard_vibration);
        preference.setSummary(R.string.keyboard_vibration_summary);
        preference.setKey(KEYBOARD_VIBRATION_KEY);

        return preference;
    }

    private Preference getSwipeIntentPref(String leftOrRight, String title) {
        List<CharSequence> intentLabels = new ArrayList<>();
        List<CharSequence> intents = new ArrayList<>();
        // The choices are built in this order: home activities, assist handlers, the dialer, then
        // the sentinel. Labels and URIs are added in pairs, so index i of each list describes the
        // same choice.
        List<ResolveInfo> homeIntentResolveInfoList = getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : homeIntentResolveInfoList) {
            // Skipping this app's own package keeps a swipe from relaunching this app.
            if (!resolveInfo.activityInfo.packageName.equals(getPackageName()))
            {
                // Setting the class name makes the saved URI start that one activity rather than
                // prompting for a home app.
                Intent goHomeIntent = new Intent().addCategory(Intent.CATEGORY_HOME).setAction(Intent.ACTION_MAIN).setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                intents.add(goHomeIntent.toUri(0));
                intentLabels.add(resolveInfo.loadLabel(getPackageManager()));
            }
        }

        List<ResolveInfo> assistIntentResolveInfoList = getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_ASSIST), PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : assistIntentResolveInfoList) {
            if (!resolveInfo.activityInfo.packageName.equals(getPackageName()))
            {
                Intent goHomeIntent = new Intent().setAction(Intent.ACTION_ASSIST).setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                // toUri(0) turns the intent into a string that Intent.parseUri can read back
                // later.
                intents.add(goHomeIntent.toUri(0));
                intentLabels.add(resolveInfo.loadLabel(getPackageManager()));
            }
        }

        intentLabels.add("Phone");
        intents.add(new Intent(Intent.ACTION_DIAL).toUri(0));

        intentLabels.add("Old launcher");
        intents.add(SHOW_DIALOG_DEFAULT_VALUE);

        ListPreference listPreference = new ListPreference(this);
        listPreference.setTitle(title);
        listPreference.setEntries(intentLabels.toArray(new CharSequence[intentLabels.size()]));
        // The array is sized by intentLabels.size(). This works because every step adds to both
        // lists, so they always have the same length.
        listPreference.setEntryValues(intents.toArray(new CharSequence[intentLabels.size()]));
        listPreference.setKey(leftOrRight);
        listPreference.setDefaultValue(SHOW_DIALOG_DEFAULT_VALUE);

        listPreference.setSummary("%s");
        return listPreference;

    }

    static Intent getUserSwipeIntent(Context context, String leftOrRight) {
        Intent intent = null;
        // A missing value is read as the sentinel, so a swipe that was never set gives null.
        String intentUri = SharedPrefs.settings(context).getString(leftOrRight, SHOW_DIALOG_DEFAULT_VALUE);
        if (!intentUri.equals(SHOW_DIALOG_DEFAULT_VALUE))
        {
            try {
                intent = Intent.parseUri(intentUri, 0);
            } catch (URISyntaxException e) {
                // On a malformed stored URI the error is reported and the method returns null.
                ExceptionCatcher.catchError(e);
            }
        }
        return intent;
    }

    public static String getCurrentHomePackage(final Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        // This asks the package manager which activity would handle the home intent and returns
        // that activity's package name.
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.activityInfo.packageName;
    }
}
