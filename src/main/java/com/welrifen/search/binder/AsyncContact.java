package com.welrifen.search.binder;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.welrifen.search.PermissionsHelper;
import com.welrifen.search.design.CircleBgTransform;
import com.welrifen.search.design.CircleTransform;
import com.welrifen.search.model.searchresult.PhoneContact;
import com.welrifen.search.model.searchresult.SearchResult;

/**
 * Shows an e-mail sender's picture in photo: the photo of a device contact with that address,
 * looked up off the main thread, or else a letter avatar as contact cards have. execute() starts
 * from the constructor, so it must be created on the UI thread.
 */
public class AsyncContact extends AsyncTask<Void, Void, String> {
    private Context context;
    private String from;
    private ImageView photo;

    /**
     * from is a From header such as "Ann Lee <ann@example.com>", or null when the message has
     * none; null gets the "?" avatar.
     */
    public AsyncContact(Context context, String from, ImageView photo) {
        this.context = context;
        this.from = from == null ? "" : from;
        this.photo = photo;
        this.execute();
    }

    /**
     * Returns the photo URI of the first contact row with the sender's address that has one, or
     * null. Without READ_CONTACTS nothing is read.
     */
    @Override
    protected String doInBackground(Void... params) {
        String photoUri = null;
        String address = getAddress(from);
        if (!TextUtils.isEmpty(address) && PermissionsHelper.isPermissionGranted(context, Manifest.permission.READ_CONTACTS)) {
            Cursor cursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Email.PHOTO_URI},
                    ContactsContract.CommonDataKinds.Email.ADDRESS + " = ?",
                    new String[]{address},
                    null);
            if (cursor != null) {
                try {
                    while (photoUri == null && cursor.moveToNext()) {
                        photoUri = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return photoUri;
    }

    @Override
    protected void onPostExecute(String photoUri) {
        if (!TextUtils.isEmpty(photoUri)) {
            Picasso.with(context).load(photoUri).transform(new CircleTransform()).into(photo);
        } else {
            // The initial is the first word character of the header, so the name's when there is
            // one. The colour is picked from the address, so a sender keeps one colour.
            String address = getAddress(from);
            int resId = PhoneContact.getImageLetter(context, from);
            Picasso.with(context).load(resId).transform(new CircleBgTransform(address, context, resId, from, SearchResult.calculateColor(address, null))).into(photo);
        }
    }

    /**
     * "Ann Lee <ann@example.com>" gives "ann@example.com". A header without angle brackets is
     * taken as the address itself.
     */
    static String getAddress(String from) {
        int start = from.lastIndexOf('<');
        int end = from.lastIndexOf('>');
        return (start != -1 && end > start) ? from.substring(start + 1, end).trim() : from.trim();
    }
}
