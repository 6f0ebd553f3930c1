/*
 * One page of a capture session, or a placeholder entry, holding the page's capture state and
 * quality scores. Every file path comes from basePath plus a fixed suffix. A real page's basePath
 * is the given directory plus "i" and its id: id 3 under /cache gives /cache/i3, a thumbnail at
 * /cache/i3_thumb.jpg and a temporary state copy at /cache/i3_state.private_tmp. Placeholders have
 * no basePath, and both file-removal methods skip them.
 */
package com.e1c.mobile.recogn;

import android.net.Uri;

import java.io.File;

public class Gallery$Item {

	public final boolean isPlaceholder;
	public String basePath;
	public boolean selected;
	public final int mID;
	public int rotation;

	public Uri photoUri;
	public Uri docUri;

	public int orientation;
	public int filterIndex;
	public boolean cropped;

	public float[] contour;

	public boolean mDocIsCaptured;
	public boolean photoSaved;

	public String resultText;
	public boolean lowQuality;
	public boolean showHint;

	float mGeneralizedQuality;
	float mPerspectiveDistortionQuality;
	float mWhitePaperQuality;
	float mTextContrastQuality;
	float mBorderQuality;
	long  mTips;

	private static final String thumbSuffix = "_thumb.jpg";
	private static final String bigThumbSuffix = "_thumb_big.jpg";
	private static final String idleSuffix = "_idle.jpg";
	private static final String docSuffix = "_doc.jpg";
	private static final String photoSuffix = "_photo.jpg";
	private static final String stateSuffix = "_state.private";
	private static final String tmpSuffix = "_tmp";

	/**
	 * basePath stays null here, so each path getter returns the string "null" followed by its
	 * suffix.
	 */
	public Gallery$Item() {
		isPlaceholder = false;
		mID = 0;
	}

	public Gallery$Item(int id, String basePath, boolean placeholder, int rotation) {
		mID = id;
		if (!placeholder) {
			this.basePath = new File(basePath, "i" + mID).getAbsolutePath();
		}
		isPlaceholder = placeholder;
		this.rotation = rotation;
	}

	/**
	 * The temporary copy of any file is its path with "_tmp" appended.
	 */
	public static String backupPath(String path) {
		return path + tmpSuffix;
	}

	public final String getBigThumbPath() {
		return basePath + bigThumbSuffix;
	}

	/**
	 * Copies page state but not identity: mID, basePath, isPlaceholder, selected, photoSaved
	 * and the URIs are kept. contour is cloned so the two items never share an array.
	 */
	public final void copyFrom(Gallery$Item item) {
		mDocIsCaptured = item.mDocIsCaptured;
		filterIndex = item.filterIndex;
		orientation = item.orientation;
		rotation = item.rotation;
		contour = (item.contour != null ? item.contour.clone() : null);
		cropped = item.cropped;
		lowQuality = item.lowQuality;
		showHint = item.showHint;
		resultText = item.resultText;
		mGeneralizedQuality = item.mGeneralizedQuality;
		mPerspectiveDistortionQuality = item.mPerspectiveDistortionQuality;
		mWhitePaperQuality = item.mWhitePaperQuality;
		mTextContrastQuality = item.mTextContrastQuality;
		mBorderQuality = item.mBorderQuality;
		mTips = item.mTips;
	}

	public final String getIdlePath() {
		return basePath + idleSuffix;
	}

	public final String getDocPath() {
		return basePath + docSuffix;
	}

	public final String getPhotoPath() {
		return basePath + photoSuffix;
	}

	public final String getStatePath() {
		return basePath + stateSuffix;
	}

	/**
	 * The result is the document image once a document is captured, otherwise the saved photo,
	 * otherwise null.
	 */
	public String getScanningResult() {
		return (mDocIsCaptured ? getDocPath() : (photoSaved ? getPhotoPath() : null));
	}

	public final String getThumbPath() {
		return basePath + thumbSuffix;
	}

	public void removeAllFiles() {
		if (!isPlaceholder) {
			BitmapFileUtils.deleteFile(backupPath(getStatePath()));	// temporary state file
			BitmapFileUtils.deleteFile(backupPath(getIdlePath()));	// temporary idle image file
			BitmapFileUtils.deleteFile(backupPath(getDocPath()));	// temporary doc image file
			BitmapFileUtils.deleteFile(getStatePath());	// state file
			BitmapFileUtils.deleteFile(getThumbPath());	// small thumbnail
			BitmapFileUtils.deleteFile(getBigThumbPath());	// large thumbnail
			BitmapFileUtils.deleteFile(getPhotoPath());	// photo image file
			BitmapFileUtils.deleteFile(getIdlePath());	// idle image file
			BitmapFileUtils.deleteFile(getDocPath());	// doc image file
		}
	}

	/**
	 * Keeps the file getScanningResult names. With a captured document the doc file stays;
	 * otherwise the photo and idle images stay. The "_tmp" copies are not touched.
	 */
	public void removeFilesExceptResultImage() {
		if (!isPlaceholder) {
			BitmapFileUtils.deleteFile(getStatePath());		// state file
			BitmapFileUtils.deleteFile(getThumbPath());		// small thumbnail
			BitmapFileUtils.deleteFile(getBigThumbPath());	// large thumbnail
			if (mDocIsCaptured) {
				BitmapFileUtils.deleteFile(getIdlePath());	// idle image file
				BitmapFileUtils.deleteFile(getPhotoPath());	// photo image file
			}
		}
	}

	/**
	 * Files are removed first, while basePath is still valid. mID, basePath, rotation and
	 * selection are kept.
	 */
	public final void discard() {
		removeAllFiles();
		mDocIsCaptured = false;
		contour = null;
		cropped = false;
		photoSaved = false;
		lowQuality = false;
		showHint = false;
		photoUri = null;
		docUri = null;
		mGeneralizedQuality = 0.0f;
		mPerspectiveDistortionQuality = 0.0f;
		mWhitePaperQuality = 0.0f;
		mTextContrastQuality = 0.0f;
		mBorderQuality = 0.0f;
		mTips = 0;
	}

}
