/*
 * One node of a character tree in which each node holds up to ten distinct result ids for the
 * prefix that leads to it. addResultR moves one character deeper per call, creating children on
 * demand, and stops at the keyword's end or at depth 16.
 */
package com.welrifen.search.nss;

import android.util.SparseArray;

import java.util.Arrays;

public class NssNode<T> {
    static final int MAX_DEPTH = 16;
    static final int MAX_RESULTS_PER_NODE = 10;
    static final int FIRST_RESULT_INDEX_THRESHOLD = 5;
    private int[] resultList;
    private SparseArray<NssNode> nodeMap;
    public int size = 0;

    NssNode() {
        resultList = new int[MAX_RESULTS_PER_NODE];
        nodeMap = new SparseArray<>();
    }

    // Return an array of exactly the size of added results to this node.
    public int[] getResultList() {
        return Arrays.copyOfRange(resultList, 0, size);
    }

    public void addResultR(String searchString, int resultId, int treeDepth, NssIndex nssIndex) {
        if (NssIndex.isThisTheLastCharInSearchTerm(treeDepth, searchString)) {
            addResult(resultId);

        } else if (treeDepth == MAX_DEPTH) {
            addResult(resultId);

        } else {
            // The root stands for the empty prefix and is skipped; for keyword red with id 1,
            // nodes r, re and red each store 1.
            if ( ! isRootNode(treeDepth)) {
                addResult(resultId);
            }
            char character = searchString.charAt(treeDepth);
            NssNode nssNode = nodeMap.get(character);

            // Create nssNode if not found
            if (nssNode == null) {
                nssNode = new NssNode();
                nodeMap.put(character, nssNode);
            }
            nssNode.addResultR(searchString, resultId, treeDepth + 1, nssIndex);
        }
    }

    private boolean isRootNode(int treeDepth) {
        return treeDepth == 0;
    }

    public NssNode getNextNode(char character) {
        return nodeMap.get(character);
    }

    private void addResult(int resultId) {
        int index = 0;
        // Zero marks a free slot. An id already present stops the scan, and when all ten slots are
        // full the id is not stored.
        for (int r : resultList) {
            if (r == resultId) {
                // result already added to this node
                break;
            } else if (r == 0){
                resultList[index] = resultId;
                size++;
                break;
            }
            index++;
        }
    }
}
