package com.e1c.mobile.recogn;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;

public final class DragStartTouchListener implements View.OnTouchListener {
    public final GalleryViewHolder holder;
    public final ReorderAdapter owner;

    public DragStartTouchListener(ReorderAdapter galleryAdapter2, GalleryViewHolder galleryViewHolder) {
        this.owner = galleryAdapter2;
        this.holder = galleryViewHolder;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        ItemTouchHelper helper;
        if (motionEvent.getActionMasked() == 0 && (helper = this.owner.touchHelper) != null) {
            helper.startDrag(this.holder);
        }
        return false;
    }
}
