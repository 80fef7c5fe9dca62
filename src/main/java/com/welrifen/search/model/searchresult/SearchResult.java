/*
 * Models one launchable search result and the actions around it. Each result keeps a title,
 * description, intent, hit counts, thumbnail, category, colour and two lists of ParameterIntent:
 * extra intents for menus and cards, and deep-link intents that take a query. Running a result
 * starts its intent with chosen flags, sends a tracking event and passes the result to
 * IndexingService.addToHistory, in that order. toJson and fromJson round-trip the stored fields
 * through a type string, which is matched against the static TYPE field of the classes listed in
 * types(). compareTo ranks results by usage, and getColor derives a stable palette colour from the
 * GUID when none is set.
 */
package com.welrifen.search.model.searchresult;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.welrifen.search.DraggedItem;
import com.welrifen.search.ExceptionCatcher;
import com.welrifen.search.Index;
import com.welrifen.search.IndexingService;
import com.welrifen.search.MenuDropListener;
import com.welrifen.search.R;
import com.welrifen.search.SearchActivity;
import com.welrifen.search.SearchResultsAdapter;
import com.welrifen.search.WhereDat;
import com.welrifen.search.binder.GenericCardBinder;
import com.welrifen.search.model.ParameterIntent;
import com.welrifen.search.statistics.Tracking;
import com.welrifen.search.viewholder.CardViewHolder;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SearchResult implements Comparable<SearchResult>{
    /**
     * JSON keys shared by toJson and fromJson; changing one breaks reading of results serialized
     * earlier.
     */
    private static final String TYPE_JSON_KEY = "SEARCH_RESULT_TYPE";
    private static final String TITLE_JSON_KEY = "SEARCH_RESULT_TITLE";
    private static final String DESCRIPTION_JSON_KEY = "SEARCH_RESULT_DESCRIPTION";
    private static final String INTENT_JSON_KEY = "SEARCH_RESULT_INTENT";
    private static final String THUMBNAIL_PARAM_JSON_KEY = "THUMBNAIL_PARAM_JSON_KEY";
    private static final String HITS_JSON_KEY = "SEARCH_RESULT_HITS";

    public final static int DEFAULT_VIEW_TYPE = 0;
    /**
     * getCategory reports this raw category value as "System & More".
     */
    static final String UNKNOWN_CATEGORY = "unknown";

    static final String MARKET_STRING = "market://details?id=";

    public static final String DEFAULT_RUN_CALLER = "search_results";
    private String title;
    private String description;
    private Intent intent;
    private String searchString;
    /**
     * Null means no count yet; getHits reports it as 0, while toJson leaves the key out.
     */
    private Integer hits;
    private Integer globalHits;
    private String thumbnailParameter;
    /**
     * Created lazily by addExtraIntent, so it stays null until the first intent is added.
     */
    private List<ParameterIntent> extraIntents;
    /**
     * Starts empty and is handed out by reference, so callers fill it through
     * getParameterDeepLinkIntents.
     */
    private List<ParameterIntent> parameterDeepLinkIntents = new ArrayList<>();
    private String category;
    private String color;
    private int timesContacted;
    private JSONObject extraJsonData;
    private JsonObject extraGsonData;

    public List<ParameterIntent> getParameterDeepLinkIntents() {
        return parameterDeepLinkIntents;
    }

    public String getTitle() {
        return title;
    }

    public SearchResult setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Without a description this falls back on getCategory(), so a category of "unknown" yields
     * "System & More"; it gives null when no category is set.
     */
    public String getDescription() {
        if (description != null) {
            return description;
        } else return getCategory() != null && !getCategory().equals(UNKNOWN_CATEGORY) ? getCategory() : null;
    }

    public void addExtraIntent(ParameterIntent extraIntent) {
        if (extraIntents == null) {
            extraIntents = new ArrayList<>();
        }
        extraIntents.add(extraIntent);
    }

    public SearchResult setDescription(String description) {
        this.description = description;
        return this;
    }

    public Intent getIntent() {
        return intent;
    }

    public SearchResult setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }

    public String getSearchString() {
        // Lowercased for matching; falls back on the lowercased title, and is null only when both
        // are null.
        return searchString != null ? searchString.toLowerCase() : title != null ? title.toLowerCase() : null;
    }

    public SearchResult setSearchString(String searchString) {
        this.searchString = searchString;
        return this;
    }

    @Override
    public String toString() {
        return title;
    }

    @Override
    public boolean equals(Object o) {
        // Two results are equal when their GUIDs match, consistent with hashCode() below.
        return o instanceof SearchResult && TextUtils.equals(getGUID(), ((SearchResult) o).getGUID());
    }

    @Override
    public int hashCode() {
        // Requires a non-null GUID: with no intent and no title, getGUID returns null and this
        // throws NullPointerException.
        return getGUID().hashCode();
    }

    public abstract String getType();

    public Integer getHits() {
        // Returns 0 for an unset count, so compareTo can call equals and compareTo on it without a
        // null check.
        if (hits == null) {
            return 0;
        }
        return hits;
    }

    public SearchResult setHits(Integer hits) {
        this.hits = hits;
        return this;
    }

    /**
     * Subclass hook whose intents come before the added ones in getExtraIntents; null means none.
     */
    List<ParameterIntent> getExtraObjectIntents() {
        return null;
    }


    public String getGUID() {
        // setFlags(0) clears the stored intent's flags in place, so launch flags do not enter the
        // URI; startActivity sets flags again before every launch.
        return getIntent() == null ? getTitle() : getIntent().setFlags(0).toUri(0);
    }

    /**
     * If startActivity throws, which it can in the getIntentFlags branch, the tracking event is
     * not sent and the result is not passed to addToHistory.
     */
    public void run(Context context, String callerNameForStatistics) {
        startActivity(context, getIntent());
        track(context, callerNameForStatistics);
        IndexingService.addToHistory(this);
    }

    void track(Context context, String callerNameForStatistics) {
        JSONObject props = new JSONObject();
        try {
            props.put("called_from", callerNameForStatistics);
            props.put("SearchResult_type", getType());
            props.put("SearchResult_title", getTitle());
            props.put("SearchResult_guid", getGUID());
        } catch (JSONException e) {
            // A failed put is only reported; the event is still sent with whatever keys were added
            // before it.
            ExceptionCatcher.catchError(e);
        }
        Tracking.track(context, "SearchResult_ran", props);
    }

    int getThumbnailPlaceHolder() {
        // Subclass hook for the thumbnail error image; defaults to a transparent colour.
        return android.R.color.transparent;
    }

    public RequestCreator getPicasso(Context context) {
        int placeHolder = getThumbnailPlaceHolder();
        String thumbParameter = getThumbnailParameter();
        Picasso picasso = Picasso.with(context);
        // The placeholder is used only as the error image; nothing is shown while the thumbnail
        // parameter is loading.
        return picasso
                .load(thumbParameter)
                .error(placeHolder);
    }

    public abstract String getTypeLabel();

    public String getThumbnailParameter() {
        return thumbnailParameter;
    }

    public void setThumbnailParameter(String thumbnailParameter) {
        this.thumbnailParameter = thumbnailParameter;
    }

    public void longClickExecuted(SearchActivity searchActivity, View v) {
        // Same as the three-argument form with no grid position.
        longClickExecuted(searchActivity, v, null);
    }

    /**
     * Starts a drag that carries toJson() under the GUID as the clip label, then switches to the
     * home page and turns edit mode on. The listener set below turns edit mode off again when the
     * drag ends, passing the same grid position.
     */
    public void longClickExecuted(final SearchActivity searchActivity, View v, Integer buttonLocationOnGrid) {
        // Create a dragged item from the resultsgrid
        ClipData.Item item = new ClipData.Item(toJson());
        ClipData dragData = new ClipData(
                getGUID(),
                new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN},
                item);
        v.startDrag(dragData,
                new DraggedItem(v),
                null,
                0);
        v.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                // Only the drag end is handled; returning true for every event keeps the view
                // receiving the rest of the drag.
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_ENDED:
                        searchActivity.showEditMode(SearchResult.this, false, buttonLocationOnGrid);
                        break;
                }
                return true;
            }
        });
        searchActivity.swipeViewPagerTo(SearchActivity.HOME_PAGE);
        searchActivity.showEditMode(this, true, buttonLocationOnGrid);
    }

    /**
     * True when any given string equals getType(); no arguments gives false, and a null argument
     * throws.
     */
    public boolean typeIs(String... types) {
        boolean foundMatch = false;
        for (String type : types) {
            if (type.equals(getType())) {
                foundMatch = true;
                break;
            }
        }
        return foundMatch;
    }

    public void optionsMenu(Context context) {
        extraIntentsDialog(context, getExtraIntentParameter());
    }

    /**
     * Works on a copy, so adding the home-screen entry at index 0 leaves getExtraIntents()
     * untouched. Every entry needs a description, because the dialog lists descriptions, and an
     * empty one throws instead of showing a blank row.
     */
    private void extraIntentsDialog(final Context context, final String parameter) {
        final List<ParameterIntent> extraIntentList = new ArrayList<>(getExtraIntentsForContextMenu());
        if (SearchActivity.isHomeApp(context)) {
            extraIntentList.add(0, addToHomeScreenIntent());
        }

        String[] options = new String[extraIntentList.size()];
        for (ParameterIntent parameterIntent : extraIntentList) {
            String desc = parameterIntent.getDescription();
            if (TextUtils.isEmpty(desc)) {
                throw new IllegalArgumentException("Extra intent item description must not be empty if it " +
                        "is presented in a menu, search result type: " + getType() + " title: " + getTitle());
            }
            options[extraIntentList.indexOf(parameterIntent)] = desc;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getTitle());
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which indexes extraIntentList in the same order as options; the parameter is the
                // one captured when the menu was opened.
                ParameterIntent parameterIntent = extraIntentList.get(which);
                parameterIntent.run(context, parameter, SearchResult.this);
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private List<ParameterIntent> getExtraIntentsForContextMenu() {
        // Keeps only intents that ask to be shown in the context menu.
        List<ParameterIntent> parameterIntentList = new ArrayList<>();
        for (ParameterIntent parameterIntent : getExtraIntents()) {
            if (parameterIntent.showInContextMenu()) {
                parameterIntentList.add(parameterIntent);
            }
        }
        return parameterIntentList;
    }

    public static void goToPlayStore(Context context, String packageNotFound) {
        context.startActivity(getMarketIntent(packageNotFound));
    }

    public static Intent getMarketIntent(String packageNotFound) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_STRING
                + packageNotFound));
    }

    public String getCategory() {
        return category != null && category.equals(UNKNOWN_CATEGORY) ? "System & More" : category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setOptionsMenu(View optionsDrag) {
        // Makes the options view visible before binding it, using the subclass's extra-intent
        // parameter.
        optionsDrag.setVisibility(View.VISIBLE);
        setOptionsMenu(optionsDrag, getExtraIntentParameter());
    }

    public String getExtraIntentParameter() {
        // Subclass hook for the value passed to extra intents when they run; null by default.
        return null;
    }

    public void setOptionsMenu(final View optionsDrag, final String parameter) {
        final Context context = optionsDrag.getContext();

        TextView title = (TextView) optionsDrag.findViewById(R.id.options_menu_title);
        title.setText(getTitle());

        // getExtraIntents builds a fresh list on every call, so each onDrop below takes the intent
        // at its index when the drop happens, not when it was bound.
        if (getExtraIntents() == null || getExtraIntents().size() == 0) {
            optionsDrag.findViewById(R.id.option_menu_1).setVisibility(View.GONE);
            optionsDrag.findViewById(R.id.option_menu_2).setVisibility(View.GONE);
        } else {
            new MenuDropListener(optionsDrag, R.id.option_menu_1, R.id.option_menu_1_label,
                    R.id.option_menu_1_icon, getExtraIntents().get(0)) {
                @Override
                protected void onDrop() {
                    getExtraIntents().get(0).run(context, parameter, SearchResult.this);
                }
            };
            // The second slot is bound only when there are at least two intents, else hidden.
            if (getExtraIntents().size() != 1) {
                new MenuDropListener(optionsDrag, R.id.option_menu_2, R.id.option_menu_2_label,
                        R.id.option_menu_2_icon, getExtraIntents().get(1)) {
                    @Override
                    protected void onDrop() {
                        getExtraIntents().get(1).run(context, parameter, SearchResult.this);
                    }
                };
            } else {
                optionsDrag.findViewById(R.id.option_menu_2).setVisibility(View.GONE);
            }
        }

    }

    public int getTimesContacted() {
        return timesContacted;
    }

    public void runDeepAction(final Context context, String deepLinkQuery) {
        // Tracks the query first, then records usage and runs it through runDeepLinking.
        trackDeepActionUsage(context, deepLinkQuery);
        runDeepLinking(context, deepLinkQuery);
    }

    public void runDeepLinking(final Context context, String deepLinkQuery){
        // Usage is counted before any intent runs, whether one runs directly or a menu is shown.
        Index.addToSharedPrefsUsageCount(context, this, Index.DEEP_LINKS_USAGE_SHARED_PREFS_JSON_OBJECTS);
        // Exactly one deep-link intent runs at once, with the title shown in a toast; zero or
        // several open the menu, which has no items when there are zero.
        if (getParameterDeepLinkIntents().size() == 1) {
            ParameterIntent intentToRun = getParameterDeepLinkIntents().get(0
            );
            intentToRun.run(context,
                    deepLinkQuery,
                    SearchResult.this);
            Toast.makeText(context, getTitle(), Toast.LENGTH_SHORT).show();
        } else {
            showDeepLinkIntentMenu(context, deepLinkQuery);
        }
    }

    void showDeepLinkIntentMenu(final Context context, final String deepLinkQuery) {
        CharSequence[] labels = new CharSequence[parameterDeepLinkIntents.size()];
        for (ParameterIntent parameterIntent : parameterDeepLinkIntents) {
            // Example: description "Search" and query "cats" give the label Search "cats".
            CharSequence label = parameterIntent.getDescription()
                    + " \"" + deepLinkQuery + "\"";
            labels[parameterDeepLinkIntents.indexOf(parameterIntent)] = label;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(SearchResult.this.getTitle());
        builder.setItems(labels, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ParameterIntent intentToRun = parameterDeepLinkIntents.get(which);
                intentToRun.run(context, deepLinkQuery, SearchResult.this);
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds a new result of the same type, found through getSearchResultClassByType, so this type
     * must be listed in types() with a public TYPE field and a public no-argument constructor, or
     * the lookup gives null and the next line throws. The query becomes the title, this title
     * becomes the description, and the thumbnail is shared.
     */
    SearchResult createSearchResultFromDeepLinkUsage(String deepLinkQuery, ParameterIntent parameterIntent) {
        SearchResult searchResult = getSearchResultClassByType(getType());
        searchResult.setTitle(deepLinkQuery);
        searchResult.setDescription(getTitle());
        searchResult.setIntent(parameterIntent.setParameterToIntent(deepLinkQuery));
        searchResult.setThumbnailParameter(getThumbnailParameter());
        return searchResult;
    }

    void trackDeepActionUsage(Context context, String deepLinkQuery) {
        JSONObject props = new JSONObject();
        try {
            props.put("Deep_search_provider", getTitle());
            props.put("Deep_search_query", deepLinkQuery);
        } catch (JSONException e) {
            // As in track, a failed put is reported and the event is still sent.
            ExceptionCatcher.catchError(e);
        }
        Tracking.track(context, "Deep_search", props);
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Title, thumbnail and hits are the raw fields, but the description goes through
            // getDescription, so a category fallback is written as the description. org.json's put
            // with a null value removes the key, so null fields are absent from the output.
            jsonObject.put(TITLE_JSON_KEY, title);
            jsonObject.put(DESCRIPTION_JSON_KEY, getDescription());
            jsonObject.put(INTENT_JSON_KEY, getIntentAsUri());
            jsonObject.put(TYPE_JSON_KEY, getType());
            jsonObject.put(THUMBNAIL_PARAM_JSON_KEY, thumbnailParameter);
            jsonObject.put(HITS_JSON_KEY, hits);
        } catch (JSONException e) {
            ExceptionCatcher.catchError(e);
        }
        return jsonObject.toString();
    }

    private String getIntentAsUri() {
        String uri = null;
        if (getIntent() != null) {
            // Unlike getGUID, this keeps the intent's current flags in the URI.
            uri = getIntent().toUri(0);
        }
        return uri;
    }

    // Matches the static TYPE field of each known subclass against typeID
    public static SearchResult getSearchResultClassByType(String typeID) {
        SearchResult result = null;
        for (Class type : SearchResult.types()) {
            try {
                // getField finds only a public TYPE field, and newInstance needs a public
                // no-argument constructor; a class that fails either is reported and the loop
                // moves on to the next class.
                if (type.getField("TYPE").get(null).equals(typeID)) {
                    result = (SearchResult) type.newInstance();
                    break;
                }
            } catch (InstantiationException e) {
                ExceptionCatcher.catchError(e);
            } catch (IllegalAccessException e) {
                ExceptionCatcher.catchError(e);
            } catch (NoSuchFieldException e) {
                ExceptionCatcher.catchError(e);
            }
        }

        if (result == null) {
            Log.e("TypeError", "SearchResult type string not found:" + typeID);
        }
        return result;
    }

    public static List<Class<? extends SearchResult>> types() {
        // Order matters: getSearchResultClassByType takes the first class whose TYPE matches. The
        // list is fixed-size.
        return Arrays.asList(
                Advertisement.class,
                AndroidApp.class,
                CalendarEvent.class,
                CustomIntent.class,
                DeepLinkExplicit.class,
                EmailContact.class,
                PhoneContact.class,
                SystemSetting.class,
                TextMessageTemplate.class,
                WebHistory.class,
                WebSearchSuggestion.class,
                PhoneLogContact.class,
                AmazonProduct.class,
                SlackMatch.class,
                SalesforceObject.class,
                GmailThread.class,
                MobiTechAd.class,
                IntegrableApp.class
        );
    }

    /**
     * TYPE and TITLE are required, read with getString; the other keys are optional. On a JSON or
     * URI error the result built so far is returned, which may be null or lack later fields. A
     * TYPE that matches no class in types() gives null.
     */
    public static SearchResult fromJson(String jsonObjectString) {
        SearchResult searchResult = null;
        if (jsonObjectString == null) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonObjectString);
            searchResult = getSearchResultClassByType(jsonObject.getString(TYPE_JSON_KEY));
            if (searchResult == null) {
                return null;
            }
            searchResult.setTitle(jsonObject.getString(TITLE_JSON_KEY));
            // optString without a default gives "" for a missing key, so the description becomes
            // empty rather than null and getDescription does not fall back on the category.
            searchResult.setDescription(jsonObject.optString(DESCRIPTION_JSON_KEY));

            Intent intent = null;
            // The null default keeps a missing intent as a null intent instead of parsing an empty
            // URI.
            String uri = jsonObject.optString(INTENT_JSON_KEY, null);
            if (uri != null) {
                intent = Intent.parseUri(uri, 0);
            }
            searchResult.setIntent(intent);
            searchResult.setThumbnailParameter(jsonObject.optString(THUMBNAIL_PARAM_JSON_KEY, null));
            // optInt gives 0 when the key is missing, which toJson produces for a null hit count.
            searchResult.setHits(jsonObject.optInt(HITS_JSON_KEY));
        } catch (JSONException e) {
            ExceptionCatcher.catchError(e);
        } catch (URISyntaxException e) {
            ExceptionCatcher.catchError(e);
        }
        return searchResult;
    }


    public void startActivity(Context context, Intent intent) {
        // When a subclass supplies flags, launch errors are not caught here and reach the caller.
        if (getIntentFlags() != null) {
            intent.setFlags(getIntentFlags());
            context.startActivity(intent);
        } else {
            String action = intent.getAction();
            // Search actions get FLAG_ACTIVITY_TASK_ON_HOME as well as FLAG_ACTIVITY_NEW_TASK, all
            // other actions FLAG_ACTIVITY_NEW_TASK. setFlags replaces any flags already set.
            if (action != null && (action.equals(Intent.ACTION_SEARCH) || action.equals(Intent.ACTION_WEB_SEARCH))) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                // A failed launch goes to handleError, which may open the store page of the
                // intent's package.
                handleError(e, context);
            }
        }
    }

    public Integer getIntentFlags() {
        // Subclass hook that replaces the default launch flags; null keeps the action-based flags.
        return null;
    }

    public void setGlobalHits(Integer hits) {
        this.globalHits = hits;
    }

    public Integer getGlobalHits() {
        // Null is reported as 0 for the same reason as getHits.
        return globalHits == null ? 0 : globalHits;
    }

    public List<ParameterIntent> getExtraIntents() {
        // Returns a new list every call, never null: object intents first, then those added
        // through addExtraIntent.
        List<ParameterIntent> allExtraIntents = new ArrayList<>();
        List<ParameterIntent> extraObjectIntents = getExtraObjectIntents();
        if (extraObjectIntents != null) {
            allExtraIntents.addAll(extraObjectIntents);
        }
        if (extraIntents != null) {
            allExtraIntents.addAll(extraIntents);
        }
        return allExtraIntents;
    }

    List<ParameterIntent> getWebHistoryExtraIntents() {
        List<ParameterIntent> parameterIntents = new ArrayList<>();
        // Menu entry that shares the parameter as plain text through ACTION_SEND.
        ParameterIntent shareTextParamIntent =
                new ParameterIntent() {
                    @Override
                    public Intent setParameterToIntent(String parameter) {
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, parameter);
                        return sharingIntent;
                    }
                };
        shareTextParamIntent.setDescription("Share link");
        shareTextParamIntent.setLabel("Share");
        parameterIntents.add(shareTextParamIntent);
        return parameterIntents;
    }

    // Orders by hits, then global hits (both descending), type, times contacted (descending) and title
    @Override
    public int compareTo(@NonNull SearchResult another) {
        // Example: hits 5 against hits 3 compares 3 with 5 in reverse and returns a positive
        // value, so the 5-hit result sorts first. Types are compared ascending, and a null title
        // reached at the last step throws.
        return getHits().equals(another.getHits()) ? getGlobalHits().equals(another.getGlobalHits()) ?
                TextUtils.equals(getType(), another.getType()) ?
                        getTimesContacted() == another.getTimesContacted() ?
                                getTitle().compareTo(another.getTitle()) :
                                ((Integer) another.getTimesContacted()).compareTo(getTimesContacted()) :
                        getType().compareTo(another.getType()) :
                another.getGlobalHits().compareTo(getGlobalHits()) :
                another.getHits().compareTo(getHits());
    }

    public int getColor() {
        // A stored colour must be in a form Color.parseColor accepts, such as "#RRGGBB"; without
        // one the colour comes from the GUID with no alpha prefix.
        return color == null ? calculateColor(null) : Color.parseColor(color);
    }

    public SearchResult setColor(String color) {
        this.color = color;
        return this;
    }

    public int calculateColor(String alfa) {
        return calculateColor(getGUID(), alfa);
    }

    /**
     * The remainder of a negative hash is negative, hence Math.abs. For example, a hash of -123
     * gives -123 % 56 = -11 and palette index 11. The alpha string is prepended as hex, so "80"
     * and "f44336" give "#80f44336". A null guid throws.
     */
    public static int calculateColor(String guid, String alfa) {
        String[] colors = colorPalette();
        int selectedColorIndex = guid.hashCode() % colors.length;
        String selectedColor = colors[Math.abs(selectedColorIndex)];
        if (alfa != null) {
            selectedColor = alfa + selectedColor;
        }
        return Color.parseColor("#" + selectedColor);
    }

    static final String[] colorPalette() {
        // 56 entries, rebuilt on every call; calculateColor takes the index from the GUID hash
        // modulo this length.
        return new String[]{
                "f44336", "ef5350", "ff5252", "ff8a80",
                "e57373", "e91e63", "f06292", "ec407a",
                "ff4081", "f50057", "ff80ab", "ce93d8",
                "ba68c8", "ea80fc", "e040fb", "b39ddb",
                "b388ff", "9fa8da", "8c9eff", "c5cae9",
                "90caf9", "64b5f6", "42a5f5", "82b1ff",
                "81d4fa", "4fc3f7", "29b6f6", "80d8ff",
                "40c4ff", "00bcd4", "80deea", "4dd0e1",
                "84ffff", "00e5ff", "80cbc4", "b2dfdb",
                "a7ffeb", "1de9b6", "a5d6a7", "81c784",
                "66bb6a", "69f0ae", "b9f6ca", "aed581",
                "9ccc65", "fff176", "fff59d", "ffee58",
                "ffa726", "fb8c00", "ff9100", "ffd180",
                "ff8a65", "ff7043", "ff6e40", "ffab91"
        };
    }

    void handleError(Exception e, Context context) {
        // When the intent names a package, the store page for that package opens and the exception
        // is not reported; otherwise the exception goes to ExceptionCatcher.
        if (getIntent() != null) {
            String packageNotFound = getIntent().getPackage();
            if (packageNotFound != null) {
                goToPlayStore(context, packageNotFound);
                return;
            }
        }
        ExceptionCatcher.catchError(e);
    }

    public int getViewType() {
        // Adapter view type; subclasses that return another value also override setViewBinder with
        // a matching binder.
        return DEFAULT_VIEW_TYPE;
    }

    public void setViewBinder(Context context,
                              SearchResultsAdapter searchResultsAdapter,
                              SearchResult item,
                              CardViewHolder viewHolder,
                              int location,
                              String searchTerm) {
        // The binder gets the item explicitly rather than using this result.
        new GenericCardBinder(context, searchResultsAdapter, item, viewHolder, location, searchTerm);
    }

    public JSONObject getExtraJsonData() {
        return extraJsonData;
    }

    public JsonObject getExtraGsonData() {
        // Without stored Gson data, extraJsonData is converted again on every call and the result
        // is not stored; if both are null this throws.
        return extraGsonData != null ? extraGsonData :
                new JsonParser().parse(extraJsonData.toString()).getAsJsonObject();
    }

    public void setExtraJsonData(JSONObject extraJsonData) {
        this.extraJsonData = extraJsonData;
    }

    public void setExtraGsonData(JsonObject extraGsonData) {
        this.extraGsonData = extraGsonData;
    }

    ParameterIntent addToHomeScreenIntent() {
        // This entry builds no intent; it is marked through addToHomeScreenAction and appears
        // first in the options dialog when the app is the home app.
        ParameterIntent parameterIntent = new ParameterIntent() {
            @Override
            public Intent setParameterToIntent(String parameter) {
                return null;
            }
        };
        parameterIntent.addToHomeScreenAction = true;
        parameterIntent.setIcon(R.drawable.home_icon);
        parameterIntent.setLabel("Home");
        parameterIntent.setDescription("Add to Home screen");
        return parameterIntent;
    }

    public Integer getTypeIcon() {
        return null;
    }

    public Integer getTypeColor() {
        return null;
    }

    public List<ParameterIntent> getExtraIntentsForCard() {
        // Keeps only the extra intents that ask to be shown on the card.
        List<ParameterIntent> extraIntentList = new ArrayList<>();
        for (ParameterIntent parameterIntent : getExtraIntents()) {
            if (parameterIntent.showOnCard()) {
                extraIntentList.add(parameterIntent);
            }
        }
        return extraIntentList;
    }

    public void runDotSearch(Context context, String query) {
        // Example: a type label "Notes" and the query "bob" search for ".notes bob".
        WhereDat.search(context, dotCommand() + " " + query);
    }

    public String dotCommand() {
        return dotCommandPrefix() + getTypeLabel().toLowerCase();
    }

    public static String dotCommandPrefix() {
            return ".";
    }

}
