/*
 * Touch listener for the filter buttons. Pressing a button makes it the current page's filter and
 * runs extraction again with it; lifting or cancelling closes the filter panel. The view id serves
 * as the index into postprocessingFilters.
 */
package com.e1c.mobile.recogn;

import android.view.MotionEvent;
import android.view.View;

public final class FilterTouchListener implements View.OnTouchListener {
    public final CaptureActivity activity;

    public FilterTouchListener(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        CaptureActivity activity = this.activity;

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // A press on the filter already in use is ignored, as is any press while the static
            // sRotating flag is set, so only one extraction runs at a time.
            if (activity.currentPage.filterIndex != view.getId() && !CaptureActivity.sRotating) {
                CaptureActivity.sRotating = true;
                try {
                    // Brighten tapped filter, reset previous
                    activity.selectedFilterButton.setSelected(false);
                    activity.selectedFilterButton.setAlpha(0.6f);
                    activity.selectedFilterButton = view;
                    view.setSelected(true);
                    activity.selectedFilterButton.setAlpha(1.0f);
                    activity.currentPage.filterIndex = view.getId();
                    Gallery$Item page = activity.currentPage;
                    // The orientation passed is page rotation plus orientation in quarter turns,
                    // taken mod 4: rotation 3 and orientation 2 give 1.
                    CaptureActivity.extractDocumentEx(activity.nativeHandle, page.contour, (page.rotation + page.orientation) % 4, activity.postprocessingFilters[page.filterIndex]);
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                // The flag is cleared after the try block, so an exception during extraction does
                // not leave it set.
                CaptureActivity.sRotating = false;
            }
            return true;
        } else if (motionEvent.getAction() != MotionEvent.ACTION_UP &&
                motionEvent.getAction() != MotionEvent.ACTION_CANCEL) {
            // Moves and other actions are not consumed.
            return false;
        } else {
            activity.removeFilterPanel();
            return true;
        }
    }
}
