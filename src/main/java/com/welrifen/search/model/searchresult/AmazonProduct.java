/*
 * Search result type for store products, identified by its TYPE constant and a fixed type label.
 */
package com.welrifen.search.model.searchresult;

public class AmazonProduct extends SearchResult {

    public final static String TYPE = "AMAZON_PRODUCT";

    public AmazonProduct() {
        super();
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getTypeLabel() {
        return "Amazon";
    }
}
