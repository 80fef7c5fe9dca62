package com.welrifen.search;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

public class DraggedItem  extends View.DragShadowBuilder {

    private Point mShadowSize;

    /**
     * Defines a callback that sends the drag shadow dimensions and touch point back to the
     * system.
     *
     * @param size  A {@link Point} object receiving the width and height of the drag shadow.
     * @param touch A {@link Point} object receiving the touch point
     */
    @Override
    public void onProvideShadowMetrics(Point size, Point touch) {
        // Defines local variables
        int width;
        int height;
        // Height over width, so a 100 by 200 view gives 2 and a 150 by 300 shadow.
        float ratio = (float) getView().getHeight() / getView().getWidth();

        width = 150;
        height = (int) (ratio * 150);

        // Sets the shadow dimensions; onDrawShadow scales the view to fit them.
        size.set(width, height);

        // onDrawShadow reads this size. The system calls this method before drawing, so the field
        // is set by then.
        mShadowSize = size;

        // Sets the touch point horizontally centered, three quarters down the drag shadow
        touch.set(width / 2, height - (height/4));
    }

    /**
     * Constructor
     * @param v The View that the shadow will represent
     */
    public DraggedItem(View v) {
        super(v);
    }

    /**
     * Defines a callback that draws the drag shadow in a Canvas that the system constructs
     * from the dimensions passed in onProvideShadowMetrics().
     *
     * @param canvas A {@link Canvas} object in which to draw
     */
    @Override
    public void onDrawShadow(Canvas canvas) {
        // Maps the whole view onto the shadow size. A 300 wide view in a 150 wide shadow is drawn
        // at 0.5 horizontally.
        canvas.scale((float)mShadowSize.x/getView().getWidth(), (float)mShadowSize.y/getView().getHeight());
        getView().draw(canvas);
    }
}
