/*
 * Common view of a deep search source: its title and premium flag.
 */
package com.welrifen.search.model.deepsearch;

public interface DeepSearch {

    String getTitle();

    boolean isPremium();
}
