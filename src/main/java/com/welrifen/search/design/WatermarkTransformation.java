/*
 * Copies the image into a mutable ARGB bitmap and draws the watermark on it, right-aligned and
 * inset from the bottom right corner by half the text size.
 */
package com.welrifen.search.design;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that writes the given text, half transparent, in the bottom right corner
 * of the image.
 */
public class WatermarkTransformation implements Transformation {
    private final String watermark;

    public WatermarkTransformation(String watermark) {
        this.watermark = watermark;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Drawing needs a mutable copy, and the source is recycled once copied because Picasso
        // expects a transformation to hand back a new bitmap.
        Bitmap output = source.copy(Bitmap.Config.ARGB_8888, true);
        source.recycle();

        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAlpha(128);
        paint.setAntiAlias(true);
        // Text is a twelfth of the height, with a floor of 8 px: a 240 px tall image gets 20 px
        // text and a 10 px margin.
        paint.setTextSize(Math.max(output.getHeight() / 12f, 8f));
        paint.setTextAlign(Paint.Align.RIGHT);

        float margin = paint.getTextSize() / 2;
        canvas.drawText(watermark, output.getWidth() - margin, output.getHeight() - margin, paint);
        return output;
    }

    @Override
    public String key() {
        // The text is part of the key, so the same image with different watermarks is cached
        // separately.
        return "watermark-" + watermark;
    }
}
