package com.e1c.mobile.recogn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class ViewFadeOutListener extends AnimatorListenerAdapter {
    public final CaptureActivity activity;

    public ViewFadeOutListener(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // The notice has faded out, so it is taken off the overlay.
        this.activity.removeTransientMessage();
    }
}
