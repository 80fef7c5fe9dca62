/*
 * A remote source whose search is handed entirely to ProductSearch.search with the raw query,
 * producing AmazonProduct results under the AMAZON id. The base class supplies the wait before the
 * request and the error handling around it.
 */
package com.welrifen.search.sources.remote;

import android.content.Context;

import com.welrifen.search.amazon.ProductSearch;
import com.welrifen.search.model.searchresult.AmazonProduct;
import com.welrifen.search.model.searchresult.SearchResult;

import java.util.List;

public class AmazonProductSearch extends AsyncSearchRemote {

    @Override
    protected List<SearchResult> searchAsyncRemote(Context context, String searchQuery) {
        return ProductSearch.search(searchQuery);
    }

    @Override
    public SearchResult getSearchResultTypeObject() {
        return new AmazonProduct();
    }

    @Override
    public String integrationID() {
        return "AMAZON";
    }
}
