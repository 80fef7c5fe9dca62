/*
 * Turns page selections in the search activity's pager into launches of other apps. Selecting the
 * old-launcher page or page 2 first asks SettingsActivity for a swipe intent the user stored. When
 * that returns null, it falls back to a home launcher from goHomeIntents, which queries the
 * package manager for HOME activities and skips this app's own package. showDialog lists such
 * launchers plus a settings entry, reports the pick through trackSwipeRight, and returns the pager
 * to the home page when the dialog closes.
 */
package com.welrifen.search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;

import com.welrifen.search.statistics.Tracking;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewPagerListener implements ViewPager.OnPageChangeListener {

    private SearchActivity searchActivity;

    public ViewPagerListener(SearchActivity activity) {
        this.searchActivity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int page) {
        // Any other page, including the home page, starts nothing here.
        if (page == SearchActivity.OLD_LAUNCHER_PAGE) { // going right
            swipeRightAction();

        } else if (page == 2) { // going left
            swipeLeftAction();
        }
    }

    void swipeRightAction() {
        // A stored intent takes priority over any installed launcher; a null result is treated as
        // no saved choice for this direction.
        Intent swipeRightIntent = SettingsActivity.getUserSwipeIntent(searchActivity, SettingsActivity.SWIPE_RIGHT_INTENT_KEY);

        if (swipeRightIntent != null) {
            searchActivity.startActivity(swipeRightIntent);

        } else if (!goHomeIntents().isEmpty()) {
            // Nothing is started when no home launcher other than this app is installed.
            Intent homeIntent = goHomeIntents().get(0);
            searchActivity.startActivity(homeIntent);
        }
    }

    void swipeLeftAction() {
        Intent swipeLeftIntent = SettingsActivity.getUserSwipeIntent(searchActivity, SettingsActivity.SWIPE_LEFT_INTENT_KEY);

        if (swipeLeftIntent != null) {
            searchActivity.startActivity(swipeLeftIntent);
        } else if (!goHomeIntents().isEmpty()) {
            Intent intent;
            // prefer the second launcher when more than one is available
            if (goHomeIntents().size() > 1) {
                intent = goHomeIntents().get(1);
            } else{
                intent = goHomeIntents().get(0);
            }

            searchActivity.startActivity(intent);
        }
    }

    /**
     * Keeps the resolver's order and returns an empty list when this app is the only match.
     * Example: launchers A, this app and B give [A, B], so with no saved intents a right swipe
     * opens A and a left swipe opens B.
     */
    private List<Intent> goHomeIntents() {
        List<Intent> result = new ArrayList<Intent>();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_HOME);

        List<ResolveInfo> launchers = searchActivity.getPackageManager().queryIntentActivities(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);

        CharSequence[] labels = new CharSequence[launchers.size()];
        int index = 0;

        // collect every home screen launcher except this app
        for (ResolveInfo launcher : launchers) {
            if (!launcher.activityInfo.packageName.equals(searchActivity.getPackageName())) {

                // Naming the component makes the intent explicit, so it opens this launcher
                // directly instead of a system chooser.
                Intent intent = new Intent()
                .addCategory(Intent.CATEGORY_HOME)
                .setAction(Intent.ACTION_MAIN)
                .setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);


                result.add(intent);
                labels[index] = "- " + launcher.loadLabel(searchActivity.getPackageManager());
                index++;
            }
        }

        return result;
    }


    /**
     * Labels must have exactly one more slot than intents. Its last slot is overwritten with
     * Settings and the settings intent is appended to the caller's list, which keeps tap position
     * which matching intents.get(which). Example: two launchers need a three-slot array, and
     * tapping item 2 opens settings.
     */
    private void showDialog(CharSequence[] labels, final List<Intent> intents) {
        Intent settingsIntent = new Intent(searchActivity, SettingsActivity.class);
        labels[labels.length -1] = "Settings";
        intents.add(settingsIntent);

        AlertDialog.Builder builder = new AlertDialog.Builder(searchActivity);

        builder.setTitle("Back to old home screen");

        builder.setItems(labels,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {

                // A Settings tap is tracked too, as a right swipe with isFromDialog true.
                Intent swipeRightIntent = intents.get(which);

                searchActivity.startActivity(swipeRightIntent);

                trackSwipeRight(swipeRightIntent, true);
            }
        });

        AlertDialog alertDialog = builder.create();

        // Every dismissal, whether after tapping an item or pressing back, moves the pager back to
        // the home page.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                searchActivity.swipeViewPagerTo(SearchActivity.HOME_PAGE);
            }
        });
        alertDialog.show();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * toUri(0) gives a string form of the intent with its action, categories and component. A
     * JSONException goes to ExceptionCatcher, and the event is still sent with whatever properties
     * were set.
     */
    void trackSwipeRight(Intent swipeRightIntent, boolean isFromDialog) {
        JSONObject properties = new JSONObject();
        String intentDescription = swipeRightIntent.toUri(0);
        try {
            properties.put("SwipedRightIntent", intentDescription);
            properties.put("isFromDialog", isFromDialog);
        } catch (JSONException ex) { ExceptionCatcher.catchError(ex); }

        Tracking.track(searchActivity, "SwipedRight", properties);
    }
}
