/*
 * Stands in for the app store's in-app billing helper, which is not rebuilt here. There is no
 * billing service on this device, so every answer is unpaid: setup, the inventory query and a
 * purchase all report failure, and no purchase is ever reported.
 */
package com.welrifen.search.util;

public class SkuDetails {
    private String price;

    public String getPrice() {
        return price;
    }
}
