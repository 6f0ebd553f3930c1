package com.e1c.mobile.recogn;

import android.view.animation.Animation;

public final class GalleryAnimationListener implements Animation.AnimationListener {
    public final int kind;
    public final CaptureActivity activity;

    public GalleryAnimationListener(CaptureActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // Kind 0, the snapshot animation: the snapshot leaves the series overlay once it has
        // shrunk into the page strip. The view runs this from its handler, not while drawing.
        if (activity.snapshotView != null) {
            activity.seriesOverlay.removeView(activity.snapshotView);
            activity.snapshotView = null;
        }
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
