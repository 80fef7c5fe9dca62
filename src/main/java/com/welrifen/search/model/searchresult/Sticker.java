/*
 * Represents a sticker search result that shares its image when run instead of opening it. run
 * asks Picasso to fetch the thumbnail and stamp it with a watermark built from the short URL
 * string. On success it saves the bitmap into the media store and fires a send intent for it; a
 * failed load does nothing.
 */
package com.welrifen.search.model.searchresult;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.welrifen.search.R;
import com.welrifen.search.design.WatermarkTransformation;

public class Sticker extends SearchResult {
    public static final String TYPE = "STICKER";
    // Picasso holds its target only weakly, so the share target is kept here until it loads.
    private Target shareTarget;

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getTypeLabel() {
        return "Stickers";
    }


    /**
     * Builds the indexed text from the lowercased title and description joined by the word
     * sticker, so a title Cat with description Happy yields cat sticker happy.
     */
    @Override
    public String getSearchString() {
        return this.getTitle().toLowerCase() + " sticker " + this.getDescription().toLowerCase();
    }

    @Override
    public void run(Context context, String callerNameForStatistics) {
        Picasso picasso = Picasso.with(context);

        picasso
                .load(this.getThumbnailParameter())
                .transform(new WatermarkTransformation(context.getResources().getString(R.string.short_url)))
                .into(shareTarget = new Target() {

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "title", null);
                // insertImage gives null when the image cannot be stored, and then there is
                // nothing to share.
                if (path == null) {
                    return;
                }
                Uri bmpUri = Uri.parse(path);
                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The new-task flag lets the share start from a context that is not an activity.
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                shareIntent.setType("image/png");

                startActivity(context, shareIntent);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        });

        // The image load is asynchronous, so tracking is recorded as soon as the load starts,
        // before the share sheet appears and even when the load later fails.
        track(context, callerNameForStatistics);
    }
}
