/*
 * RecyclerView adapter for the page reordering list. It binds each page to a large thumbnail, a
 * quality badge and a two-digit number, and it creates the thumbnail file from the scanning result
 * when the file is missing. Rows are bound from displayItems, a copy of items that drag moves
 * reorder, while items keeps the order it was given. Drags start from each row's handle through
 * touchHelper.
 */
package com.e1c.mobile.recogn;

import android.graphics.Bitmap;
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
import java.util.Locale;

import pro.trushin.climbfest.R;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public final class ReorderAdapter extends RecyclerView.Adapter {
    /**
     * Copy of items in on-screen order; positions and ids are read from it.
     */
    public final ArrayList displayItems;
    public final ArrayList items;
    public final CaptureActivity activity;
    /**
     * Set from outside; while it is null, touching a drag handle does nothing.
     */
    public ItemTouchHelper touchHelper;

    public ReorderAdapter(CaptureActivity activity, ArrayList list) {
        items = list;
        displayItems = new ArrayList(list);
        this.activity = activity;
        // Stable ids come from mID in getItemId(), so mID must differ between items.
        setHasStableIds(true);
    }

    @Override
    public final int getItemCount() { return displayItems.size(); }

    @Override
    public final long getItemId(int position) {
        Gallery$Item item = (Gallery$Item) displayItems.get(position);
        return item.mID;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        GalleryViewHolder vh = (GalleryViewHolder) holder;
        Drawable drawable = null;
        Gallery$Item galleryItem = (Gallery$Item) displayItems.get(i);

        // The thumbnail is read from the big-thumb path if that file exists. Otherwise it is built
        // from the scanning result, scaled to fit thumbSizeLarge by thumbSizeXLarge and saved
        // there as a JPEG, so later binds find the file.
        String pathLarge = galleryItem.getBigThumbPath();
        boolean largeExists = new File(pathLarge).exists();
        Uri uri;
        if (largeExists) {
            uri = Uri.parse(pathLarge);
        } else {
            uri = null;
            String scanningResult = galleryItem.getScanningResult();
            if (scanningResult != null) {
                Bitmap bitmapScaled = BitmapFileUtils.loadScaledBitmap(GalleryAdapter.thumbSizeLarge, GalleryAdapter.thumbSizeXLarge, scanningResult);
                boolean saveSuccess = BitmapFileUtils.saveBitmap(pathLarge, bitmapScaled);
                // With no scanning result, or if saving fails, uri stays null and the row shows no
                // image and no badge.
                if (saveSuccess) {
                    uri = Uri.parse(pathLarge);
                }
            }
        }

        Drawable background;
        if (uri != null) {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(activity.getResources(), uri.getPath());
            int density = bitmapDrawable.getBitmap().getDensity();
            // The target density is set to the bitmap's own density, so the drawable is not
            // rescaled for the screen.
            bitmapDrawable.setTargetDensity(density);
            if (!galleryItem.cropped) {
                float qualityValue = galleryItem.mGeneralizedQuality;
                int qualityColor;
                // A quality of 7 or more is green, 4 up to 7 is yellow and below 4 is red; for
                // example, 5.5 gives yellow.
                if (qualityValue >= 7.0f) {
                    qualityColor = Color.GREEN;
                } else if (qualityValue >= 4.0f) {
                    qualityColor = Color.YELLOW;
                } else {
                    qualityColor = Color.RED;
                }

                // The badge's existing background is reused when there is one. Otherwise a rounded
                // rectangle with an 18 dp radius and a 2 dp black stroke is created.
                GradientDrawable gradientDrawable = (GradientDrawable) vh.attentionIcon.getBackground();
                GradientDrawable gradientDrawable2;
                if (gradientDrawable == null) {
                    gradientDrawable2 = new GradientDrawable();
                    gradientDrawable2.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable2.setCornerRadius(Math.round(activity.getResources().getDisplayMetrics().density * 18));
                    gradientDrawable2.setStroke(Math.round(activity.getResources().getDisplayMetrics().density * 2), Color.BLACK);
                } else {
                    gradientDrawable2 = gradientDrawable;
                }
                gradientDrawable2.setColor(qualityColor);
                drawable = gradientDrawable2;
            }
            // Cropped pages get no badge, because drawable is still null here for them.
            background = drawable;
            drawable = bitmapDrawable;
        } else {
            background = null;
        }
        vh.thumbView.setImageDrawable(drawable);
        vh.attentionIcon.setBackgroundDrawable(background);

        // Position 0 shows as 01 and position 11 as 12; Locale.US keeps the digits ASCII.
        vh.numberText.setText(String.format(Locale.US, "%02d", i + 1));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_big_item, parent, false);
        GalleryViewHolder holder = new GalleryViewHolder(view);
        // Each new holder gets a listener that ties its drag handle to this adapter's touchHelper.
        holder.dragHandle.setOnTouchListener(new DragStartTouchListener(this, holder));
        return holder;
    }

}
