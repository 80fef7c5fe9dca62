/*
 * Stores the user's offline flag in a private preferences file of its own. The setter writes
 * synchronously with commit(). The getter returns true when no value has been saved yet.
 */
package com.welrifen.search;

import android.content.Context;
import android.content.SharedPreferences;

public class UserData {
    public static String IS_USER_OFFLINE = "IS_USER_OFFLINE";

    public static void setUserIsPrivacyFreak(final Context context, final boolean userIsPrivacyFreak) {
            userDataSharedPrefs(context).edit().putBoolean(IS_USER_OFFLINE, userIsPrivacyFreak).commit();
    }

    public static boolean isUserOffline(final Context context) {
        return userDataSharedPrefs(context).getBoolean(IS_USER_OFFLINE, true);
    }

    private static SharedPreferences userDataSharedPrefs(final Context context) {
        return context.getSharedPreferences("USER_SHARED_PREFS", Context.MODE_PRIVATE);
    }
}
