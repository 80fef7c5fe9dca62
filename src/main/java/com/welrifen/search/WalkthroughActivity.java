/*
 * Runs the first-start walkthrough as a pager of layout pages and keeps two seen flags in the
 * app's shared settings. getPages is the one list that both the adapter count and
 * PlaceholderFragment's layout lookup read, so a page's index is also its fragment argument.
 * Creating the activity marks the intro as seen. Selecting the last page finishes the activity
 * with no transition and tracks completion, while onJump and onContinue each advance one page. The
 * static helpers read and write both flags for other code.
 */
package com.welrifen.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrifen.search.db.SharedPrefs;
import com.welrifen.search.design.Fonts;
import com.welrifen.search.statistics.Tracking;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the walkthrough pages; finishes once the last page is reached
 */
public class WalkthroughActivity extends ActionBarActivity {

    /**
     * These are two separate flags: onCreate sets the intro one, and setSeenWalkthrough(Context)
     * sets the walkthrough one.
     */
    static final String SEEN_INTRO_SHARED_PREFS_KEY = "SEEN_INTRO_SHARED_PREFS_KEY";
    public static final String SEEN_WALKTHROUGH_SHARED_PREFS_KEY = "seen_walkthrough";

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;
    FragmentStatePagerAdapter mSectionsPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.walkthrough_activity);

        getSupportActionBar().hide();

        // The flag is set before any page is viewed, so leaving early still counts as having seen
        // the intro.
        setSeenWalkthrough(this, SEEN_INTRO_SHARED_PREFS_KEY);

        // Create the adapter that will return a fragment for each walkthrough page.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {}

            @Override
            public void onPageSelected(final int position) {
                // With two pages, selecting index 1 finishes at once, and
                // overridePendingTransition(0, 0) suppresses the exit animation. Other pages send
                // walkthrough plus their index, for example walkthrough0.
                if (position == getPages().size() - 1) {
                    finish();
                    overridePendingTransition(0, 0);
                    Tracking.track(WalkthroughActivity.this, "walkthroughDone");
                } else {
                    Tracking.track(WalkthroughActivity.this, "walkthrough" + position);
                }
            }

            @Override
            public void onPageScrollStateChanged(final int state) {}
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so later getIntent calls return it when the activity is reused
        // rather than recreated.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Writes true under the given key; apply updates memory at once and writes to disk in the
     * background, so a read right after sees the new value.
     */
    private static void setSeenWalkthrough(Context context, String key) {
        SharedPrefs.settings(context)
                .edit()
                .putBoolean(key, true)
                .apply();
    }

    public static void setSeenWalkthrough(Context context) {
        setSeenWalkthrough(context, SEEN_WALKTHROUGH_SHARED_PREFS_KEY);
    }

    public static void setSeenIntro(Context context) {
        setSeenWalkthrough(context, SEEN_INTRO_SHARED_PREFS_KEY);
    }


    public static boolean seenWalkthrough(Context context) {
        return getBooleanSharedPref(context, SEEN_WALKTHROUGH_SHARED_PREFS_KEY);
    }

    public static boolean seenIntro(Context context) {
        return getBooleanSharedPref(context, SEEN_INTRO_SHARED_PREFS_KEY);
    }

    /**
     * A key never written reads as false, so a fresh install reports neither flag as seen.
     */
    private static boolean getBooleanSharedPref(Context context, String key) {
        return SharedPrefs.settings(context)
                .getBoolean(key, false);
    }

    /**
     * Moves without the scroll animation; onContinue makes the same move animated. Either one
     * landing on the last page triggers the finish in the page listener.
     */
    public void onJump(View view) {
        int currentItem = mViewPager.getCurrentItem();
        mViewPager.setCurrentItem(currentItem + 1, false);
    }

    public void onContinue(View view) {
        int currentItem = mViewPager.getCurrentItem();
        mViewPager.setCurrentItem(currentItem + 1);
    }

    /**
     * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return PlaceholderFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // getPages builds a new list on each call, and count and lookup agree because both
            // read that same fixed sequence.
            return getPages().size();
        }
    }

    /**
     * The order here is the walkthrough order. The finish point is always the last entry, so
     * adding a layout moves it.
     */
    public static List<Integer> getPages() {
        List<Integer> pages = new ArrayList<Integer>();
        pages.add(R.layout.walkthrough_page_1);
        pages.add(R.layout.walkthrough_shutdown);
        return pages;
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The position goes into arguments rather than a field so it survives the framework
            // recreating the fragment from saved state.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The framework needs a public no-argument constructor to recreate the fragment.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The section number is the pager position and indexes into getPages; a position
            // outside that list would throw.
            Integer layoutIndex = getArguments().getInt(ARG_SECTION_NUMBER);
            Integer layoutId = getPages().get(layoutIndex);

            View rootView = inflater.inflate(layoutId, container, false);

            Fonts.setFontToViews(rootView, R.id.label, R.id.privacy_link, R.id.description, R.id.next_button);

            TextView privacyLink = (TextView) rootView.findViewById(R.id.privacy_link);
            // Only layouts containing privacy_link use it. The string is parsed as HTML, and
            // LinkMovementMethod makes its links respond to taps.
            if (privacyLink != null) {
                privacyLink.setText(Html.fromHtml(getString(R.string.privacy_note)));
                privacyLink.setMovementMethod(LinkMovementMethod.getInstance());
            }

            return rootView;
        }
    }
}
