/*
 * Finds launchable activities of the system settings package whose label contains the query,
 * ignoring case, and makes each one a result that launches it in a new task. The activity list
 * comes from the package manager's record of com.android.settings. Results are keyed by label in a
 * TreeMap, so they come back sorted by label with one result per label.
 */
package com.welrifen.search.sources.asynchronous;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.model.searchresult.SystemSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class SystemSettingsAsync extends AsyncSearch {

    public List<SearchResult> crawl(Context context, String query) {
        return getSettingsByActivities(context, query);
    }

    private List<SearchResult> getSettingsByActivities(Context context, String query) {
        // Null when the settings package cannot be read, and the caller then receives null.
        ActivityInfo[] activityList = getActivityList(context);
        if (activityList == null)
            return null;
        TreeMap<String, SearchResult> resultList = new TreeMap<>();
        for (ActivityInfo activityInfo : activityList) {
            // On cancellation the partial map is discarded and null is returned.
            if (isCancelled()) return null;
            String settingTitle = activityInfo.loadLabel(context.getPackageManager()).toString();
            // The label exactly equal to "Settings" is skipped; the comparison is case-sensitive.
            if (settingTitle.equals("Settings"))
                continue;
            if (settingTitle.toLowerCase().contains(query.toLowerCase())) {
                // Activity aliases, which have a targetActivity, are skipped, so only real
                // activities become results.
                if (activityInfo.targetActivity == null) {
                    ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    i.setComponent(name);
                    SearchResult searchResult = getSearchResultTypeObject();
                    searchResult
                            .setTitle(settingTitle)
                            .setIntent(i);
                    // A later activity with the same label replaces the earlier one.
                    resultList.put(settingTitle, searchResult);
                    // Counts distinct labels. With count 0 there is no limit.
                    if (count != 0 && resultList.size() >= count)
                        break;
                }
            }
        }
        return new ArrayList<>(resultList.values());
    }

    private static ActivityInfo[] getActivityList(Context context) {

        final Intent settings = new Intent(Intent.ACTION_MAIN);
        settings.addCategory(Intent.CATEGORY_LAUNCHER);
        final PackageManager packageManager = context.getPackageManager();

        PackageInfo info;
        try {
            // GET_ACTIVITIES fills info.activities. Any exception, such as a missing package, is
            // logged and yields null.
            info = packageManager.getPackageInfo(
                    "com.android.settings", PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            //failed to get the list.
            Log.e("SystemSettings log", e.getMessage());
            return null;
        }

        return info.activities;
    }


    @Override
    protected List<SearchResult> searchAsync(Context context, String query) {
        return crawl(context, query);
    }

    @Override
    public SearchResult getSearchResultTypeObject() {
        return new SystemSetting();
    }

    @Override
    public String integrationID() {
        return "SYSTEM_SETTINGS";
    }
}
