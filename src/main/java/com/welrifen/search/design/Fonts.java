/*
 * Loads the Lato regular, bold and italic faces from assets. It applies the regular or bold face
 * to TextViews found by id under a root view or an activity's content view, and skips ids with no
 * matching view.
 */
package com.welrifen.search.design;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

public class Fonts {

    public static Typeface getFont (Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.otf");
    }

    public static Typeface getFontBold (Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Bold.otf");
    }
    public static Typeface getFontItalic (Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Italic.otf");
    }

    /**
     * Each found view triggers a fresh createFromAsset call through getFont.
     */
    public static void setFontToViews(View root, int... ids) {
        for(int id : ids) {
            // The cast expects each id to name a TextView or a subclass; any other view type
            // throws ClassCastException.
            TextView textView = (TextView) root.findViewById(id);
            if (textView != null) {
                textView.setTypeface(getFont(root.getContext()));
            }
        }
    }

    public static void setFontBoldToViews (View root, int... ids) {
        for(int id : ids) {
            TextView textView = (TextView) root.findViewById(id);
            if (textView != null) {
                textView.setTypeface(getFontBold(root.getContext()));
            }
        }
    }

    public static void setFontBoldToViews(Activity activity, int... ids) {
        // Searches within the activity's content view, android.R.id.content.
        setFontBoldToViews(activity.findViewById(android.R.id.content), ids);
    }

    public static void setFontToViews(Activity activity, int... ids) {
        setFontToViews(activity.findViewById(android.R.id.content), ids);
    }
}
