package com.e1c.mobile;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.View;

import com.e1c.mobile.recogn.CaptureActivity;

/**
 * Follows how the device is held and turns the capture screen's controls with it. The display's
 * rotation goes to displayRotation and the angle that turns the controls back by the hold, in
 * quarter turns, to displayDegrees.
 */
public final class ScreenOrientationListener extends OrientationEventListener {
    public final CaptureActivity activity;

    public ScreenOrientationListener(Context context, CaptureActivity activity) {
        super(context);
        this.activity = activity;
        // Read here as well, since the first screen is built before any sensor event.
        activity.displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
    }

    @Override
    public final void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) return;
        final CaptureActivity activity = this.activity;
        activity.lastOrientation = orientation;
        final int prevAngle = activity.normalizeAngle(activity.displayDegrees - 90 * activity.displayRotation);
        activity.displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // The controls turn back by the hold, 270 less its nearest quarter turn (44 gives 270, 45
        // gives 180 and 350 gives 270), as normalizeAngle adds the other 90.
        activity.displayDegrees = 270 - (orientation + 45) / 90 % 4 * 90;
        final int angle = activity.normalizeAngle(activity.displayDegrees - 90 * activity.displayRotation);
        if (angle != prevAngle) {
            CaptureActivity.animateRotation(activity.backButton, prevAngle, angle);
            CaptureActivity.animateRotation(activity.autoShotButton, prevAngle, angle);
            CaptureActivity.animateRotation(activity.lightButton, prevAngle, angle);
            CaptureActivity.animateRotation(activity.seriesFinishLayout, prevAngle, angle);
            CaptureActivity.animateRotation(activity.cropLayout, prevAngle, angle);
            CaptureActivity.animateRotation(activity.filterLayout, prevAngle, angle);
            CaptureActivity.animateRotation(activity.rotateLayout, prevAngle, angle);
            for (Object view : activity.filterViews) CaptureActivity.animateRotation((View) view, prevAngle, angle);
            // Strip rows are turned without an animation, because binding a row sets its
            // rotation again.
            if (activity.pageList != null) {
                for (int i = 0; i < activity.pageList.getChildCount(); ++i) activity.pageList.getChildAt(i).setRotation(angle);
            }
            activity.pageAdapter.rotation = angle;
            if (activity.overlayFrame != null) {
                activity.overlayFrame.angle = angle;
                activity.overlayFrame.requestLayout();
            }
            if (activity.previewFrame != null) {
                activity.previewFrame.angle = angle;
                activity.previewFrame.requestLayout();
            }
        }
    }
}
