/*
 * Supplies three pager pages. Only the HOME_PAGE position gets a LaunchFragment, and every other
 * position gets an empty Fragment.
 */
package com.welrifen.search;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.welrifen.search.fragment.LaunchFragment;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {
    private final SearchActivity searchActivity;

    public ViewPagerAdapter(final FragmentManager fm, final SearchActivity searchActivity) {
        super(fm);
        this.searchActivity = searchActivity;
    }

    @Override
    public Fragment getItem(final int position) {
        Fragment fragment;

        switch (position) {
            case SearchActivity.HOME_PAGE:
                // Fragment.instantiate creates the fragment from its class name using the
                // no-argument constructor.
                fragment = Fragment.instantiate(searchActivity, LaunchFragment.class.getName());
                break;

            default:
                fragment = new Fragment();
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public float getPageWidth(int position) {
        // Home takes the full width. Other pages take a tenth, so they show as narrow slivers
        // beside it.
        return position == SearchActivity.HOME_PAGE ? 1f : 0.1f;
    }
}
