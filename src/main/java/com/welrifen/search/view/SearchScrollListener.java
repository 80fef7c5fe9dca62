/*
 * Watches the list's scroll state and, when the user starts dragging, asks the input method
 * manager to hide the keyboard tied to the list's window.
 */
package com.welrifen.search.view;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard when the user starts dragging the results list.
 */
public class SearchScrollListener extends RecyclerView.OnScrollListener {
    private final Activity activity;

    public SearchScrollListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Only a user's drag hides it; settling after a fling or a scroll started by code does
        // not.
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flags 0 hides the keyboard whether it was shown implicitly or explicitly.
            imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
        }
    }
}
