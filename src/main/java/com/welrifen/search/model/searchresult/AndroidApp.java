/*
 * Represents an installed application as a search result whose stored Intent carries the app's
 * package. It loads the app's own application icon and offers app info, uninstall and store-page
 * actions. It can also search inside the app: runDeepLinking first tries a web template from
 * DeepSearches, and otherwise probes the package for an activity handling ACTION_SEARCH or
 * ACTION_WEB_SEARCH. Launching through run also records the usage with GetDataForServer and
 * Crawler.
 */
package com.welrifen.search.model.searchresult;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.customtabs.CustomTabsIntent;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.welrifen.search.Crawler;
import com.welrifen.search.R;
import com.welrifen.search.model.ParameterIntent;
import com.welrifen.search.model.deepsearch.DeepSearchWeb;
import com.welrifen.search.sources.DeepSearches;

import getdatafor.GetDataForServer;

import java.util.ArrayList;
import java.util.List;

public class AndroidApp extends DeepSearchable {

    /**
     * Placeholder query used only to probe whether a search activity resolves; putExtra with the
     * same key replaces it before any real launch.
     */
    public static final String TEST_TEXT = "test";
    public final static String TYPE = "ANDROID_APP";

    public RequestCreator getPicasso(Context context) {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(getThumbnailParameter(), 0);
        } catch (final PackageManager.NameNotFoundException packageNameNotFoundException) {
            return Picasso.with(context).
                    load(R.drawable.close_icon).error(getThumbnailPlaceHolder());
        }

        RequestCreator requestCreator;
        if (ai.icon != 0) {
            Uri iconUri = Uri.parse("android.resource://" + getThumbnailParameter() + "/" + ai.icon);
            requestCreator = Picasso.with(context).
                    load(iconUri).error(getThumbnailPlaceHolder());
        } else {
            requestCreator = Picasso.with(context).
                    load(R.drawable.close_icon).error(getThumbnailPlaceHolder());
        }

        return requestCreator;
    }

    public AndroidApp() {
        super();
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getExtraIntentParameter() {
        return getPackage();
    }

    @Override
    public List<ParameterIntent> getExtraObjectIntents() {
        return getAppExtraIntents();
    }

    @Override
    public String getTypeLabel() {
        return "Apps";
    }

    /**
     * Premium status is looked up in DeepSearches by package rather than stored on the result.
     */
    @Override
    public boolean isPremium() {
        return DeepSearches.isPremium(getPackage());
    }

    /**
     * Mirrors the two branches of runDeepLinking: true when a web template exists or when the
     * package resolves a search activity.
     */
    @Override
    public boolean supportsDeepSearch(Context context) {
        return DeepSearches.contains(getPackage())
                || resolveSearchParamIntent(context, getPackage()) != null;
    }

    /**
     * The list keeps this order: app info, uninstall, store page.
     */
    List<ParameterIntent> getAppExtraIntents() {
        List<ParameterIntent> parameterIntentList = new ArrayList<>();
        parameterIntentList.add(showManageAppSettings());
        parameterIntentList.add(uninstallParameterIntent());
        parameterIntentList.add(goToPlayStoreParamIntent());
        return parameterIntentList;
    }

    private ParameterIntent uninstallParameterIntent() {
        ParameterIntent uninstallParamIntent = new ParameterIntent() {
            @Override
            public Intent setParameterToIntent(String searchQuery) {
                // The argument is used as a package name, which matches getExtraIntentParameter
                // returning getPackage().
                Uri packageUri = Uri.parse("package:" + searchQuery);
                return new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
            }
        };
        // No label is set, so getLabel reports Uninstall.
        uninstallParamIntent.setDescription("Uninstall");
        uninstallParamIntent.setIcon(R.drawable.uninstall_app_icon);
        return uninstallParamIntent;
    }

    public static ParameterIntent showManageAppSettings() {
        ParameterIntent paramIntent = new ParameterIntent() {
            @Override
            public Intent setParameterToIntent(String searchQuery) {
                Uri packageUri = Uri.parse("package:" + searchQuery);
                return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
            }
        };
        paramIntent.setIcon(R.drawable.app_info_icon);
        paramIntent.setDescription("App info");
        paramIntent.setLabel("info");
        return paramIntent;
    }

    /**
     * No icon is set, so getIcon returns null for this action.
     */
    public static ParameterIntent goToPlayStoreParamIntent() {
        ParameterIntent paramIntent = new ParameterIntent() {
            @Override
            public Intent setParameterToIntent(String searchQuery) {
                // The URI is the inherited MARKET_STRING prefix followed by the argument.
                return new Intent(Intent.ACTION_VIEW,
                        Uri.parse(MARKET_STRING + searchQuery));
            }
        };
        paramIntent.setDescription("View on play store");
        paramIntent.setLabel("Update");
        return paramIntent;
    }

    /**
     * Null when the stored Intent names no package.
     */
    public String getPackage() {
        return getIntent().getPackage();
    }

    private void trackUsageToWhereDatServer(Context context) {
        GetDataForServer.getInstance(context).trackAppUsage(getPackage());
    }

    /**
     * Tracking and the usage score run only after super.run returns without throwing.
     */
    public void run(Context context, String callerNameForStatistics) {
        super.run(context, callerNameForStatistics);
        trackUsageToWhereDatServer(context);
        Crawler.advancePersonalUsageScore(context, getPackage());
    }

    /**
     * Finds a search activity of the given package, falling back to a web search activity.
     */
    static ParameterIntent resolveSearchParamIntent(Context context, String pkg) {
        // Stays null, and is returned as null, when neither action resolves, when nothing matches,
        // or when the first match is not both exported and enabled.
        ParameterIntent paramIntent = null;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, TEST_TEXT);
        // The probe is targeted by package only, so resolution is limited to that app.
        intent.setPackage(pkg);

        // If ACTION_SEARCH does not resolve, the same intent is switched to ACTION_WEB_SEARCH, so
        // the query below and the returned action both use whichever action resolved.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setAction(Intent.ACTION_WEB_SEARCH);
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                return paramIntent;
            }
        }

        // Only the first match is considered; an empty list leaves the result null.
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
        if (resolveInfoList.size() >= 1) {
            final ResolveInfo resolveInfo = resolveInfoList.get(0);
            if (resolveInfo.activityInfo.exported && resolveInfo.activityInfo.enabled) {
                // The anonymous action captures this single intent, so each call replaces the
                // QUERY extra on the same object and returns that object.
                paramIntent = new ParameterIntent() {
                    @Override
                    public Intent setParameterToIntent(String searchQuery) {
                        intent.putExtra(SearchManager.QUERY, searchQuery);
                        // With several matching activities, the intent is pinned to the first
                        // one's component so that this activity is the one started; a single match
                        // keeps package-only targeting.
                        if (resolveInfoList.size() > 1) {
                            intent.setClassName(resolveInfo.activityInfo.applicationInfo.packageName,
                                    resolveInfo.activityInfo.name);
                        }

                        return intent;
                    }
                };

                paramIntent.setIcon(R.drawable.search);
                paramIntent.setDescription("Search");
            }
        }

        return paramIntent;
    }

    /**
     * A web template from DeepSearches takes priority over an in-app search activity; when neither
     * exists, nothing is launched.
     */
    public void runDeepLinking(Context context, String query) {
        DeepSearchWeb deepSearchWeb = DeepSearches.get(getPackage());
        if (deepSearchWeb != null) {
            CustomTabsIntent customTabsIntent = deepSearchWeb.getCustomTabIntent(query);
            context.startActivity(customTabsIntent.intent);
        } else {
            ParameterIntent deepSearchParameterIntent = resolveSearchParamIntent(context, getPackage());
            if (deepSearchParameterIntent != null) {
                deepSearchParameterIntent.run(context, query, this);
            }
        }
    }
}
