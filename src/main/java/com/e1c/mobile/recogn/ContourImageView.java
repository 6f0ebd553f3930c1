package com.e1c.mobile.recogn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.e1c.mobile.FlingState;

/**
 * Shows a page image fitted into the view, with pinch zoom, pan and fling, and for cropping a
 * quadrilateral whose corners and edges CornerTouchListener drags. corners and edgeMidpoints are in
 * image pixels (the drawable's intrinsic size), screenCorners and screenEdgeMidpoints the same
 * points in view pixels through matrix. Edge i joins corners i and i + 1.
 */
public final class ContourImageView extends ImageView {
    /**
     * 0 none, 1 pan the image, 2 drag a corner or an edge, 3 zoom, 4 fling.
     */
    public int mode = 0;
    public final Matrix matrix = new Matrix();
    public int viewWidth, viewHeight;
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;
    public FlingState fling;
    public PointF[] corners, edgeMidpoints, screenCorners, screenEdgeMidpoints;
    public final float touchRadius;
    public int selectedCorner = -1;
    public int selectedEdge = -1;
    // The fitted scale is the least zoom; the most is four times that.
    private float minScale = 1, maxScale = 4;
    private final float[] values = new float[9];
    private final Matrix inverse = new Matrix();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public ContourImageView(Context context) {
        super(context);
        final float density = getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setColor(0xFF3F3FFF);
        handlePaint.setColor(0xFFFFFFFF);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                setMode(ContourImageView.this, 3);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is cut so that the scale stays between minScale and maxScale.
                matrix.getValues(values);
                final float scale = values[Matrix.MSCALE_X];
                final float target = Math.max(minScale, Math.min(maxScale, scale * detector.getScaleFactor()));
                matrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                setMode(ContourImageView.this, 0);
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only a pan flings; a dragged corner or edge stops where it is let go.
                if (mode != 1) return false;
                fling = new FlingState(ContourImageView.this, (int) velocityX, (int) velocityY);
                setMode(ContourImageView.this, 4);
                postOnAnimation(fling);
                return true;
            }
        });
        setOnTouchListener(new CornerTouchListener(this));
    }

    public static void setMode(ContourImageView view, int mode) {
        view.mode = mode;
    }

    public static float scaledImageWidth(ContourImageView view) {
        final Drawable drawable = view.getDrawable();
        view.matrix.getValues(view.values);
        return drawable == null ? 0 : drawable.getIntrinsicWidth() * view.values[Matrix.MSCALE_X];
    }

    public static float scaledImageHeight(ContourImageView view) {
        final Drawable drawable = view.getDrawable();
        view.matrix.getValues(view.values);
        return drawable == null ? 0 : drawable.getIntrinsicHeight() * view.values[Matrix.MSCALE_Y];
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        // A file decoded here gets no resources, so its drawable would be scaled from the display
        // density to 160 dpi; at the bitmap's own density an image pixel is a photo pixel.
        if (getDrawable() instanceof BitmapDrawable) {
            final BitmapDrawable drawable = (BitmapDrawable) getDrawable();
            drawable.setTargetDensity(drawable.getBitmap().getDensity());
        }
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        fitImage();
    }

    /**
     * Scales the image to fit the view and centres it. Without an image (or a size) the matrix is
     * the identity.
     */
    private void fitImage() {
        final Drawable drawable = getDrawable();
        matrix.reset();
        minScale = 1;
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && viewWidth > 0 && viewHeight > 0) {
            final float width = drawable.getIntrinsicWidth(), height = drawable.getIntrinsicHeight();
            minScale = Math.min(viewWidth / width, viewHeight / height);
            matrix.setScale(minScale, minScale);
            matrix.postTranslate((viewWidth - width * minScale) / 2, (viewHeight - height * minScale) / 2);
        }
        maxScale = 4 * minScale;
        setImageMatrix(matrix);
    }

    /**
     * Keeps the image in view: a side smaller than the view is centred on it, a larger one leaves no
     * gap at either edge.
     */
    public final void fixTranslation() {
        matrix.getValues(values);
        final float transX = values[Matrix.MTRANS_X], transY = values[Matrix.MTRANS_Y];
        matrix.postTranslate(fixedTranslation(transX, viewWidth, scaledImageWidth(this)) - transX,
                fixedTranslation(transY, viewHeight, scaledImageHeight(this)) - transY);
    }

    private static float fixedTranslation(float trans, float viewSize, float imageSize) {
        if (imageSize <= viewSize) return (viewSize - imageSize) / 2;
        return Math.max(viewSize - imageSize, Math.min(0, trans));
    }

    /**
     * Every change of matrix comes here, so the screen points follow pan, zoom and fling.
     */
    @Override
    public void setImageMatrix(Matrix imageMatrix) {
        super.setImageMatrix(imageMatrix);
        if (corners != null) {
            for (int i = 0; i < corners.length; i++) imageToView(corners[i].x, corners[i].y, screenCorners[i]);
            updateEdgeMidpoints();
        }
    }

    /**
     * Takes the contour as x, y pairs of the corners in image pixels, in order around the
     * quadrilateral.
     */
    public final void setContour(float[] contour) {
        final int count = contour.length / 2;
        corners = new PointF[count];
        edgeMidpoints = new PointF[count];
        screenCorners = new PointF[count];
        screenEdgeMidpoints = new PointF[count];
        for (int i = 0; i < count; i++) {
            corners[i] = new PointF(contour[2 * i], contour[2 * i + 1]);
            edgeMidpoints[i] = new PointF();
            screenCorners[i] = new PointF();
            screenEdgeMidpoints[i] = new PointF();
        }
        setImageMatrix(matrix);
        invalidate();
    }

    /**
     * Gives the corners as x, y pairs in image pixels, or null when no contour was set.
     */
    public final float[] getContour() {
        if (corners == null) return null;
        final float[] contour = new float[corners.length * 2];
        for (int i = 0; i < corners.length; i++) {
            contour[2 * i] = corners[i].x;
            contour[2 * i + 1] = corners[i].y;
        }
        return contour;
    }

    /**
     * Sets each edge's midpoint from its corners, in image and in view pixels.
     */
    public final void updateEdgeMidpoints() {
        for (int i = 0; i < corners.length; i++) {
            final PointF p0 = corners[i], p1 = corners[(i + 1) % corners.length];
            edgeMidpoints[i].set((p0.x + p1.x) / 2, (p0.y + p1.y) / 2);
            imageToView(edgeMidpoints[i].x, edgeMidpoints[i].y, screenEdgeMidpoints[i]);
        }
    }

    /**
     * Maps a point in view pixels to image pixels; with clamp, the result is kept inside the image.
     */
    public final void viewToImage(float x, float y, boolean clamp, PointF out) {
        final float[] point = {x, y};
        matrix.invert(inverse);
        inverse.mapPoints(point);
        if (clamp) {
            final Drawable drawable = getDrawable();
            point[0] = Math.max(0, Math.min(drawable.getIntrinsicWidth(), point[0]));
            point[1] = Math.max(0, Math.min(drawable.getIntrinsicHeight(), point[1]));
        }
        out.set(point[0], point[1]);
    }

    public final void imageToView(float x, float y, PointF out) {
        final float[] point = {x, y};
        matrix.mapPoints(point);
        out.set(point[0], point[1]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (screenCorners == null) return;
        path.reset();
        path.moveTo(screenCorners[0].x, screenCorners[0].y);
        for (int i = 1; i < screenCorners.length; i++) path.lineTo(screenCorners[i].x, screenCorners[i].y);
        path.close();
        canvas.drawPath(path, linePaint);
        final float handleRadius = touchRadius / 3;
        for (PointF point : screenCorners) canvas.drawCircle(point.x, point.y, handleRadius, handlePaint);
        for (PointF point : screenEdgeMidpoints) canvas.drawCircle(point.x, point.y, handleRadius, handlePaint);
    }
}
