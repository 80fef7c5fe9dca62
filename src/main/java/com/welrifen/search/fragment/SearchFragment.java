/*
 * Abstract fragment that switches one screen between a home layout (app grid, widgets) and a
 * search layout (result list, bottom keys), with searchMode recording which one is visible. Each
 * edit of the search box stores searchTerm and calls notifySearchChanged, which swaps the box
 * button and asks the adapter for on-device matches. When there are too few matches, the enabled
 * asynchronous sources are queried, and their callbacks merge into IndexingService's shared result
 * mixer and refresh the adapter's temporary results. Subclasses supply showGrid and
 * showSmartKeyboard and may override the animateShow/animateHide hooks. The widgets field is
 * created only in onActivityCreated, after reset(), and the onStart/onStop/onActivityResult calls
 * rely on that order.
 */
package com.welrifen.search.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.welrifen.search.IndexingService;
import com.welrifen.search.IntegrationsActivity;
import com.welrifen.search.R;
import com.welrifen.search.SearchActivity;
import com.welrifen.search.SearchPreferencesActivity;
import com.welrifen.search.SearchResultsAdapter;
import com.welrifen.search.design.Fonts;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.sources.asynchronous.AsyncSearch;
import com.welrifen.search.sources.asynchronous.AsyncSearchResultListener;
import com.welrifen.search.view.AppGrid;
import com.welrifen.search.view.SearchScrollListener;
import com.welrifen.search.view.Widgets;

import java.util.List;
import java.util.Random;

public abstract class SearchFragment extends Fragment {

    EditText searchBox;

    private ImageView searchBoxButton;
    private View searchProgressIndicator;

    private SearchResultsAdapter adapter;
    ViewGroup mSearchResultsAndDeepLinksHolder;
    /**
     * Threshold for remote sources: with 3 on-device results the async searches run, while with 4
     * or more the temporary remote results are dropped instead.
     */
    private static final int NUMBER_OF_DEVICE_RESULTS_BEFORE_SEARCHING_MORE_SOURCES = 4;
    private AppGrid appGrid;
    private String searchTerm;
    private LinearLayoutManager layoutManager;
    boolean searchMode;

    View mAppsGrid;
    View bottomFunctionKeys;

    Widgets widgets;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.wheredat_fragment, container, false);

        searchBox = (EditText) rootView.findViewById(R.id.search_box);
        searchProgressIndicator = rootView.findViewById(R.id.search_progress_indicator);
        Typeface font = Fonts.getFont(getActivity());
        searchBox.setTypeface(font);

        bottomFunctionKeys = rootView.findViewById(R.id.bottom_function_keys);

        // searchBox must be bound before this hook, since a subclass may pass it on.
        showSmartKeyboard(rootView);

        mSearchResultsAndDeepLinksHolder = (ViewGroup) rootView.findViewById(R.id.search_results_and_deeplinks_holder);
        ViewGroup mRecyclerViewHolder = (ViewGroup) rootView.findViewById(R.id.recycler_view_search_results_holder);

        // create recycler view
        RecyclerView mRecyclerView = new RecyclerView(getActivity());

        // adapter
        adapter = new SearchResultsAdapter(getActivity());
        // Stable ids let the RecyclerView keep track of items across the frequent
        // notifyDataSetChanged calls.
        adapter.setHasStableIds(true);

        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // With reverse layout, position 0 is laid out at the bottom end of the list, so
        // scrollTo(0, 0) brings the first result into view there.
        layoutManager.setReverseLayout(true);

        mRecyclerView.setLayoutManager(layoutManager);
        // No item animations run when the whole list is refreshed on each keystroke or async
        // callback.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addOnScrollListener(new SearchScrollListener(getActivity()));
        mRecyclerViewHolder.addView(mRecyclerView);

        mAppsGrid = rootView.findViewById(R.id.app_grid);
        searchBox.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            // This fires on every change, including programmatic clear() and append(), so those
            // also re-run the search.
            public void afterTextChanged(Editable s) {
                searchTerm = s.toString();
                notifySearchChanged();
            }
        });

        searchBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSearch();
            }
        });

        searchBoxButton = (ImageView) rootView.findViewById(R.id.search_box_button);
        final View searchSelectorButton = rootView.findViewById(R.id.search_selector);
        searchSelectorButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), IntegrationsActivity.class));
            }
        });

        appGrid = new AppGrid(rootView);
        // Sets the initial icon and listener before any text exists, which gives the settings
        // button.
        updateSearchBoxButton();

        return rootView;
    }

    /**
     * Focus is requested first so that the soft input targets the search box for both showing and
     * hiding.
     */
    public void showDeviceKeyboard(boolean show) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        searchBox.requestFocus();
        if (show) {
            imm.showSoftInput(searchBox, 0);
        } else {
            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        }
    }


    public void refresh() {
        notifySearchChanged();
    }

    @SuppressWarnings("unused")
    private String getSearchBoxHint() {
        String[] prompts = getActivity().getResources().getStringArray(R.array.search_hints);
        // nextInt returns an index in [0, length), and an empty hints array makes it throw
        // IllegalArgumentException.
        int index = new Random().nextInt(prompts.length);
        return prompts[index];
    }

    public void notifySearchChanged() {
        updateSearchBoxButton();
        decideWhetherToQueryRemoteSources();
    }

    void updateSearchBoxButton() {
        // Show a 'clear query' button when the search box has something in it, otherwise
        // show a settings button which opens settings.
        if (!TextUtils.isEmpty(searchBox.getText())) {
            // A new listener replaces the old one on each call, so only the listener for the
            // current state is attached.
            searchBoxButton.setImageResource(R.drawable.close_icon);
            searchBoxButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    searchBox.getText().clear();
                    notifySearchChanged();
                }
            });
        } else {
            searchBoxButton.setImageResource(R.drawable.settings_icon);
            searchBoxButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showSearchSettings();
                }
            });
        }
    }

    private void setTempNonIndexedResults() {
        // The mixer's merged and ranked list is re-read in full on each call, so the adapter
        // always shows every source that has answered so far.
        adapter.setTempNonIndexedResults(IndexingService.getResultMixer().getMergedAndRanked());
        adapter.notifyDataSetChanged();
    }

    void decideWhetherToQueryRemoteSources() {
        // updateSearch returns the number of on-device results, and searchTerm can still be null
        // here if refresh() runs before any typing.
        int totalDeviceResults = adapter.updateSearch(searchTerm, searchBox);
        if (totalDeviceResults < NUMBER_OF_DEVICE_RESULTS_BEFORE_SEARCHING_MORE_SOURCES) {
            queryAsyncSearches();
        } else {
            adapter.cleanupTempNonIndexedResults();
        }
    }

    private void queryAsyncSearches() {
        if (searchTerm != null) {
            // Drops the mixed results of the previous term, also from the list, before the new
            // callbacks put theirs.
            IndexingService.getResultMixer().reset();
            setTempNonIndexedResults();
            // Each enabled source is queried at most once per term, and results arrive later
            // through the listener.
            for (AsyncSearch asyncSearch : IndexingService.getAsyncSearches()) {
                if (asyncSearch.isEnabled(getActivity())) {
                    int count = asyncSearch.getDefaultCount();
                    String dottedSearchTerm;
                    // A dot-prefixed term runs only the source whose dot command it starts with,
                    // at that source's extensive count. String.replace removes every occurrence of
                    // the command, not just the leading one, and trim then drops the surrounding
                    // spaces.
                    if (searchTerm.startsWith(SearchResult.dotCommandPrefix())) {
                        if (searchTerm.startsWith(asyncSearch.dotCommand())) {
                            count = asyncSearch.getExtensiveCount();
                            dottedSearchTerm = searchTerm.replace(asyncSearch.dotCommand(), "").trim();
                        } else {
                            // Other sources are skipped entirely while a dot command is active.
                            continue;
                        }
                    } else {
                        dottedSearchTerm = searchTerm;
                    }
                    asyncSearch.search(dottedSearchTerm, getActivity(), count, new AsyncSearchResultListener() {
                        // The mixer must hold this source's list before setTempNonIndexedResults
                        // reads it. The indicator is then updated, so it disappears once
                        // IndexingService reports no search still running.
                        public void onResult(AsyncSearch originalAsyncSearch, List<SearchResult> searchResultList) {
                            IndexingService.getResultMixer().put(originalAsyncSearch, searchResultList);
                            setTempNonIndexedResults();
                            updateSearchIndicator();
                        }
                    });
                }
            }
        }
    }

    private void updateSearchIndicator() {
        if (IndexingService.isStillSearching()) {
            searchProgressIndicator.setVisibility(View.VISIBLE);
        } else {
            searchProgressIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Positions count from the bottom because of the reverse layout.
     */
    public void scrollTo(int position, int offset) {
        layoutManager.scrollToPositionWithOffset(position, offset);
    }

    /**
     * Default no-op hook that subclasses override to animate leaving search mode.
     */
    void animateHide() {
    }

    private void showSearchSettings() {
        startActivity(new Intent(getActivity(), SearchPreferencesActivity.class));
    }

    public void showSearch() {
        showSearch(null);
    }

    /**
     * The guard skips the animation and visibility changes when search mode is already on, so the
     * calls are idempotent.
     */
    public void showSearch(View callingViewForAnimation) {
        if (!searchMode) {

            animateShow();

            mSearchResultsAndDeepLinksHolder.setVisibility(View.VISIBLE);

            mAppsGrid.setVisibility(View.GONE);
            // showWidgets checks for null, so this is also safe before onActivityCreated has
            // created the widgets.
            showWidgets(false);
            bottomFunctionKeys.setVisibility(View.VISIBLE);

            searchMode = true;
        }
    }


    void showWidgets(boolean show) {
        if (widgets != null)
            widgets.show(show);
    }

    /**
     * Default no-op hook that subclasses override to animate entering search mode.
     */
    void animateShow() {
    }

    /**
     * Only true has an effect, switching to the grid, while false leaves the current layout as it
     * is.
     */
    public void showEditMode(boolean editMode) {
        if (editMode)
            showGrid();
    }

    public abstract void showGrid();

    public String getSearchTerm() {
        return searchTerm;
    }

    public void onBackPressed() {
        showGrid();
        showDeviceKeyboard(false);
    }

    @SuppressWarnings("unused")
    public void removeAppFromGridSpot(SearchActivity searchActivity, Integer buttonLocationOnGrid) {
        appGrid.removeAppFromGridSpot(searchActivity, buttonLocationOnGrid);
    }

    /**
     * Clearing the text triggers the watcher, which re-runs the search with an empty term, before
     * the grid is shown and refreshed.
     */
    public void reset() {
        searchBox.getText().clear();
        showGrid();
        appGrid.refresh();
        showDeviceKeyboard(false);
    }

    public void widgetMode() {
        searchBox.getText().clear();
        showSearch();
    }

    protected abstract void showSmartKeyboard(View rootView);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // reset() runs while widgets is still null; the null check in showWidgets covers that, and
        // the field is set only afterwards.
        reset();
        widgets = new Widgets(getActivity(), SearchFragment.this);
    }

    public boolean isSearchMode() {
        return searchMode;
    }

    /**
     * Nothing is launched before the first edit, while searchTerm is still null.
     */
    public void runFirstResultInList() {
        if (searchTerm != null)
        adapter.runFirstResult();
    }

    public void addToHomeScreen(SearchResult searchResult) {
       appGrid.addToHomeScreen(searchResult);
    }

    public void widgetMenu() {
        widgets.widgetMenu();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Widgets handles the result first, then the framework default runs.
        widgets.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Depends on onActivityCreated having run, which the fragment lifecycle orders before
        // onStart.
        widgets.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        widgets.onStop();
    }

    @SuppressWarnings("unused")
    public void search(String term) {
        // append adds to any existing text rather than replacing it, and the text watcher already
        // triggers a search on the change.
        searchBox.append(term);
        notifySearchChanged();
        showSearch();
        scrollTo(0, 0);
    }
}
