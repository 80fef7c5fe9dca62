/*
 * Search result type for links into other apps, identified by TYPE and given a fixed display
 * label.
 */
package com.welrifen.search.model.searchresult;

public class DeepLinkExplicit extends SearchResult {

    public final static String TYPE = "DEEP_LINK_EXPLICIT";

    public DeepLinkExplicit() {
        super();
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getTypeLabel() {
        return "Inside your apps";
    }

}
