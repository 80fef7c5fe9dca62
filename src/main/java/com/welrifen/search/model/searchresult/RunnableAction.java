/*
 * Adapter that lets callers run an action with a Context through runWithContext.
 */
package com.welrifen.search.model.searchresult;

import android.content.Context;

public abstract class RunnableAction {

    public void runWithContext(Context context) {
        run(context);
    }

    protected abstract void run(Context context);


}
