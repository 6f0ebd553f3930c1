package com.e1c.mobile.recogn;

import android.view.animation.Animation;

public final class GalleryAnimationListener implements Animation.AnimationListener {
    public final int kind;
    public final CaptureActivity activity;

    public GalleryAnimationListener(CaptureActivity captureActivity, int i) {
        this.kind = i;
        this.activity = captureActivity;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // Kind 0, the snapshot animation: the snapshot leaves the series overlay once it has
        // shrunk into the page strip. The view runs this from its handler, not while drawing.
        CaptureActivity captureActivity = this.activity;
        if (captureActivity.snapshotView != null) {
            captureActivity.seriesOverlay.removeView(captureActivity.snapshotView);
            captureActivity.snapshotView = null;
        }
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
