/*
 * Measures the WebView child at the viewport size divided by the zoom and then scales it back
 * down, so the page reflows at the new width instead of being stretched. setPercent snaps the
 * value to LEVELS and asks for a new layout; onMeasure applies the scale, and onLayout places each
 * child at the top-left corner.
 */
package com.selrora.webapp;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the WebView and shows the page at the chosen zoom. The WebView itself is scaled from its
 * top-left corner and sized so that width × scale and height × scale fill the viewport.
 */
final class ZoomViewport extends FrameLayout {
    static final int[] LEVELS = { 50, 60, 67, 75, 80, 90, 100, 110, 125, 150 };
    private int percent = 75;

    ZoomViewport(Context context) {
        super(context);
    }

    /** Keeps the zoom to the nearest of LEVELS. */
    void setPercent(int value) {
        int nearest = LEVELS[0];
        // Strict less-than keeps the lower level on a tie: 85 gives 80, 130 gives 125 and 10 gives
        // 50.
        for (int level : LEVELS) if (Math.abs(level - value) < Math.abs(nearest - value)) nearest = level;
        // An unchanged level skips the new layout.
        if (nearest == percent) return;
        percent = nearest;
        requestLayout();
    }

    int getPercent() {
        return percent;
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
        float scale = percent / 100f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // For example, a 1080 px wide viewport at 75% measures the child 1440 px wide, and
            // scaling by 0.75 brings that back to 1080 px.
            child.measure(MeasureSpec.makeMeasureSpec(Math.round(width / scale), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(height / scale), MeasureSpec.EXACTLY));
            child.setPivotX(0);
            child.setPivotY(0);
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
        setMeasuredDimension(width, height);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }
}
