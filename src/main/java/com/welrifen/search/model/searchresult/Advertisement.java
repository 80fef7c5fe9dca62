/*
 * Search result type for sponsored entries, identified by TYPE and shown under the Sponsored
 * label.
 */
package com.welrifen.search.model.searchresult;

public class Advertisement extends SearchResult {

    public final static String TYPE = "ADVERTISEMENT";

    public Advertisement() {
        super();
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getTypeLabel() {
        return "Sponsored";
    }
}
