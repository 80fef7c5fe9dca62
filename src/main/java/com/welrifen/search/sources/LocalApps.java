/*
 * Indexes each installed package that has a launch intent as an AndroidApp. Each entry is filled
 * with its label, launch intent, package-name thumbnail, and Crawler's category and global and
 * personal usage scores. The apps are sorted by SearchResult's natural ordering and then added to
 * the index together with its category and alphabet groups. openApp launches a package, falling
 * back to its store intent when the package has no launch intent.
 */
package com.welrifen.search.sources;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.welrifen.search.Crawler;
import com.welrifen.search.Index;
import com.welrifen.search.model.searchresult.AndroidApp;
import com.welrifen.search.model.searchresult.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalApps {
    public static void crawl(Context context, Index index) {
        PackageManager pm = context.getPackageManager();

        // The flags also list disabled apps and packages uninstalled with their data kept. Those
        // without a launch intent are dropped below.
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_UNINSTALLED_PACKAGES);
        List<SearchResult> allApps = new ArrayList<>();
        for (android.content.pm.ApplicationInfo app : apps) {
            String label = app.loadLabel(pm).toString();
            Intent intent = pm.getLaunchIntentForPackage(app.packageName);
            if (intent != null) {
                AndroidApp searchResult = new AndroidApp();
                searchResult.setTitle(label).setIntent(intent);
                searchResult.setThumbnailParameter(app.packageName);
                searchResult.setCategory(Crawler.getCategory(context, app.packageName));
                searchResult.setGlobalHits(Crawler.getGlobalUsageScore(context, app.packageName));
                searchResult.setHits(Crawler.getPersonalUsageScore(context, app.packageName));

                allApps.add(searchResult);
            }
        }

        // Sorting first means the index and both group sets receive apps in sorted order.
        Collections.sort(allApps);
        for (SearchResult app : allApps) {
            index.add(app);
            index.addToCategoryGroups(app);
            index.addToAlphabetGroups(app);
        }
    }

    public static void openApp(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        Intent i = manager.getLaunchIntentForPackage(packageName);
        // With no launch intent, for example for an app that isn't installed, the store intent
        // from SearchResult.getMarketIntent is started instead.
        if (i == null) {
            context.startActivity(SearchResult.getMarketIntent(packageName));
        } else {
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(i);
        }
    }
}
