/*
 * Picasso transformation that draws a filled circle in the given color on a 128-pixel square, then
 * draws either the contact's initials in white or the source image over it. The initials path is
 * taken only when imageLetter equals the platform's recent-history icon id; otherwise the source
 * bitmap is stretched over the full square. key ties Picasso's cache entry to the guid alone.
 */
package com.welrifen.search.design;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Transformation;
import com.welrifen.search.model.searchresult.PhoneContact;

public class CircleBgTransform implements Transformation {
    private String guid;
    private Context context;
    private int color;
    private int imageLetter;
    private String contactName;

    public CircleBgTransform(String guid, Context context, int imageLetter, String contactName, int color) {
        this.guid = guid;
        this.context = context;
        this.imageLetter = imageLetter;
        this.contactName = contactName;
        this.color = color;
    }

    @Override
    public Bitmap transform(Bitmap source) {
            // Output size is fixed whatever the source size; the circle's center and radius are
            // both RES / 2 = 64.
            int RES = 128;
            Bitmap output = Bitmap.createBitmap(RES, RES, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            // Set circle background
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(this.color);
            paint.setAntiAlias(true);

            canvas.drawCircle(RES / 2, RES / 2, RES / 2, paint);

        if (this.imageLetter == android.R.drawable.ic_menu_recent_history) {
            addConventionalLetter(RES, output, canvas);
        } else {
            Drawable d = new BitmapDrawable(this.context.getResources(), source);
            d.setBounds(0, 0, output.getWidth(), output.getHeight());
            d.draw(canvas);
        }

        // Picasso expects a transformation that returns a new bitmap to recycle the source, and
        // the source is not used after this point.
        source.recycle();
        return output;
    }

    private void addConventionalLetter(int RES, Bitmap output, Canvas canvas) {
        Paint textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#ffffff"));
        // 0.6 of 128 gives a text size of 76.8 pixels.
        textPaint.setTextSize((float) (RES * 0.6));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
        String text = PhoneContact.getInitials(this.contactName);

        Rect bounds = new Rect();
        // With center alignment x is the horizontal middle. The baseline y sits half the text
        // height below center: with height 128 and bounds height 50, y is 89, so the glyphs end up
        // roughly centered vertically.
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        int x = Math.round(output.getWidth() / 2.0f);
        int y = Math.round((output.getHeight() + bounds.height()) / 2.0f);

        canvas.drawText(text, x, y, textPaint);
    }

    @Override
    public String key() {
        // The key depends only on guid, so a cached result for a guid is reused even if color,
        // letter or name change.
        return "circleBG-" + this.guid;
    }
}
