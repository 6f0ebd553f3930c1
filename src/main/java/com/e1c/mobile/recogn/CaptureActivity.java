/*
 * A full-screen document scanner that drives a native recognition engine through the long handle
 * passed in the launching Intent. showScanner packs options and localized strings into extras, and
 * onCreate reads them back, restores saved toggles and enters camera mode. The screen is a state
 * machine in setMode (1 camera, 2 edit, 3 page list, 4 crop, 5 reorder): each switch tears down
 * the views built so far and builds the views of the new mode. Native code reports results through
 * the static on* callbacks, which reach the running screen through sInstance and write into
 * currentPage. onDestroy hands the non-placeholder pages back with NativeOnScanCompletion.
 */
package com.e1c.mobile.recogn;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.e1c.mobile.ScreenOrientationListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import pro.trushin.climbfest.R;

/**
 * The fields below are public and are read and written directly by the helper listeners, tasks and
 * adapters built in this class. Most view fields are non-null only while the mode that created
 * them is active, because setMode nulls them during teardown.
 */
public class CaptureActivity extends ComponentActivity {
    /**
     * Set for the length of onRotateClick so that a second call made during it returns at once.
     * Being static, the flag is shared by every instance.
     */
    public static boolean sRotating;
    /**
     * The screen that the static native callbacks and closeScanner act on. onCreate sets it, and
     * onDestroy clears it only if it still points at the instance being destroyed, so a replaced
     * screen that finishes later leaves its successor registered.
     */
    public static CaptureActivity sInstance;
    /**
     * Indexed by a page's rotation in quarter turns, 0 to 3. onRotateClick steps the rotation with
     * (r + 3) % 4, which keeps the index inside these four entries.
     */
    public static final int[] ROTATE_ICONS = {R.drawable.doc_rotate_0, R.drawable.doc_rotate_90, R.drawable.doc_rotate_180, R.drawable.doc_rotate_270};

    public boolean previewEnabled = true;
    /**
     * previewFrame and overlayFrame are rotated by normalizeAngle(displayDegrees - 90 *
     * displayRotation) so their content follows the device. resultFrame, used only in crop mode,
     * is rotated by the page's own orientation plus rotation.
     */
    public RotatedFrameLayout previewFrame, overlayFrame, resultFrame;
    public ContourOverlayView contourOverlay;
    public ContourImageView contourView, contourImage;
    public RecyclerView pageList;
    public RecyclerView orderList;
    public View toastView, completeView, selectedFilterButton;
    public ImageButton autoShotButton, lightButton, backButton, closeButton, filterButton, rotateButton, cropButton, moreButton;
    public Button cancelButton, doneButton;
    public LinearLayout filterLayout, rotateLayout, cropLayout, actionsContainer, filterPanel;
    public TextView hintTextView, statusTextView, filterLabel, pageCountBadge, subtitleTextView, titleTextView;
    public FrameLayout topBar, controlsLayer, seriesFinishLayout, menuOverlay;
    public RelativeLayout seriesOverlay;
    public ImageView snapshotView;

    /**
     * displayRotation is read as a quarter-turn index 0 to 3 and displayDegrees as 0, 90, 180 or
     * 270 by every layout helper. checkingQuality picks the quality thresholds in
     * onResultShotRecognition, and postprocessMode is remapped before processPhoto.
     */
    public int previewWidth, previewHeight, displayRotation, rotateIndex, checkingQuality, postprocessMode, accentColor, animDuration;
    public int displayDegrees = 0;
    public int lastOrientation = 0;
    /**
     * Zero means no mode has been built yet; setMode treats a switch from zero as the first start
     * and leaves opening the camera to onResume.
     */
    public int mode = 0;
    /**
     * busy is cleared when a shot result arrives and is checked by the shutter, the toggles, the
     * finish button and back handling. reshooting marks a shot that replaces an existing page
     * instead of adding a new one.
     */
    public boolean autoCapture, allowAutoCapture, captureSeries, returnAllPages, hasEdits, reshooting, lightOn, resultReady, busy;
    /**
     * Filter codes offered to the user; a page's filterIndex selects one of them for every native
     * processing call.
     */
    public int[] postprocessingFilters;
    /**
     * Passed as the first argument to every native method. onDestroy sets it to zero after
     * NativeOnScanCompletion, so the pages are reported at most once per instance.
     */
    public long startTime, nativeHandle;
    /**
     * Holds one rotated frame per filter button while the filter panel is open; removeFilterPanel
     * empties it together with the panel.
     */
    public final ArrayList filterViews = new ArrayList<>(3);
    public boolean invertRotation;
    /**
     * currentPage is the page being shot, edited or cropped; in series mode it is set to null
     * after each new shot. reshootPage is the placeholder appended in page-list mode, which
     * setMode removes again when leaving that mode.
     */
    public Gallery$Item currentPage, reshootPage;
    public GalleryAdapter pageAdapter;
    public AlertDialog dialog;
    public int displayWidth, displayHeight;
    public HandlerThread handlerThread;
    public Handler handler;
    public ScreenOrientationListener orientationMonitor;

    public CameraPreview cameraPreview;
    public CameraController cameraController;
    public FrameLayout rootLayout;
    public boolean pendingPreview;

    /**
     * Localized labels that arrive in the Intent extras and are applied to the buttons and titles
     * as each mode is built.
     */
    public String statusText, statusMessage, reshootText, doneText, cancelText, saveText, noneFilterText, textFilterText, textWithImageFilterText, completeText, imageOfText, editText, rescanBtnText, removeBtnText, changeOrderText, yesText, noText, rescanPageText, removePageText, requiredMessageText, filtersBtnText, rotateBtnText, cropBtnText, captureOnText, captureOffText;

    /**
     * Holds a copy of the page's fields taken in onEditConfirm; onBackPressed copies it back when
     * the edits are abandoned.
     */
    public final Gallery$Item scratchItem = new Gallery$Item();

    /**
     * Watches the system accelerometer-rotation setting from onCreate until onDestroy unregisters
     * it.
     */
    public final SettingsObserver settingsObserver = new SettingsObserver(this, new Handler(), 0);

    /**
     * These native entry points each take the handle from the Intent as their first argument;
     * their results come back through the static on* callbacks below.
     */
    public static native void savePageForPostprocessing(long natObj);
    public static native void NativePageRecognitionResult(long natObj, String uid, int nr, boolean docIsCaptured,
                                                          boolean manuallyDocIsCaptured, float generalizedQuality, float perspectiveDistortionQuality, float whitePaperQuality,
                                                          float textContrastQuality, float borderQuality, long tips);
    /**
     * Called from savePhotoAndProcess with the page's base path, the remapped postprocess mode,
     * the page rotation and the chosen filter code.
     */
    public static native void processPhoto(long natObj, String physicalImagePath, int postprcMode, int orientation, int filter);
    /**
     * Reprocesses the current page from a contour; the orientation argument is (orientation +
     * rotation) % 4, and the result arrives in onResultExtractDocument.
     */
    public static native void extractDocumentEx(long natObj, float[] contour, int orientation, int filter);
    public static native void onVisualContextBreak(long natObj);
    /**
     * Called once from onDestroy with the real pages; the boolean passed is returnAllPages.
     */
    public static native void NativeOnScanCompletion(long natObj, boolean forceClose, Gallery$Item[] pages);
    public static native void processPreview(long natObj, byte[] img, int width, int height);
    public static native void backToPagePostprocessing(long natObj, String uid);
    /**
     * Used in crop mode to get a starting contour for a saved photo that has none, sized to the
     * loaded bitmap's width and height.
     */
    public static native float[] getContourForPhoto(long natObj, int width, int height);

    /**
     * Any running scanner is finished first. Every option and string travels as an extra whose key
     * must match the getter used in onCreate; a renamed key on one side arrives as null, 0 or
     * false on the other.
     */
    public static void showScanner(Activity activity, long nativeHandle, String statusMessage, boolean returnAllPages, int checkingQuality, int[] postprocessingFilters,
            boolean captureSeries, boolean allowAutoCapture, int postprocessMode, String requiredMessageText, String filtersBtnText, String rotateBtnText, String cropBtnText, String captureOnText, String captureOffText, String reshootText, String doneText, String cancelText, String saveText, String noneFilterText, String textFilterText, String textWithImageFilterText, String completeText, String imageOfText, String editText, String rescanBtnText, String removeBtnText, String changeOrderText, String yesText, String noText, String rescanPageText, String removePageText, int accentColor) {
        // The old screen's onDestroy runs only after the new onCreate has replaced sInstance, so
        // the old screen skips saving preferences and does not report its pages.
        if (sInstance != null) sInstance.finish();

        Intent intent = new Intent(activity, CaptureActivity.class);
        intent.putExtra("NATIVE_OBJECT", nativeHandle);
        intent.putExtra("STATUS_MESSAGE", statusMessage);
        intent.putExtra("RETURN_ALL_PAGES", returnAllPages);
        intent.putExtra("CHECKING_QUALITY", checkingQuality);
        intent.putExtra("POSTPROCESSING_FILTERS", postprocessingFilters);
        intent.putExtra("CAPTURE_SERIES", captureSeries);
        intent.putExtra("ALLOW_AUTO_CAPTURE", allowAutoCapture);
        intent.putExtra("POSTPROCESS_MODE", postprocessMode);
        intent.putExtra("REQUIRED_MESSAGE_TEXT", requiredMessageText);
        intent.putExtra("FILTERS_BTN_TEXT", filtersBtnText);
        intent.putExtra("ROTATE_BTN_TEXT", rotateBtnText);
        intent.putExtra("CROP_BTN_TEXT", cropBtnText);
        intent.putExtra("CAPTURE_IS_ON_TEXT", captureOnText);
        intent.putExtra("CAPTURE_IS_OFF_TEXT", captureOffText);

        intent.putExtra("RESHOOT_TEXT", reshootText);
        intent.putExtra("DONE_TEXT", doneText);
        intent.putExtra("CANCEL_TEXT", cancelText);
        intent.putExtra("SAVE_TEXT", saveText);
        intent.putExtra("NONE_FILTER_TEXT", noneFilterText);
        intent.putExtra("TEXT_FILTER_TEXT", textFilterText);
        intent.putExtra("TEXT_WITH_IMAGE_FILTER_TEXT", textWithImageFilterText);
        intent.putExtra("COMPLETE_TEXT", completeText);
        intent.putExtra("IMAGE_OF_TEXT", imageOfText);
        intent.putExtra("EDIT_TEXT", editText);
        intent.putExtra("RESCAN_BTN_TEXT", rescanBtnText);
        intent.putExtra("REMOVE_BTN_TEXT", removeBtnText);
        intent.putExtra("CHANGE_ORDER_TEXT", changeOrderText);
        intent.putExtra("YES_TEXT", yesText);
        intent.putExtra("NO_TEXT", noText);
        intent.putExtra("RESCAN_PAGE_TEXT", rescanPageText);
        intent.putExtra("REMOVE_PAGE_TEXT", removePageText);
        intent.putExtra("ACCENT_COLOR", accentColor);

        // setFlags replaces any flags set so far, so the no-animation flag has to be added after
        // it.
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        if (Build.VERSION.SDK_INT >= 23) intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Restricting the Intent to the caller's own package makes it resolve to this activity
        // inside the same app.
        intent.setPackage(activity.getPackageName());
        activity.startActivity(intent);
    }

    /**
     * Does nothing when no screen is registered or it is already finishing. With forceClose, the
     * files of every page are deleted and the list is emptied before finishing, so onDestroy
     * reports an empty array; without it, the pages stay and are reported.
     */
    public static void closeScanner(boolean forceClose) {
        if (sInstance != null && !sInstance.isFinishing()) {
            if (forceClose) {
                GalleryAdapter adapter = sInstance.pageAdapter;
                if (adapter != null) {
                    // Resetting the placeholder count together with clearing the list keeps the
                    // array size computed in onDestroy at zero instead of negative.
                    adapter.placeholderCount = 0;
                    for (Gallery$Item item : adapter.items) item.removeAllFiles();
                    adapter.items.clear();
                }
            }
            sInstance.finish();
        }
    }

    /**
     * Native result for a still shot. The target page is read from currentPage, which must be
     * non-null while a shot is in flight. The activity is read once into a local so that all the
     * steps use the same instance.
     */
    public static void onResultShotRecognition(float[] contour, int orientation, boolean docIsCaptured,
                                               long tips, float generalizedQuality, float perspectiveDistortionQuality, float whitePaperQuality,
                                               float textContrastQuality, float borderQuality, String manyDocumentsPhotoPath, String message) {
        final CaptureActivity activity = sInstance;
        if (activity == null) return;

        Gallery$Item page = activity.currentPage;
        // An empty contour array is stored as null, so later checks such as the crop mode fallback
        // treat it as having no contour.
        page.contour = (contour != null && contour.length > 0) ? contour : null;
        page.orientation = orientation;
        page.mDocIsCaptured = docIsCaptured;
        page.mTips = tips;
        page.mGeneralizedQuality = generalizedQuality;
        page.mPerspectiveDistortionQuality = perspectiveDistortionQuality;
        page.mWhitePaperQuality = whitePaperQuality;
        page.mTextContrastQuality = textContrastQuality;
        page.mBorderQuality = borderQuality;
        page.resultText = manyDocumentsPhotoPath;
        activity.updateStatusText(message);

        page = activity.currentPage;
        final boolean edited = page.cropped;
        // A cropped page is never flagged. Otherwise checkingQuality 1 flags quality below 4 and
        // checkingQuality 0 flags quality below 7: a quality of 5.5 is low under 0 but not under
        // 1, and any other checkingQuality never flags it.
        page.lowQuality = !edited && (activity.checkingQuality == 1 && page.mGeneralizedQuality < 4.0f || activity.checkingQuality == 0 && page.mGeneralizedQuality < 7.0f);
        // The second clause covers every case of the first, so the hint is shown for an uncropped
        // page whenever checkingQuality is not 4 and the quality is below 7; for example
        // checkingQuality 3 with quality 5 shows the hint, while checkingQuality 4 never does.
        page.showHint = !edited && (activity.checkingQuality == 3 && page.mGeneralizedQuality < 4.0f || activity.checkingQuality != 4 && page.mGeneralizedQuality < 7.0f);
        // Cleared here so the shutter, toggles and back handling accept input again.
        activity.busy = false;

        // A single shot ends the visual context and opens edit mode. A low-quality page there also
        // shows the required-quality message for three seconds on a light translucent background.
        if (!activity.captureSeries) {
            onVisualContextBreak(activity.nativeHandle);
            activity.setMode(2);
            if (activity.currentPage.lowQuality) activity.showTransientMessage(0xE6EEEEEE, activity.requiredMessageText, 3000L);
            return;
        }

        // In series mode each page is reported as soon as it is shot, unless returnAllPages is
        // set; onDestroy hands the whole page array to the native side in either case.
        if (!activity.returnAllPages) {
            NativePageRecognitionResult(activity.nativeHandle, page.getScanningResult(), page.mID, page.mDocIsCaptured, page.cropped,
                    page.mGeneralizedQuality, page.mPerspectiveDistortionQuality, page.mWhitePaperQuality, page.mTextContrastQuality,
                    page.mBorderQuality, page.mTips);
        }
        // Runs for every series shot, including a reshoot.
        savePageForPostprocessing(activity.nativeHandle);

        // Both paths are read before currentPage is cleared in the new-page branch below.
        final String imagePath = activity.currentPage.getThumbPath();
        final String processingImagePath = activity.currentPage.getScanningResult();
        GalleryAdapter adapter = activity.pageAdapter;
        // Gives -1 when the page is not in the adapter, which removeMatchingPage and the refresh
        // task then receive unchanged.
        final int position = adapter.items.indexOf(activity.currentPage);
        // A reshoot rewrites the page's thumbnail, refreshes its row, ends the visual context and
        // goes back to the page list.
        if (activity.reshooting) {
            activity.removeMatchingPage(position, imagePath, processingImagePath);
            activity.pageAdapter.notifyItemChanged(position);
            activity.reshooting = false;
            onVisualContextBreak(activity.nativeHandle);
            activity.setMode(3);
        } else {
            // A new series page leaves currentPage empty for the next shot and updates the badge.
            // Thumbnail work is posted to the background handler, which onCreate creates only in
            // series mode, the only mode that reaches this branch.
            activity.currentPage = null;
            activity.updateSeriesCount(activity.pageAdapter.items.size());
            if (processingImagePath != null) activity.handler.post(new CameraStartTask(activity, imagePath, processingImagePath, position));
        }
    }

    /**
     * Native result for a preview frame. Overlay updates happen only in camera mode, but the
     * controller's processingFrame flag is cleared on both branches, so it is never left set once
     * a result arrives.
     */
    public static void onResultPreviewRecognition(float[] contour, int colorPreview, float[] pendingContour,
                                                  boolean pendingShot, String manyDocumentsPhotoPath, String message, float blur) {
        final CaptureActivity activity = sInstance;
        if (activity == null) return;

        activity.updateStatusText(message);
        if (activity.mode == 1) {
            final long time = System.currentTimeMillis();
            // The initial status line is removed for good five seconds after the screen started.
            // The hint starts to follow the native text after 1.5 seconds, and only when that text
            // has changed, which avoids resetting the view on every frame.
            if (activity.startTime + 5000L <= time && activity.statusTextView != null) {
                activity.overlayFrame.removeView(activity.statusTextView);
                activity.statusTextView = null;
            }
            if (activity.startTime + 1500L <= time && manyDocumentsPhotoPath.compareTo((String) activity.hintTextView.getText()) != 0) {
                activity.setHintText(manyDocumentsPhotoPath);
            }

            // Rotations 0 and 2 swap the preview's width and height, while rotations 1 and 3 keep
            // them. For a 1280 by 720 preview in rotation 0 this gives a 720 by 1280 size; an
            // unexpected rotation gives 0 by 0.
            final PreviewSize size;
            switch (activity.displayRotation) {
                case 0: case 2: size = new PreviewSize(activity.previewHeight, activity.previewWidth, 0); break;
                case 1: case 3: size = new PreviewSize(activity.previewWidth, activity.previewHeight, 0); break;
                default: size = new PreviewSize(0, 0, 0);
            }
            final int cw = size.width, ch = size.height;

            // The box colour comes straight from the native result.
            activity.contourOverlay.setCurrentBoxColor(colorPreview);

            // Rotate the contour points from camera coordinates into the display orientation
            final float width = activity.previewWidth, height = activity.previewHeight;
            // The contour is a flat array of x, y pairs, so its length is expected to be even. In
            // rotation 0 with a 1280 by 720 preview, the point (100, 200) becomes (720 - 200, 100)
            // = (520, 100); rotation 1 copies the points unchanged.
            final float[] rotated = new float[contour.length];
            switch (activity.displayRotation) {
                case 0:
                    for (int i = 0; i < contour.length; i += 2) {
                        rotated[i] = height - contour[i + 1];
                        rotated[i + 1] = contour[i];
                    }
                    break;
                case 1:
                    for (int i = 0; i < contour.length; i += 2) {
                        rotated[i] = contour[i];
                        rotated[i + 1] = contour[i + 1];
                    }
                    break;
                case 2:
                    for (int i = 0; i < contour.length; i += 2) {
                        rotated[i] = contour[i + 1];
                        rotated[i + 1] = width - contour[i];
                    }
                    break;
                case 3:
                    for (int i = 0; i < contour.length; i += 2) {
                        rotated[i] = width - contour[i];
                        rotated[i + 1] = height - contour[i + 1];
                    }
                    break;
            }
            // The rotated points and the display-oriented size computed above go to mapPoints
            // together, so both must describe the same orientation.
            activity.contourOverlay.currentBox = activity.contourOverlay.mapPoints(rotated, cw, ch);
            activity.contourOverlay.setSightBoxColor(0xFF3F3FFF);
            // The pending contour is not rotated here and is drawn in a fixed blue.
            activity.contourOverlay.sightBox = activity.contourOverlay.mapPoints(pendingContour, cw, ch);
            activity.contourOverlay.invalidate();

            activity.cameraController.processingFrame = false;
            // An automatic shot fires only with auto capture on, with the native side asking for a
            // shot, and with no picture or result already in progress; the hint is cleared first
            // so the old text does not linger during the shot.
            if (activity.autoCapture && pendingShot && !activity.cameraController.takingPicture && !activity.busy) {
                activity.setHintText(null);
                activity.cameraController.takePicture(true);
            }
        }
        else activity.cameraController.processingFrame = false;
    }

    /**
     * Native result for extractDocumentEx, reached from crop, rotate and filter changes. The
     * capture state is compared before it is overwritten, so contentChanged reflects this result
     * alone.
     */
    public static void onResultExtractDocument(boolean docIsCaptured, long tips, float generalizedQuality,
                                               float perspectiveDistortionQuality, float whitePaperQuality, float textContrastQuality,
                                               float borderQuality, String message) {
        final CaptureActivity activity = sInstance;
        if (activity == null) return;
        final Gallery$Item page = activity.currentPage;
        final boolean contentChanged = page.mDocIsCaptured != docIsCaptured;
        page.mDocIsCaptured = docIsCaptured;
        page.mTips = tips;
        page.mGeneralizedQuality = generalizedQuality;
        page.mPerspectiveDistortionQuality = perspectiveDistortionQuality;
        page.mWhitePaperQuality = whitePaperQuality;
        page.mTextContrastQuality = textContrastQuality;
        page.mBorderQuality = borderQuality;
        // Tells onConfirmClick that a fresh document image exists, so it rebuilds the page's
        // thumbnails.
        activity.resultReady = true;
        activity.updateStatusText(message);
        activity.loadPageImage();
        // The filter and rotate buttons are added only when a page newly becomes captured while
        // the edit controls exist. The filter button also needs more than one filter to choose
        // from.
        if (contentChanged && activity.actionsContainer != null && activity.currentPage.mDocIsCaptured) {
            if (activity.postprocessingFilters.length > 1) activity.addFilterButton();
            activity.addRotateButton();
        }
    }

    /**
     * EdgeToEdge is enabled before super.onCreate. Registering sInstance before any view is built
     * lets the native callbacks find this screen as soon as the camera runs.
     */
    @Override public final void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        sInstance = this;
        // The title feature must be requested before any content is set, which setContentView does
        // further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The extras are assumed to be present; the screen is started only through showScanner,
        // which always supplies them.
        Bundle extras = getIntent().getExtras();

        nativeHandle = extras.getLong("NATIVE_OBJECT");
        statusMessage = extras.getString("STATUS_MESSAGE");
        returnAllPages = extras.getBoolean("RETURN_ALL_PAGES");
        checkingQuality = extras.getInt("CHECKING_QUALITY");
        postprocessingFilters = extras.getIntArray("POSTPROCESSING_FILTERS");
        captureSeries = extras.getBoolean("CAPTURE_SERIES");
        allowAutoCapture = extras.getBoolean("ALLOW_AUTO_CAPTURE");
        postprocessMode = extras.getInt("POSTPROCESS_MODE");
        requiredMessageText = extras.getString("REQUIRED_MESSAGE_TEXT");
        filtersBtnText = extras.getString("FILTERS_BTN_TEXT");
        rotateBtnText = extras.getString("ROTATE_BTN_TEXT");
        cropBtnText = extras.getString("CROP_BTN_TEXT");
        captureOnText = extras.getString("CAPTURE_IS_ON_TEXT");
        captureOffText = extras.getString("CAPTURE_IS_OFF_TEXT");
        reshootText = extras.getString("RESHOOT_TEXT");
        doneText = extras.getString("DONE_TEXT");
        cancelText = extras.getString("CANCEL_TEXT");
        saveText = extras.getString("SAVE_TEXT");
        noneFilterText = extras.getString("NONE_FILTER_TEXT");
        textFilterText = extras.getString("TEXT_FILTER_TEXT");
        textWithImageFilterText = extras.getString("TEXT_WITH_IMAGE_FILTER_TEXT");
        completeText = extras.getString("COMPLETE_TEXT");
        imageOfText = extras.getString("IMAGE_OF_TEXT");
        editText = extras.getString("EDIT_TEXT");
        rescanBtnText = extras.getString("RESCAN_BTN_TEXT");
        removeBtnText = extras.getString("REMOVE_BTN_TEXT");
        changeOrderText = extras.getString("CHANGE_ORDER_TEXT");
        yesText = extras.getString("YES_TEXT");
        noText = extras.getString("NO_TEXT");
        rescanPageText = extras.getString("RESCAN_PAGE_TEXT");
        removePageText = extras.getString("REMOVE_PAGE_TEXT");
        accentColor = extras.getInt("ACCENT_COLOR");

        // The three toggles are private to this activity and persist across scans: auto capture
        // defaults to off, the light to on, and the rotation index to 0. onDestroy writes them
        // back.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        autoCapture = settings.getBoolean("recogn_autocapture", false);
        lightOn = settings.getBoolean("recogn_light", true);
        rotateIndex = settings.getInt("recogn_rotate_idx",         0);

        // The adapter outlives every mode switch; only the views that show it are rebuilt.
        pageAdapter = new GalleryAdapter(this);
        // Enabled in onStart and disabled in onStop and onDestroy.
        orientationMonitor = new ScreenOrientationListener(this, this);
        getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, settingsObserver);
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(0xFF000000);
        rootLayout.setFitsSystemWindows(true);
        setContentView(rootLayout, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Created before setMode(1), because building camera mode constructs the CameraPreview
        // from this controller.
        cameraController = new CameraController(this);

        currentPage = null;
        // The 1.5 and 5 second delays in onResultPreviewRecognition are measured from this moment.
        startTime = System.currentTimeMillis();
        // Switching from mode 0 counts as the first start, so the camera is opened later by
        // onResume and not here.
        setMode(1);
        // The background thread exists only in series mode, where onResultShotRecognition posts
        // thumbnail work to it.
        if (handler == null && captureSeries) {
            handlerThread = new HandlerThread("HandlerThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }

    /**
     * Pending callbacks are dropped before the thread quits, so no queued task runs against a
     * destroyed screen.
     */
    @Override public final void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
            handlerThread.quit();
            handlerThread = null;
        }
        if (orientationMonitor != null) orientationMonitor.disable();
        orientationMonitor = null;
        getContentResolver().unregisterContentObserver(settingsObserver);

        removeTransientMessage();
        if (snapshotView != null) { seriesOverlay.removeView(snapshotView); snapshotView = null; }

        // Only the registered instance saves preferences and reports pages; a screen that was
        // replaced by a newer showScanner call skips both.
        if (sInstance == this) {
            SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
            editor.putBoolean("recogn_autocapture", autoCapture);
            editor.putBoolean("recogn_light", lightOn);
            editor.putInt("recogn_rotate_idx",     rotateIndex);
            // commit writes synchronously, so the values are on disk before the report below.
            editor.commit();

            // The array size assumes placeholderCount equals the number of placeholder items. For
            // example, four items with one placeholder give an array of three, which the loop then
            // fills.
            if (nativeHandle != 0L) {
                // Placeholder pages are not reported to the native side
                Gallery$Item[] pages = new Gallery$Item[pageAdapter.items.size() - pageAdapter.placeholderCount];
                int count = 0;
                for (Gallery$Item page : pageAdapter.items) {
                    if (!page.isPlaceholder) pages[count++] = page;
                }
                // The handle is cleared right after the report, so it is sent once even if this
                // code is reached again.
                NativeOnScanCompletion(nativeHandle, returnAllPages, pages);
                nativeHandle = 0L;
            }

            sInstance = null;
        }

        super.onDestroy();
    }

    /**
     * In camera mode the flash is turned off and the camera released. The controller's flags are
     * reset so that onResume starts from a clean state.
     */
    @Override public final void onPause() {
        if (mode == 1) {
            if (cameraController.hasFlash()) cameraController.setFlash(false);
            final CameraController controller = cameraController;
            final Camera camera = controller.camera;
            if (camera != null) {
                controller.previewing = false;
                // The preview callback is detached before stopping, so no frame is delivered to a
                // camera that is being released.
                camera.setPreviewCallback(null);
                controller.camera.stopPreview();
                controller.camera.release();
            }
            controller.camera = null;
            controller.cameraParameters = null;
            controller.takingPicture = false;
            controller.focusing = false;
        }
        super.onPause();
    }

    /**
     * Mirrors onPause: camera mode reopens the camera for the current rotation. The light button
     * is created only when the device has a flash, and that flash is then restored to the saved
     * light state.
     */
    @Override public final void onResume() {
        if (mode == 1) {
            cameraController.openCamera(displayRotation, cameraPreview);
            if (cameraController.hasFlash()) {
                addLightButton();
                cameraController.setFlash(lightOn);
            }
        }
        super.onResume();
    }

    /**
     * Paired with onStop, so orientation events arrive only while the screen is visible.
     */
    @Override public final void onStart() {
        super.onStart();
        if (orientationMonitor != null) orientationMonitor.enable();
    }

    @Override public final void onStop() {
        if (orientationMonitor != null) orientationMonitor.disable();
        super.onStop();
    }

    /**
     * Back handling depends on the mode: 4 returns to 2, 5 returns to 3, and the list closes an
     * open menu before anything else. In camera mode, back is ignored while a shot, a focus or a
     * result is in progress.
     */
    @Override public final void onBackPressed() {
        if (mode == 2) {
            if (captureSeries) {
                // Edits confirmed in onEditConfirm are undone: each of the three files is replaced
                // by its backup, and the page's fields are copied back from scratchItem before
                // returning to the list.
                if (hasEdits) {
                    Gallery$Item page = currentPage;
                    if (!page.isPlaceholder) {
                        // Restore the files saved before editing
                        final String sourcePath = page.getStatePath();
                        final String sourceBackup = Gallery$Item.backupPath(sourcePath);
                        // The current file is deleted first so the rename has a free target; when
                        // no backup exists, the file is only removed.
                        BitmapFileUtils.deleteFile(sourcePath);
                        File sourceFile = new File(sourceBackup);
                        if (sourceFile.exists()) sourceFile.renameTo(new File(sourcePath));
                        final String processingPath = page.getIdlePath();
                        final String processingBackup = Gallery$Item.backupPath(processingPath);
                        BitmapFileUtils.deleteFile(processingPath);
                        File processingFile = new File(processingBackup);
                        if (processingFile.exists()) processingFile.renameTo(new File(processingPath));
                        final String documentPath = page.getDocPath();
                        final String documentBackup = Gallery$Item.backupPath(documentPath);
                        BitmapFileUtils.deleteFile(documentPath);
                        File documentFile = new File(documentBackup);
                        if (documentFile.exists()) documentFile.renameTo(new File(documentPath));
                        page.copyFrom(scratchItem);
                    }
                    setMode(3);
                    return;
                }
                // Without edits, a series page that came out low quality is thrown away and the
                // camera resumes; a good page stays in the series.
                if (currentPage.lowQuality) currentPage.discard();
                setMode(1);
            } else {
                // In single-shot mode the page is always discarded, so the user shoots again.
                currentPage.discard();
                setMode(1);
            }
        }
        else if (mode == 3) {
            // The first back press in the list only closes the menu overlay.
            if (menuOverlay != null) removeMenuOverlay();
            else {
                currentPage = null;
                setMode(1);
            }
        }
        else if (mode == 4) setMode(2);
        else if (mode == 5) setMode(3);
        else if (mode == 1) {
            if (!cameraController.takingPicture && !cameraController.focusing && !busy) {
                // Leaving a reshoot returns to the page list without touching the series.
                if (reshooting) {
                    reshooting = false;
                    onVisualContextBreak(nativeHandle);
                    setMode(3);
                } else {
                    // Every page's files are deleted and the list emptied, so onDestroy reports no
                    // pages before the activity closes.
                    pageAdapter.placeholderCount = 0;
                    for (Gallery$Item item : pageAdapter.items) item.removeAllFiles();
                    pageAdapter.items.clear();
                    super.onBackPressed();
                }
            }
        }
    }

    // Modes: 1 - camera preview, 2 - page editing, 3 - page list, 4 - contour cropping, 5 - page reordering
    public final void setMode(int newMode) {
        // Setting the same mode again changes nothing. Leaving camera mode releases the camera and
        // lets the screen sleep; leaving the page list drops its placeholder page and its
        // selection listener.
        if (mode != newMode) {
            // Captured before mode changes, for the camera-opening decision further down.
            final boolean firstStart = mode == 0;
            if (mode == 1) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                final CameraController controller = cameraController;
                final Camera camera = controller.camera;
                if (camera != null) {
                    controller.previewing = false;
                    camera.setPreviewCallback(null);
                    controller.camera.stopPreview();
                    controller.camera.release();
                }
                controller.camera = null;
                controller.cameraParameters = null;
                controller.takingPicture = false;
                controller.focusing = false;
            }
            else if (mode == 3) {
                // The listener is cleared before the placeholder is removed.
                pageAdapter.selectionListener = null;
                pageAdapter.removeItem(pageAdapter.items.indexOf(reshootPage));
                reshootPage = null;
            }

            // Teardown removes children through fields that point at their parents, such as
            // topBar, overlayFrame, previewFrame and actionsContainer. Each block must
            // therefore run before its parent is removed and nulled. rootLayout.removeAllViews at
            // the end drops anything left over.
            removeTransientMessage();
            // The back button is a direct child of rootLayout.
            if (backButton != null) {
                backButton.setOnClickListener(null);
                rootLayout.removeView(backButton);
                backButton = null;
            }

            // The done button may live in topBar or in overlayFrame, so its current parent is
            // looked up and assumed to be a FrameLayout.
            if (doneButton != null) {
                doneButton.setOnClickListener(null);
                ((FrameLayout) doneButton.getParent()).removeView(doneButton);
                doneButton = null;
            }
            if (completeView != null) {
                overlayFrame.removeView(completeView);
                completeView = null;
            }
            if (titleTextView != null) {
                topBar.removeView(titleTextView);
                titleTextView = null;
            }
            if (subtitleTextView != null) {
                overlayFrame.removeView(subtitleTextView);
                subtitleTextView = null;
            }

            // The menu lives in overlayFrame and the more button in topBar; both go before topBar
            // and overlayFrame are removed.
            removeMenuOverlay();
            if (moreButton != null) {
                moreButton.setOnClickListener(null);
                ((FrameLayout) moreButton.getParent()).removeView(moreButton);
                moreButton = null;
            }
            if (doneButton != null) {
                doneButton.setOnClickListener(null);
                ((FrameLayout) doneButton.getParent()).removeView(doneButton);
                doneButton = null;
            }
            removeActionButtons();
            if (topBar != null) {
                overlayFrame.removeView(topBar);
                topBar = null;
            }

            // removeFilterPanel reads controlsLayer, filterButton and filterLabel, so it runs
            // while those are still set.
            removeFilterPanel();
            // The adapter is detached from the strip, but the adapter object and its items survive
            // the switch.
            if (pageList != null) {
                pageAdapter.selectionListener = null;
                pageList.setAdapter(null);
                rootLayout.removeView(pageList);
                pageList = null;
            }
            if (orderList != null) {
                orderList.setAdapter(null);
                overlayFrame.removeView(orderList);
                orderList = null;
            }
            // The badge belongs to this layout, so it is cleared with it and updateSeriesCount
            // stops updating it.
            if (seriesFinishLayout != null) {
                rootLayout.removeView(seriesFinishLayout);
                seriesFinishLayout = null;
                pageCountBadge = null;
            }

            removeActionButtons();
            if (autoShotButton != null) {
                autoShotButton.setOnClickListener(null);
                rootLayout.removeView(autoShotButton);
                autoShotButton = null;
            }
            if (lightButton != null) {
                lightButton.setOnClickListener(null);
                rootLayout.removeView(lightButton);
                lightButton = null;
            }
            if (hintTextView != null) {
                ((FrameLayout) hintTextView.getParent()).removeView(hintTextView);
                hintTextView = null;
            }
            if (statusTextView != null) {
                overlayFrame.removeView(statusTextView);
                statusTextView = null;
            }
            if (contourOverlay != null) {
                contourOverlay.setOnClickListener(null);
                rootLayout.removeView(contourOverlay);
                contourOverlay = null;
            }
            if (contourView != null) {
                contourView.setImageBitmap(null);
                previewFrame.removeView(contourView);
                contourView = null;
            }
            // contourImage sits inside resultFrame, which sits inside previewFrame; both are
            // removed here before previewFrame goes below.
            if (contourImage != null) {
                resultFrame.removeView(contourImage);
                contourImage = null;
                previewFrame.removeView(resultFrame);
                resultFrame = null;
            }
            if (moreButton != null) {
                moreButton.setOnClickListener(null);
                ((FrameLayout) moreButton.getParent()).removeView(moreButton);
                moreButton = null;
            }
            if (snapshotView != null) {
                seriesOverlay.removeView(snapshotView);
                snapshotView = null;
            }
            if (overlayFrame != null) {
                rootLayout.removeView(overlayFrame);
                overlayFrame = null;
            }
            if (previewFrame != null) {
                rootLayout.removeView(previewFrame);
                previewFrame = null;
            }

            // Each action button sits in a layout wrapped by a frame in actionsContainer, so the
            // wrapper frame is removed. This must happen before actionsContainer is cleared.
            if (cropButton != null) {
                cropButton.setOnClickListener(null);
                cropButton = null;
                actionsContainer.removeView((View) cropLayout.getParent());
                cropLayout = null;
            }
            if (filterButton != null) {
                filterLabel = null;
                filterButton.setOnClickListener(null);
                filterButton = null;
                actionsContainer.removeView((View) filterLayout.getParent());
                filterLayout = null;
            }
            if (rotateLayout != null) {
                rotateButton.setOnClickListener(null);
                rotateButton = null;
                actionsContainer.removeView((View) rotateLayout.getParent());
                rotateLayout = null;
            }
            // The actions bar is a child of controlsLayer, which is removed from the root next.
            if (actionsContainer != null) {
                actionsContainer.removeAllViews();
                controlsLayer.removeView(actionsContainer);
                actionsContainer = null;
            }

            if (controlsLayer != null) {
                rootLayout.removeView(controlsLayer);
                controlsLayer = null;
            }
            if (seriesOverlay != null) {
                rootLayout.removeView(seriesOverlay);
                seriesOverlay = null;
            }
            if (cameraPreview != null) {
                rootLayout.removeView(cameraPreview);
                cameraPreview = null;
            }

            // Anything not covered above is dropped, so every mode starts from an empty root.
            rootLayout.removeAllViews();
            // The new mode is stored before building, because helpers such as
            // addCloseButtonOrDelete, addDoneButton, addTopBar and getStatusParams branch on it.
            mode = newMode;

            // Camera mode keeps the screen on. Views are added back to front: the preview first,
            // then the contour overlay, the page strip and the buttons above it.
            if (mode == 1) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (cameraPreview == null) {
                    cameraPreview = new CameraPreview(cameraController, cameraController.activity);
                    cameraPreview.addOnLayoutChangeListener(new OverlayLayoutListener(this));
                    rootLayout.addView(cameraPreview);
                }
                if (contourOverlay == null) {
                    contourOverlay = new ContourOverlayView(this);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    contourOverlay.setOnClickListener(new CaptureClickListener(1, this));
                    rootLayout.addView(contourOverlay, params);
                }
                // The page strip, the finish button and its count badge appear only for a series,
                // and not while a single page is being reshot.
                if (captureSeries && !reshooting) {
                    setupPageList();
                    if (seriesOverlay == null) {
                        seriesOverlay = new RelativeLayout(this);
                        seriesOverlay.setBackgroundColor(0);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
                        rootLayout.addView(seriesOverlay, params);
                    }
                    if (seriesFinishLayout == null) {
                        seriesFinishLayout = new FrameLayout(this);
                        {
                            ImageButton button = new ImageButton(this);
                            button.setBackgroundColor(0);
                            button.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.recogn_finish_serie));
                            button.setOnClickListener(new CaptureClickListener(16, this));
                            button.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            button.setPadding(0, 0, 0, 0);
                            // The finish button is 46 dp inside a 64 dp frame, which leaves room
                            // for the badge in the top-right corner.
                            int size = Math.round(46 * getResources().getDisplayMetrics().density);
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
                            params.gravity = Gravity.CENTER;
                            seriesFinishLayout.addView(button, params);
                        }
                        {
                            pageCountBadge = new TextView(this);
                            int paddingH = Math.round(5 * getResources().getDisplayMetrics().density);
                            int paddingV = Math.round(2 * getResources().getDisplayMetrics().density);
                            pageCountBadge.setPadding(paddingH, paddingV, paddingH, paddingV);
                            pageCountBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                            pageCountBadge.setTextColor(0xFF000000);
                            pageCountBadge.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                            pageCountBadge.setFocusable(false);
                            pageCountBadge.setFocusableInTouchMode(false);
                            GradientDrawable shape = new GradientDrawable();
                            shape.setColor(0xFFFFFFFF);
                            shape.setShape(GradientDrawable.OVAL);
                            pageCountBadge.setBackground(shape);
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                            params.gravity = Gravity.TOP | Gravity.RIGHT;
                            params.rightMargin = params.topMargin =
                                    Math.round(5 * getResources().getDisplayMetrics().density);
                            seriesFinishLayout.addView(pageCountBadge, params);
                        }
                        // The badge count is set at once, and the layout turns with the rest of
                        // the controls.
                        rootLayout.addView(seriesFinishLayout, getSeriesFinishParams());
                        updateSeriesCount(pageAdapter.items.size());
                        seriesFinishLayout.setRotation(normalizeAngle(displayDegrees - 90 * displayRotation));
                    }
                }
                if (backButton == null) {
                    backButton = new ImageButton(this);
                    backButton.setBackground(ContextCompat.getDrawable(this, R.drawable.recogn_btn_back));
                    backButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.photo_capture));
                    backButton.setOnClickListener(new CaptureClickListener(0, this));
                    int pad = Math.round(3 * getResources().getDisplayMetrics().density);
                    backButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    backButton.setPadding(pad, pad, pad, pad);
                    rootLayout.addView(backButton, getCaptureButtonParams());
                    backButton.setRotation(normalizeAngle(displayDegrees - 90 * displayRotation));
                }
                // The auto-shot button exists only when the launcher allows auto capture; its
                // icon, yellow tint and selected state follow the saved toggle.
                if (autoShotButton == null && allowAutoCapture){
                    autoShotButton = new ImageButton(this);
                    autoShotButton.setBackgroundResource(R.drawable.recogn_btn_back);
                    autoShotButton.setImageDrawable(ContextCompat.getDrawable(this, autoCapture
                            ? R.drawable.recogn_autoshot_on_btn
                            : R.drawable.recogn_autoshot_off_btn));
                    autoShotButton.setColorFilter(autoCapture ? 0xFFFFE959 : 0xFFFFFFFF);
                    autoShotButton.setSelected(autoCapture);
                    autoShotButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    rootLayout.addView(autoShotButton, getAutoShotParams());
                    autoShotButton.setOnClickListener(new CaptureClickListener(8, this));
                    autoShotButton.setRotation(normalizeAngle(displayDegrees - 90 * displayRotation));
                }
                // On the first start the camera is opened by onResume
                if (!firstStart) {
                    // Every later entry into camera mode opens the camera here and adds the light
                    // button only if the device has a flash.
                    cameraController.openCamera(displayRotation, cameraPreview);
                    if (cameraController.hasFlash()) {
                        addLightButton();
                        cameraController.setFlash(lightOn);
                    }
                }

                // The overlay is added after the camera views, so its close button, hint and
                // status text draw on top of them.
                addOverlayFrame();
                addCloseButtonOrDelete(overlayFrame);
                addHintText(overlayFrame);
                // The status line shows the launcher's message with a shadow only when that
                // message is non-empty; onResultPreviewRecognition removes it five seconds after
                // start.
                if (statusTextView == null) {
                    statusTextView = new TextView(this);
                    statusTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    statusTextView.setTextColor(0xFFFDFDFD);
                    statusTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                    final String status = statusMessage;
                    if (statusTextView != null) {
                        statusTextView.setText(status);
                        if (status != null && !status.isEmpty()) {
                            float offset = Math.round(1 * getResources().getDisplayMetrics().density);
                            statusTextView.setShadowLayer(3.0f * getResources().getDisplayMetrics().density, offset, offset, 0xFF000000);
                        } else {
                            statusTextView.setShadowLayer(0, 0, 0, 0);
                        }
                    }
                    overlayFrame.addView(statusTextView, getFilterHintParams());
                }
                addSubtitleView();
            }
            else if (mode == 2) {
                // Stays false until onResultExtractDocument reports a new document image for this
                // visit to edit mode.
                resultReady = false;
                addPreviewFrame();
                // The image view leaves 48 dp at the top for the bar; updateContourMargins later
                // also reserves room for the actions bar.
                if (contourView == null) {
                    contourView = new ContourImageView(this);
                    contourView.setBackgroundColor(0xFF000000);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
                    params.topMargin = Math.round(48 * getResources().getDisplayMetrics().density);
                    previewFrame.addView(contourView, params);
                    loadPageImage();
                }
                // The quality hint appears only when the shot result set showHint.
                if (currentPage.showHint) addHintText(previewFrame);
                if (controlsLayer == null) {
                    controlsLayer = new FrameLayout(this);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
                    rootLayout.addView(controlsLayer, params);
                }
                // The bar stands vertically when displayRotation is odd and horizontally
                // otherwise; its padding runs along that same axis.
                if (actionsContainer == null) {
                    FrameLayout.LayoutParams params = getActionsParams();
                    int innerMargins = Math.round(10 * getResources().getDisplayMetrics().density);
                    actionsContainer = new LinearLayout(this);
                    boolean vertical = (displayRotation & 1) != 0;
                    actionsContainer.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                    if (vertical) actionsContainer.setPadding(0, innerMargins, 0, innerMargins);
                    else actionsContainer.setPadding(innerMargins, 0, innerMargins, 0);

                    GradientDrawable shape = new GradientDrawable();
                    shape.setShape(GradientDrawable.RECTANGLE);
                    shape.setColor(0xFF000000);
                    shape.setStroke(1, 0xFF36363B);
                    actionsContainer.setBackground(shape);
                    controlsLayer.addView(actionsContainer, params);
                }
                // Cropping is offered only when the raw photo was written to disk, since crop mode
                // loads that file.
                if (currentPage.photoSaved && cropButton == null) {
                    cropLayout = new LinearLayout(this);
                    cropLayout.setOrientation(LinearLayout.VERTICAL);
                    cropLayout.setClipChildren(false);
                    cropLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    cropButton = new ImageButton(this);
                    cropButton.setBackgroundColor(0);
                    cropButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.recogn_crop));
                    cropButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    cropButton.setOnClickListener(new CaptureClickListener(14, this));
                    int size = Math.round(48 * getResources().getDisplayMetrics().density);
                    cropLayout.addView(cropButton, new LinearLayout.LayoutParams(size, size));

                    TextView textView = new TextView(this);
                    textView.setTextColor(0xFFFFFFFF);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    textView.setText(cropBtnText);
                    cropLayout.addView(textView, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

                    FrameLayout frame = new FrameLayout(this);
                    int width = Math.round(68 * getResources().getDisplayMetrics().density);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    frame.addView(cropLayout, params);

                    // Each button frame gets an equal share of the bar through weight 1: the full
                    // height in a vertical bar, the full width in a horizontal one.
                    if (actionsContainer.getOrientation() == LinearLayout.VERTICAL) {
                        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
                        linearParams.weight = 1;
                        linearParams.gravity = Gravity.CENTER;
                        actionsContainer.addView(frame, linearParams);
                    }
                    else {
                        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                        linearParams.weight = 1;
                        linearParams.gravity = Gravity.CENTER;
                        actionsContainer.addView(frame, linearParams);
                    }
                    cropLayout.setRotation(normalizeAngle(displayDegrees - 90 * displayRotation));
                }

                // Filter and rotate act on an extracted document, so they appear only once the
                // document is captured.
                if (currentPage.mDocIsCaptured) {
                    if (postprocessingFilters.length > 1) addFilterButton();
                    addRotateButton();
                }
                addOverlayFrame();
                addTopBar();
                showTitle(editText);
                addSubtitleView();

                // Runs last, after actionsContainer exists, so the image margins account for it.
                updateContourMargins();
            }
            else if (mode == 3) {
                // The page list reuses the edit layout's image view and adds the page strip, which
                // also appends the placeholder page.
                addPreviewFrame();
                if (contourView == null) {
                    contourView = new ContourImageView(this);
                    contourView.setBackgroundColor(0xFF000000);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
                    params.topMargin = Math.round(48 * getResources().getDisplayMetrics().density);
                    previewFrame.addView(contourView, params);
                    loadPageImage();
                }
                setupPageList();
                addOverlayFrame();
                if (completeView == null) {
                    completeView = LayoutInflater.from(this).inflate(R.layout.recogn_btn_complete, null);
                    // The text of the complete button is shown only in the 0 and 180 degree
                    // layouts, matching the full-width bar built by getCompleteParams.
                    boolean rotatedByHalfAngle = displayDegrees == 0 || displayDegrees == 180;
                    TextView text = (TextView) completeView.findViewById(R.id.btnCompleteText);
                    text.setText(completeText);
                    text.setVisibility(rotatedByHalfAngle ? View.VISIBLE : View.GONE);
                    completeView.findViewById(R.id.btnComplete).setOnClickListener(new CaptureClickListener(15, this));

                    overlayFrame.addView(completeView, getCompleteParams());
                }
                addTopBar();
                addHintText(overlayFrame);
                // The number is 1-based and the total leaves out the placeholder: with three real
                // pages and the placeholder last, the second page gives the numbers 2 and 3.
                showTitle(String.format(imageOfText, pageAdapter.items.indexOf(currentPage) + 1, pageAdapter.items.size() - 1));
                addSubtitleView();

                updateContourMargins();
            }
            else if (mode == 4) {
                // The crop view leaves 48 dp at the bottom for the cancel and done buttons. It is
                // rotated by the page's quarter turns: orientation 1 and rotation 2 give ((1 + 2)
                // % 4) * 90 = 270 degrees.
                addPreviewFrame();
                if (contourImage ==  null) {
                    resultFrame = new RotatedFrameLayout(this);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
                    params.gravity = Gravity.CENTER;
                    params.bottomMargin = Math.round(48 * getResources().getDisplayMetrics().density);
                    resultFrame.angle = (currentPage.orientation + currentPage.rotation) % 4 * 90;
                    resultFrame.requestLayout();
                    previewFrame.addView(resultFrame, params);

                    contourImage = new ContourImageView(this);
                    contourImage.setBackgroundColor(0xFF000000);
                    FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
                    resultFrame.addView(contourImage, params2);

                    // The Uri is built once and cached on the page for later visits.
                    if (currentPage.photoUri == null) currentPage.photoUri = Uri.parse(currentPage.getPhotoPath());
                    contourImage.setImageURI(currentPage.photoUri);

                    // A page without a contour but with a saved photo asks the native side for
                    // one, sized to the decoded bitmap. The cast expects setImageURI to have
                    // produced a bitmap drawable. Without either, no contour is set.
                    if (currentPage.contour != null) contourImage.setContour(currentPage.contour);
                    else if (currentPage.photoSaved) {
                        Bitmap bitmap = ((BitmapDrawable) contourImage.getDrawable()).getBitmap();
                        float[] contour = getContourForPhoto(nativeHandle, bitmap.getWidth(), bitmap.getHeight());
                        contourImage.setContour(contour);
                    }
                }
                addOverlayFrame();
                addCloseButtonOrDelete(overlayFrame);
                addDoneButton(overlayFrame);
                addSubtitleView();
            }
            else if (mode == 5) {
                // The reorder list shows the same page list through a second adapter, with a touch
                // helper for dragging. onConfirmClick reads the new order back from it.
                addOverlayFrame();
                if (orderList == null) {
                    orderList = new RecyclerView(this);
                    orderList.setHasFixedSize(true);
                    orderList.setLayoutManager(new LinearLayoutManager(this));
                    orderList.setItemAnimator(new DefaultItemAnimator());

                    ReorderAdapter adapter = new ReorderAdapter(this, pageAdapter.items);
                    orderList.setAdapter(adapter);
                    SwipeClearHelper callback = new SwipeClearHelper();
                    ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
                    touchHelper.attachToRecyclerView(orderList);
                    adapter.touchHelper = touchHelper;

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
                    params.topMargin = Math.round(48 * getResources().getDisplayMetrics().density);
                    overlayFrame.addView(orderList, params);
                    adapter.notifyDataSetChanged();
                    orderList.scrollToPosition(0);
                }
                addTopBar();
                showTitle(changeOrderText);
                addSubtitleView();
            }
        }
    }

    /**
     * Does nothing if the overlay already exists. It does not take focus or clicks itself, and it
     * turns by the same angle as the other rotated controls.
     */
    public final void addOverlayFrame() {
        if (overlayFrame == null) {
            overlayFrame = new RotatedFrameLayout(this);
            overlayFrame.setFocusable(false);
            overlayFrame.setFocusableInTouchMode(false);
            overlayFrame.setClickable(false);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            rootLayout.addView(overlayFrame, params);
            overlayFrame.angle = normalizeAngle(displayDegrees - 90 * displayRotation);
            overlayFrame.requestLayout();
        }
    }

    /**
     * Same pattern as addOverlayFrame, for the frame that holds the page image in the edit, list
     * and crop modes.
     */
    public final void addPreviewFrame() {
        if (previewFrame == null) {
            previewFrame = new RotatedFrameLayout(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            rootLayout.addView(previewFrame, params);
            previewFrame.angle = normalizeAngle(displayDegrees - 90 * displayRotation);
            previewFrame.requestLayout();
        }
    }

    /**
     * The bar sits at the top of the overlay and is 48 dp high. Several layouts reserve a 48 dp
     * margin for it.
     */
    public final void addTopBar() {
        // Requires overlayFrame to exist; every mode that calls this adds the overlay first. The
        // close button always goes here; edit and reorder modes add done, and the list adds the
        // more button.
        if (topBar == null) {
            topBar = new FrameLayout(this);
            topBar.setBackgroundColor(0xFF000000);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, Math.round(48 * getResources().getDisplayMetrics().density));
            params.gravity = Gravity.LEFT | Gravity.TOP;
            overlayFrame.addView(topBar, params);
            addCloseButtonOrDelete(topBar);
            if (mode == 2 || mode == 5) addDoneButton(topBar);
            else if (mode == 3 && moreButton == null) {
                moreButton = new ImageButton(this);
                moreButton.setBackgroundColor(0);
                moreButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.recogn_btn_more));
                moreButton.setOnClickListener(new CaptureClickListener(11, this));

                int width = Math.round(48 * getResources().getDisplayMetrics().density);
                FrameLayout.LayoutParams moreParams = new FrameLayout.LayoutParams(width, WRAP_CONTENT);
                int margin = Math.round(10 * getResources().getDisplayMetrics().density);
                moreParams.setMargins(margin, 0, margin, 0);
                moreParams.gravity = Gravity.TOP | Gravity.RIGHT;
                topBar.addView(moreButton, moreParams);
            }
        }
    }

    /**
     * The text button is used in crop mode, where it reads cancel at the bottom left, and for a
     * single-shot low-quality page in edit mode, where it reads reshoot. Otherwise an icon button
     * shows delete in single-shot edit mode, return in the list and close elsewhere.
     */
    public final void addCloseButtonOrDelete(FrameLayout parent) {
        if (mode == 4 || mode == 2 && currentPage.lowQuality && !captureSeries) {
            if (cancelButton == null) {
                cancelButton = new Button(this);
                cancelButton.setGravity(Gravity.CENTER);
                cancelButton.setBackgroundColor(0);
                cancelButton.setTextColor(0xFFFFC573);
                cancelButton.setTransformationMethod(null);
                cancelButton.setText(mode == 4 ? cancelText : reshootText);
                cancelButton.setOnClickListener(new CaptureClickListener(18, this));

                int height = Math.round(48 * getResources().getDisplayMetrics().density);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(WRAP_CONTENT, height);
                int margin = Math.round(10 * getResources().getDisplayMetrics().density);
                params.setMargins(margin, 0, margin, 0);
                params.gravity = mode == 4 ? Gravity.BOTTOM | Gravity.LEFT : Gravity.TOP | Gravity.LEFT;
                parent.addView(cancelButton, params);
            }
        } else {
            if (closeButton == null) {
                closeButton = new ImageButton(this);
                closeButton.setBackgroundColor(0);
                closeButton.setImageDrawable(ContextCompat.getDrawable(this,
                        !captureSeries && mode == 2 ? R.drawable.recogn_delete :
                                mode == 3 ? R.drawable.recogn_return : R.drawable.recogn_close));
                closeButton.setOnClickListener(new CaptureClickListener(17, this));

                int size = Math.round(48 * getResources().getDisplayMetrics().density);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
                int margin = Math.round(10 * getResources().getDisplayMetrics().density);
                params.setMargins(margin, 0, margin, 0);
                // Inside the 48 dp top bar of edit mode the icon is centred vertically; in other
                // parents it sits at the top left.
                params.gravity = mode == 2 ? Gravity.LEFT | Gravity.CENTER_VERTICAL : Gravity.LEFT | Gravity.TOP;
                parent.addView(closeButton, params);
            }
        }
    }

    /**
     * Labelled save when editing a low-quality page and done otherwise. It sits at the bottom
     * right in crop mode and at the right of the bar elsewhere.
     */
    public final void addDoneButton(FrameLayout parent) {
        if (doneButton == null) {
            doneButton = new Button(this);
            doneButton.setGravity(Gravity.CENTER);
            doneButton.setBackgroundColor(0);
            doneButton.setTextColor(0xFFFFFFFF);
            doneButton.setTransformationMethod(null);
            doneButton.setText(mode == 2 && currentPage.lowQuality ? saveText : doneText);
            doneButton.setOnClickListener(new CaptureClickListener(9, this));

            int height = Math.round(48 * getResources().getDisplayMetrics().density);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(WRAP_CONTENT, height);
            int margin = Math.round(10 * getResources().getDisplayMetrics().density);
            params.setMargins(margin, 0, margin, 0);
            if (mode == 4) params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            else params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            parent.addView(doneButton, params);
        }
    }

    /**
     * Created once per camera mode; the yellow tint and selected state mirror lightOn, and
     * onLightToggle updates them.
     */
    public final void addLightButton() {
        if (lightButton == null) {
            lightButton = new ImageButton(this);
            lightButton.setBackgroundResource(R.drawable.recogn_btn_back);
            lightButton.setImageDrawable(ContextCompat.getDrawable(this, lightOn ? R.drawable.recogn_light_on_btn : R.drawable.recogn_light_off_btn));
            lightButton.setColorFilter(lightOn ? 0xFFFFE959 : 0xFFFFFFFF);
            lightButton.setSelected(lightOn);
            lightButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            rootLayout.addView(lightButton, getLightParams());
            lightButton.setOnClickListener(new CaptureClickListener(13, this));
            lightButton.setRotation(normalizeAngle(displayDegrees - 90 * displayRotation));
        }
    }

    /**
     * Requires actionsContainer to exist. The wrapper frame takes a weighted share of the bar, and
     * only the inner layout is rotated, so the icon and label turn while the slot stays in place.
     */
    public final void addFilterButton() {
        if (filterButton == null) {
            filterLayout = new LinearLayout(this);
            filterLayout.setOrientation(LinearLayout.VERTICAL);
            filterLayout.setClipChildren(false);
            filterLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            filterButton = new ImageButton(this);
            filterButton.setBackgroundColor(0);
            filterButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.doc_filter));
            filterButton.setColorFilter(0xFFFFFFFF);
            filterButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            filterButton.setOnClickListener(new CaptureClickListener(10, this));
            int size = Math.round(48 * getResources().getDisplayMetrics().density);
            filterLayout.addView(filterButton, new LinearLayout.LayoutParams(size, size));

            filterLabel = new TextView(this);
            filterLabel.setTextColor(0xFFFFFFFF);
            filterLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            filterLabel.setText(filtersBtnText);
            filterLayout.addView(filterLabel, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

            FrameLayout frame = new FrameLayout(this);
            int width = Math.round(68 * getResources().getDisplayMetrics().density);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            frame.addView(filterLayout, params);

            if (actionsContainer.getOrientation() == LinearLayout.VERTICAL) {
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
                linearParams.weight = 1;
                linearParams.gravity = Gravity.CENTER;
                actionsContainer.addView(frame, linearParams);
            }
            else {
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                linearParams.weight = 1;
                linearParams.gravity = Gravity.CENTER;
                actionsContainer.addView(frame, linearParams);
            }

            filterLayout.setRotation(normalizeAngle(displayDegrees - 90 * displayRotation));
        }
    }

    /**
     * The icon is taken from ROTATE_ICONS by the page's current rotation, and onRotateClick swaps
     * it on each step.
     */
    public final void addRotateButton() {
        if (rotateLayout == null) {
            rotateLayout = new LinearLayout(this);
            rotateLayout.setOrientation(LinearLayout.VERTICAL);
            rotateLayout.setClipChildren(false);
            rotateLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            rotateButton = new ImageButton(this);
            rotateButton.setBackgroundColor(0);
            rotateButton.setImageDrawable(ContextCompat.getDrawable(this, ROTATE_ICONS[currentPage.rotation]));
            rotateButton.setScaleType(ImageView.ScaleType.CENTER);
            rotateButton.setOnClickListener(new CaptureClickListener(12, this));
            int size = Math.round(48 * getResources().getDisplayMetrics().density);
            rotateLayout.addView(rotateButton, new LinearLayout.LayoutParams(size, size));

            TextView textView = new TextView(this);
            textView.setTextColor(0xFFFFFFFF);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView.setText(rotateBtnText);
            rotateLayout.addView(textView, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

            FrameLayout frame = new FrameLayout(this);
            int width = Math.round(68 * getResources().getDisplayMetrics().density);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            frame.addView(rotateLayout, params);

            if (actionsContainer.getOrientation() == LinearLayout.VERTICAL) {
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
                linearParams.weight = 1;
                linearParams.gravity = Gravity.CENTER;
                actionsContainer.addView(frame, linearParams);
            }
            else {
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                linearParams.weight = 1;
                linearParams.gravity = Gravity.CENTER;
                actionsContainer.addView(frame, linearParams);
            }

            rotateLayout.setRotation(normalizeAngle(displayDegrees - 90 * displayRotation));
        }
    }

    /**
     * The text is white over the camera and yellow over a page. A saved hint is shown only for a
     * page whose shot result set showHint.
     */
    public final void addHintText(FrameLayout parent) {
        if (hintTextView == null) {
            hintTextView = new TextView(this);
            hintTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            hintTextView.setTextColor(mode == 1 ? 0xFFFFFFFF : 0xFFFFFF00);
            hintTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            if (currentPage != null && currentPage.showHint) setHintText(currentPage.resultText);

            parent.addView(hintTextView, getStatusParams());
        }
    }

    /**
     * Fills the overlay centred and immediately shows the last non-empty status kept in
     * statusText.
     */
    public final void addSubtitleView() {
        if (subtitleTextView == null) {
            subtitleTextView = new TextView(this);
            subtitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            subtitleTextView.setTextColor(0xFFFFFFFF);
            subtitleTextView.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
            overlayFrame.addView(subtitleTextView, params);

            updateStatusText(statusText);
        }
    }

    /**
     * The badge is hidden at zero pages. Clearing the animation and resetting the rotation happen
     * only when the visibility actually changes; seriesFinishLayout is set and cleared together
     * with the badge.
     */
    public final void updateSeriesCount(int count) {
        if (pageCountBadge != null) {
            pageCountBadge.setText(Integer.toString(count));
            final int visibility = count > 0 ? View.VISIBLE : View.GONE;
            if (visibility != seriesFinishLayout.getVisibility()) {
                seriesFinishLayout.clearAnimation();
                seriesFinishLayout.setRotation(normalizeAngle(displayDegrees - 90 * displayRotation));
                seriesFinishLayout.setVisibility(visibility);
            }
        }
    }

    /**
     * A null or empty status keeps the previous text, so passing "" after "Hold still" leaves
     * "Hold still" on screen. The shadow is dropped only when no text has ever been set.
     */
    public final void updateStatusText(String status) {
        if (status != null && !status.isEmpty()) statusText = status;
        if (subtitleTextView != null) {
            subtitleTextView.setText(statusText);
            if (statusText == null || statusText.isEmpty()) subtitleTextView.setShadowLayer(0, 0, 0, 0);
            else {
                float r = Math.round(1 * getResources().getDisplayMetrics().density);
                subtitleTextView.setShadowLayer(3.0f * getResources().getDisplayMetrics().density, r, r, 0xFF000000);
            }
        }
    }

    /**
     * A null or empty text clears the view and its shadow, which is how the shutter and auto
     * capture hide the hint.
     */
    public final void setHintText(String text) {
        if (hintTextView != null) {
            hintTextView.setText(text);
            if (text == null || text.isEmpty()) hintTextView.setShadowLayer(0, 0, 0, 0);
            else {
                float pad = Math.round(1 * getResources().getDisplayMetrics().density);
                hintTextView.setShadowLayer(4.0f * getResources().getDisplayMetrics().density, pad, pad, 0xFF000000);
            }
        }
    }

    /**
     * Each button looks up its own parent, because it may sit in topBar or in overlayFrame
     * depending on the mode that added it.
     */
    public final void removeActionButtons() {
        if (cancelButton != null) {
            cancelButton.setOnClickListener(null);
            ((FrameLayout) cancelButton.getParent()).removeView(cancelButton);
            cancelButton = null;
        }
        if (closeButton != null) {
            closeButton.setOnClickListener(null);
            ((FrameLayout) closeButton.getParent()).removeView(closeButton);
            closeButton = null;
        }
    }

    /**
     * Any fade still running is cancelled before the view is removed, so no animation keeps
     * running on a detached view.
     */
    public final void removeTransientMessage() {
        if (toastView != null) {
            if (toastView.getAnimation() != null) {
                toastView.getAnimation().cancel();
                toastView.clearAnimation();
            }
            overlayFrame.removeView(toastView);
            toastView = null;
        }
    }

    /**
     * Puts the filter button and label back to white after the yellow set when the panel opened;
     * filterButton and filterLabel must still be set while the panel exists.
     */
    public final void removeFilterPanel() {
        if (filterPanel != null) {
            filterViews.clear();
            selectedFilterButton = null;
            filterPanel.removeAllViews();
            controlsLayer.removeView(filterPanel);
            filterPanel = null;
            filterButton.setColorFilter(0xFFFFFFFF);
            filterLabel.setTextColor(0xFFFFFFFF);
        }
    }

    public final void removeMenuOverlay() {
        if (menuOverlay != null) {
            menuOverlay.setOnClickListener(null);
            overlayFrame.removeView(menuOverlay);
            menuOverlay = null;
        }
    }

    /**
     * Replaces any message already shown. The new message fades in over the system's short
     * animation time, and ThumbAnimationTask with code 1 is posted on the root view after
     * durationMillis.
     */
    public final void showTransientMessage(int bgColor, String text, long durationMillis) {
        removeTransientMessage();

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        toastView = inflater.inflate(R.layout.transient_notification, null);
        TextView toastTextView = (TextView) toastView.findViewById(R.id.toast_message);
        toastTextView.setText(text);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        params.leftMargin = params.rightMargin = Math.round(20 * getResources().getDisplayMetrics().density);
        params.bottomMargin = Math.round(100 * getResources().getDisplayMetrics().density);

        overlayFrame.addView(toastView, params);
        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(bgColor);
        bg.setCornerRadius(Math.round(12 * getResources().getDisplayMetrics().density));
        toastView.setBackground(bg);
        toastView.setAlpha(0.0f);
        toastView.setVisibility(View.VISIBLE);
        toastView.animate().alpha(1.0f).setDuration(animDuration).setListener(null);
        rootLayout.postDelayed(new ThumbAnimationTask(this, 1), durationMillis);
    }

    /**
     * Requires pageList. In camera mode a 60 dp padding is left at one end of the strip, chosen by
     * rotation and degrees; other modes use none. The fading edges run along the scroll axis.
     */
    public final void applyPreviewPadding() {
        int padding = mode == 1 ? Math.round(60 * getResources().getDisplayMetrics().density) : 0;
        switch (displayRotation) {
            case 1: if (displayDegrees != 180) pageList.setPadding(0, padding, 0, 0);
                    else pageList.setPadding(0, 0, 0, padding);
                    pageList.setVerticalFadingEdgeEnabled(true); break;
            case 2: if (displayDegrees != 0) pageList.setPadding(0, 0, padding, 0);
                    else pageList.setPadding(padding, 0, 0, 0);
                    pageList.setHorizontalFadingEdgeEnabled(true); break;
            case 3: if (displayDegrees != 180) pageList.setPadding(0, 0, 0, padding);
                    else pageList.setPadding(0, padding, 0, 0);
                    pageList.setVerticalFadingEdgeEnabled(true); break;
            default: if (displayDegrees != 180) pageList.setPadding(0, 0, padding, 0);
                    else pageList.setPadding(padding, 0, 0, 0);
                    pageList.setHorizontalFadingEdgeEnabled(true); break;
        }
        pageList.setFadingEdgeLength(Math.round(30 * getResources().getDisplayMetrics().density));
    }

    /**
     * Shows the extracted document when the page is captured, otherwise the raw photo when it was
     * saved; with neither, the view stays empty after being cleared. The Uris are cached on the
     * page.
     */
    public final void loadPageImage() {
        final ContourImageView targetView = contourView;
        if (targetView != null) {
            targetView.setImageBitmap(null);
            {
                if (currentPage.mDocIsCaptured) {
                    if (currentPage.docUri == null) currentPage.docUri = Uri.parse(currentPage.getDocPath());
                    targetView.setImageURI(currentPage.docUri);
                }
                else if (currentPage.photoSaved) {
                    if (currentPage.photoUri == null) currentPage.photoUri = Uri.parse(currentPage.getPhotoPath());
                    targetView.setImageURI(currentPage.photoUri);
                }
            }
        }
    }

    /**
     * The scanning result is decoded scaled to the small and medium thumbnail sizes and written to
     * imagePath. runOnUiThread runs the refresh at once on the UI thread and posts it from any
     * other thread.
     */
    public final void removeMatchingPage(int position, String imagePath, String processingImagePath) {
        // The row is refreshed only when the small thumbnail was written from the scanning result.
        // On failure the list is left as it was.
        if (BitmapFileUtils.saveBitmap(imagePath, BitmapFileUtils.loadScaledBitmap(GalleryAdapter.thumbSizeSmall, GalleryAdapter.thumbSizeMedium, processingImagePath))) {
            runOnUiThread(new PageRefreshTask(this, position));
        }
    }

    /**
     * In edit mode 68 dp is kept clear for the actions bar, and in list mode 128 dp for the strip,
     * on the side set by displayDegrees: 90 uses the right, 270 the left, anything else the
     * bottom. With neither bar present, the margins are left alone.
     */
    public final void updateContourMargins() {
        if (contourView != null) {
            if (actionsContainer != null) {
                final int margin = Math.round(68 * getResources().getDisplayMetrics().density);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
                params.topMargin = Math.round(48 * getResources().getDisplayMetrics().density);
                switch (displayDegrees) {
                    case 90:
                        params.rightMargin += margin;
                        break;
                    case 270:
                        params.leftMargin += margin;
                        break;
                    default: params.bottomMargin += margin;
                }
                contourView.setLayoutParams(params);
            }
            else if (pageList != null && mode == 3) {
                final int margin = Math.round(128 * getResources().getDisplayMetrics().density);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
                params.topMargin = Math.round(48 * getResources().getDisplayMetrics().density);
                switch (displayDegrees) {
                    case 90:
                        params.rightMargin += margin;
                        break;
                    case 270:
                        params.leftMargin += margin;
                        break;
                    default: params.bottomMargin += margin;
                }
                contourView.setLayoutParams(params);
            }
        }
    }

    /**
     * The view's static rotation is reset and a 300 ms animation turns it about its centre. The 0
     * and 270 pair is rewritten as 360 so it turns a quarter turn instead of three: 0 to 270 runs
     * from 360 to 270.
     */
    public static void animateRotation(final View view, int prevAngle, int newAngle) {
        if (view != null) {
            view.setRotation(0);
            final float pivotX = view.getWidth() >> 1, pivotY = view.getHeight() >> 1;
            if (prevAngle == 0 && newAngle == 270) prevAngle = 360;
            else if (prevAngle == 270 && newAngle == 0) newAngle = 360;
            final Animation anim = new RotateAnimation(prevAngle, newAngle, pivotX, pivotY);
            anim.setDuration(300L);
            anim.setFillAfter(true);
            anim.setFillEnabled(true);
            view.startAnimation(anim);
        }
    }

    // Brings the angle into [0, 360), shifting it by 90 degrees unless the rotation is inverted
    public final int normalizeAngle(int angle) {
        // The layout angle displayDegrees - 90 * displayRotation lies between -270 and 270, so one
        // loop brings it into range. For example, 0 gives 450 and then 90; with inverted rotation,
        // -90 gives 270.
        if (invertRotation) {
            for (angle += 360; angle >= 360; angle -= 360) {}
        } else {
            for (angle += 360 + 90; angle >= 360; angle -= 360) {}
        }
        return angle;
    }

    /**
     * Builds the page strip once per mode. It scrolls vertically for odd rotations and
     * horizontally otherwise, and reverses its order in the listed rotation and degree pairs so
     * that the newest page stays nearest the controls.
     */
    public final void setupPageList() {
        if (pageList == null) {
            int orientation = (displayRotation & 1) != 0 ? 1 : 0;
            pageList = new RecyclerView(this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(orientation);
            layoutManager.setReverseLayout(displayRotation == 0 && displayDegrees == 180
                    || displayRotation == 1 && displayDegrees != 180
                    || displayRotation == 2 && displayDegrees == 0
                    || displayRotation == 3 && displayDegrees == 180);
            pageList.setLayoutManager(layoutManager);
            pageList.setHasFixedSize(true);
            pageList.setItemAnimator(null);
            pageList.setAdapter(pageAdapter);

            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.RECTANGLE);
            background.setColor(0xFF000000);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setColor(0xFF36363B);
            shape.setCornerRadius(Math.round(5 * getResources().getDisplayMetrics().density));
            Drawable[] layers = { background, shape };
            LayerDrawable layerDrawable = new LayerDrawable(layers);
            pageList.setBackground(layerDrawable);
            applyPreviewPadding();

            rootLayout.addView(pageList, getPageListParams());
            // The adapter may hold pages from earlier modes, so the whole list is refreshed.
            pageAdapter.notifyDataSetChanged();

            if (mode == 3) {
                // Append a placeholder page that is used to take a new shot
                Gallery$Item page = new Gallery$Item(0, pageAdapter.cacheDir, true, rotateIndex);
                reshootPage = page;
                // Counting placeholders keeps onDestroy's report and closeScanner's reset
                // consistent with the list.
                if (page.isPlaceholder) pageAdapter.placeholderCount++;
                pageAdapter.items.add(page);
                int last = pageAdapter.items.size() - 1;
                pageAdapter.notifyItemInserted(last);
                pageAdapter.notifyItemChanged(last);
                pageList.scrollToPosition(last);
                pageAdapter.selectionListener = new DatabaseOpenFactory(this);
                if (!pageAdapter.selectionEnabled) pageAdapter.selectionEnabled = true;
                // The page being shown is selected and scrolled to, which moves the view away from
                // the placeholder scrolled to just above.
                int position = pageAdapter.items.indexOf(currentPage);
                pageAdapter.selectItem(position);
                pageList.scrollToPosition(position);
            }
            else {
                // Outside the list, the strip scrolls to the current page or to the last item.
                // Selection is switched off and the highlighted item cleared, so no stale
                // selection remains.
                pageList.scrollToPosition(currentPage != null ? pageAdapter.items.indexOf(currentPage) : pageAdapter.items.size() - 1);
                if (pageAdapter.selectionEnabled) {
                    pageAdapter.selectionEnabled = false;
                    if (pageAdapter.selectedPosition != -1) {
                        pageAdapter.items.get(pageAdapter.selectedPosition).selected = false;
                        pageAdapter.notifyItemChanged(pageAdapter.selectedPosition);
                        pageAdapter.selectedPosition = -1;
                    }
                }
            }

            // Rows already laid out are turned now; the angle is stored on the adapter as well.
            int rotation = normalizeAngle(displayDegrees - 90 * displayRotation);
            for (int i = 0; i < pageList.getChildCount(); ++i) pageList.getChildAt(i).setRotation(rotation);
            pageAdapter.rotation = rotation;
        }
    }

    /**
     * The strip is 64 dp thick. Its offset from the edge is 5 dp in camera mode and 64 dp in the
     * list, and in some rotation and degree pairs 48 dp more is left at one end for the top bar.
     */
    public final FrameLayout.LayoutParams getPageListParams() {
        FrameLayout.LayoutParams params;
        final int position, margin, spacing;
        margin = Math.round(64 * getResources().getDisplayMetrics().density);
        if ((displayRotation & 1) != 0) { // Vertical strip
            params = new FrameLayout.LayoutParams(margin, MATCH_PARENT);
        } else { // Horizontal strip
            params = new FrameLayout.LayoutParams(MATCH_PARENT, margin);
        }
        int size = mode != 3 ? 5 : 64;
        position = Math.round(size * getResources().getDisplayMetrics().density);
        spacing = Math.round(48 * getResources().getDisplayMetrics().density);

        switch (displayRotation) {
            case 1: {
                switch (displayDegrees) {
                    case 90: params.gravity = Gravity.RIGHT | Gravity.TOP; params.rightMargin = position;
                        if (mode == 3) params.topMargin = spacing;
                        break;
                    case 180: params.gravity = Gravity.LEFT | Gravity.TOP; params.leftMargin = position; break;
                    case 270: params.gravity = Gravity.RIGHT | Gravity.TOP; params.rightMargin = position;
                        params.bottomMargin = spacing;
                        break;
                    default: params.gravity = Gravity.RIGHT | Gravity.TOP; params.rightMargin = position;
                }
                break;
            }
            case 2: {
                switch (displayDegrees) {
                    case 90: params.gravity = Gravity.LEFT | Gravity.BOTTOM; params.bottomMargin = position;
                        params.leftMargin = spacing;
                        break;
                    case 180: params.gravity = Gravity.LEFT | Gravity.BOTTOM; params.bottomMargin = position; break;
                    case 270: params.gravity = Gravity.LEFT | Gravity.BOTTOM; params.bottomMargin = position;
                        if (mode == 3) params.rightMargin = spacing;
                        break;
                    default: params.gravity = Gravity.LEFT | Gravity.TOP; params.topMargin = position;
                }
                break;
            }
            case 3: {
                switch (displayDegrees) {
                    case 90: params.gravity = Gravity.LEFT | Gravity.TOP; params.leftMargin = position;
                        if (mode == 3) params.bottomMargin = spacing;
                        break;
                    case 180: params.gravity = Gravity.RIGHT | Gravity.TOP; params.rightMargin = position; break;
                    case 270: params.gravity = Gravity.LEFT | Gravity.TOP; params.leftMargin = position;
                        params.topMargin = spacing;
                        break;
                    default: params.gravity = Gravity.LEFT | Gravity.TOP; params.leftMargin = position;
                }
                break;
            }
            default: {
                switch (displayDegrees) {
                    case 90: params.gravity = Gravity.LEFT | Gravity.BOTTOM; params.bottomMargin = position;
                        if (mode == 3) params.rightMargin = spacing;
                        break;
                    case 180: params.gravity = Gravity.LEFT | Gravity.TOP; params.topMargin = position; break;
                    case 270: params.gravity = Gravity.LEFT | Gravity.BOTTOM; params.bottomMargin = position;
                        params.leftMargin = spacing;
                        break;
                    default: params.gravity = Gravity.LEFT | Gravity.BOTTOM; params.bottomMargin = position;
                }
                break;
            }
        }
        return params;
    }

    /**
     * The light button is 56 dp with 10 dp margins. In a series, its margin along the edge grows
     * to 74 dp so it clears the 64 dp page strip.
     */
    public final FrameLayout.LayoutParams getLightParams() {
        int size = Math.round(56 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        int margin = Math.round(10 * getResources().getDisplayMetrics().density);

        params.setMargins(margin, margin, margin, margin);
        if (captureSeries && !reshooting) margin = Math.round(74 * getResources().getDisplayMetrics().density);
        switch (displayRotation) {
            case 1: {
                if (displayDegrees != 180) { params.gravity = Gravity.TOP | Gravity.RIGHT; params.rightMargin = margin; }
                else { params.gravity = Gravity.BOTTOM | Gravity.LEFT; params.leftMargin = margin; }
                break;
            }
            case 2: {
                switch (displayDegrees) {
                    case 90: case 180: case 270: params.gravity = Gravity.BOTTOM | Gravity.RIGHT; params.bottomMargin = margin; break;
                    default: params.gravity = Gravity.TOP | Gravity.LEFT; params.topMargin = margin;
                }
                break;
            }
            case 3: {
                if (displayDegrees != 180) { params.gravity = Gravity.BOTTOM | Gravity.LEFT; params.leftMargin = margin; }
                else { params.gravity = Gravity.TOP | Gravity.RIGHT; params.rightMargin = margin; }
                break;
            }
            default: {
                if (displayDegrees != 180) { params.gravity = Gravity.BOTTOM | Gravity.RIGHT; params.bottomMargin = margin; }
                else { params.gravity = Gravity.TOP | Gravity.LEFT; params.topMargin = margin; }
                break;
            }
        }
        return params;
    }

    /**
     * The 64 dp shutter is centred on the edge set by rotation and degrees, and its edge margin
     * grows from 10 to 74 dp in a series for the same reason as getLightParams.
     */
    public final FrameLayout.LayoutParams getCaptureButtonParams() {
        int size = Math.round(64 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        int margin = Math.round(10 * getResources().getDisplayMetrics().density);

        params.setMargins(margin, margin, margin, margin);
        if (captureSeries && !reshooting) margin = Math.round(74 * getResources().getDisplayMetrics().density);
        switch (displayRotation) {
            case 1: {
                if (displayDegrees != 180) { params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL; params.rightMargin = margin; }
                else { params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL; params.leftMargin = margin; }
                break;
            }
            case 2: {
                switch (displayDegrees) {
                    case 90: case 180: case 270: params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM; params.bottomMargin = margin; break;
                    default: params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP; params.topMargin = margin;
                }
                break;
            }
            case 3: {
                if (displayDegrees != 180) { params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL; params.leftMargin = margin; }
                else { params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL; params.rightMargin = margin; }
                break;
            }
            default: {
                if (displayDegrees != 180) { params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM; params.bottomMargin = margin; }
                else { params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP; params.topMargin = margin; }
                break;
            }
        }
        return params;
    }

    /**
     * Some rotation and degree pairs keep the plain 10 dp margin on every side, because their
     * corner does not touch the page strip.
     */
    public final FrameLayout.LayoutParams getAutoShotParams() {
        FrameLayout.LayoutParams params;

        int size = 56;
        params = new FrameLayout.LayoutParams(Math.round(size * getResources().getDisplayMetrics().density), Math.round(size * getResources().getDisplayMetrics().density));
        int margin = Math.round(10 * getResources().getDisplayMetrics().density);

        params.setMargins(margin, margin, margin, margin);
        if (captureSeries && !reshooting) margin = Math.round(74 * getResources().getDisplayMetrics().density);
        switch (displayRotation) {
            case 1: {
                switch (displayDegrees) {
                    case 180: params.gravity = Gravity.LEFT | Gravity.TOP; params.leftMargin = margin; break;
                    case 270: params.gravity = Gravity.LEFT | Gravity.TOP; break;
                    default: params.gravity = Gravity.RIGHT | Gravity.BOTTOM; params.rightMargin = margin;
                }
                break;
            }
            case 2: {
                switch (displayDegrees) {
                    case 90: params.gravity = Gravity.RIGHT | Gravity.TOP; break;
                    case 180: case 270: params.gravity = Gravity.LEFT | Gravity.BOTTOM; params.bottomMargin = margin; break;
                    default: params.gravity = Gravity.RIGHT | Gravity.TOP; params.topMargin = margin;
                }
                break;
            }
            case 3: {
                switch (displayDegrees) {
                    case 180: params.gravity = Gravity.RIGHT | Gravity.BOTTOM; params.rightMargin = margin; break;
                    case 270: params.gravity = Gravity.RIGHT | Gravity.BOTTOM; break;
                    default: params.gravity = Gravity.LEFT | Gravity.TOP; params.leftMargin = margin;
                }
                break;
            }
            default: {
                switch (displayDegrees) {
                    case 180: params.gravity = Gravity.RIGHT | Gravity.TOP; params.topMargin = margin; break;
                    case 270: params.gravity = Gravity.RIGHT | Gravity.TOP; break;
                    default: params.gravity = Gravity.LEFT | Gravity.BOTTOM; params.bottomMargin = margin;
                }
                break;
            }
        }
        return params;
    }

    /**
     * The finish button's 64 dp frame sits 5 dp from the corner that the light button leaves free
     * when it moves inward by 74 dp.
     */
    public final FrameLayout.LayoutParams getSeriesFinishParams() {
        FrameLayout.LayoutParams params;
        {
            int size = Math.round(64 * getResources().getDisplayMetrics().density);
            params = new FrameLayout.LayoutParams(size, size);
        }
        int length = Math.round(5 * getResources().getDisplayMetrics().density);

        switch (displayRotation) {
            case 1: {
                if (displayDegrees != 180) { params.gravity = Gravity.TOP | Gravity.RIGHT; params.rightMargin = length; }
                else { params.gravity = Gravity.BOTTOM | Gravity.LEFT; params.leftMargin = length; }
                break;
            }
            case 2: {
                switch (displayDegrees) {
                    case 90:
                    case 180:
                    case 270: params.gravity = Gravity.BOTTOM | Gravity.RIGHT; params.bottomMargin = length; break;
                    default: params.gravity = Gravity.TOP | Gravity.LEFT; params.topMargin = length;
                }
                break;
            }
            case 3: {
                if (displayDegrees != 180) { params.gravity = Gravity.BOTTOM | Gravity.LEFT; params.leftMargin = length; }
                else { params.gravity = Gravity.TOP | Gravity.RIGHT; params.rightMargin = length; }
                break;
            }
            default: {
                if (displayDegrees != 180) { params.gravity = Gravity.BOTTOM | Gravity.RIGHT; params.bottomMargin = length; }
                else { params.gravity = Gravity.TOP | Gravity.LEFT; params.topMargin = length; }
                break;
            }
        }
        return params;
    }

    /**
     * At 0 or 180 degrees the complete button is a 64 dp tall bar across the bottom; at 90 or 270
     * it is a 64 dp wide column on the right or left.
     */
    public final FrameLayout.LayoutParams getCompleteParams() {
        FrameLayout.LayoutParams params;
        boolean rotatedByHalfAngle = displayDegrees == 0 || displayDegrees == 180;
        int size = Math.round(64 * getResources().getDisplayMetrics().density);
        if (rotatedByHalfAngle) params = new FrameLayout.LayoutParams(MATCH_PARENT, size);
        else params = new FrameLayout.LayoutParams(size, MATCH_PARENT);
        switch (displayDegrees) {
            case 90: params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL; break;
            case 270: params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL; break;
            default: params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM; break;
        }
        return params;
    }

    /**
     * Used for the camera status line: 58 dp below the top, with side margins of 148 dp in a
     * series and 84 dp otherwise when the display is turned sideways.
     */
    public final FrameLayout.LayoutParams getFilterHintParams() {
        final int position = Math.round(58 * getResources().getDisplayMetrics().density);
        final int margin = Math.round((captureSeries ? 148 : 84) * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params.topMargin = position;
        switch (displayDegrees) {
            case 90: case 270: params.rightMargin = params.leftMargin = margin; break;
            default: params.rightMargin = params.leftMargin = position;
        }
        return params;
    }

    /**
     * The hint keeps clear of the bottom controls: 148 dp in a series in camera or list mode and
     * 84 dp otherwise. Sideways layouts move this margin to the left and right sides and keep 10
     * dp at the bottom.
     */
    public final FrameLayout.LayoutParams getStatusParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        final int position = Math.round(10 * getResources().getDisplayMetrics().density);
        int size = captureSeries ? mode == 1 || mode == 3 ? 148 : 84 : 84;
        final int margin = Math.round(size * getResources().getDisplayMetrics().density);
        switch (displayDegrees) {
            case 90: case 270: params.rightMargin = params.leftMargin = margin;
                params.bottomMargin = position; break;
            default: params.rightMargin = params.leftMargin = position;
                params.bottomMargin = margin;
        }
        return params;
    }

    /**
     * The panel is 120 dp thick and offset by 68 dp so it sits next to the 68 dp actions bar. In
     * some degree settings it also leaves 48 dp for the top bar.
     */
    public final FrameLayout.LayoutParams getFilterPanelParams() {
        FrameLayout.LayoutParams params;
        final int margin = Math.round(68 * getResources().getDisplayMetrics().density);
        final int margin2 = Math.round(48 * getResources().getDisplayMetrics().density);
        final int panelSize = Math.round(120 * getResources().getDisplayMetrics().density);
        switch (displayRotation) {
            case 1:
                params = new FrameLayout.LayoutParams(panelSize, MATCH_PARENT);
                switch (displayDegrees) {
                    case  90: params.gravity = Gravity.TOP | Gravity.RIGHT;
                              params.rightMargin = margin; params.topMargin = margin2;
                              break;
                    case 180: params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL; params.leftMargin = margin; break;
                    case 270: params.gravity = Gravity.BOTTOM | Gravity.RIGHT; params.rightMargin = margin; params.bottomMargin = margin2; break;
                    default: params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL; params.rightMargin = margin;
                }
                break;
            case 2:
                params = new FrameLayout.LayoutParams(MATCH_PARENT, panelSize);
                switch (displayDegrees) {
                    case  90: params.gravity = Gravity.TOP | Gravity.LEFT;
                              params.topMargin = margin; params.leftMargin = margin2;
                              break;
                    case 180: params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM; params.bottomMargin = margin; break;
                    case 270: params.gravity = Gravity.TOP | Gravity.RIGHT; params.topMargin = margin; params.rightMargin = margin2; break;
                    default: params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP; params.topMargin = margin;
                }
                break;
            case 3:
                params = new FrameLayout.LayoutParams(panelSize, MATCH_PARENT);
                switch (displayDegrees) {
                    case  90: params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                              params.leftMargin = margin; params.bottomMargin = margin2;
                              break;
                    case 180: params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL; params.rightMargin = margin; break;
                    case 270: params.gravity = Gravity.TOP | Gravity.LEFT; params.leftMargin = margin; params.topMargin = margin2; break;
                    default: params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL; params.leftMargin = margin;
                }
                break;
            default:
                params = new FrameLayout.LayoutParams(MATCH_PARENT, panelSize);
                switch (displayDegrees) {
                    case  90: params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                              params.bottomMargin = margin; params.rightMargin = margin2;
                              break;
                    case 180: params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP; params.topMargin = margin; break;
                    case 270: params.gravity = Gravity.BOTTOM | Gravity.LEFT; params.bottomMargin = margin; params.leftMargin = margin2; break;
                    default: params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM; params.bottomMargin = margin;
                }
        }
        return params;
    }

    /**
     * The 68 dp actions bar runs along the edge chosen by rotation and degrees; in sideways
     * layouts it skips 48 dp at one end for the top bar.
     */
    public final FrameLayout.LayoutParams getActionsParams() {
        FrameLayout.LayoutParams params;
        final int size = Math.round(68 * getResources().getDisplayMetrics().density);
        final int margin = Math.round(48 * getResources().getDisplayMetrics().density);
        switch (displayRotation) {
            case 1:
                params = new FrameLayout.LayoutParams(size, MATCH_PARENT);
                switch (displayDegrees) {
                    case  90: params.gravity = Gravity.TOP | Gravity.RIGHT; params.topMargin = margin; break;
                    case 180: params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL; break;
                    case 270: params.gravity = Gravity.BOTTOM | Gravity.RIGHT; params.bottomMargin = margin; break;
                    default: params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                }
                break;
            case 2:
                params = new FrameLayout.LayoutParams(MATCH_PARENT, size);
                switch (displayDegrees) {
                    case  90: params.gravity = Gravity.TOP | Gravity.LEFT; params.leftMargin = margin; break;
                    case 180: params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM; break;
                    case 270: params.gravity = Gravity.TOP | Gravity.RIGHT; params.rightMargin = margin; break;
                    default: params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                }
                break;
            case 3:
                params = new FrameLayout.LayoutParams(size, MATCH_PARENT);
                switch (displayDegrees) {
                    case  90: params.gravity = Gravity.BOTTOM | Gravity.LEFT; params.bottomMargin = margin; break;
                    case 180: params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL; break;
                    case 270: params.gravity = Gravity.TOP | Gravity.LEFT; params.topMargin = margin; break;
                    default: params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                }
                break;
            default:
                params = new FrameLayout.LayoutParams(MATCH_PARENT, size);
                switch (displayDegrees) {
                    case  90: params.gravity = Gravity.BOTTOM | Gravity.RIGHT; params.rightMargin = margin; break;
                    case 180: params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP; break;
                    case 270: params.gravity = Gravity.BOTTOM | Gravity.LEFT; params.leftMargin = margin; break;
                    default: params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                }
        }
        return params;
    }

    /**
     * Requires topBar; the title view is created on the first call and only its text changes after
     * that.
     */
    public final void showTitle(String title) {
        if (titleTextView == null) {
            titleTextView = new TextView(this);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            titleTextView.setTextColor(0xFFFFFFFF);
            titleTextView.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            params.leftMargin = params.rightMargin = Math.round(64 * getResources().getDisplayMetrics().density);
            topBar.addView(titleTextView, params);
        }
        if (titleTextView != null) titleTextView.setText(title);
    }

    /**
     * Ignored while a shot or a result is in progress, so the flash is not changed during a
     * capture.
     */
    public final void onLightToggle(View view) {
        if (!cameraController.takingPicture && !busy) {
            lightOn = !lightOn;
            lightButton.setImageDrawable(ContextCompat.getDrawable(this, lightOn
                    ? R.drawable.recogn_light_on_btn : R.drawable.recogn_light_off_btn));
            lightButton.setColorFilter(lightOn ? 0xFFFFE959 : 0xFFFFFFFF);
            lightButton.setSelected(lightOn);
            cameraController.setFlash(lightOn);
        }
    }

    /**
     * The menu is closed before the dialog opens. Its buttons and cancel are handled by listeners
     * with codes 2, 3 and 1, and the show listener with code 1.
     */
    public final void showDiscardDialog(View view) {
        removeMenuOverlay();
        dialog = new AlertDialog.Builder(this).setMessage(removePageText).setPositiveButton(yesText, new CaptureDialogListener(this, 2)).setNegativeButton(noText, new CaptureDialogListener(this, 3)).setOnCancelListener(new DialogCancelListener(this, 1)).create();
        dialog.setOnShowListener(new DialogShowListener(this, 1));
        dialog.show();
    }

    /**
     * Same shape as showDiscardDialog, using listener codes 0 and 1 and cancel and show code 0.
     */
    public final void showRescanDialog(View view) {
        removeMenuOverlay();
        dialog = new AlertDialog.Builder(this).setMessage(rescanPageText).setPositiveButton(yesText, new CaptureDialogListener(this, 0)).setNegativeButton(noText, new CaptureDialogListener(this, 1)).setOnCancelListener(new DialogCancelListener(this, 0)).create();
        dialog.setOnShowListener(new DialogShowListener(this, 0));
        dialog.show();
    }

    /**
     * Turns the dialog's content by angle. The size is measured only when adjustDimensions is
     * true, so later calls reuse it. For a sideways dialog on a screen with a 1080 px short side,
     * the width is 1080 * 5 / 6.0 + 0.5 = 900.5, truncated to 900.
     */
    public final void adjustDialogLayout(Dialog dialog, int angle, boolean adjustDimensions) {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(size);
        final int min = Math.min(size.x, size.y);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        View view = dialog.findViewById(android.R.id.content);
        if (adjustDimensions) {
            displayWidth = view.getWidth();
            displayHeight = view.getHeight();
        }
        int width, height;
        int translationX = 0, translationY = 0;
        switch (angle / 90) {
            case 1: case 3:
                // Sideways dialog: limit its width to 5/6 of the shorter screen side
                width = (int) (min * 5 / 6.0F + 0.5F);
                height = displayHeight;
                // The shifts recentre the turned content: with a height of 600 and a width of 900,
                // x moves by -150 minus 2 dp and y by 150.
                translationX = (height - width) / 2 - Math.round(2 * getResources().getDisplayMetrics().density);
                translationY = (width - height) / 2;
                window.setLayout(Math.round(30 * getResources().getDisplayMetrics().density) + height, width + 100);
                break;
            default:
                width = displayWidth;
                height = displayHeight;
                window.setLayout(WRAP_CONTENT, WRAP_CONTENT);
        }
        view.getLayoutParams().width = width;
        view.getLayoutParams().height = height;
        view.setLayoutParams(view.getLayoutParams());

        view.setRotation(angle);
        view.setTranslationX(translationX);
        view.setTranslationY(translationY);
    }

    // Events
    public final void onReorderClick(View view) {
        // Switching to mode 5 rebuilds the screen around the reorder list.
        setMode(5);
    }

    /**
     * The bytes go to the page's photo path; a missing file is created, and an existing one is
     * overwritten. A failed write only leaves photoSaved false, and processing is still requested.
     * postprocessMode 1, 2 and 3 become 0, 3 and 2; any other value becomes 1.
     */
    public final void savePhotoAndProcess(byte[] data) {
        if (pageList != null) runOnUiThread(new ThumbAnimationTask(this, 0));
        final Gallery$Item page = currentPage;
        boolean saved = false;
        if (data != null) {
            final String imageFileName = page.getPhotoPath();
            File file = new File(imageFileName);
            FileOutputStream fos = null;
            try {
                if (file.exists() || file.createNewFile()) {
                    fos = new FileOutputStream(file);
                    fos.write(data);
                    saved = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) try { fos.close(); } catch (IOException e) {}
            }
        }
        page.photoSaved = saved;
        processPhoto(nativeHandle, currentPage.basePath, postprocessMode == 1 ? 0 : postprocessMode == 2
                ? 3 : postprocessMode == 3 ? 2 : 1, currentPage.rotation, postprocessingFilters[currentPage.filterIndex]);
    }

    /**
     * Done acts according to the mode: edit mode commits the page, crop mode applies a changed
     * contour, and reorder mode applies the new page order.
     */
    public final void onConfirmClick(View view) {
        switch (mode) {
            case 2: {
                // The edit controls are removed first so they cannot be tapped while the result is
                // committed.
                if (cropButton != null) {
                    cropButton.setOnClickListener(null);
                    cropButton = null;
                    actionsContainer.removeView((View) cropLayout.getParent());
                    cropLayout = null;
                }
                removeActionButtons();
                if (doneButton != null) {
                    doneButton.setOnClickListener(null);
                    ((FrameLayout) doneButton.getParent()).removeView(doneButton);
                    doneButton = null;
                }
                if (filterButton != null) {
                    filterLabel = null;
                    filterButton.setOnClickListener(null);
                    filterButton = null;
                    actionsContainer.removeView((View) filterLayout.getParent());
                    filterLayout = null;
                }
                if (rotateLayout != null) {
                    rotateButton.setOnClickListener(null);
                    rotateButton = null;
                    actionsContainer.removeView((View) rotateLayout.getParent());
                    rotateLayout = null;
                }
                removeTransientMessage();
                // A page with nothing captured or saved closes the scanner and deletes the files
                // further down. Otherwise the page is reported, and a single shot closes while
                // keeping its pages.
                if (currentPage.mDocIsCaptured || currentPage.photoSaved) {
                    NativePageRecognitionResult(nativeHandle, currentPage.getScanningResult(), currentPage.mID, currentPage.mDocIsCaptured, currentPage.cropped,
                            currentPage.mGeneralizedQuality, currentPage.mPerspectiveDistortionQuality, currentPage.mWhitePaperQuality,
                            currentPage.mTextContrastQuality, currentPage.mBorderQuality, currentPage.mTips);

                    if (captureSeries) {
                        savePageForPostprocessing(nativeHandle);
                        // Confirmed edits make the backups taken by onEditConfirm unnecessary. If
                        // a new document arrived, a real page's old thumbnails are deleted and
                        // rebuilt, and the screen returns to the list; a new page without edits
                        // instead returns to the camera.
                        if (hasEdits) {
                            final Gallery$Item page = currentPage;
                            BitmapFileUtils.deleteFile(Gallery$Item.backupPath(page.getStatePath()));
                            BitmapFileUtils.deleteFile(Gallery$Item.backupPath(page.getIdlePath()));
                            BitmapFileUtils.deleteFile(Gallery$Item.backupPath(page.getDocPath()));

                            if (resultReady) {
                                if (!currentPage.isPlaceholder) {
                                    BitmapFileUtils.deleteFile(currentPage.getThumbPath());
                                    BitmapFileUtils.deleteFile(currentPage.getBigThumbPath());
                                }
                                final String imagePath = currentPage.getThumbPath();
                                final String processingImagePath = currentPage.getScanningResult();
                                final int position = pageAdapter.items.indexOf(currentPage);
                                removeMatchingPage(position, imagePath, processingImagePath);
                            }

                            setMode(3);
                        }
                        else {
                            currentPage = null;
                            setMode(1);
                        }
                    }
                    else closeScanner(false);
                    return;
                }

                closeScanner(true);
                break;
            }
            case 4: {
                // A null contour from the view changes nothing. Otherwise it is compared value by
                // value with the page's contour; any difference marks the page cropped, clears its
                // quality flags and reruns extraction. Orientation 3 with rotation 2 is sent as (3
                // + 2) % 4 = 1.
                final float[] contour = contourImage.getContour();
                if (contour != null) {
                    boolean same = currentPage.contour != null;
                    if (same) {
                        for (int i = 0; i < contour.length; ++i) {
                            if (contour[i] != currentPage.contour[i]) {
                                same = false;
                                break;
                            }
                        }
                    }
                    if (!same) {
                        currentPage.cropped = true;
                        currentPage.contour = contour;
                        currentPage.lowQuality = false;
                        currentPage.showHint = false;
                        extractDocumentEx(nativeHandle, contour, (currentPage.orientation + currentPage.rotation) % 4,
                                postprocessingFilters[currentPage.filterIndex]);
                    }
                }
                setMode(2);
                break;
            }
            case 5: {
                ReorderAdapter adapter = (ReorderAdapter) orderList.getAdapter();
                ArrayList current = adapter.items;
                ArrayList changed = adapter.displayItems;

                // The adapter's list is replaced only if some position differs. The selected page
                // is found again by identity: if page B was selected at 1 and now comes first,
                // selectedPosition becomes 0.
                for (int i = 0, n = current.size(); i < n; ++i) {
                    if (adapter.items.get(i) != changed.get(i)) {
                        Gallery$Item item = null;
                        if (pageAdapter.selectionEnabled && pageAdapter.selectedPosition != -1) {
                            item = pageAdapter.items.get(pageAdapter.selectedPosition);
                        }
                        if (item != null) pageAdapter.selectedPosition = changed.indexOf(item);

                        pageAdapter.items = changed;
                        pageAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                setMode(3);
                break;
            }
        }
    }

    /**
     * The list views go first, and closeScanner(false) keeps the pages, so onDestroy still reports
     * them.
     */
    public final void onDiscardClick(View view) {
        removeActionButtons();
        if (completeView != null) {
            overlayFrame.removeView(completeView);
            completeView = null;
        }
        if (pageList != null) {
            pageAdapter.selectionListener = null;
            pageList.setAdapter(null);
            rootLayout.removeView(pageList);
            pageList = null;
        }
        CaptureActivity.closeScanner(false);
    }

    /**
     * Both the cancel entry and a tap outside the menu just close the overlay.
     */
    public final void onCancelButtonClick(View view) {
        removeMenuOverlay();
    }

    public final void onMenuClosed(View view) {
        removeMenuOverlay();
    }

    /**
     * The close and back buttons share onBackPressed, so their effect follows the current mode.
     */
    public final void onCloseClick(View view) {
        onBackPressed();
    }

    public final void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * The hint is cleared before the shot, as it is for automatic capture.
     */
    public final void onShutterClick(View view) {
        if (!cameraController.takingPicture && !busy) {
            setHintText(null);
            cameraController.takePicture(true);
        }
    }

    /**
     * Requires at least one page when no page is current, since the last item is taken. The native
     * side is told to end the visual context and go back to that page's processing before the list
     * opens.
     */
    public final void onFinishSeriesClick(View view) {
        if (!cameraController.takingPicture && !cameraController.focusing && !busy) {
            if (currentPage == null) {
                currentPage = pageAdapter.items.get(pageAdapter.items.size() - 1);
            }
            onVisualContextBreak(nativeHandle);
            backToPagePostprocessing(nativeHandle, currentPage.basePath);
            setMode(3);
        }
    }

    /**
     * Built once while it is open. The dim layer closes the menu when tapped. Change order appears
     * only with more than two items, one of which is the list's placeholder.
     */
    public final void showMenu(View view) {
        if (menuOverlay == null) {
            menuOverlay = new FrameLayout(this);
            menuOverlay.setBackgroundColor(0x66000000);
            menuOverlay.setClickable(true);
            menuOverlay.setOnClickListener(new CaptureClickListener(2, this));
            LayoutInflater.from(this).inflate(R.layout.recogn_menu, menuOverlay);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            overlayFrame.addView(menuOverlay, params);

            Button editButton = (Button) menuOverlay.findViewById(R.id.recognMenuEdit);
            editButton.setText(editText);
            editButton.setTextColor(accentColor);
            editButton.setOnClickListener(new CaptureClickListener(3, this));

            Button rescanButton = (Button) menuOverlay.findViewById(R.id.recognMenuRescan);
            rescanButton.setText(rescanBtnText);
            rescanButton.setTextColor(accentColor);
            rescanButton.setOnClickListener(new CaptureClickListener(4, this));

            Button removeButton = (Button) menuOverlay.findViewById(R.id.recognMenuRemove);
            removeButton.setText(removeBtnText);
            removeButton.setOnClickListener(new CaptureClickListener(5, this));

            Button changeOrderButton = (Button) menuOverlay.findViewById(R.id.recognMenuChangeOrder);
            changeOrderButton.setText(changeOrderText);
            changeOrderButton.setTextColor(accentColor);
            if (pageAdapter.items.size() > 2) {
                changeOrderButton.setVisibility(View.VISIBLE);
                changeOrderButton.setOnClickListener(new CaptureClickListener(6, this));
            } else {
                changeOrderButton.setVisibility(View.GONE);
            }

            Button menuCancelButton = (Button) menuOverlay.findViewById(R.id.recognMenuCancel);
            menuCancelButton.setText(cancelText);
            menuCancelButton.setTextColor(accentColor);
            menuCancelButton.setOnClickListener(new CaptureClickListener(7, this));
        }
    }

    /**
     * Each tap turns the page one quarter turn back, (r + 3) % 4: 0 becomes 3 and 1 becomes 0. The
     * value is also kept as rotateIndex, the saved default for new placeholder pages. Errors are
     * printed, and the guard is always released.
     */
    public final void onRotateClick(View view) {
        if (!sRotating) {
            sRotating = true;
            try {
                removeFilterPanel();
                final int nextRot = (currentPage.rotation + 3) % 4;
                currentPage.rotation = nextRot;
                rotateIndex = nextRot;
                rotateButton.setImageDrawable(ContextCompat.getDrawable(this, ROTATE_ICONS[nextRot]));
                extractDocumentEx(nativeHandle, currentPage.contour, (currentPage.orientation + currentPage.rotation) % 4,
                        postprocessingFilters[currentPage.filterIndex]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            sRotating = false;
        }
    }

    /**
     * Backups of the three page files and a copy of the page's fields are taken before editing;
     * onBackPressed restores them and onConfirmClick deletes them. Placeholder pages get no
     * backup.
     */
    public final void onEditConfirm(View view) {
        hasEdits = true;
        Gallery$Item page = currentPage;
        if (!page.isPlaceholder) {
            // Keep backups so that the edits can be reverted
            final String imagePath = page.getStatePath();
            BitmapFileUtils.copyFile(imagePath, Gallery$Item.backupPath(imagePath));
            final String processingImagePath = page.getIdlePath();
            BitmapFileUtils.copyFile(processingImagePath, Gallery$Item.backupPath(processingImagePath));
            final String partialImagePath = page.getDocPath();
            BitmapFileUtils.copyFile(partialImagePath, Gallery$Item.backupPath(partialImagePath));
            scratchItem.copyFrom(page);
        }
        setMode(2);
    }

    /**
     * Switching to mode 4 opens crop mode on the current page.
     */
    public final void onCompleteClick(View view) {
        setMode(4);
    }

    /**
     * Opens or closes the panel. Codes 1 and 2 get their own icons and any other code shows as no
     * filter. Each button's id is its index in postprocessingFilters; the current filter is drawn
     * selected and the others at 60% opacity.
     */
    public final void onFilterToggleClick(View view) {
        if (filterPanel != null) removeFilterPanel();
        else {
            final int rotation = normalizeAngle(displayDegrees - 90 * displayRotation);
            filterButton.setColorFilter(0xFFFFE959);
            filterLabel.setTextColor(0xFFFFE959);
            FrameLayout.LayoutParams params = getFilterPanelParams();
            int margin = Math.round(10 * getResources().getDisplayMetrics().density);
            filterPanel = new LinearLayout(this);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setColor(0xFF000000);
            shape.setStroke(2, 0xFF36363B);
            filterPanel.setBackground(shape);
            boolean vertical = (displayRotation & 1) != 0;
            filterPanel.setOrientation(vertical ? LinearLayout.VERTICAL
                    : LinearLayout.HORIZONTAL);
            if (vertical) filterPanel.setPadding(0, margin, 0, margin);
            else filterPanel.setPadding(margin, 0, margin, 0);
            controlsLayer.addView(filterPanel, params);
            for (int i = 0; i < postprocessingFilters.length; i++) {
                TextView text = new TextView(this);
                text.setTextColor(0xFFFFFFFF);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                ImageButton button = new ImageButton(this);
                button.setId(i);
                button.setBackgroundResource(R.drawable.filter_btn_back);
                if (i == currentPage.filterIndex) {
                    selectedFilterButton = button;
                    button.setSelected(true);
                }
                else button.setAlpha(0.6f);

                switch (postprocessingFilters[i]) {
                    case 1:
                        button.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.doc_filter_text_with_image));
                        text.setText(textWithImageFilterText);
                        break;
                    case 2:
                        button.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.doc_filter_text));
                        text.setText(textFilterText);
                        break;
                    default:
                        button.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.doc_filter_none));
                        text.setText(noneFilterText);
                        break;
                }
                button.setOnTouchListener(new FilterTouchListener(this));

                FrameLayout frame = new FrameLayout(this);
                frame.setRotation(rotation);
                FrameLayout.LayoutParams inParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                inParams.gravity = Gravity.CENTER;
                frame.addView(button, inParams);
                inParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                inParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                inParams.bottomMargin = Math.round(8 * getResources().getDisplayMetrics().density);
                frame.addView(text, inParams);
                filterViews.add(frame);

                FrameLayout container = new FrameLayout(this);
                FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                params2.gravity = Gravity.CENTER;
                container.addView(frame, params2);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
                layoutParams.weight = 1;
                layoutParams.gravity = Gravity.CENTER;
                filterPanel.addView(container, layoutParams);
            }
        }
    }

    /**
     * Ignored during a shot or while busy. When auto capture is allowed, the new state is shown
     * for 1.5 seconds in yellow when on and in white when off.
     */
    public final void onAutoShotToggle(View view) {
        if (!cameraController.takingPicture && !busy) {
            autoCapture = !autoCapture;
            autoShotButton.setImageDrawable(ContextCompat.getDrawable(this, autoCapture
                    ? R.drawable.recogn_autoshot_on_btn : R.drawable.recogn_autoshot_off_btn));
            autoShotButton.setColorFilter(autoCapture ? 0xFFFFE959 : 0xFFFFFFFF);
            autoShotButton.setSelected(autoCapture);

            if (allowAutoCapture) {
                showTransientMessage(autoCapture ? 0xFFFFE959 : 0xFFFFFFFF, autoCapture ? captureOnText : captureOffText, 1500);
            }
        }
    }

    /**
     * Asks the controller for a picture with false, where the shutter and automatic capture pass
     * true.
     */
    public final void onRescanClick(View view) {
        cameraController.takePicture(false);
    }

}
