/*
 * Runnable with two kinds. Kind 0 refreshes the current page's row and, when no snapshot view
 * exists yet, lays the last camera picture over the preview and animates it shrinking toward the
 * current page's place in the page list. A listener on the animation set is told when the
 * animation ends. Any other kind fades the toast view out when that view is present.
 */
package com.e1c.mobile.recogn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

public final class ThumbAnimationTask implements Runnable {
    public final int kind;
    public final CaptureActivity activity;

    public ThumbAnimationTask(CaptureActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CaptureActivity captureActivity = this.activity;
                GalleryAdapter pageAdapter = captureActivity.pageAdapter;
                // The current page's row is bound again first, whether or not the animation
                // follows.
                pageAdapter.notifyItemChanged(pageAdapter.items.indexOf(captureActivity.currentPage));

                // A non-null snapshotView or a null lastPicture skips the animation.
                if (captureActivity.snapshotView == null) {
                    byte[] pictureData = captureActivity.cameraController.lastPicture;
                    if (pictureData != null) {
                        Rect rect = new Rect();
                        captureActivity.cameraPreview.getHitRect(rect);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length);
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
                        bitmapDrawable.setTargetDensity(bitmap.getDensity());
                        // When preview and picture have the same orientation, the picture width is
                        // scaled to the preview width; otherwise the picture width is scaled to
                        // the preview height. A 1080x1920 preview with a 1920x1080 picture gives
                        // 1920 / 1920 = 1.0; with a 3000x4000 picture it gives 1080 / 3000 = 0.36.
                        float scale = ((rect.width() > rect.height() && bitmap.getWidth() > bitmap.getHeight()) ||
                                (rect.width() < rect.height() && bitmap.getWidth() < bitmap.getHeight()))
                                ? (float) rect.width() / bitmap.getWidth()
                                : (float) rect.height() / bitmap.getWidth();

                        captureActivity.snapshotView = new ImageView(captureActivity.getApplicationContext());
                        captureActivity.snapshotView.setBackgroundColor(0);
                        captureActivity.snapshotView.setImageDrawable(bitmapDrawable);
                        captureActivity.snapshotView.setScaleType(ImageView.ScaleType.MATRIX);

                        Matrix matrix = new Matrix();
                        // Display rotation 1 gives no turn, 2 gives 270 degrees, 3 gives 180 and
                        // any other value gives 90.
                        matrix.setRotate((captureActivity.displayRotation == 1 ? 0 : captureActivity.displayRotation == 2 ? 3 : captureActivity.displayRotation == 3 ? 2 : 1) * 90);
                        RectF bounds = new RectF(0.0f, 0.0f, bitmap.getWidth(), bitmap.getHeight());
                        // Rotating about the origin moves the bounds off it, and the
                        // post-translate brings the rotated, scaled image back. A 90 degree turn
                        // maps width w and height h to left -h, so the shift is h times scale.
                        if (!matrix.isIdentity()) {
                            RectF rotatedBounds = new RectF();
                            matrix.mapRect(rotatedBounds, bounds);
                            matrix.postTranslate(-rotatedBounds.left * scale, -rotatedBounds.top * scale);
                        }
                        // preScale applies the scale before the rotation, which is why the
                        // translation above is in scaled units.
                        matrix.preScale(scale, scale);
                        captureActivity.snapshotView.setImageMatrix(matrix);

                        Rect listRect = new Rect();
                        captureActivity.pageList.getHitRect(listRect);

                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) captureActivity.pageList.getLayoutManager();
                        int position = pageAdapter.items.indexOf(captureActivity.currentPage);
                        // When the orientation is 0, x is the list left plus index times list
                        // height, plus half a cell, minus the scroll offset, with cells taken as
                        // square. For example, 0 + 3*200 + 100 - 100 = 600. With a reversed
                        // layout, the index is not used.
                        int centerX = linearLayoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL ? linearLayoutManager.getReverseLayout() ? (listRect.left + (listRect.height() / 2)) - captureActivity.pageList.computeHorizontalScrollOffset() + captureActivity.pageList.getPaddingLeft() : (listRect.left + (position * listRect.height()) + (listRect.height() / 2)) - captureActivity.pageList.computeHorizontalScrollOffset() : listRect.centerX();
                        // centerY mirrors centerX. For a vertical list it is the list top plus
                        // index times list width plus half a cell, minus the vertical scroll
                        // offset; for a horizontal list it is the list's vertical center.
                        int centerY = linearLayoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL ? listRect.centerY() : linearLayoutManager.getReverseLayout() ? (listRect.top + (listRect.width() / 2)) - captureActivity.pageList.computeVerticalScrollOffset() + captureActivity.pageList.getPaddingTop() : (listRect.top + (position * listRect.width()) + (listRect.width() / 2)) - captureActivity.pageList.computeVerticalScrollOffset();

                        // The offsets are relative to the preview center because the snapshot is
                        // centered.
                        float offsetX = centerX - rect.centerX();
                        float offsetY = centerY - rect.centerY();
                        // The snapshot shrinks to 5 percent around its own center over 500 ms. The
                        // translation runs from 100 ms to 500 ms, so both end together.
                        Animation scaleAnimation = new ScaleAnimation(1.0f, 0.05f, 1.0f, 0.05f, rect.width() / 2.0f, rect.height() / 2.0f);
                        scaleAnimation.setDuration(500L);
                        Animation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, offsetX, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, offsetY);
                        translateAnimation.setStartOffset(100L);
                        translateAnimation.setDuration(400L);

                        // Passing true makes the child animations share the set's linear
                        // interpolator.
                        AnimationSet animationSet = new AnimationSet(true);
                        animationSet.setInterpolator(new LinearInterpolator());
                        animationSet.addAnimation(scaleAnimation);
                        animationSet.addAnimation(translateAnimation);
                        animationSet.setAnimationListener(new GalleryAnimationListener(captureActivity, 0));

                        // The snapshot is given the preview's size and centered in seriesOverlay,
                        // which matches the center the offsets were measured from.
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(rect.width(), rect.height());
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        captureActivity.seriesOverlay.addView(captureActivity.snapshotView, layoutParams);
                        captureActivity.snapshotView.startAnimation(animationSet);
                        return;
                    }
                    return;
                }
                return;
            default:
                // Other kinds fade the toast view to transparent over animDuration, and a
                // ViewFadeOutListener handles the end of the fade.
                View view = activity.toastView;
                if (view != null) {
                    view.animate().alpha(0.0f).setDuration(activity.animDuration).setListener(new ViewFadeOutListener(activity));
                    return;
                }
                return;
        }
    }
}
