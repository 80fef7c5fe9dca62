/*
 * Provides static entry points into the app's search screens. runActivityWithViewPager,
 * runActivity and getFragment each start IndexingService first. They then open SearchActivity,
 * open SearchIntentActivity or return a new WhereDatFragment. search only launches the intent
 * CustomIntents builds, and context returns IndexingService.context.
 */
package com.welrifen.search;

import android.content.Context;
import android.content.Intent;

import com.welrifen.search.fragment.WhereDatFragment;
import com.welrifen.search.sources.CustomIntents;

public class WhereDat {

    public static void runActivityWithViewPager(Context context) {
        startService(context);

        Intent mainSearchActivityIntent = new Intent(context, SearchActivity.class);
        context.startActivity(mainSearchActivityIntent);
    }

    public static void runActivity(Context context) {
        startService(context);

        Intent mainSearchActivityIntent = new Intent(context, SearchIntentActivity.class);
        context.startActivity(mainSearchActivityIntent);
    }

    public static void search(Context context, String query) {
        context.startActivity(CustomIntents.getSearchWhereDatIntent(context, query));
    }

    public static WhereDatFragment getFragment(Context context) {
        startService(context);
        return new WhereDatFragment();
    }

    private static void startService(Context context) {
        Intent serviceIntent = new Intent(context, IndexingService.class);
        // Starting a service that is already running makes no second instance; the running one
        // receives another start command.
        context.startService(serviceIntent);
    }

    public static Context context() {
        return IndexingService.context();
    }
}
