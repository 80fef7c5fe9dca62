/*
 * Shows every integration from IndexingService in a three-column staggered grid and records in the
 * onboarding preferences that this screen was seen. IndexingService reads that flag to open the
 * screen on its own only once. When the activity is started with a data URI, or receives one later
 * through onNewIntent, it completes the sign-in by exchanging the code for a token.
 */
package com.welrifen.search;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.welrifen.search.adapter.IntegrationsAdapter;
import com.welrifen.search.authentication.AccessTokenTask;
import com.welrifen.search.db.SharedPrefs;

public class IntegrationsActivity extends CloseableAppCompatActivity {

    private static final String SEEN_INTEGRATIONS_ACTIVITY = "SEEN_INTEGRATIONS_ACTIVITY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integrations);
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.integrations_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.Adapter<IntegrationsAdapter.ViewHolder> mAdapter = new IntegrationsAdapter(this, IndexingService.getIntegrations());
        mRecyclerView.setAdapter(mAdapter);
        // The layout manager is created horizontal and then switched to vertical, so it ends up
        // with three vertical columns.
        int gridColumnCount = 3;
        StaggeredGridLayoutManager staggeredGridLayoutManager;
        staggeredGridLayoutManager = new StaggeredGridLayoutManager(gridColumnCount, StaggeredGridLayoutManager.HORIZONTAL);
        staggeredGridLayoutManager.setOrientation(StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(staggeredGridLayoutManager);
        // Set on every creation; from then on IndexingService stops opening this screen
        // automatically.
        setSeenIntegrationsActivity();
        handleSignInRedirect(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleSignInRedirect(intent);
    }

    /**
     * The sign-in redirect (https://search-app.example/oauth?code=...&state=...) lands here. Its
     * code is exchanged for a token, then the rows are rebound so the switch shows on.
     */
    private void handleSignInRedirect(Intent intent) {
        Uri data = intent.getData();
        // A normal launch carries no data URI and ends here.
        if (data == null) {
            return;
        }
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.integrations_recycler_view);
        // getQueryParameter returns null for a missing parameter, so code or state may reach the
        // task as null.
        new AccessTokenTask(this, data.getQueryParameter("code"), data.getQueryParameter("state")) {
            @Override
            protected void onPostExecute(Boolean stored) {
                // The stored flag is ignored; the rows are rebound whether or not a token was
                // saved.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * Defaults to false when the flag has never been written.
     */
    public static boolean hasSeenIntegrationsActivity(Context context) {
        return SharedPrefs.onBoarding(context).getBoolean(SEEN_INTEGRATIONS_ACTIVITY, false);
    }

    private void setSeenIntegrationsActivity() {
        SharedPrefs.onBoarding(this).edit().putBoolean(SEEN_INTEGRATIONS_ACTIVITY, true).apply();
    }

}
