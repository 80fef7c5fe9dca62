/*
 * Keeps data for each package in three private SharedPreferences files: a category, a global usage
 * score from fetched data and a personal usage score counted on the device. maybeCategorizeApps
 * asks GetDataFor for app data only while categories count as not fetched and the user is online.
 * The listener it passes stores what comes back, then broadcasts a reindex. The private resolvers
 * build ParameterIntents whose subject or message body is filled in later.
 */
package com.welrifen.search;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.welrifen.search.model.ParameterIntent;

import getdatafor.AppDataFoundListener;
import getdatafor.GetDataFor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Crawler {

    /**
     * True only when more than one package has a stored category, so with zero or one entry the
     * apps still count as not categorized and another fetch may run.
     */
    private static boolean categoriesFetched(Context context) {
        int numberOfSharedPrefsFetched = getCategoriesSharedPrefs(context).getAll().size();
        return numberOfSharedPrefsFetched > 1;
    }

    public static void rememberCategory(Context context, String package_name, String category) {
        getCategoriesSharedPrefs(context).edit().putString(package_name, category).commit();
    }

    public static void rememberGlobalUsageScore(Context context, String package_name, int usageScore) {
        getGlobalUsageScoreSharedPrefs(context).edit().putInt(package_name, usageScore).commit();
    }

    /**
     * Reads the current score, where a missing key counts as 0, and stores it plus one, so the
     * first call for a package stores 1.
     */
    public static void advancePersonalUsageScore(Context context, String package_name) {
        getPersonalUsageScoreSharedPrefs(context).edit().putInt(package_name, getPersonalUsageScore(context, package_name) + 1).commit();
    }

    static SharedPreferences getPersonalUsageScoreSharedPrefs(Context context) {
        return context.getSharedPreferences("PERSONAL_USAGE_SCORE_SHARED_PREFS", Context.MODE_PRIVATE);
    }

    static SharedPreferences getGlobalUsageScoreSharedPrefs(Context context) {
        return context.getSharedPreferences("USAGE_SCORE_SHARED_PREFS", Context.MODE_PRIVATE);
    }

    static SharedPreferences getCategoriesSharedPrefs(Context context) {
        return context.getSharedPreferences("CATEGORIES_SHARED_PREFS", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no category is stored for the package.
     */
    public static String getCategory(Context context, String packageName) {
        SharedPreferences sharedPrefs = getCategoriesSharedPrefs(context);
        return sharedPrefs.getString(packageName, null);
    }

    public static int getGlobalUsageScore(Context context, String packageName) {
        SharedPreferences sharedPrefs = getGlobalUsageScoreSharedPrefs(context);
        return sharedPrefs.getInt(packageName, 0);
    }

    public static int getPersonalUsageScore(Context context, String packageName) {
        SharedPreferences sharedPrefs = getPersonalUsageScoreSharedPrefs(context);
        return sharedPrefs.getInt(packageName, 0);
    }

    private static final String SMS_BODY = "sms_body";
    private static final String SMS = "sms:";
    public static final String SPACE = " ";

    /**
     * Returns null for a null address; otherwise each setParameterToIntent call puts the parameter
     * as the subject on the one shared mailto intent and returns that same instance, so a later
     * call replaces the earlier subject.
     */
    private static ParameterIntent resolveContactMailParamIntent(final Context context, String id) {
        if (id == null) {
            return null;
        }

        Uri email;

        email = Uri.fromParts("mailto", id, null);
        final Intent intent = new Intent(Intent.ACTION_SENDTO, email);

        ParameterIntent shareParameterIntent = new ParameterIntent() {
            @Override
            public Intent setParameterToIntent(String parameter) {
                intent.putExtra(Intent.EXTRA_SUBJECT, parameter);
                return intent;
            }
        };
        shareParameterIntent.setIcon(android.R.drawable.ic_dialog_email);

        return shareParameterIntent;
    }

    private static ParameterIntent resolveContactTextParamIntent(final Context context, String id, Index index) {
        if (id == null) {
            return null;
        }

        // The sms: intent is built once here and reused by every setParameterToIntent call, which
        // overwrites its message body extra.
        final Intent intent = getSendIntent(index, id);

        return new ParameterIntent() {
            @Override
            public Intent setParameterToIntent(String parameter) {
                intent.putExtra(SMS_BODY, parameter);
                return intent;
            }
        };
    }

    /**
     * Views an sms: URI for the given id, limited to whatever getDefaultTextApp returns for the
     * index.
     */
    private static Intent getSendIntent(Index index, String id) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(SMS + id));
        intent.setPackage(index.getDefaultTextApp());
        return intent;
    }

    public static void maybeCategorizeApps(Context context) {
        // A fetch runs only while categories count as not fetched and the user is not offline.
        if (!categoriesFetched(context) && !UserData.isUserOffline(context)) {
            GetDataFor.categorizeApps(context, getAppDataFoundListener());
        }
    }

    public static AppDataFoundListener getAppDataFoundListener() {
        return new AppDataFoundListener() {

                @Override
                public void onDataFound(Context context, JSONArray appList) {
                    // Each element is parsed in its own try, so one element missing a key goes to
                    // ExceptionCatcher and the rest are still stored.
                    for (int i = 0; i < appList.length(); i++) {
                        try {
                            JSONObject obj = appList.getJSONObject(i);
                            String category = obj.getString("category");
                            String package_name = obj.getString("package");

                            Integer usage_score = obj.getInt("usage_score");

                            Crawler.rememberCategory(context, package_name, category);
                            // A zero score is not written, so any earlier nonzero score for the
                            // package stays in place.
                            if (usage_score != 0) {
                                Crawler.rememberGlobalUsageScore(context, package_name, usage_score);
                            }

                        } catch (JSONException e) {
                            ExceptionCatcher.catchError(e);
                        }
                    }
                    // The apps' categories are read when the index is built.
                    Index.reIndex(context);
                }
            }
                ;
    }
}
