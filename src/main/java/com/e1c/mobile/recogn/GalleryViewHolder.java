/*
 * View holder for a page row. It looks up the thumbnail, quality badge, number label and drag
 * handle once, so binding does not search the view tree again.
 */
package com.e1c.mobile.recogn;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import pro.trushin.climbfest.R;

import androidx.recyclerview.widget.RecyclerView;

public final class GalleryViewHolder extends RecyclerView.ViewHolder {
    public final ImageView thumbView;
    public final View attentionIcon;
    public final TextView numberText;
    public final ImageButton dragHandle;

    public GalleryViewHolder(View view) {
        super(view);
        this.thumbView = (ImageView) view.findViewById(R.id.thumbView);
        this.attentionIcon = view.findViewById(R.id.attentionIconView);
        this.numberText = (TextView) view.findViewById(R.id.numberView);
        this.dragHandle = (ImageButton) view.findViewById(R.id.dragHandler);
    }
}
