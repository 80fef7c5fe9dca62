/*
 * Launcher-screen variant of the search fragment, and it needs its host activity to be a
 * SearchActivity because animateShow casts to it. Entering search mode fades the wallpaper shade
 * and filter views in through that activity. Leaving it through showGrid circularly hides them,
 * clears the query, and brings back the app grid and widgets.
 */
package com.welrifen.search.fragment;

import android.os.Bundle;
import android.view.View;

import com.welrifen.search.R;
import com.welrifen.search.SearchActivity;
import com.welrifen.search.design.Anim;
import com.welrifen.search.view.SmartKeyboard;

public class LaunchFragment extends SearchFragment {

    @Override
    public void onViewCreated(
            View itemView,
            Bundle savedInstanceState) {
        super.onViewCreated(itemView, savedInstanceState);
    }

    @Override
    protected void showSmartKeyboard(View rootView) {
        // The SmartKeyboard is built with this fragment, the root view and the already-bound
        // search box, and the instance is not stored. The base class calls this hook after
        // searchBox is assigned, so the box is never null here.
        SmartKeyboard smartKeyboard = new SmartKeyboard(LaunchFragment.this, rootView, searchBox);
    }

    @Override
    void animateShow() {
        ((SearchActivity) getActivity()).graduallyShowView(R.id.wallpaper_shade, 1.0f);
        ((SearchActivity) getActivity()).graduallyShowView(R.id.wallpaper_filter, 1.0f);
    }

    @Override
    void animateHide() {
        Anim.circularHide(LaunchFragment.this, R.id.wallpaper_filter);
        Anim.circularHide(LaunchFragment.this, R.id.wallpaper_shade);
    }

    @Override
    public void showGrid() {
        // The guard makes repeated showGrid calls no-ops once the grid is showing, so the hide
        // animation runs only once per exit from search.
        if (searchMode) {
            searchMode = false;
            animateHide();
            mSearchResultsAndDeepLinksHolder.setVisibility(View.GONE);

            searchBox.getText().clear();
            mAppsGrid.setVisibility(View.VISIBLE);
            showWidgets(true);
            // INVISIBLE rather than GONE keeps the keys' layout space while they are hidden.
            bottomFunctionKeys.setVisibility(View.INVISIBLE);
        }
    }


}
