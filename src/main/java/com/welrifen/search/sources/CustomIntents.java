/*
 * Builds fixed CustomIntent search results for the Index. crawlImportant adds the dialer, camera
 * and new-contact entries, and crawlRedundant adds the coupon, crash-test and integrations
 * entries. Each builder sets a title, an optional description, and either an Intent or a
 * RunnableAction. The thumbnail parameter is a drawable's resource entry name rather than its
 * numeric id. getSearchWhereDatIntent and setHomeIntent only return intents for callers to start.
 */
package com.welrifen.search.sources;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;

import com.welrifen.search.Billing;
import com.welrifen.search.Index;
import com.welrifen.search.IntegrationsActivity;
import com.welrifen.search.R;
import com.welrifen.search.model.searchresult.CustomIntent;
import com.welrifen.search.model.searchresult.RunnableAction;
import com.welrifen.search.model.searchresult.SearchResult;

public class CustomIntents {

    public static void crawlImportant(Context context, Index index) {
        index.add(getPhoneDialIntent(context));
        index.add(getCameraIntent(context));
        index.add(getNewContactIntent(context));
    }

    public static void crawlRedundant(Context context, Index index) {
        index.add(getCouponSearchResult(context));
        index.add(getCrash(context));
        index.add(getIntegrations(context));
    }

    private static SearchResult getIntegrations(Context context) {
        CustomIntent searchResult = new CustomIntent();

        searchResult.setTitle(context.getResources().getString(R.string.integrate));
        searchResult.setIntent(new Intent(context, IntegrationsActivity.class));
        // getResourceEntryName returns the bare name, so R.drawable.integration_icon gives
        // "integration_icon".
        String thumbName = context.getResources().getResourceEntryName(R.drawable.integration_icon);
        searchResult.setThumbnailParameter(thumbName);
        return searchResult;
    }

    public static Intent getSearchWhereDatIntent(Context context, String query) {
        Intent searchIntent = new Intent(Intent.ACTION_SEARCH);
        // Pinning the package makes the ACTION_SEARCH intent resolve only within this app. The
        // query travels under the "query" extra, the same key as SearchManager.QUERY.
        searchIntent.setPackage(context.getPackageName());
        searchIntent.putExtra("query", query);
        return searchIntent;
    }

    private static SearchResult getCameraIntent(Context context) {
            CustomIntent searchResult = new CustomIntent();
            searchResult.setTitle("Camera");
            searchResult.setDescription("Take a photo");
            // This action opens a camera app in still-image mode without returning a photo to the
            // caller.
            Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            searchResult.setIntent(intent);
            String thumbName = context.getResources().getResourceEntryName(R.drawable.camera);
            searchResult.setThumbnailParameter(thumbName);
            return searchResult;
    }

    public static CustomIntent getNewContactIntent(Context context) {
        CustomIntent searchResult = new CustomIntent();
        searchResult.setTitle("Add New Contact");
        searchResult.setDescription("Create a new contact");
        // ACTION_INSERT on the Contacts URI opens the contacts app's editor for a new contact.
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);

        searchResult.setIntent(intent);

        String thumbName = context.getResources().getResourceEntryName(R.drawable.new_contact);
        searchResult.setThumbnailParameter(thumbName);
        return searchResult;
    }

    public static SearchResult getPhoneDialIntent(Context context) {
        SearchResult searchResult = new CustomIntent();

        searchResult.setTitle("Phone");
        searchResult.setDescription("Speed dial, Recents & Contacts");
        // ACTION_DIAL opens the dialer without placing a call, so it needs no call permission.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        searchResult.setIntent(intent);

        String name = context.getResources().getResourceEntryName(R.drawable.phone_app);
        searchResult.setThumbnailParameter(name);

        return searchResult;
    }

    public static SearchResult getCouponSearchResult (Context context) {
        CustomIntent customIntent = new CustomIntent();

        // This entry carries a runnable instead of an Intent. Its run parameter shadows the outer
        // context, so it acts on the context given at run time, not the one used while crawling.
        customIntent.setRunnable(
                new RunnableAction() {
                    @Override
                    protected void run(Context context) {
                        Billing.couponCodeDialog(context);
                    }
                });
        customIntent.setTitle("Use WhereDat Coupon");
        customIntent.setDescription("to activate Premium");
        String icon = context.getResources().getResourceEntryName(R.drawable.coupon_icon);
        customIntent.setThumbnailParameter(icon);
        return customIntent;
    }

    public static SearchResult getCrash(Context context) {
        CustomIntent customIntent = new CustomIntent();

        customIntent.setRunnable(
                new RunnableAction() {
                    @Override
                    protected void run(Context context) {
                        // Running this entry always throws an unchecked exception, which crashes
                        // the app unless a caller catches it.
                        throw new RuntimeException("this is a test");
                    }
                });
        customIntent.setTitle("Crash WhereDat");
        customIntent.setDescription("for testing");
        String icon = context.getResources().getResourceEntryName(R.drawable.sticker_angry);
        customIntent.setThumbnailParameter(icon);
        customIntent.setSearchString("%");

        return customIntent;
    }

    /**
     * This only builds the intent for the system's home-app settings screen; the caller has to
     * start it.
     */
    public static Intent setHomeIntent() {
        return new Intent(Settings.ACTION_HOME_SETTINGS);
    }
}
