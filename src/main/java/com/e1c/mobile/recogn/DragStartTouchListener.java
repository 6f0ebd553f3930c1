package com.e1c.mobile.recogn;

import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import java.lang.reflect.Field;

import s0.e1_2;

public final class DragStartTouchListener implements View.OnTouchListener {
    public final GalleryViewHolder holder;
    public final GalleryAdapter2 owner;

    public DragStartTouchListener(GalleryAdapter2 galleryAdapter2, GalleryViewHolder galleryViewHolder) {
        this.owner = galleryAdapter2;
        this.holder = galleryViewHolder;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        s0.y helper;
        if (motionEvent.getActionMasked() == 0 && (helper = this.owner.touchHelper) != null) {
            s0.x_2 callback = helper.m;
            View recyclerView = helper.r;
            int i = callback.b;
            Field field = d0.b0_2.a;
            // The flags in b are also copied into the upper 16 bits and adjusted for layout
            // direction. A zero result under mask 0xFF0000 means dragging is disabled, so only an
            // error is logged.
            if ((s0.x_2.a((i | (i << 16)), recyclerView.getLayoutDirection()) & 16711680) == 0) {
                Log.e("ItemTouchHelper", "Start drag has been called but dragging is not enabled");
            } else {
                e1_2 viewHolder = this.holder;
                // Only a direct child of the controlled RecyclerView may be dragged.
                if (viewHolder.a.getParent() != helper.r) {
                    Log.e("ItemTouchHelper", "Start drag has been called with a view holder which is not a child of the RecyclerView which is controlled by this ItemTouchHelper.");
                } else {
                    // The old tracker is recycled before a new one is obtained, so velocity starts
                    // fresh.
                    VelocityTracker velocityTracker = helper.t;
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                    }
                    helper.t = VelocityTracker.obtain();
                    helper.i = 0.0f;
                    helper.h = 0.0f;
                    helper.p(viewHolder, 2);
                }
            }
        }
        return false;
    }
}
