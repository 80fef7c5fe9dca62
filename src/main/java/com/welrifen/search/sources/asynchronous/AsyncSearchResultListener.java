/*
 * Callback that receives a source's results; the list may be null or trimmed to the requested
 * count.
 */
package com.welrifen.search.sources.asynchronous;

import com.welrifen.search.model.searchresult.SearchResult;

import java.util.List;

public abstract class AsyncSearchResultListener {
    public abstract void onResult(AsyncSearch object, List<SearchResult> results);
}
