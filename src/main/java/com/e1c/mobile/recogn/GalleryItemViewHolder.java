/*
 * Holds the thumbnail, selection-mark and badge views of one gallery_small_item view for
 * GalleryAdapter. Its click listener uses id 19, which falls to CaptureClickListener's default
 * branch and selects this holder's current position in owner.
 */
package com.e1c.mobile.recogn;

import android.view.View;
import android.widget.ImageView;

import pro.trushin.climbfest.R;

import androidx.recyclerview.widget.RecyclerView;

public final class GalleryItemViewHolder extends RecyclerView.ViewHolder {

	public final GalleryAdapter owner;
	public final ImageView thumbImage;
	public final ImageView selectionImage;
	public final View attentionIcon;

	public GalleryItemViewHolder(GalleryAdapter owner, View view) {
		super(view);
		this.owner = owner;
		this.thumbImage = (ImageView)view.findViewById(R.id.thumbView);
		this.selectionImage = (ImageView)view.findViewById(R.id.selectionView);
		this.attentionIcon = view.findViewById(R.id.attentionIconView);
		view.setOnClickListener(new CaptureClickListener(19, this));
	}

}
