/*
 * Keeps a process-wide search index, a most-recent-first history and the list of asynchronous
 * search sources in static fields, which the Android service fills in from onCreate and other code
 * reads through static getters. The first indexing builds the Index and runs crawlFast on the
 * calling thread, then runs crawlLazy in a background AsyncTask that registers the content
 * observers when it finishes. Every later call rebuilds the whole index in the background and asks
 * any earlier task to cancel. getItem and getCount serve history instead of the index when the
 * term is empty or no index exists yet.
 */
package com.welrifen.search;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.sources.CustomIntents;
import com.welrifen.search.sources.DeepLinks;
import com.welrifen.search.sources.Integration;
import com.welrifen.search.sources.LocalApps;
import com.welrifen.search.sources.asynchronous.AsyncSearch;
import com.welrifen.search.sources.asynchronous.CalendarEventsAsync;
import com.welrifen.search.sources.asynchronous.ContactsPhonesAsync;
import com.welrifen.search.sources.asynchronous.FileSearch;
import com.welrifen.search.sources.asynchronous.SearchStats;
import com.welrifen.search.sources.asynchronous.SlackQuickSwitcher;
import com.welrifen.search.sources.asynchronous.SystemSettingsAsync;
import com.welrifen.search.sources.asynchronous.TextMessages;
import com.welrifen.search.sources.asynchronous.Webhooks;
import com.welrifen.search.sources.asynchronous.WidgetSearch;
import com.welrifen.search.sources.remote.Box;
import com.welrifen.search.sources.remote.Dropbox;
import com.welrifen.search.sources.remote.Emoji;
import com.welrifen.search.sources.remote.Facebook;
import com.welrifen.search.sources.remote.FeelingLucky;
import com.welrifen.search.sources.remote.Gmail;
import com.welrifen.search.sources.remote.GoogleSearchSuggestions;
import com.welrifen.search.sources.remote.Office365;
import com.welrifen.search.sources.remote.PlayStore;
import com.welrifen.search.sources.remote.ResultMixer;
import com.welrifen.search.sources.remote.SalesForce;
import com.welrifen.search.sources.remote.Slack;
import com.welrifen.search.sources.remote.Yammer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

public class IndexingService extends Service {

    /**
     * Null until the first index() call, which is what makes that call take the synchronous path;
     * replaced wholesale on each reindex.
     */
    private static Index index;
    private static ObserversManager observersManager;
    private static ArrayList<AsyncSearch> asyncSearches;
    private static Executor executor;
    /**
     * Ordered most recent first; null until onCreate, so showHistory is false before the service
     * exists.
     */
    private static List<SearchResult> history;
    private static ResultMixer resultMixer;
    /**
     * Set in onCreate and not cleared here; context() and both index runners reach the service
     * through it.
     */
    private static IndexingService instance;
    /**
     * The latest indexing task, kept so the next indexing run can request its cancellation.
     */
    private static AsyncTask asyncIndexTask;

    public static Index getIndex() {
        return index;
    }

    /**
     * Created on demand if read before onCreate, which then replaces it with a fresh instance
     * anyway.
     */
    public static ResultMixer getResultMixer() {
        if (resultMixer == null) {
            resultMixer = new ResultMixer();
        }
        return resultMixer;
    }

    /**
     * Built on first access, so callers can obtain the sources before the service has been
     * created.
     */
    public static ArrayList<AsyncSearch> getAsyncSearches() {
        if (asyncSearches == null) {
            prepareAsyncSearches();
        }
        return asyncSearches;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        history = new ArrayList<>();
        resultMixer = new ResultMixer();
        // Must be set before index() below, because runIndexFast passes instance to the new Index
        // and calls its crawl methods.
        instance = this;
        // Must exist before indexing starts, since the background task of runIndexFast calls
        // register on it.
        observersManager = new ObserversManager(this);
        index("Service onCreate");
        executor = newExecutor();
        prepareAsyncSearches();
        showIntegrationsScreenOnce();
    }

    /**
     * The Intent is started from a service context, which has no task of its own, so
     * FLAG_ACTIVITY_NEW_TASK is needed; IntegrationsActivity sets the seen flag, so this happens
     * once.
     */
    private void showIntegrationsScreenOnce() {
        if (!IntegrationsActivity.hasSeenIntegrationsActivity(context())) {
            context().startActivity(new Intent(context(), IntegrationsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Reuses the platform AsyncTask thread pool rather than creating a new executor.
     */
    private static Executor newExecutor() {
        return AsyncTask.THREAD_POOL_EXECUTOR;
    }

    /**
     * The caller string only labels the log lines.
     */
    public static void index(String caller) {
        if (index == null) {
            Log.d("indexingService", "synchronous " + caller);
            runIndexFast();
            Log.d("indexingService", "synchronousDone " + caller);
        } else {
            Log.d("indexingService", "async " + caller);
            runIndexLazy();
        }
    }

    /**
     * The new Index is created inside the background task, so lookups keep using the old index
     * until that assignment and afterwards see the new one while it is still being crawled.
     */
    private static void runIndexLazy() {
        if (asyncIndexTask != null) {
            asyncIndexTask.cancel(true);
        }
        asyncIndexTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                index = new Index(instance);
                instance.crawlFast();
                instance.crawlLazy();

                Log.d("indexingService", "asyncDone");
                return null;
            }
        };

        asyncIndexTask.execute();
    }

    /**
     * Reached only when no index exists: readers get a non-null index at once, and crawlLazy fills
     * it afterwards off the main thread.
     */
    private static void runIndexFast() {
        if (asyncIndexTask != null) {
            asyncIndexTask.cancel(true);
        }
        index = new Index(instance);
        instance.crawlFast();

        asyncIndexTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                instance.crawlLazy();

                Log.d("indexingService", "asyncDone");
                // Observers are registered only on this first-build path; runIndexLazy never
                // registers them again.
                observersManager.register();
                return null;
            }
        };
        asyncIndexTask.execute();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which reruns
     * onCreate and so reindexes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    public void crawlFast() {
    }

    /**
     * Runs four crawlers one after another on the current index, important custom intents first
     * and redundant ones last.
     */
    public void crawlLazy() {
        CustomIntents.crawlImportant(getApplicationContext(), index);
        LocalApps.crawl(getApplicationContext(), index);
        DeepLinks.crawl(index);
        CustomIntents.crawlRedundant(getApplicationContext(), index);
    }

    /**
     * Example: with three history entries, getItem("", 2) returns the third one; with the term
     * "ma" and an index present, it delegates to index.getItem. Returns null when there is neither
     * history nor an index.
     */
    public static SearchResult getItem(String term, int i) {
        return (showHistory(term)) ? fromHistory(term, i) : (index == null) ? null : index.getItem(term, i);
    }

    private static SearchResult fromHistory(String term, int i) {
        if (i >= 0 && i < history.size()) {
            return history.get(i);
        } else {
            return null;
        }
    }

    /**
     * Chooses its source with the same rule as getItem, so a count and the items it covers always
     * come from the same list.
     */
    public static int getCount(String term) {
        return (showHistory(term)) ? history.size() : (index == null) ? 0 : index.getCount(term);
    }

    /**
     * History is used for an empty term or while no index exists, but only once onCreate has
     * created the list.
     */
    private static boolean showHistory(String term) {
        return (TextUtils.isEmpty(term) || index == null) && history != null;
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made by runIndexFast's background task.
        observersManager.unRegister();
        super.onDestroy();
    }

    /**
     * Each class is created through its no-argument constructor; a class that fails is reported to
     * ExceptionCatcher and left out, so the list can be shorter than types().
     */
    private static void prepareAsyncSearches() {
        asyncSearches = new ArrayList<>();
        for (Class type: types()) {
            try {
                asyncSearches.add((AsyncSearch) type.newInstance());
            } catch (InstantiationException e) {
                ExceptionCatcher.catchError(e);
            } catch (IllegalAccessException e) {
                ExceptionCatcher.catchError(e);
            }
        }
    }

    /**
     * The one list of source classes: prepareAsyncSearches and getIntegrations both iterate it, so
     * a class added here appears in both.
     */
    public static List<Class<? extends AsyncSearch>> types() {
        return Arrays.asList(
                GoogleSearchSuggestions.class,
                FeelingLucky.class,
                Office365.class,
                Yammer.class,
                Box.class,
                SalesForce.class,
                WidgetSearch.class,
                ContactsPhonesAsync.class,
                SlackQuickSwitcher.class,
                CalendarEventsAsync.class,
                Gmail.class,
                Slack.class,
                Dropbox.class,
                SystemSettingsAsync.class,
                FileSearch.class,
                TextMessages.class,
                PlayStore.class,
                Facebook.class,
                Emoji.class,
                Webhooks.class);
    }

    public static Executor getExecutor() {
        if (executor == null) {
            executor = newExecutor();
        }
        return executor;
    }

    /**
     * Returns null before onCreate has run.
     */
    public static Context context() {
        return (instance == null) ? null : instance.getApplicationContext();
    }

    /**
     * Creates new instances on every call, separate from asyncSearches, so no state is shared with
     * the running searches.
     */
    public static List<Integration> getIntegrations() {
        List<Integration> integrations = new ArrayList<>();
        for (Class type: types()) {
            try {
                integrations.add((Integration) type.newInstance());
            } catch (InstantiationException e) {
                ExceptionCatcher.catchError(e);
            } catch (IllegalAccessException e) {
                ExceptionCatcher.catchError(e);
            }
        }
        return integrations;
    }

    /**
     * Needs history to have been created in onCreate. An equal earlier entry is removed first, so
     * the result appears only once, at position 0.
     */
    public static void addToHistory(SearchResult searchResult) {
        history.remove(searchResult);
        history.add(0, searchResult);
    }

    /**
     * Builds the sources first if needed; true as soon as any one of them reports SEARCHING.
     */
    public static boolean isStillSearching() {
        for (AsyncSearch asyncSearch: getAsyncSearches()) {
            if (asyncSearch.getSearchStats().getStatus() == SearchStats.Status.SEARCHING) return true;
        }
        return false;
    }
}
