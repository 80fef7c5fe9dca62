/*
 * Runs one background search at a time for a source and hands the results to a listener. search
 * cancels the previous task and answers from a per-query cache when the requested count equals the
 * default count. Otherwise it starts an AsyncTask on the indexing executor: doInBackground calls
 * the subclass's searchAsync and caches the list, and onPostExecute, on the main thread, trims it
 * to count. The asyncTask field, the count field and the SearchStats status are shared by search,
 * cancelPrevious and subclass code that polls isCancelled.
 */
package com.welrifen.search.sources.asynchronous;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.squareup.picasso.RequestCreator;
import com.welrifen.search.IndexingService;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.sources.Integration;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AsyncSearch extends Integration {
    private AsyncTask asyncTask;
    private Map<String, List<SearchResult>> cache;
    /**
     * Set by each search before its task starts, and read by subclasses to cap their work; 0 means
     * no cap.
     */
    protected int count;
    private SearchStats searchStats = new SearchStats();

    boolean isCancelled() {
        return asyncTask.isCancelled();
    }

    public void search(final String query, final Context context, final int count, final AsyncSearchResultListener resultListener) {

        if (!isEnabled(context)) return;

        cancelPrevious();

        // A cache hit is delivered at once, without a task, and only for the default count. With
        // default 3, a request for 20 always searches anew.
        if (useCache(count) && cache != null && cache.containsKey(query)) {
            resultListener.onResult(AsyncSearch.this, cache.get(query));
            return;
        }

        this.count = count;

        String queryContinue = query;
        // An empty query takes the subclass's sample string. With the default null the method
        // returns here and the listener is never called.
        if (TextUtils.isEmpty(query)) {
            queryContinue = getSampleSearchString(query);
            if (TextUtils.isEmpty(queryContinue))
                return;
        }

        searchStats.setStatus(SearchStats.Status.SEARCHING);
        asyncTask = new AsyncTask<String, String, List<SearchResult>>() {
            @Override
            protected List<SearchResult> doInBackground(String... query) {
                cancelPreviousOperation();
                List<SearchResult> results = searchAsync(context, query[0]);
                cacheResults(query[0], results, count);
                return results;
            }

            @Override
            protected void onPostExecute(List<SearchResult> results) {
                searchStats.setStatus(SearchStats.Status.FINISHED);
                if (count != 0 && results != null) {
                    // With count 3 and five results, the listener gets the first three as a
                    // subList view. Count 0 passes the full list, and null results pass through as
                    // null.
                    List<SearchResult> reducedResults = results.subList(0, Math.min(count, results.size()));
                    resultListener.onResult(AsyncSearch.this, reducedResults);
                } else {
                    resultListener.onResult(AsyncSearch.this, results);
                }
            }
        };
        asyncTask.executeOnExecutor(IndexingService.getExecutor(), new String[]{queryContinue});
    }

    /**
     * Empty hook called first in every doInBackground; subclasses can override it.
     */
    public void cancelPreviousOperation() {

    }

    private void cacheResults(String query, List<SearchResult> results, int count) {
        if (cache == null) {
            // Synchronized because background tasks write it while search reads it on the caller's
            // thread.
            cache = Collections.synchronizedMap(new HashMap<String, List<SearchResult>>());
        }
        // Takes the count this task was started with, so a non-default count never writes to the
        // cache.
        if (useCache(count)) {
            cache.put(query, results);
        }
    }

    private boolean useCache(int count) {
        return getDefaultCount() == count;
    }

    protected abstract List<SearchResult> searchAsync(Context context, String query);

    protected String getSampleSearchString(String query) {
        return null;
    }

    public void cancelPrevious() {
        // Skipped only when no task exists or the task is already cancelled. cancel(true) may
        // interrupt the background thread, and the stats read FINISHED at once.
        if (asyncTask != null && !asyncTask.isCancelled()) {
            asyncTask.cancel(true);
            searchStats.setStatus(SearchStats.Status.FINISHED);
        }
    }

    public String dotCommand() {
        return getSearchResultTypeObject().dotCommand();
    }


    @Override
    public String name() {
        return getSearchResultTypeObject().getTypeLabel();
    }

    @Override
    public boolean isPremium() {
        return false;
    }

    public abstract SearchResult getSearchResultTypeObject();

    @Override
    public RequestCreator getPicasso(Context context) {
        return getSearchResultTypeObject().getPicasso(context);
    }

    public SearchStats getSearchStats() {
        return searchStats;
    }

    public int getExtensiveCount() {
        return 20;
    }

    public int getDefaultCount() {
        return 3;
    }

}
