/*
 * Handles an app package broadcast. It reads the package name from the intent's data URI, asks
 * IndexingService to reindex (tagged with this receiver's class name), and, unless UserData
 * reports the user offline, starts app categorization with the crawler's listener. isPackageExists
 * probes PackageManager for the package.
 */
package com.welrifen.search.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.welrifen.search.Crawler;
import com.welrifen.search.IndexingService;
import com.welrifen.search.UserData;
import com.welrifen.search.model.searchresult.AndroidApp;

import getdatafor.GetDataFor;

public class AppsObserver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        // For a data URI such as "package:com.example.app" this yields "com.example.app".
        String pkgName = data.getEncodedSchemeSpecificPart();

        if (!isPackageExists(context, pkgName)) {
            AndroidApp searchResult = new AndroidApp();
            searchResult.setThumbnailParameter(pkgName);
        }

        IndexingService.index(getClass().getName());

        if (!UserData.isUserOffline(context)) {
            GetDataFor.categorizeApps(context, Crawler.getAppDataFoundListener());
        }

    }

    public static boolean isPackageExists(Context context, String targetPackage){
        boolean isExist = false;
        try {
            // getPackageInfo throws NameNotFoundException for a package that isn't installed, so
            // the flag stays false and the method returns false.
            context.getPackageManager().getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
            isExist = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return isExist;
    }
}
