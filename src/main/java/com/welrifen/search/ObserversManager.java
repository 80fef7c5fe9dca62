package com.welrifen.search;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.welrifen.search.observer.AppsObserver;
import com.welrifen.search.observer.ContactDbObserver;

/**
 * Registers the observers that ask for a new index run when apps or contacts change.
 */
public class ObserversManager {
    private final IndexingService service;
    private AppsObserver appsObserver;
    private ContactDbObserver contactDbObserver;

    public ObserversManager(IndexingService service) {
        this.service = service;
    }

    /**
     * Runs on a background thread, so the contacts observer gets a Handler on the main looper.
     */
    public void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // AppsObserver reads the package name from the package: data URI.
        filter.addDataScheme("package");
        appsObserver = new AppsObserver();
        service.registerReceiver(appsObserver, filter);

        contactDbObserver = new ContactDbObserver(new Handler(Looper.getMainLooper()));
        service.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactDbObserver);
    }

    /**
     * Undoes only what register() did, so it is safe to call before it.
     */
    public void unRegister() {
        if (appsObserver != null) {
            service.unregisterReceiver(appsObserver);
            appsObserver = null;
        }
        if (contactDbObserver != null) {
            service.getContentResolver().unregisterContentObserver(contactDbObserver);
            contactDbObserver = null;
        }
    }
}
