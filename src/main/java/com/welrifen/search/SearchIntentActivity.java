/*
 * Shows the search fragment in one container and runs any query passed in through the launching
 * intent's "query" extra. onCreate adds the fragment on a fresh start and otherwise takes the one
 * the system restored. onResume then hands the extra to that fragment a single time.
 */
package com.welrifen.search;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.welrifen.search.fragment.WhereDatFragment;

public class SearchIntentActivity extends Activity {
    private WhereDatFragment whereDatFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_intent_activity);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        whereDatFragment = WhereDat.getFragment(this);
        if (savedInstanceState == null) {
            fragmentTransaction.add(R.id.fragment_container, whereDatFragment);
        } else {
            // A recreated screen keeps the fragment the system restored. getFragment above still
            // starts the index service.
            whereDatFragment = (WhereDatFragment) fragmentManager.findFragmentById(R.id.fragment_container);
        }
        fragmentTransaction.commit();
    }

    @Override
    protected void onResume() {
        String intentQuery = getIntent().getStringExtra("query");
        if (intentQuery != null) {
            whereDatFragment.search(intentQuery);
            // The extra is removed after the search runs, so later resumes of the same activity
            // don't repeat the query.
            getIntent().removeExtra("query");
        }

        super.onResume();
    }
}
