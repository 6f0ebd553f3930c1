/*
 * Touch listener on a page's drag handle that starts a drag of that row when a finger goes down.
 */
package com.e1c.mobile.recogn;

import android.view.MotionEvent;
import android.view.View;

public final class DragStartTouchListener implements View.OnTouchListener {
    public final GalleryViewHolder holder;
    public final ReorderAdapter owner;

    public DragStartTouchListener(ReorderAdapter owner, GalleryViewHolder holder) {
        this.owner = owner;
        this.holder = holder;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // touchHelper may still be null if no helper has been assigned, and then no drag starts.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN && this.owner.touchHelper != null) {
            this.owner.touchHelper.startDrag(this.holder);
        }
        // Returning false leaves the event unconsumed for other handlers.
        return false;
    }
}
