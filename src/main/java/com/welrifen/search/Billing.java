/*
 * Manages premium status. It sets up in-app billing through IabHelper, queries the two SKUs, saves
 * the ownership flags in the private "BillingSharedPrefs" preferences and reports price and status
 * to PremiumActivity. Calls follow this order: construct, setupBilling, whose callback queries the
 * inventory, and only after a successful query does launchPurchaseFlow proceed. Static helpers
 * combine purchase flags, a coupon flag and an invite expiry time into isUserPremium and
 * getPremiumType, with no need for a Billing instance. dispose releases the helper.
 */
package com.welrifen.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.welrifen.search.statistics.Tracking;
import com.welrifen.search.util.IabException;
import com.welrifen.search.util.IabHelper;
import com.welrifen.search.util.IabResult;
import com.welrifen.search.util.Inventory;
import com.welrifen.search.util.Purchase;

import java.util.ArrayList;
import java.util.List;

public class Billing {
    /**
     * SKU ids for the inventory query. The subscription SKU is also the only one
     * launchPurchaseFlow buys.
     */
    static String SKU_BUSINESS_SEARCH = "premium_001";
    static String SKU_PREMIUM_SUBSCRIPTION = "premium_subscription_002";
    /**
     * Preference keys under which each SKU's ownership is stored.
     */
    private static final String USER_PREMIUM = "USER_PREMIUM";
    private static final String USER_PREMIUM_SUBSCRIPTION = "USER_PREMIUM_SUBSCRIPTION";
    private static final String BILLING_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    private IabHelper mHelper;
    /**
     * Set only at the end of a successful inventory query. Until then, launchPurchaseFlow shows an
     * error toast instead of buying.
     */
    private boolean isBillingUpAndRunning = false;
    private PremiumActivity activity;
    /**
     * Subscription price from the last successful inventory query. It is null before that.
     */
    private String price;
    private static final String VALID_COUPON = "VALID_COUPON";
    /**
     * Holds an expiry time in milliseconds, and invite premium lasts while it is later than now.
     */
    private static final String LAST_INVITE_DATE = "LAST_INVITE_DATE";

    Billing(PremiumActivity activity) {
        this.activity = activity;
        mHelper = new IabHelper(activity, BILLING_KEY);
    }

    public void dispose() {
        if (mHelper != null)
            mHelper.dispose();
        // Nulling the field means a second dispose call skips the helper.
        mHelper = null;
    }

    public void setupBilling() {
        // Setup runs asynchronously, and the inventory query starts from its callback.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isPurchaseSucceeded()) {
                    // Oh noes, there was a problem.
                    Log.d("In_app_Billing", "Problem setting up In-app Billing: " + result);
                }

                // Query the inventory of owned items.
                Log.d("In_app_Billing", result.toString());
                try {
                    // Query errors are only logged here, so neither the flags nor the activity are
                    // updated.
                    inventory();
                } catch (IabException e) {
                    Log.d("In_app_Billing", "Problem setting up In-app Billing: " + e.getMessage());
                }
            }
        });
    }

    public void inventory() throws IabException {
        List<String> additionalSkuList = new ArrayList<>();
        additionalSkuList.add(SKU_BUSINESS_SEARCH);
        additionalSkuList.add(SKU_PREMIUM_SUBSCRIPTION);
        // True requests SKU details, which the callback needs to read the subscription price.
        final boolean querySkuDetails = true;
        mHelper.queryInventoryAsync(querySkuDetails, additionalSkuList, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                // Did the query fail?
                if (inventory == null || result.isFailure()) {
                    // On failure the method returns early. The stored flags keep their old values
                    // and billing is not marked running.
                    Log.d("In_app_Billing", "Problem querying inventory: " + result);
                    return;
                }

                price = inventory.getSkuDetails(SKU_PREMIUM_SUBSCRIPTION).getPrice();

                // Is item purchased?
                boolean userPremiumBusinessSearch = inventory.hasPurchase(SKU_BUSINESS_SEARCH);
                boolean userPremiumSubscription = inventory.hasPurchase(SKU_PREMIUM_SUBSCRIPTION);

                // Both flags are stored separately so getPremiumType can tell them apart, while
                // the activity receives them combined.
                rememberPremium(activity, USER_PREMIUM, userPremiumBusinessSearch);
                rememberPremium(activity, USER_PREMIUM_SUBSCRIPTION, userPremiumSubscription);
                updateActivity(price, userPremiumBusinessSearch || userPremiumSubscription);
                isBillingUpAndRunning = true;
            }
        });
    }

    private void updateActivity(String price, boolean userPremium) {
        activity.updateFromBilling(price, userPremium);
    }

    private void rememberPremium(Context context, String PREMIUM_PURCHASE_TYPE, boolean userPremium) {
        // commit writes synchronously, so the flag can be read as soon as this returns.
        getBillingSharedPrefs(context).edit().putBoolean(PREMIUM_PURCHASE_TYPE, userPremium).commit();
    }

    public static boolean boughtPremiumBusinessSearch(Context context) {
        return getBillingSharedPrefs(context).getBoolean(USER_PREMIUM, false);
    }

    public static boolean boughtPremiumSubscription(Context context) {
        return getBillingSharedPrefs(context).getBoolean(USER_PREMIUM_SUBSCRIPTION, false);
    }

    public void launchPurchaseFlow() {
        if (!isBillingUpAndRunning) {
            Toast.makeText(activity, R.string.purchase_error, Toast.LENGTH_LONG).show();
        } else {
            // The developer payload is transmitted to Google during the purchase, and it gets
            // echoed back again in onIabPurchaseFinished(). Here, we pass the user's email address.
            mHelper.launchPurchaseFlow(activity, SKU_PREMIUM_SUBSCRIPTION, 10002, new IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result,
                                                  Purchase info) {
                    Log.d("In_app_Billing", result.toString());
                    // The stored flag follows the result, so a failed purchase writes false. The
                    // activity gets a null price.
                    rememberPremium(activity, USER_PREMIUM_SUBSCRIPTION, result.isPurchaseSucceeded());
                    updateActivity(null, result.isPurchaseSucceeded());
                    welcomeToPremium();
                }
            }, Tracking.getEmailAddress(activity));
        }
    }

    private void welcomeToPremium() {
        PremiumWelcomeActivity.start(activity);
    }

    public String getPrice() {
        return price;
    }

    public static boolean isUserPremium(Context context) {
        // Any one of the four sources grants premium, checked in this order with short-circuiting.
        return hasCoupon(context) || entitledFromInvite(context) || boughtPremiumBusinessSearch(context) || boughtPremiumSubscription(context);
    }

    private static boolean entitledFromInvite(Context context) {
        // The default of 0 is never later than the current time, so a user with no invite date is
        // not entitled.
        return getBillingSharedPrefs(context).getLong(LAST_INVITE_DATE, 0l) > System.currentTimeMillis();
    }

    public static void activatePremiumByCoupon(Context context) {
        getBillingSharedPrefs(context).edit().putBoolean(VALID_COUPON, true).commit();
    }

    static boolean hasCoupon(Context context) {
        return getBillingSharedPrefs(context).getBoolean(VALID_COUPON, false);
    }

    static SharedPreferences getBillingSharedPrefs(Context context) {
        return context.getSharedPreferences("BillingSharedPrefs", Context.MODE_PRIVATE);
    }

    public static void setEntitledDate(Context context, long entitledDate) {
        // Unlike commit, apply writes in the background.
        getBillingSharedPrefs(context).edit().putLong(LAST_INVITE_DATE, entitledDate).apply();
    }

    public static void couponCodeDialog(final Context context) {
        Tracking.track(context, "CouponClicked");
        final EditText codeBox = new EditText(context);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.premium_coupon_hint)
                .setView(codeBox)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Matching codes are accepted while typing and close the dialog, so this
                        // button only runs when the text matched no code.
                        Toast.makeText(context, R.string.wrong_coupon_code, Toast.LENGTH_LONG).show();
                    }
                });
        final AlertDialog couponDialog = builder.create();
        codeBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable codeBox) {
                // Runs after every edit. Matching ignores case, so typing a listed code in any
                // capitalization activates premium.
                String[] codes = context.getResources().getStringArray(R.array.actual_coupon_codes);
                for (String code : codes) {
                    if (codeBox.toString().equalsIgnoreCase(code)) {
                        activatePremiumByCoupon(context);
                        Toast.makeText(context, R.string.premium_approved, Toast.LENGTH_LONG).show();
                        couponDialog.dismiss();
                        // The index is rebuilt after activation so premium status is applied to
                        // it.
                        Index.reIndex(context);
                        Tracking.track(context, "CouponUsed", "CouponCode", code);
                        PremiumWelcomeActivity.start(context);
                    }
                }
            }
        });
        couponDialog.show();
    }

    public static String getPremiumType(Context context) {
        // When several sources apply, the label follows this priority: subscription, one-time
        // purchase, coupon, invite. It returns null for a non-premium user.
        return Billing.boughtPremiumSubscription(context) ? "PayingSubscriber" :
                Billing.boughtPremiumBusinessSearch(context) ? "Paying" :
                        Billing.hasCoupon(context) ? "Coupon" :
                                Billing.entitledFromInvite(context) ? "Invited"
                                        : null;
    }
}
