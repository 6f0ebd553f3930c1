package com.e1c.mobile.recogn;

import android.net.Uri;

import java.io.File;

/**
 * One page of the capture gallery. All of its files share basePath and differ only by suffix.
 */
public class Gallery$Item {

	public final boolean isPlaceholder;
	public String basePath;
	public boolean selected;
	public final int mID;
	public int position;

	public Uri thumbUri;
	public Uri docUri;

	public int sourceWidth;
	public int rotation;
	public boolean cropped;

	public float[] cornerPoints;

	public boolean mDocIsCaptured;
	public boolean photoAttached;

	public String resultText;
	public boolean recognized;
	public boolean hasText;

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

	public Gallery$Item() {
		isPlaceholder = false;
		mID = 0;
	}

	/**
	 * Placeholders get no basePath, so their path getters must not be used; the removal methods
	 * skip them.
	 */
	public Gallery$Item(int id, String basePath, boolean placeholder, int position) {
		mID = id;
		if (!placeholder) {
			this.basePath = new File(basePath, androidx.lifecycle.c0_2.f(mID, "i")).getAbsolutePath();
		}
		isPlaceholder = placeholder;
		this.position = position;
	}

	/**
	 * Example: "p_doc.jpg" becomes "p_doc.jpg_tmp".
	 */
	public static String getTempPath(String path) {
		return path + tmpSuffix;
	}

	public final String getBigThumbPath() {
		return basePath + bigThumbSuffix;
	}

	/**
	 * Copies page state but not identity: mID, basePath, isPlaceholder, selected, photoAttached
	 * and the URIs are kept. cornerPoints is cloned so the two items never share an array.
	 */
	public final void copyFrom(Gallery$Item item) {
		mDocIsCaptured = item.mDocIsCaptured;
		rotation = item.rotation;
		sourceWidth = item.sourceWidth;
		position = item.position;
		cornerPoints = (item.cornerPoints != null ? item.cornerPoints.clone() : null);
		cropped = item.cropped;
		recognized = item.recognized;
		hasText = item.hasText;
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

	public String getScanningResult() {
		// A captured document wins over an attached photo. The result is null when there is
		// neither.
		return (mDocIsCaptured ? getDocPath() : (photoAttached ? getPhotoPath() : null));
	}

	public final String getThumbPath() {
		return basePath + thumbSuffix;
	}

	public void removeAllFiles() {
		if (!isPlaceholder) {
			toString();

			BitmapFileUtils.remove(getTempPath(getStatePath()));	// temporary state file
			BitmapFileUtils.remove(getTempPath(getIdlePath()));	// temporary idle image file
			BitmapFileUtils.remove(getTempPath(getDocPath()));	// temporary doc image file
			BitmapFileUtils.remove(getStatePath());	// state file
			BitmapFileUtils.remove(getThumbPath());	// small thumbnail
			BitmapFileUtils.remove(getBigThumbPath());	// large thumbnail
			BitmapFileUtils.remove(getPhotoPath());	// photo image file
			BitmapFileUtils.remove(getIdlePath());	// idle image file
			BitmapFileUtils.remove(getDocPath());	// doc image file
		}
	}

	/**
	 * Temporary files are left in place. The idle image and photo are deleted only when a document
	 * was captured; otherwise the photo stays as the result.
	 */
	public void removeFilesExceptResultImage() {
		if (!isPlaceholder) {
			toString();

			BitmapFileUtils.remove(getStatePath());		// state file
			BitmapFileUtils.remove(getThumbPath());		// small thumbnail
			BitmapFileUtils.remove(getBigThumbPath());	// large thumbnail
			if (mDocIsCaptured) {
				BitmapFileUtils.remove(getIdlePath());	// idle image file
				BitmapFileUtils.remove(getPhotoPath());	// photo image file
			}
		}
	}

	/**
	 * Files are removed first, while basePath is still valid. mID, basePath, position and
	 * selection are kept.
	 */
	public final void reset() {
		removeAllFiles();
		mDocIsCaptured = false;
		cornerPoints = null;
		cropped = false;
		photoAttached = false;
		recognized = false;
		hasText = false;
		thumbUri = null;
		docUri = null;
		mGeneralizedQuality = 0.0f;
		mPerspectiveDistortionQuality = 0.0f;
		mWhitePaperQuality = 0.0f;
		mTextContrastQuality = 0.0f;
		mBorderQuality = 0.0f;
		mTips = 0;
	}

}
