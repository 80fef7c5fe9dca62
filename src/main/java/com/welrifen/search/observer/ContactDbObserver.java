/*
 * Content observer that asks IndexingService to reindex, tagged with its own class name, on every
 * change notification it receives.
 */
package com.welrifen.search.observer;

import android.database.ContentObserver;
import android.os.Handler;

import com.welrifen.search.IndexingService;

public class ContactDbObserver extends ContentObserver {
    public ContactDbObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        IndexingService.index(this.getClass().getName());
    }
}
