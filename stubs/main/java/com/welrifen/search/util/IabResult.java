/*
 * Stands in for the app store's in-app billing helper, which is not rebuilt here. There is no
 * billing service on this device, so every answer is unpaid: setup, the inventory query and a
 * purchase all report failure, and no purchase is ever reported.
 */
package com.welrifen.search.util;

public class IabResult {
    // The store's response code for success.
    static final int BILLING_RESPONSE_RESULT_OK = 0;

    private final int response;
    private final String message;

    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isPurchaseSucceeded() {
        return response == BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isPurchaseSucceeded();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
