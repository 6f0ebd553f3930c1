package com.e1c.mobile.recogn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Drawn over the camera preview. currentBox is the found contour and sightBox the pending one, both
 * as x, y pairs in this view's pixels, as mapPoints returns them; either may be null.
 */
public final class ContourOverlayView extends View {
    public float[] currentBox, sightBox;
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public ContourOverlayView(Context context) {
        super(context);
        final float strokeWidth = 3 * getResources().getDisplayMetrics().density;
        currentPaint.setStyle(Paint.Style.STROKE);
        currentPaint.setStrokeWidth(strokeWidth);
        sightPaint.setStyle(Paint.Style.STROKE);
        sightPaint.setStrokeWidth(strokeWidth);
    }

    public final void setCurrentBoxColor(int color) {
        currentPaint.setColor(color);
    }

    public final void setSightBoxColor(int color) {
        sightPaint.setColor(color);
    }

    /**
     * Maps x, y pairs from a box of boxWidth by boxHeight to this view's size. For example, with a
     * 480x640 box and a 960x1280 view, (100, 50) becomes (200, 100). A null array gives null.
     */
    public final float[] mapPoints(float[] points, int boxWidth, int boxHeight) {
        if (points == null) return null;
        final float scaleX = (float) getWidth() / boxWidth, scaleY = (float) getHeight() / boxHeight;
        final float[] mapped = new float[points.length];
        for (int i = 0; i + 1 < points.length; i += 2) {
            mapped[i] = points[i] * scaleX;
            mapped[i + 1] = points[i + 1] * scaleY;
        }
        return mapped;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawOutline(canvas, sightBox, sightPaint);
        drawOutline(canvas, currentBox, currentPaint);
    }

    // Draws the points as a closed outline; fewer than two points draw nothing.
    private void drawOutline(Canvas canvas, float[] box, Paint paint) {
        if (box == null || box.length < 4) return;
        path.reset();
        path.moveTo(box[0], box[1]);
        for (int i = 2; i + 1 < box.length; i += 2) path.lineTo(box[i], box[i + 1]);
        path.close();
        canvas.drawPath(path, paint);
    }
}
