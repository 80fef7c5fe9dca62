package com.welrifen.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.welrifen.search.adapter.IntegrationsAdapter;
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
        int gridColumnCount = 3;
        RecyclerView.LayoutManager staggeredGridLayoutManager;
        staggeredGridLayoutManager = new StaggeredGridLayoutManager(gridColumnCount, StaggeredGridLayoutManager.HORIZONTAL);
        ((StaggeredGridLayoutManager) staggeredGridLayoutManager).setOrientation(StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(staggeredGridLayoutManager);
        setSeenIntegrationsActivity();
    }

    public static boolean hasSeenIntegrationsActivity(Context context) {
        return SharedPrefs.onBoarding(context).getBoolean(SEEN_INTEGRATIONS_ACTIVITY, false);
    }

    private void setSeenIntegrationsActivity() {
        SharedPrefs.onBoarding(this).edit().putBoolean(SEEN_INTEGRATIONS_ACTIVITY, true).apply();
    }

}
