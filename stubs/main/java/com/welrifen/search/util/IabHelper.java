/*
 * Stands in for the app store's in-app billing helper, which is not rebuilt here. There is no
 * billing service on this device, so every answer is unpaid: setup, the inventory query and a
 * purchase all report failure, and no purchase is ever reported.
 */
package com.welrifen.search.util;

import android.app.Activity;
import android.content.Context;

import java.util.List;

public class IabHelper {
    // The store's response code for "billing is not available on this device".
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(unavailable("Billing service unavailable on device."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(unavailable("Billing service unavailable, no inventory."), null);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        listener.onIabPurchaseFinished(unavailable("Billing service unavailable, cannot purchase " + sku + "."), null);
    }

    /**
     * Nothing is bound and every answer is given at once, so no listener can fire after this.
     */
    public void dispose() {
    }

    private static IabResult unavailable(String message) {
        return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, message);
    }
}
