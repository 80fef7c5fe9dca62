/*
 * Opens named, app-private SharedPreferences files for settings, integrations, onboarding and
 * webhooks, each through one helper that uses MODE_PRIVATE.
 */
package com.welrifen.search.db;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {

    private static SharedPreferences sharedPrefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharedPreferences settings(Context context) {
        // Each accessor uses a fixed file name, so renaming one leaves the data stored under the
        // old name unread.
        return sharedPrefs(context, "com.nextstagesearch_preferences");
    }

    public static SharedPreferences integrations(Context context) {
        return sharedPrefs(context, "com.wheredat_coach_marks");
    }

    public static SharedPreferences onBoarding(Context context) {
        return sharedPrefs(context, "com.wheredat_on_boarding");
    }

    public static SharedPreferences webHooks(Context context) {
        return sharedPrefs(context, "com.wheredat_webhooks");
    }



}
