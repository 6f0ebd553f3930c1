/*
 * Lets a user edit a four-corner contour drawn over an image in a ContourImageView in one of three
 * ways: by dragging a corner, by sliding an edge parallel to itself, or by panning the image when
 * no handle is hit. Each event goes first to the view's scale and gesture detectors. After that,
 * ACTION_DOWN picks a handle and sets the mode, and ACTION_MOVE applies the movement since the
 * previous event. Every edit writes the candidate position straight into the view's image-space
 * corners and checks the result with isValidQuad. It then either refreshes the screen-space copies
 * or restores the saved corners.
 */
package com.e1c.mobile.recogn;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.e1c.mobile.FlingState;

public final class CornerTouchListener implements View.OnTouchListener {
    /**
     * Position of the previous event: ACTION_DOWN sets it and each handled ACTION_MOVE resets it,
     * so every move delta is measured from the last event, not from the first touch.
     */
    public final PointF startPoint = new PointF();
    public final ContourImageView view;
    /**
     * Scratch lines and points for edge dragging, kept in fields so that move events allocate no
     * new objects.
     */
    public final Point3D prevLine = new Point3D();
    public final Point3D currLine = new Point3D();
    public final Point3D nextLine = new Point3D();
    public final Point3D shiftedLine = new Point3D();
    public final PointF intersectionPrev = new PointF();
    public final PointF intersectionNext = new PointF();
    /**
     * Backups of the corners a move changes, copied back when isValidQuad rejects the new shape.
     */
    public final PointF savedPoint = new PointF();
    public final PointF savedNeighbor = new PointF();

    /**
     * Creates a new contour corner touch listener instance.
     *
     * @param view the target {@link ContourImageView} instance
     */
    public CornerTouchListener(final ContourImageView view) {
        this.view = view;
    }

    /**
     * Stores in {@code out} the line through {@code p1} and {@code p2}
     * as {@code coordinateY * x + coordinateX * y + coordinateZ = 0}.
     */
    public static void lineFromPoints(
            final PointF p1,
            final PointF p2,
            final Point3D out) {
        // With a the x step and b the y step, the stored line is -b(x - p1.x) + a(y - p1.y) = 0,
        // so both points satisfy it; coordinateX holds the y coefficient and coordinateY the x
        // coefficient. For (0,0) and (2,2) it stores coordinateX 2, coordinateY -2, coordinateZ 0,
        // which is the line y = x.
        final double a = p2.x - p1.x;
        final double b = p2.y - p1.y;
        out.coordinateX = a;
        out.coordinateY = -b;
        out.coordinateZ = b * p1.x - a * p1.y;
    }


    /**
     * Stores in {@code out} the intersection of two lines built by {@link #lineFromPoints}.
     */
    public static void intersectLines(
            final Point3D a,
            final Point3D b,
            final PointF out) {
        final double x;
        final double y;
        // coordinateX equals the x step of b's defining points, so zero means b is vertical: x
        // then comes from b alone and y from a. Otherwise both equations are solved for x and y is
        // taken from b. Example: a is y = x (2, -2, 0) and b through (0,1) and (1,1) is (1, 0,
        // -1), giving x = (-1*2 - 0)/(-2*1 - 2*0) = 1 and y = (0 + 1)/1 = 1.
        if (b.coordinateX == 0d) {
            x = -b.coordinateZ / b.coordinateY;
            y = (-a.coordinateY * x - a.coordinateZ) / a.coordinateX;
        } else {
            x = (b.coordinateZ * a.coordinateX - a.coordinateZ * b.coordinateX)
                    / (a.coordinateY * b.coordinateX - a.coordinateX * b.coordinateY);
            y = (-b.coordinateY * x - b.coordinateZ) / b.coordinateX;
        }

        out.x = (float) x;
        out.y = (float) y;
    }

    public boolean isValidQuad() {
        // Reads the image-space corners, so callers write the candidate position into view.corners
        // before calling and restore it on false.
        final int len1 = view.corners.length;
        // ensure that none of corner vertices stayed outside the bitmap borders
        // and correct distances between them
        PointF first, second;
        for (int i = 0; i < len1; i++) {
            first = view.corners[i];
            // Written as negated comparisons so that NaN coordinates fail as well; each corner
            // must lie within the drawable's intrinsic bounds.
            if (!(first.x >= 0) || !(first.y >= 0) ||
                    !(first.x <= view.getDrawable().getIntrinsicWidth()) ||
                    !(first.y <= view.getDrawable().getIntrinsicHeight())) return false;
            for (int j = i + 1; j < len1; j++) {
                second = view.corners[j];
                final double dx = first.x - second.x;
                final double dy = first.y - second.y;
                final double len = Math.sqrt(dy * dy + dx * dx);
                // Any two corners, not only neighbours, must be at least 2 * touchRadius apart.
                if (len < 2 * view.touchRadius) return false;
            }
        }

        final int n1 = view.corners.length;
        final double pi2 = Math.PI * 2, pi = Math.PI;
        boolean zSet = false;
        int firstSide = 0;
        for (int idx = 0; idx < n1; idx++) {
            final PointF p0 = view.corners[idx];
            final PointF p1 = view.corners[(idx + n1 - 1) % n1];
            final PointF p2 = view.corners[(idx + 1) % n1];
            // The turn at each corner is the difference between the directions to its previous and
            // next corners, brought into [0, 2π); adding 2π first keeps Java's remainder from
            // going negative. For the square (0,0), (10,0), (10,10), (0,10), every corner gives
            // π/2.
            final double angle =
                    ((Math.atan2(p1.y - p0.y, p1.x - p0.x) -
                            Math.atan2(p2.y - p0.y, p2.x - p0.x)) + pi2) % pi2;

            // ensure that all of inner angles are convex
            final int n2 = (angle > pi ? 1 : 0);
            // Exactly π means three corners lie in a line. Otherwise, every corner must fall on
            // the same side of π as the first one.
            if (angle == pi) return false;
            if (!zSet) {
                firstSide = n2;
                zSet = true;
            } else if (n2 != firstSide) return false;
        }
        return true;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        final ContourImageView view = this.view;

        // The matrix is set back on the view at the end of every call, whatever the mode.
        final Matrix imageMatrix = view.matrix;
        // pass the event to the gesture detectors
        view.scaleDetector.onTouchEvent(event);
        view.gestureDetector.onTouchEvent(event);
        // modes: 0 - none, 1 - drag the image, 2 - move a corner or an edge
        if ((view.mode == 0) ||
                (view.mode == 1) ||
                (view.mode == 2) ||
                (view.mode == 4)) {

            // Only modes 0, 1, 2 and 4 are handled; in any other mode the event just reaches the
            // detectors and the matrix is reapplied.
            final int action = event.getAction();
            final PointF point = this.startPoint;

            switch (action) {
                case MotionEvent.ACTION_UP:
                    ContourImageView.setMode(view, 0);
                    break;
                case MotionEvent.ACTION_DOWN:
                    point.set(event.getX(), event.getY());

                    final FlingState mFling = view.fling;
                    // Touching down stops a running fling at once and resets the mode of the view
                    // that the fling belongs to.
                    if (mFling != null && mFling.scroller != null) {
                        ContourImageView.setMode((ContourImageView) mFling.view, 0);
                        mFling.scroller.forceFinished(true);
                    }

                    double minDistance;
                    final float x = event.getX();
                    final float y = event.getY();

                    if (view.corners != null) {
                        // Starting from touchRadius means only handles within that radius can be
                        // hit. Corners are checked first, and a midpoint replaces a corner only
                        // when it is strictly closer, so a tie goes to the corner.
                        minDistance = view.touchRadius;
                        view.selectedCorner = -1;
                        view.selectedEdge = -1;

                        // find the point that's closest to (x, y)
                        PointF currentPoint;
                        for (int i = 0; i < view.screenCorners.length; i++) {
                            currentPoint = view.screenCorners[i];
                            final double dx = currentPoint.x - x;
                            final double dy = currentPoint.y - y;
                            final double distance = Math.sqrt(dy * dy + dx * dx);
                            if (distance < minDistance) {
                                minDistance = distance;
                                view.selectedCorner = i;
                            }
                        }

                        for (int i = 0; i < view.screenEdgeMidpoints.length; i++) {
                            currentPoint = view.screenEdgeMidpoints[i];
                            final double dx = currentPoint.x - x;
                            final double dy = currentPoint.y - y;
                            final double distance = Math.sqrt(dy * dy + dx * dx);
                            if (distance < minDistance) {
                                minDistance = distance;
                                view.selectedEdge = i;
                                view.selectedCorner = -1;
                            }
                        }
                    }

                    // A hit handle gives mode 2 (edit the contour); a touch on empty space gives
                    // mode 1 (pan the image).
                    ContourImageView.setMode(view,
                            (((view.selectedCorner > -1) ||
                                    (view.selectedEdge > -1)) ? 2 : 1));

                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    ContourImageView.setMode(view, 0);
                    break;
                case MotionEvent.ACTION_MOVE:
                    final float deltaX = event.getX() - point.x;
                    final float deltaY = event.getY() - point.y;

                    if (view.mode == 1) {
                        float postTransX = deltaX;
                        float postTransY = deltaY;
                        // if scaled image fits the view - don't translate either x or y
                        if (ContourImageView.scaledImageWidth(view) <= view.viewWidth) postTransX = 0;
                        if (ContourImageView.scaledImageHeight(view) <= view.viewHeight) postTransY = 0;

                        imageMatrix.postTranslate(postTransX, postTransY);
                        view.fixTranslation();
                        // update the starting point
                        point.set(event.getX(), event.getY());
                    } else if (view.mode == 2) {
                        if (view.corners != null) {
                            final int cornerIndex = view.selectedCorner;
                            PointF savedPoint = this.savedPoint;
                            final PointF savedNeighbor = this.savedNeighbor;
                            if (cornerIndex > -1) {
                                final PointF srcPoint = view.screenCorners[cornerIndex];
                                // Screen corners change only after validation, so after a rejected
                                // move srcPoint keeps the last valid position; because startPoint
                                // still advances, the rejected delta is dropped.
                                savedPoint.set(view.corners[cornerIndex]);
                                // move the currently selected corner point that's closest to the touched point
                                view.viewToImage(srcPoint.x + deltaX, srcPoint.y + deltaY,
                                        true, view.corners[cornerIndex]);
                                // if resulting polygon is valid - update the polygon
                                if (this.isValidQuad()) {
                                    final PointF p = view.corners[cornerIndex];
                                    view.imageToView(p.x, p.y, srcPoint);
                                    view.updateEdgeMidpoints();
                                    view.invalidate();
                                } else view.corners[cornerIndex].set(savedPoint);
                            } else {
                                final int edgeIndex = view.selectedEdge;
                                if (edgeIndex > -1) {
                                    // move the edge that's closest to the touched point
                                    final PointF[] screenCorners = view.screenCorners;
                                    // For four corners, edge i runs from corner i to i + 1, and
                                    // corners i + 3 and i + 2 are the far ends of the previous and
                                    // next edges.
                                    final int neighborIndex = (edgeIndex + 1) % screenCorners.length;
                                    final PointF midpoint = view.screenEdgeMidpoints[edgeIndex];

                                    final PointF p0 = screenCorners[edgeIndex];
                                    final PointF p1 = screenCorners[neighborIndex];

                                    final PointF prevCoord =
                                            screenCorners[(edgeIndex + 3) % screenCorners.length];
                                    final PointF nextCoord =
                                            screenCorners[(edgeIndex + 2) % screenCorners.length];

                                    // calculate source line equations for current edge and neighbors
                                    lineFromPoints(prevCoord, p0, prevLine);
                                    lineFromPoints(p0, p1, currLine);
                                    lineFromPoints(p1, nextCoord, nextLine);

                                    // shift the current edge's line so that it passes through the moved midpoint
                                    final float sx = midpoint.x + deltaX, sy = midpoint.y + deltaY;
                                    final Point3D line = shiftedLine;
                                    line.coordinateX = currLine.coordinateX;
                                    line.coordinateY = currLine.coordinateY;
                                    // Keeps the edge's direction and solves coordinateY * sx +
                                    // coordinateX * sy + coordinateZ = 0 for coordinateZ, so the
                                    // line passes through the dragged midpoint. Example: for the
                                    // square (0,0), (10,0), (10,10), (0,10), dragging edge 0 by
                                    // (0, 2) turns 10y = 0 into 10y - 20 = 0.
                                    line.coordinateZ = sy * -currLine.coordinateX - currLine.coordinateY * sx;

                                    // calculate intersections with the neighbor edges
                                    final PointF intersectionPrev = this.intersectionPrev;
                                    // Both ends slide along the neighbouring edges; in the
                                    // example, the previous edge x = 0 and the next edge x = 10
                                    // meet the shifted line at (0, 2) and (10, 2).
                                    intersectLines(prevLine, line, intersectionPrev);

                                    final PointF intersectionNext = this.intersectionNext;
                                    intersectLines(nextLine, line, intersectionNext);

                                    // save the edge's corners before moving them
                                    savedPoint.set(view.corners[edgeIndex]);
                                    savedNeighbor.set(view.corners[neighborIndex]);

                                    view.viewToImage(intersectionPrev.x, intersectionPrev.y,
                                            false, view.corners[edgeIndex]);
                                    view.viewToImage(intersectionNext.x, intersectionNext.y,
                                            false, view.corners[neighborIndex]);

                                    // if resulting polygon is valid - update the polygon
                                    if (this.isValidQuad()) {
                                        final PointF movedCorner = view.corners[edgeIndex];
                                        // p0 and p1 are the screenCorners entries themselves, so
                                        // these calls update the screen copies in place; the
                                        // dragged edge's screen midpoint is then taken from the
                                        // refreshed image midpoints.
                                        view.imageToView(movedCorner.x, movedCorner.y, p0);
                                        final PointF movedNeighbor = view.corners[neighborIndex];
                                        view.imageToView(movedNeighbor.x, movedNeighbor.y, p1);
                                        view.updateEdgeMidpoints();
                                        final PointF imageMidpoint = view.edgeMidpoints[edgeIndex];
                                        view.imageToView(imageMidpoint.x, imageMidpoint.y, midpoint);
                                        view.invalidate();
                                    } else {
                                        // Both endpoints go back to their saved image positions;
                                        // the screen copies were never changed.
                                        view.corners[edgeIndex].set(savedPoint);
                                        view.corners[neighborIndex].set(savedNeighbor);
                                    }
                                }
                            }
                        }
                        // update the starting point
                        point.set(event.getX(), event.getY());
                    }
                    break;
            }
        }

        // Returning true consumes every event delivered to this listener.
        view.setImageMatrix(imageMatrix);
        return true;
    }
}
