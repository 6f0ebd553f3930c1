package com.e1c.mobile;

import android.graphics.Matrix;
import android.view.View;
import android.widget.OverScroller;

import com.e1c.mobile.recogn.ContourImageView;

/**
 * Moves the image of a ContourImageView after a fling, one step a frame, until its scroller ends;
 * then the view's mode goes back to 0. A touch that stops the fling finishes the scroller and
 * resets the mode itself, and the next step then does nothing.
 */
public final class FlingState implements Runnable {
    public final OverScroller scroller;
    public final View view;
    private int currX, currY;

    public FlingState(ContourImageView view, int velocityX, int velocityY) {
        this.view = view;
        this.scroller = new OverScroller(view.getContext());
        final float[] values = new float[9];
        view.matrix.getValues(values);
        currX = (int) values[Matrix.MTRANS_X];
        currY = (int) values[Matrix.MTRANS_Y];
        // The translation may range so far that the image's far edge reaches the view's; a side
        // that fits the view does not move.
        final int scaledWidth = (int) ContourImageView.scaledImageWidth(view);
        final int scaledHeight = (int) ContourImageView.scaledImageHeight(view);
        final int minX = scaledWidth > view.viewWidth ? view.viewWidth - scaledWidth : currX;
        final int maxX = scaledWidth > view.viewWidth ? 0 : currX;
        final int minY = scaledHeight > view.viewHeight ? view.viewHeight - scaledHeight : currY;
        final int maxY = scaledHeight > view.viewHeight ? 0 : currY;
        scroller.fling(currX, currY, velocityX, velocityY, minX, maxX, minY, maxY);
    }

    @Override
    public final void run() {
        final ContourImageView view = (ContourImageView) this.view;
        if (scroller.isFinished()) return;
        scroller.computeScrollOffset();
        final int x = scroller.getCurrX(), y = scroller.getCurrY();
        view.matrix.postTranslate(x - currX, y - currY);
        currX = x;
        currY = y;
        view.fixTranslation();
        view.setImageMatrix(view.matrix);
        if (scroller.isFinished()) ContourImageView.setMode(view, 0);
        else view.postOnAnimation(this);
    }
}
