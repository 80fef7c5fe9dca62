/*
 * Holds search results in a static NssIndex keyed by each result's search string, skipping any
 * GUID already added, and answers queries through it. Separately, callers file results into
 * category and first-letter ResultGroups, and getCategoryGroups or getAlphabetGroups return those
 * groups as new sorted lists with the categorizing placeholder first. Static helpers record usage
 * hits as JSON in named SharedPreferences, pick installed apps for a new user's grid, and
 * broadcast to IndexedResultsObserver to request a reindex.
 */
package com.welrifen.search;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;

import com.welrifen.search.model.ResultGroup;
import com.welrifen.search.model.searchresult.AndroidApp;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.nss.NssIndex;
import com.welrifen.search.observer.IndexedResultsObserver;
import com.welrifen.search.sources.CustomIntents;
import com.welrifen.search.view.AppGrid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The index keeps search results in an NssIndex for searching, and groups them by category
 * and by first letter in HashMaps of ResultGroups.
 *
 * This index never deletes search results.
 */
public class Index {

    public static final String DEEP_LINKS_USAGE_SHARED_PREFS_JSON_OBJECTS = "deep_links_usage_shared_prefs_json_objects";

    /**
     * Static, so it is shared by every Index instance, and each constructor call replaces it with
     * an empty index for all of them.
     */
    static NssIndex<SearchResult> nssIndex;

    HashMap<String, ResultGroup> categoriesResultGroupHashMap;
    HashMap<String, ResultGroup> alphabetResultGroupHashMap;

    /**
     * GUIDs of results already in nssIndex; add consults it so a result with the same GUID is
     * indexed once.
     */
    Set<String> alreadyAdded;

    private String defaultTextApp;
    public Context context;
    /**
     * Group name used for results with no category; it is also the name the group sort puts first.
     */
    private String categorizingPlaceHolder;

    public Index(Context context) {
        nssIndex = new NssIndex<SearchResult>();

        this.context = context;
        categoriesResultGroupHashMap = new HashMap<>();
        alphabetResultGroupHashMap = new HashMap<>();

        alreadyAdded = new HashSet<>();

        categorizingPlaceHolder = ResultGroup.getCategorizingPlaceholder(context);
    }

    /**
     * A result whose search string is null is neither indexed nor recorded as added, so a later
     * add of the same GUID with a search string still goes in.
     */
    public void add(SearchResult result) {

        if(isAlreadyAdded(result)) return;

        String searchText = result.getSearchString();

        if(searchText != null) {

            alreadyAdded.add(result.getGUID());

            nssIndex.add(searchText, result);
        }
    }

    private boolean isAlreadyAdded(SearchResult result) {
        return alreadyAdded.contains(result.getGUID());
    }

    SearchResult getItem(String query, int index) {
        return nssIndex.search(query, index);
    }


    /**
     * Increments the hit count of the search result and stores it as JSON, keyed by its GUID,
     * in the given shared prefs.
     */

    public static void addToSharedPrefsUsageCount(Context context, SearchResult searchResult, String sharedPrefsName) {
        // Changes the hit count on the passed object itself; a null count counts as 0, so the
        // first call stores 1 and a second call on the same object stores 2.
        Integer hits = searchResult.getHits();

        if(hits == null) {
            hits = 0;
        }
        searchResult.setHits(hits + 1);

        // The whole result is stored as JSON under its GUID, replacing any earlier entry for it;
        // commit writes before returning.
        mostUsedPrefs(context, sharedPrefsName).edit().putString(searchResult.getGUID(), searchResult.toJson()).commit();
    }

    static SharedPreferences mostUsedPrefs(Context context, String sharedPrefsName) {
        return context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
    }

    public static List<SearchResult> getPopularAppsForGrid(Context context) {
        List<SearchResult> favoritesFromPopularApps = new ArrayList<>();
        PackageManager pm = context.getPackageManager();

        // The dial shortcut is added first and counts toward the grid limit, so with a limit of 4
        // at most three other apps follow it.
        favoritesFromPopularApps.add(CustomIntents.getPhoneDialIntent(context));

        int appsFound = favoritesFromPopularApps.size();

        for (String appPackage : getCommonApps()) {

            // Checked before each package, so the loop stops as soon as the list reaches the limit
            // returned by AppGrid.
            if (appsFound >= AppGrid.numberOfAppsToAddToGridForNewUsers()) {
                break;
            }

            ApplicationInfo ai;
            try {
                ai = pm.getApplicationInfo(appPackage, 0);
            } catch (PackageManager.NameNotFoundException e) {
                continue;    //SKIP THIS APP, THE PHONE DOESN'T CONTAIN THIS APP
            }

            SearchResult searchResult = new AndroidApp();
            searchResult.setTitle(ai.loadLabel(pm).toString());

            Intent launchIntent = pm.getLaunchIntentForPackage(appPackage);

            // An installed package without a launch intent is skipped and not counted toward the
            // limit.
            if (launchIntent != null) {
                // NEW_TASK lets the intent be started from a context that is not an activity.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                searchResult.setIntent(launchIntent);
                searchResult.setThumbnailParameter(appPackage);
                favoritesFromPopularApps.add(searchResult);
                appsFound += 1;
            }
        }
        return favoritesFromPopularApps;
    }

    /**
     * Candidate packages in priority order; getPopularAppsForGrid tries them from the top and
     * skips those not installed.
     */
    public static List<String> getCommonApps() {

        List<String> commonApps = new ArrayList<>();
        commonApps.add("com.android.calendar");
        commonApps.add("com.sec.android.app.camera");
        commonApps.add("com.google.android.camera");
        commonApps.add("com.google.android.GoogleCamera");
        commonApps.add("com.google.android.apps.inbox");
        commonApps.add("com.google.android.apps.messaging");
        commonApps.add("com.snapchat.android");
        commonApps.add("com.whatsapp");
        commonApps.add("com.google.android.gm");
        commonApps.add("com.android.mms");
        commonApps.add("com.android.settings");
        commonApps.add("com.android.contacts");
        commonApps.add("com.facebook.katana");
        commonApps.add("com.android.chrome");
        commonApps.add("com.google.android.youtube");
        commonApps.add("com.google.android.talk");
        commonApps.add("com.twitter.android");
        commonApps.add("com.google.android.apps.maps");
        commonApps.add("com.shazam.android");
        commonApps.add("com.google.android.music");
        commonApps.add("com.twitter.android");
        commonApps.add("com.ubercab");
        commonApps.add("com.netflix.mediaclient");
        commonApps.add("com.doubleTwist.cloudPlayer");
        commonApps.add("com.shiftyjelly.pocketcasts");
        commonApps.add("com.instagram.android");
        commonApps.add("com.google.android.apps.plus");
        commonApps.add("com.facebook.orca");
        commonApps.add("com.facebook.katana");
        commonApps.add("flipboard.app");
        commonApps.add("com.ideashower.readitlater.pro");
        commonApps.add("com.google.android.play.games");
        commonApps.add("com.pandora.android");
        commonApps.add("com.skype.raider");
        commonApps.add("com.soundcloud.android");
        commonApps.add("com.venticake.retrica");
        commonApps.add("com.ogqcorp.bgh");
        commonApps.add("com.ebay.mobile");
        commonApps.add("com.google.android.apps.translate");
        commonApps.add("com.yahoo.mobile.client.android.yahoo");
        commonApps.add("com.pinterest");
        commonApps.add("com.linkedin.android");
        commonApps.add("com.yelp.android");
        commonApps.add("com.waze");
        commonApps.add("com.evernote");
        commonApps.add("com.paypal.android.p2pmobile");
        commonApps.add("com.wunderkinder.wunderlistandroid");
        commonApps.add("com.google.android.apps.docs");
        commonApps.add("com.google.android.apps.docs.editors.slides");
        commonApps.add("com.google.android.apps.docs.editors.sheets");
        commonApps.add("com.google.android.apps.docs.editors.docs");
        commonApps.add("com.king.candycrushsaga");
        commonApps.add("com.rovio.angrybirds");
        commonApps.add("ipnossoft.rma.free");
        commonApps.add("com.cnn.mobile.android.phone");
        commonApps.add("wsj.reader_sp");
        commonApps.add("com.nytimes.android");
        commonApps.add("com.bloomberg.bbwa");
        commonApps.add("com.priceline.android.negotiator");
        commonApps.add("com.kayak.android");
        commonApps.add("com.hoteltonight.android.prod");
        commonApps.add("com.expedia.bookings");
        // A package listed twice is kept once, at its first place.
        return new ArrayList<>(new LinkedHashSet<>(commonApps));
    }

    public String getDefaultTextApp() {
        // Cached after the first non-null value; if the platform reports no default SMS package,
        // the lookup runs again on the next call.
        if (defaultTextApp == null) {
            // getDefaultSmsPackage exists only from KitKat on, so older releases get a fixed
            // string instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                defaultTextApp = Telephony.Sms.getDefaultSmsPackage(context);
            } else {
                defaultTextApp = "vnd.android-dir/mms-sms";
            }
        }
        return defaultTextApp;
    }

    public int size() {
        return nssIndex.size();
    }


    /**
     * Copies the map's groups into a new list before sorting, so the maps themselves are not
     * reordered.
     */
    private List<ResultGroup> getAppGroups(HashMap<String, ResultGroup> requestedGroup) {
        List<ResultGroup> resultGroupList = new ArrayList<ResultGroup>(requestedGroup.values());
        Collections.sort(resultGroupList, new Comparator<ResultGroup>() {
            @Override
            public int compare(ResultGroup lhs, ResultGroup rhs) {
                //RULES: IGNORE THE CATEGORY VS ALPHABET DISTINCTION

                //Equal whenever the names are equal
                if (lhs.getName().equals(rhs.getName())) {
                    return 0;
                }

                //Whatever is the categorizing placeholder goes first
                if (lhs.getName().equals(categorizingPlaceHolder) ) {
                    // Reached only when the names differ, so at most one side can be the
                    // placeholder here.
                    return -1;
                }
                if (rhs.getName().equals(categorizingPlaceHolder) ) {
                    return 1;
                }

                // String.compareTo compares UTF-16 code units, so uppercase sorts before
                // lowercase: B comes before a.
                String lhsName = lhs.getName();
                String rhsName = rhs.getName();

                //Sort alphabetically
                return lhsName.compareTo(rhsName);
            }
        });
        return  resultGroupList;
    }

    /**
     * Groups are created on first use of a category name and keyed by it, so results with the same
     * category share one group; a null category goes to the placeholder group.
     */
    public void addToCategoryGroups(SearchResult result) {
        String categoryGroupName = result.getCategory();

        if(categoryGroupName == null) {
            categoryGroupName = categorizingPlaceHolder;
        }

        ResultGroup categoryResultGroup;

        if(categoriesResultGroupHashMap.containsKey(categoryGroupName)) {
            categoryResultGroup = categoriesResultGroupHashMap.get(categoryGroupName);
        }
        else {
            categoryResultGroup = new ResultGroup();
            categoryResultGroup.setName(categoryGroupName);

            categoriesResultGroupHashMap.put(categoryGroupName, categoryResultGroup);
        }

        categoryResultGroup.addResult(result);
    }


    public void addToAlphabetGroups(SearchResult result) {
        String alphabetGroupName;

        String title = result.getTitle();

        //SETS THE ALPHABET GROUP
        if (!TextUtils.isEmpty(title)) {
            // Takes the first UTF-16 char exactly as written, so Apple and apple fall into
            // separate groups A and a.
            alphabetGroupName = result.getTitle().substring(0, 1);
        } else {
            // Null and empty titles both end up in the ? group.
            alphabetGroupName = "?";
        }

        ResultGroup resultGroup;

        if (alphabetResultGroupHashMap.containsKey(alphabetGroupName)) {
            resultGroup = alphabetResultGroupHashMap.get(alphabetGroupName);
        }
        else {
            resultGroup = new ResultGroup();
            resultGroup.setName(alphabetGroupName);

            alphabetResultGroupHashMap.put(alphabetGroupName, resultGroup);
        }

        resultGroup.addResult(result);
    }

    /**
     * Null or empty queries return 0 without touching nssIndex.
     */
    public int getCount(String query) {
        return TextUtils.isEmpty(query) ? 0 : nssIndex.searchResultsLength(query);
    }

    /**
     * Each element goes through add, so duplicates by GUID and results without a search string are
     * handled as there.
     */
    public void add(Collection<SearchResult> searchResultList) {
        for (SearchResult searchResult : searchResultList) {
            add(searchResult);
        }
    }

    List<ResultGroup> getCategoryGroups() {
        return getAppGroups(categoriesResultGroupHashMap);
    }

    List<ResultGroup> getAlphabetGroups() {
        return getAppGroups(alphabetResultGroupHashMap);
    }

    /**
     * Sends a broadcast to IndexedResultsObserver to trigger reindexing.
     */
    public static void reIndex(Context context) {

        // An explicit broadcast naming the receiver class, so it reaches only
        // IndexedResultsObserver.
        Intent intent = new Intent(context, IndexedResultsObserver.class);
        context.sendBroadcast(intent);
    }
}
