/*
 * Callback type that subclasses implement to handle a requested DeepSearch.
 */
package com.welrifen.search.view;

import com.welrifen.search.model.deepsearch.DeepSearch;

public abstract class DeepSearchListener {
    public abstract void onDeepSearchRequested(DeepSearch deepSearch);
}
