package com.welrifen.search.sources.remote;

import com.welrifen.search.IndexingService;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.sources.Ranking;
import com.welrifen.search.sources.asynchronous.AsyncSearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the latest results of each live source and merges them into one list ordered by Ranking.
 */
public class ResultMixer {
    private final Map<AsyncSearch, List<SearchResult>> results = new HashMap<>();

    /**
     * Replaces the source's previous results. The list is copied, because it may be a view of the
     * source's cache; null counts as no results.
     */
    public void put(AsyncSearch source, List<SearchResult> sourceResults) {
        results.put(source, sourceResults == null ? new ArrayList<SearchResult>() : new ArrayList<>(sourceResults));
    }

    public void reset() {
        results.clear();
    }

    /**
     * Returns a new list: sources in their IndexingService.types() order, then a stable sort by
     * the rank of each result's type, so each source keeps its own order within a rank.
     */
    public List<SearchResult> getMergedAndRanked() {
        final List<Class<? extends AsyncSearch>> types = IndexingService.types();
        List<AsyncSearch> sources = new ArrayList<>(results.keySet());
        Collections.sort(sources, new Comparator<AsyncSearch>() {
            @Override
            public int compare(AsyncSearch lhs, AsyncSearch rhs) {
                return types.indexOf(lhs.getClass()) - types.indexOf(rhs.getClass());
            }
        });

        List<SearchResult> merged = new ArrayList<>();
        for (AsyncSearch source : sources) {
            merged.addAll(results.get(source));
        }

        final Ranking ranking = new Ranking();
        Collections.sort(merged, new Comparator<SearchResult>() {
            @Override
            public int compare(SearchResult lhs, SearchResult rhs) {
                return ranking.compare(lhs.getType(), rhs.getType());
            }
        });
        return merged;
    }
}
