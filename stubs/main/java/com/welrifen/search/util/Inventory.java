/*
 * Stands in for the app store's in-app billing helper, which is not rebuilt here. There is no
 * billing service on this device, so every answer is unpaid: setup, the inventory query and a
 * purchase all report failure, and no purchase is ever reported.
 */
package com.welrifen.search.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> skuDetails = new HashMap<>();
    private final Map<String, Purchase> purchases = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }
}
