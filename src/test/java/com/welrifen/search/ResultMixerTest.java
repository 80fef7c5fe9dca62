/*
 * Unit tests of ResultMixer. Results put per source come back merged by type rank: Dropbox files
 * first, then web suggestions, then phone contacts. Each source keeps its own order, and a second
 * put for the same source replaces its first. results() builds typed SearchResult instances with
 * given titles by reflection, and titles() maps a list back to its titles for comparison.
 */
package com.welrifen.search;

import com.welrifen.search.model.searchresult.DropboxFile;
import com.welrifen.search.model.searchresult.PhoneContact;
import com.welrifen.search.model.searchresult.SearchResult;
import com.welrifen.search.model.searchresult.WebSearchSuggestion;
import com.welrifen.search.sources.asynchronous.ContactsPhonesAsync;
import com.welrifen.search.sources.remote.Dropbox;
import com.welrifen.search.sources.remote.GoogleSearchSuggestions;
import com.welrifen.search.sources.remote.ResultMixer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResultMixerTest {

    @Test
    public void rankedByTypeWithDropboxBeforeSuggestionsEachSourceKeepingItsOrder() {
        ResultMixer mixer = new ResultMixer();
        GoogleSearchSuggestions google = new GoogleSearchSuggestions();
        mixer.put(new ContactsPhonesAsync(), results(PhoneContact.class, "Zed", "Amy"));
        mixer.put(google, results(WebSearchSuggestion.class, "old"));
        // Replaces the "old" list put for the same source object, so "old" is missing below.
        mixer.put(google, results(WebSearchSuggestion.class, "b", "a"));
        mixer.put(new Dropbox(), results(DropboxFile.class, "y.txt", "x.txt"));

        // Worked order: files y, x keep their order, then suggestions b, a, then contacts Zed,
        // Amy, even though the contacts were put first.
        assertEquals(Arrays.asList("y.txt", "x.txt", "b", "a", "Zed", "Amy"), titles(mixer.getMergedAndRanked()));
    }

    @Test
    public void aCachedSubListIsCopiedNotReorderedNullIsEmptyAndResetDropsAll() {
        ResultMixer mixer = new ResultMixer();
        List<SearchResult> cache = results(WebSearchSuggestion.class, "b");
        cache.addAll(results(DropboxFile.class, "x.txt", "z.txt"));
        // A subList view over the cache. Removing from the backing list below would break any
        // later read through this view, so the merged output at the end proves the mixer copied it
        // at put.
        mixer.put(new GoogleSearchSuggestions(), cache.subList(0, 2));
        // A null list counts as no results.
        mixer.put(new ContactsPhonesAsync(), null);
        cache.remove(2);

        assertEquals(Arrays.asList("x.txt", "b"), titles(mixer.getMergedAndRanked()));
        // The cache is unchanged in order, so the mixer ranked its copy and did not sort in place.
        assertEquals(Arrays.asList("b", "x.txt"), titles(cache));
        mixer.reset();
        assertTrue(mixer.getMergedAndRanked().isEmpty());
    }

    private static List<SearchResult> results(Class<? extends SearchResult> type, String... titles) {
        List<SearchResult> results = new ArrayList<>();
        for (String title : titles) {
            try {
                // Needs a public no-argument constructor. setTitle returns the result, so it can
                // be added directly.
                results.add(type.newInstance().setTitle(title));
            } catch (ReflectiveOperationException e) {
                // Turns a reflective failure into a test failure.
                throw new AssertionError(e);
            }
        }
        return results;
    }

    private static List<String> titles(List<SearchResult> results) {
        List<String> titles = new ArrayList<>();
        for (SearchResult result : results) {
            titles.add(result.getTitle());
        }
        return titles;
    }
}
