/*
 * Search result that runs an attached action in place of the default behaviour.
 */
package com.welrifen.search.model.searchresult;

import android.content.Context;

public abstract class RunnableSearchResult extends SearchResult {
    private RunnableAction runnable;

    @Override
    public void run(final Context context, String callerNameForStatistics) {
        // With no action attached, the base run() applies; otherwise the call is tracked first and
        // then the action runs.
        if (runnable == null)
            super.run(context, callerNameForStatistics);
        else {
            track(context, callerNameForStatistics);
            runnable.runWithContext(context);
        }
    }

    public void setRunnable(RunnableAction runnable) {
        this.runnable = runnable;
    }

}
