/*
 * Indexes values by every prefix of the words in a search string and answers prefix lookups. add
 * gives each value a numeric id, stores it in a sparse map and writes that id along the node path
 * of every keyword. treeRead walks the same character path and returns the id list at the end
 * node, which search and searchResultsLength use. A one-entry cache of the last term's ids is
 * shared by these reads and cleared by add.
 */
package com.welrifen.search.nss;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NssIndex<T> {
    private SparseArray<T> mResultMap;
    private NssNode mRootNode;
    /**
     * Ids start at 1 because nodes treat 0 as an empty slot.
     */
    private int mResultIdIndex = 1;
    private String mCachedSearchString;
    private int[] mCachedResultList;

    public NssIndex() {
        mResultMap = new SparseArray<>();
        mRootNode = new NssNode();
    }

    public synchronized void add(String searchString, T searchResult) {
        if ( ! TextUtils.isEmpty(searchString)) {
            mResultMap.put(mResultIdIndex, searchResult);

            Set<String> keywords = getSearchKeywords(searchString);

            for (String keyword : keywords) {
                treeWrite(mRootNode, keyword, mResultIdIndex);
            }
            mResultIdIndex++;
            // The cached list may miss the new result.
            mCachedSearchString = null;
        }
    }

    Set<String> getSearchKeywords(String searchString) {
        // Splitting on single spaces keeps the whole string as an extra keyword: for red car the
        // keywords are red, car and red car. A doubled space adds an empty keyword, which is
        // stored on the root.
        List<String> items = Arrays.asList(searchString.split(" "));
        Set<String> keyWords = new HashSet<>(items);
        keyWords.add(searchString);
        return keyWords;
    }

    private void treeWrite(NssNode thisNode, String searchTerm, int resultIdIndex) {
        thisNode.addResultR(searchTerm, resultIdIndex, 0, this);
    }

    public T search(String searchTerm, int location) {
        T result;

        int[] resultIdList = treeRead(searchTerm);

        // Out-of-range positions give null instead of throwing, so callers can loop up to
        // searchResultsLength.
        if (resultIdList == null || resultIdList.length == 0 || location > resultIdList.length - 1 || location < 0) {
            result = null;
        } else {
            Integer resultId = resultIdList[location];
            result = mResultMap.get(resultId);
        }
        return result;
    }

    public int searchResultsLength(String searchTerm) {
        int[] result = treeRead(searchTerm);
        return (result == null) ? 0 : result.length;
    }

    /**
     * Only the most recent term and its result list are cached, until the next add.
     */
    synchronized int[] treeRead(String searchTerm) {
        if ( ! searchTerm.equals(mCachedSearchString)) {
            mCachedSearchString = searchTerm;
            mCachedResultList = treeReadR(mRootNode, 0, searchTerm);
        }
        return mCachedResultList;
    }

    private int[] treeReadR(NssNode node, int treeDepth, String searchTerm) {
        int[] results;
        // A missing child means no keyword shares this prefix; nodes stop at depth 16, so longer
        // terms also end up here with null.
        if (node == null) {
            results = null;
        } else if (isThisTheLastCharInSearchTerm(treeDepth, searchTerm)) {
            results = node.getResultList();
        } else {
            char character = searchTerm.charAt(treeDepth);
            NssNode nextNode = node.getNextNode(character);
            results = treeReadR(nextNode, treeDepth + 1, searchTerm);
        }
        return results;
    }

    public static boolean isThisTheLastCharInSearchTerm(int charIndexLocation, String searchTerm) {
        return charIndexLocation == searchTerm.length();
    }

    public int size() {
        return mResultMap.size();
    }
}
