/*
 * Second sponsored result type, sharing the Sponsored label with Advertisement but having its own
 * TYPE.
 */
package com.welrifen.search.model.searchresult;

public class MobiTechAd extends SearchResult {

    public final static String TYPE = "MOBI_TECH_AD";

    public MobiTechAd() {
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
