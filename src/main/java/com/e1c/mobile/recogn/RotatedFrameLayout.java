package com.e1c.mobile.recogn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A frame that turns its content by angle (0, 90, 180 or 270) about its centre. At 90 and 270 the
 * children are measured and laid out in a box with width and height swapped, so that turned they
 * fill the frame. Touches are turned back into the children's box before they are dispatched.
 */
public final class RotatedFrameLayout extends FrameLayout {
    public int angle;
    private final Matrix contentMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();

    public RotatedFrameLayout(Context context) {
        super(context);
    }

    private boolean isSwapped() {
        return angle == 90 || angle == 270;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isSwapped()) {
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        } else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // FrameLayout places the children by the size of the box alone, so the swapped box is given
        // from 0, 0.
        if (isSwapped()) super.onLayout(changed, 0, 0, bottom - top, right - left);
        else super.onLayout(changed, left, top, right, bottom);
        // Callers set angle and then request a layout; a turn by 180 moves no child, so the frame
        // is redrawn here.
        invalidate();
    }

    /**
     * Sets contentMatrix to map the children's box to the frame: the box centre goes to the origin,
     * turns by angle, then goes to the frame centre. inverseMatrix maps back.
     */
    private void updateMatrix() {
        final float width = getWidth(), height = getHeight();
        final float boxWidth = isSwapped() ? height : width, boxHeight = isSwapped() ? width : height;
        contentMatrix.setTranslate(-boxWidth / 2, -boxHeight / 2);
        contentMatrix.postRotate(angle);
        contentMatrix.postTranslate(width / 2, height / 2);
        contentMatrix.invert(inverseMatrix);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        updateMatrix();
        canvas.save();
        canvas.concat(contentMatrix);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        updateMatrix();
        final MotionEvent turned = MotionEvent.obtain(event);
        turned.transform(inverseMatrix);
        final boolean handled = super.dispatchTouchEvent(turned);
        turned.recycle();
        return handled;
    }
}
