/*
 * The launcher's main activity: a ViewPager with four pages and home at index 1, hosting
 * LaunchFragment and AppsFragment, whose instances are captured as they attach. Every resume snaps
 * back to home and either resets the launch fragment or puts it in widget mode, depending on
 * whether the last new intent was a widget update. The activity also ties edit mode to the options
 * drop target and gives the fragments helpers for vibration, the search term, home-screen
 * additions and premium.
 */
package com.welrifen.search;

import android.app.Activity;
import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.welrifen.search.fragment.AppsFragment;
import com.welrifen.search.fragment.LaunchFragment;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.statistics.Tracking;

public class SearchActivity extends Activity implements AppsFragment.OnFragmentInteractionListener {

    public LaunchFragment launchFragment;
    AppsFragment appsFragment;
    private View optionsDrag;

    public ViewPager viewPager;
    public ViewPagerListener viewPagerListener;
    private Vibrator vibrator;
    private boolean widgetMode = false;
    /**
     * Page indexes passed to the ViewPager; HOME_PAGE is where resume, back and the home button
     * return to.
     */
    public static final int OLD_LAUNCHER_PAGE = 0;
    public static final int HOME_PAGE = 1;
    public static final int ALL_APPS_PAGE = 2;
    public static final int DRAWER_PAGE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started as HOME by the system, nothing else starts the index for the launcher's search.
        startService(new Intent(this, IndexingService.class));
        // The walkthrough opens with extra num 1, only when neither the walkthrough nor the intro
        // has been seen.
        maybeShowWalkthrough();
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        setContentView(R.layout.activity_main);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new ViewPagerAdapter(getFragmentManager(), this));
        viewPagerListener = new ViewPagerListener(this);
        viewPager.addOnPageChangeListener(viewPagerListener);
        optionsDrag = findViewById(R.id.options_drag);
        // Opens on the home page rather than page 0.
        swipeViewPagerTo(HOME_PAGE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.BLACK);
        }
    }

    /**
     * Resolves the default handler for the HOME intent and is true only when it belongs to this
     * package.
     */
    public static boolean isHomeApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);
        return res.activityInfo != null && context.getPackageName().equals(res.activityInfo.packageName);
    }

    public void maybeShowWalkthrough() {
        if (!WalkthroughActivity.seenWalkthrough(this) && !WalkthroughActivity.seenIntro(this)) {
            Intent it = new Intent(this, WalkthroughActivity.class);
            it.putExtra("num", 1);
            startActivity(it);
        }
    }

    @Override
    protected void onResume() {
        // widgetMode reflects the last intent delivered to onNewIntent.
        if (widgetMode) {
            widgetMode();
        } else {
            launcherMode();
        }
        Tracking.track(this, "MainActivity.onResume");
        Crawler.maybeCategorizeApps(this);
        super.onResume();
    }

    void launcherMode() {
        // Passing false jumps without the scroll animation that swipeViewPagerTo uses.
        if (viewPager.getCurrentItem() != HOME_PAGE) {
            viewPager.setCurrentItem(HOME_PAGE, false);
        }
        if (launchFragment != null) {
            launchFragment.reset();
        }
        if (appsFragment != null) {
            appsFragment.dismiss();
        }
    }

    void widgetMode() {
        if (viewPager.getCurrentItem() != HOME_PAGE) {
            viewPager.setCurrentItem(HOME_PAGE, false);
        }
        if (launchFragment != null) {
            launchFragment.widgetMode();
        }
    }

    void homeButtonTappedInsideWhereDat() {
        swipeViewPagerTo(HOME_PAGE);
    }

    public void swipeViewPagerTo(int pageLocation) {
        viewPager.setCurrentItem(pageLocation);
    }

    @Override
    public void onBackPressed() {
        if (viewPager.getCurrentItem() != HOME_PAGE) {
            swipeViewPagerTo(HOME_PAGE);
        }
        // The fragment still receives the back press after the pager has moved home, so one press
        // does both.
        launchFragment.onBackPressed();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // This is how the activity learns which fragment instances the pager adapter created;
        // until then launchFragment is null, which the mode methods check for.
        if (fragment instanceof LaunchFragment) {
            launchFragment = (LaunchFragment) fragment;
        }
        if (fragment instanceof AppsFragment) {
            appsFragment = (AppsFragment) fragment;
        }
    }

    /**
     * Shows the cover only for a positive amount and hides it with GONE at 0; otherwise the amount
     * becomes its alpha, so 0.4 shows it at 40% opacity. Nothing changes while the launch fragment
     * is in search mode.
     */
    public void graduallyShowView(int whichCover, float amount) {
        if (launchFragment == null || !launchFragment.isSearchMode()) {
            View cover = findViewById(whichCover);
            if (amount > 0) {
                cover.setVisibility(View.VISIBLE);
            } else {
                cover.setVisibility(View.GONE);
            }
            cover.setAlpha(amount);
        }
    }

    /**
     * Entering edit mode fills the options view from the result and wires option_menu_3 to remove
     * the item from the grid when something is dropped on it; a null buttonLocationOnGrid makes
     * that drop do nothing. Leaving edit mode hides the whole options view.
     */
    public void showEditMode(SearchResult searchResult, boolean editMode, final Integer buttonLocationOnGrid) {
        launchFragment.showEditMode(editMode);
        if (editMode) {
            searchResult.setOptionsMenu(optionsDrag);
            new MenuDropListener(optionsDrag, R.id.option_menu_3, R.id.option_menu_3_label, R.id.option_menu_3_icon, null) {
                @Override
                protected void onDrop() {
                    if (buttonLocationOnGrid != null) {
                        launchFragment.removeAppFromGridSpot(SearchActivity.this, buttonLocationOnGrid);
                    }
                }
            };
        } else {
            optionsDrag.setVisibility(View.GONE);
        }
    }

    public String getSearchTerm() {
        return (launchFragment == null) ? null : launchFragment.getSearchTerm();
    }

    public void vibrate(int milliseconds) {
        vibrator.vibrate(milliseconds);
    }

    public void addToHomeScreen(SearchResult searchResult) {
        launchFragment.addToHomeScreen(searchResult);
    }

    public void widgetMenu() {
        launchFragment.widgetMenu();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Switches the launcher to search, moves to the drawer page, then opens the premium screen.
     */
    public void getPremium() {
        launchFragment.showSearch();
        swipeViewPagerTo(DRAWER_PAGE);
        PremiumActivity.start(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Any intent other than a widget update sets widgetMode back to false; only search intents
        // replace the activity's stored intent.
        this.widgetMode = AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction());
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            setIntent(intent);
        }
    }

    /**
     * Reuses the attached or earlier-created AppsFragment and shows it as a dialog tagged
     * "dialog".
     */
    public void showAppsFragment() {
        if (appsFragment == null) {
            appsFragment = AppsFragment.newInstance();
        }
        appsFragment.show(getFragmentManager(), "dialog");
    }
}
