/*
 * Orders search type strings by a fixed rank table, so an ascending sort puts lower ranks first. A
 * type missing from the table gets rank 1000 and sorts after every listed type.
 */
package com.welrifen.search.sources;

import com.welrifen.search.model.searchresult.DropboxFile;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class Ranking implements Comparator<String> {

    @Override
    public int compare(String lhs, String rhs) {
        return getRank(lhs).compareTo(getRank(rhs));
    }

    private Integer getRank(String searchType) {
        Integer rank = rank().get(searchType);
        if (rank == null)
            rank = 1000;
        return rank;
    }

    /**
     * Built anew on each call, so every comparison allocates two maps. DropboxFile.TYPE sits at
     * 40, between the Salesforce and web suggestion entries.
     */
    static Map<String, Integer> rank() {
        return new HashMap<String, Integer>() {
            {
                put("SLACK_MATCH", 10);
                put("GMAIL_THREAD", 20);
                put("SALESFORCE_OBJECT", 30);
                put(DropboxFile.TYPE, 40);
                put("WEB_SEARCH_SUGGESTION", 50);
            }
        };
    }

}
