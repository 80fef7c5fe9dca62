/*
 * Broadcast receiver that asks IndexingService to reindex, tagged with its own class name, for any
 * intent it receives.
 */
package com.welrifen.search.observer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrifen.search.IndexingService;

public class IndexedResultsObserver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        IndexingService.index(this.getClass().getName());
    }
}
