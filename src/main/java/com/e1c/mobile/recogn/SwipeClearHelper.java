package com.e1c.mobile.recogn;

import android.view.View;

import java.lang.reflect.Field;

import pro.trushin.climbfest.R;

import s0.e1_2;

/**
 * Resets an item's drag or swipe visuals once the gesture ends, so a recycled view does not keep
 * the lifted look.
 */
public final class SwipeClearHelper extends s0.x_2 {
    public final void e(e1_2 viewHolder) {
        View itemView = viewHolder.a;
        // Restores the elevation saved under this tag. If the tag is missing or not a Float, the
        // elevation stays as it is.
        Object tag = itemView.getTag(R.id.item_touch_helper_previous_elevation);
        if (tag instanceof Float) {
            float floatValue = ((Float) tag).floatValue();
            Field field = d0.b0_2.a;
            d0.s_2.s(itemView, floatValue);
        }
        // Clearing the tag means a later call cannot restore a stale elevation.
        itemView.setTag(R.id.item_touch_helper_previous_elevation, null);
        itemView.setTranslationX(0.0f);
        itemView.setTranslationY(0.0f);
        if (viewHolder instanceof GalleryViewHolder) {
            GalleryViewHolder galleryViewHolder = (GalleryViewHolder) viewHolder;
            View view = galleryViewHolder.a;
            view.setSelected(false);
            view.setAlpha(1.0f);
        }
    }
}
