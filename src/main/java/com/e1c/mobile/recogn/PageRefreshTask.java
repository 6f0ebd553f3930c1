/*
 * Runnable that tells the page adapter the row at position has changed, so that row is bound
 * again.
 */
package com.e1c.mobile.recogn;

public final class PageRefreshTask implements Runnable {
    public final int position;
    public final CaptureActivity activity;

    public PageRefreshTask(CaptureActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void run() {
        int i = this.position;
        GalleryAdapter galleryAdapter = this.activity.pageAdapter;
        galleryAdapter.notifyItemChanged(i);
    }
}
