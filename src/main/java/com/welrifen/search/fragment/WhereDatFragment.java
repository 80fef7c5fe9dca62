/*
 * Search-only variant with no smart keyboard, where showGrid enters search mode instead of leaving
 * it.
 */
package com.welrifen.search.fragment;

import android.view.View;

public class WhereDatFragment extends SearchFragment {


    @Override
    protected void showSmartKeyboard(View rootView) {

    }


    @Override
    public void showGrid() {
        showSearch();
    }
}
