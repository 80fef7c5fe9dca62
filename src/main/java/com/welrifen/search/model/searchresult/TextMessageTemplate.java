/*
 * Gives the text message template result type its type key and the label shown for it.
 */
package com.welrifen.search.model.searchresult;

public class TextMessageTemplate extends SearchResult {
    public static final String TYPE = "TEXT_MESSAGE_TEMPLATE";


    @Override
    public String getType() {
        return TYPE;
    }


    @Override
    public String getTypeLabel() {
        return "Quick Text messages";
    }
}
