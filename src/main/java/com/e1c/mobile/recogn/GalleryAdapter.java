/*
 * RecyclerView adapter for the capture screen's page strip. It binds each Gallery$Item to a small
 * thumbnail view with a selection mark and a quality badge, and keeps one selected position.
 * Selecting a page reaches the CaptureActivity behind selectionListener to switch the current
 * page, update the title and hint, and reload the image. removeItem deletes a page's files and
 * moves the selection. Item IDs are the pages' mID values, so they must be unique.
 */
package com.e1c.mobile.recogn;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import pro.trushin.climbfest.R;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public final class GalleryAdapter extends RecyclerView.Adapter {

	/**
	 * Pixel sizes converted from dp; every new adapter overwrites them.
	 */
	public static int thumbSizeSmall;
	public static int thumbSizeMedium;
	public static int thumbSizeLarge;
	public static int thumbSizeXLarge;
	public static int cornerRadiusPx;
	public static int strokeWidthPx;

	public DatabaseOpenFactory selectionListener;
	public final CaptureActivity activity;
	public final String cacheDir;
	/**
	 * -1 means nothing is selected; any other value is an index into items.
	 */
	public int selectedPosition = -1;
	/**
	 * removeItem leaves these entries out when it picks the next selection.
	 */
	public int placeholderCount;
	public ArrayList<Gallery$Item> items = new ArrayList();
	public int anchorPosition = 0;
	public boolean selectionEnabled;
	public final HashSet<GalleryItemViewHolder> boundHolders = new HashSet<>();
	// Rotation applied to bound item views (degrees)
	public float rotation;

	public GalleryAdapter(CaptureActivity activity) {
		this.activity = activity;

		// dp times display density, rounded: at density 2.0, 38 dp becomes 76 px and the 1 dp
		// stroke becomes 2 px.
		GalleryAdapter.thumbSizeSmall = Math.round(38 * activity.getResources().getDisplayMetrics().density);
		GalleryAdapter.thumbSizeMedium = Math.round(52 * activity.getResources().getDisplayMetrics().density);
		GalleryAdapter.thumbSizeLarge = Math.round(89 * activity.getResources().getDisplayMetrics().density);
		GalleryAdapter.thumbSizeXLarge = Math.round(128 * activity.getResources().getDisplayMetrics().density);
		GalleryAdapter.cornerRadiusPx = Math.round(18 * activity.getResources().getDisplayMetrics().density);
		GalleryAdapter.strokeWidthPx = Math.round(1 * activity.getResources().getDisplayMetrics().density);

		// Create cache as single dir
		File cacheBaseDir = activity.getExternalFilesDir(null);
		if (cacheBaseDir == null) {
			cacheBaseDir = activity.getFilesDir();
		}

		// The directory is wiped and re-made on each construction, so files from an earlier
		// session do not survive. cacheDir is null when mkdirs reports that it created nothing.
		File cacheSingleDir = new File(cacheBaseDir, "recogn_tmp");
		BitmapFileUtils.deleteRecursively(cacheSingleDir);
		final boolean created = cacheSingleDir.mkdirs();
		cacheDir = created ? cacheSingleDir.getAbsolutePath() : null;

		// enable stable IDs
		setHasStableIds(true);
	}

	public final void selectItem(int position) {
		// Does nothing while selection is off or when the current position is selected again; -1
		// clears the selection.
		if (!selectionEnabled || (selectedPosition != -1 && selectedPosition == position)) {
			return;
		}

		if (selectedPosition != -1) {
			items.get(selectedPosition).selected = false;
			notifyItemChanged(selectedPosition);
		}
		if (position != -1) {
			items.get(position).selected = true;
			notifyItemChanged(position);
		}
		selectedPosition = position;

		if (selectionListener != null) {
			Gallery$Item item = (position != -1 ? items.get(position) : null);
			final CaptureActivity context = (CaptureActivity)selectionListener.context;
			if (item != null) {
				// Selecting the reshoot page clears currentPage and switches to mode 1 instead of
				// opening the page.
				if (item == context.reshootPage) {
					context.currentPage = null;
					context.setMode(1);
					return;
				}
				if (item != context.currentPage) {
					context.currentPage = item;

					final CaptureActivity activity = context;
					final String docPath = item.basePath;
					// Native post-processing is pointed at the page's basePath before the views
					// update.
					CaptureActivity.backToPagePostprocessing(activity.nativeHandle, docPath);

					activity.pageList.scrollToPosition(position);

					// The total leaves out one placeholder entry: position 0 of 4 items gives the
					// numbers 1 and 3.
					String title = String.format(activity.imageOfText, position + 1, activity.pageAdapter.items.size() - 1);
					if (activity.titleTextView != null)
						activity.titleTextView.setText(title);

					item = activity.currentPage;
					activity.setHintText(item.showHint ? item.resultText : null);
					activity.loadPageImage();
				}
			}
		}
	}

	@Override
	public final int getItemCount() {
		return items.size();
	}

	@Override
	public final long getItemId(int position) {
		return items.get(position).mID;
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		GalleryItemViewHolder itemHolder = (GalleryItemViewHolder)holder;
		Drawable thumbImageCached = null;
		Drawable attentionIconCached = null;
		final View attentionIcon = itemHolder.attentionIcon;
		Gallery$Item item = items.get(position);
		if (item.isPlaceholder) {
			thumbImageCached = ContextCompat.getDrawable(activity, R.drawable.recogn_gallery_item_plus);
		} else {
			Uri thumbUri = null;

			final String thumbPath = item.getThumbPath();
			if (new File(thumbPath).exists())
				thumbUri = Uri.parse(thumbPath);

			// A page with no thumbnail file yet gets no image and no badge.
			if (thumbUri != null) {
				// keep the bitmap's own density
				BitmapDrawable thumbDrawable = new BitmapDrawable(activity.getResources(), thumbUri.toString());
				thumbDrawable.setTargetDensity(thumbDrawable.getBitmap().getDensity());
				thumbImageCached = thumbDrawable;
				// Badge colour follows mGeneralizedQuality: 7 or more is green, 4 or more is
				// yellow, and anything lower is red, so 5.5 gives yellow. Cropped pages get no
				// badge.
				if (!item.cropped) {
					final float generalizedQuality = item.mGeneralizedQuality;

					GradientDrawable gradient = (GradientDrawable)attentionIcon.getBackground();
					// The view's existing badge background is reused. Only when it has none is a
					// rounded rectangle with a black stroke built.
					if (gradient == null) {
						gradient = new GradientDrawable();
						gradient.setShape(GradientDrawable.RECTANGLE);
						gradient.setCornerRadius(GalleryAdapter.cornerRadiusPx);
						gradient.setStroke(GalleryAdapter.strokeWidthPx, Color.BLACK);
					}
					attentionIconCached = gradient;
					gradient.setColor(generalizedQuality >= 7 ? Color.GREEN : (generalizedQuality >= 4 ? Color.YELLOW : Color.RED));
				}
			}
		}

		// These three views are set on every bind, so a recycled view never keeps an image, badge
		// or mark from its previous item.
		itemHolder.thumbImage.setImageDrawable(thumbImageCached);
		itemHolder.selectionImage.setVisibility(item.selected ? View.VISIBLE : View.GONE);
		attentionIcon.setBackgroundDrawable(attentionIconCached);
		itemHolder.itemView.setRotation(rotation);

		// Holds holders from bind until onViewRecycled removes them.
		boundHolders.add(itemHolder);
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_small_item, parent, false);
		return new GalleryItemViewHolder(this, view);
	}

	@Override
	public final void onViewRecycled(RecyclerView.ViewHolder holder) {
		GalleryItemViewHolder itemHolder = (GalleryItemViewHolder)holder;
		boundHolders.remove(itemHolder);
	}

	/**
	 * The selection is cleared before removal so it never points at the removed item. It then
	 * moves to the same index, or to the previous one if the removed page was the last real page.
	 * Example: three pages plus one placeholder, removing selected position 2, selects 1. Removing
	 * an item before the selected one shifts the selection back with its item.
	 */
	public final void removeItem(int position) {
		boolean selectionRemoved = (position == selectedPosition);
		if (selectionRemoved)
			selectItem(-1);

		Gallery$Item item = items.get(position);
		item.removeAllFiles();
		items.remove(position);
		notifyItemRemoved(position);

		if (this.placeholderCount > 0 && item.isPlaceholder)
			this.placeholderCount--;

		if (selectionRemoved) {
			final int count = items.size() - placeholderCount;
			if (count > 0) {
				if (position < count)
					selectItem(position);
				else
					selectItem(position - 1);
			}
		} else if (position < selectedPosition)
			selectedPosition--;
	}

}
