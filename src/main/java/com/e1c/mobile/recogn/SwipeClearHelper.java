/*
 * ItemTouchHelper callback for the page reordering list. It allows drags in four directions and no
 * swipes, and it moves entries in the adapter's displayItems as a row is dragged. When the drag
 * ends, it resets the row's elevation, translation, selection and alpha.
 */
package com.e1c.mobile.recogn;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import pro.trushin.climbfest.R;

public final class SwipeClearHelper extends ItemTouchHelper.Callback {
    /**
     * Pages are dragged in every direction and never swiped away.
     */
    @Override
    public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
    }

    /**
     * Moves the dragged page within displayItems only; items keeps the old order until the
     * reorder is confirmed.
     */
    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        ReorderAdapter adapter = (ReorderAdapter) recyclerView.getAdapter();
        // Removing at from and inserting at to moves a single entry: with [A, B, C], from 0 and to
        // 2 gives [B, C, A].
        int from = viewHolder.getBindingAdapterPosition(), to = target.getBindingAdapterPosition();
        adapter.displayItems.add(to, adapter.displayItems.remove(from));
        adapter.notifyItemMoved(from, to);
        return true;
    }

    /**
     * Left empty because getMovementFlags enables no swipe directions.
     */
    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        View itemView = viewHolder.itemView;
        // Restores the elevation saved under this tag, then clears the tag so that a later drag
        // saves a fresh value.
        Object tag = itemView.getTag(R.id.item_touch_helper_previous_elevation);
        if (tag instanceof Float) {
            float floatValue = ((Float) tag).floatValue();
            ViewCompat.setElevation(itemView, floatValue);
        }
        itemView.setTag(R.id.item_touch_helper_previous_elevation, null);
        itemView.setTranslationX(0.0f);
        itemView.setTranslationY(0.0f);
        // Only page rows also get their selected state and full opacity back.
        if (viewHolder instanceof GalleryViewHolder) {
            GalleryViewHolder galleryViewHolder = (GalleryViewHolder) viewHolder;
            View view = galleryViewHolder.itemView;
            view.setSelected(false);
            view.setAlpha(1.0f);
        }
    }
}
