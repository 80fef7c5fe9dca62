package com.welrifen.search.design;

import android.app.Fragment;
import android.view.View;

public class Anim {

    /**
     * Hides a view of the fragment's activity, the reverse of SearchActivity.graduallyShowView.
     * Its alpha is left as it is, since the next show sets it again.
     */
    public static void circularHide(Fragment fragment, int viewId) {
        View view = fragment.getActivity().findViewById(viewId);
        view.setVisibility(View.GONE);
    }
}
