package com.e1c.mobile.recogn;

import android.view.View;
import android.widget.FrameLayout;

public final class OverlayLayoutListener implements View.OnLayoutChangeListener {
    public final CaptureActivity activity;

    public OverlayLayoutListener(CaptureActivity captureActivity) {
        this.activity = captureActivity;
    }

    @Override
    public final void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        CaptureActivity captureActivity = this.activity;
        if (captureActivity.contourOverlay != null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(i3 - i, i4 - i2);
            layoutParams.gravity = 17;
            captureActivity.contourOverlay.setLayoutParams(layoutParams);
        }
    }
}
