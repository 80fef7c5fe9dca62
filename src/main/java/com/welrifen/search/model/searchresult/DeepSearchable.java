/*
 * Base for results that may support searching inside them, premium or not.
 */
package com.welrifen.search.model.searchresult;

import android.content.Context;

public abstract class DeepSearchable extends SearchResult {

    public abstract boolean isPremium();
    public abstract boolean supportsDeepSearch(Context context);
}
