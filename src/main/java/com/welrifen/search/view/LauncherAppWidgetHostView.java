package com.welrifen.search.view;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * The widget's own views take the touches, so a long press is watched for here and, when the
 * finger stays down long enough, handed to the long-click listener.
 */
public class LauncherAppWidgetHostView extends AppWidgetHostView {
    private final Runnable checkForLongPress = new Runnable() {
        public void run() {
            // A pressed host view got the touch itself and runs its own long press.
            if (getParent() != null && !isPressed() && performLongClick()) {
                hasPerformedLongPress = true;
            }
        }
    };
    private boolean hasPerformedLongPress;

    public LauncherAppWidgetHostView(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                hasPerformedLongPress = false;
                postDelayed(checkForLongPress, ViewConfiguration.getLongPressTimeout());
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(checkForLongPress);
                break;
        }

        // Once the long press has run, the rest of the gesture is taken from the widget.
        return hasPerformedLongPress;
    }

    /**
     * Touches the host view handles itself (no child took them) end here, not in the intercept.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(checkForLongPress);
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void cancelLongPress() {
        super.cancelLongPress();
        removeCallbacks(checkForLongPress);
    }
}
