/*
 * Layout listener that keeps the contour overlay the same size as the view it watches, centered in
 * its frame.
 */
package com.e1c.mobile.recogn;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public final class OverlayLayoutListener implements View.OnLayoutChangeListener {
    public final CaptureActivity activity;

    public OverlayLayoutListener(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (activity.contourOverlay != null) {
            // The size comes from the new bounds and the old ones are ignored, so the overlay is
            // resized on every layout change.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(right - left, bottom - top);
            layoutParams.gravity = Gravity.CENTER;
            activity.contourOverlay.setLayoutParams(layoutParams);
        }
    }
}
