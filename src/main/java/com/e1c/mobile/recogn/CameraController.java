package com.e1c.mobile.recogn;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Holds the back camera of a CaptureActivity. It hands preview frames to the native recognizer
 * and pictures to the activity.
 */
public final class CameraController implements Camera.PreviewCallback, Camera.PictureCallback, Camera.AutoFocusCallback {
    public final CaptureActivity activity;
    public Camera camera;
    public Camera.Parameters cameraParameters;
    public boolean previewing, takingPicture, focusing, processingFrame;
    /**
     * The last picture taken, which the snapshot animation shows.
     */
    public byte[] lastPicture;

    public CameraController(CaptureActivity activity) {
        this.activity = activity;
    }

    /**
     * Continuous focus where the camera has it, else auto focus, and JPEG pictures.
     */
    public static void configureParameters(Camera.Parameters parameters) {
        final List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        parameters.setPictureFormat(ImageFormat.JPEG);
    }

    public final boolean hasFlash() {
        if (cameraParameters == null) return false;
        final List<String> flashModes = cameraParameters.getSupportedFlashModes();
        return flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    /**
     * Switches the torch, which lights the scene while the preview runs.
     */
    public final void setFlash(boolean on) {
        if (camera != null && cameraParameters != null) {
            cameraParameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(cameraParameters);
        }
    }

    /**
     * Opens the back camera, turns its image for the display rotation (0-3), picks the largest
     * preview size up to 1920x1080 and starts the preview with this controller as its callback.
     * Without a back camera nothing is opened.
     */
    public final void openCamera(int displayRotation, CameraPreview preview) {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = -1;
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) return;
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return;
        }
        // The back camera's image is turned clockwise by its mounting angle less the display's.
        // A sensor mounted at 90 on a display at rotation 1 gives (90 - 90 + 360) % 360 = 0.
        camera.setDisplayOrientation((info.orientation - displayRotation * 90 + 360) % 360);

        cameraParameters = camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : cameraParameters.getSupportedPreviewSizes()) {
            if (size.width <= 1920 && size.height <= 1080 && (best == null || size.width * size.height > best.width * best.height)) best = size;
        }
        if (best != null) cameraParameters.setPreviewSize(best.width, best.height);
        configureParameters(cameraParameters);
        camera.setParameters(cameraParameters);
        final Camera.Size previewSize = cameraParameters.getPreviewSize();
        activity.previewWidth = previewSize.width;
        activity.previewHeight = previewSize.height;

        try {
            startPreview(preview.getHolder());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the open camera's preview on the holder's surface, with this controller as its
     * callback.
     */
    public final void startPreview(SurfaceHolder holder) throws IOException {
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback(this);
        camera.startPreview();
        previewing = true;
    }

    /**
     * Takes a picture while the preview runs, after an autofocus when focusFirst is set and the
     * camera can focus. The camera stops its preview for the picture.
     */
    public final void takePicture(boolean focusFirst) {
        if (camera != null && previewing && !takingPicture) {
            takingPicture = true;
            final List<String> focusModes = cameraParameters.getSupportedFocusModes();
            if (focusFirst && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                focusing = true;
                camera.autoFocus(this);
            }
            else camera.takePicture(null, null, this);
        }
    }

    @Override
    public final void onAutoFocus(boolean success, Camera camera) {
        focusing = false;
        // The picture is taken whether or not the focus succeeded.
        camera.takePicture(null, null, this);
    }

    /**
     * A frame goes to the recognizer only in camera mode and only when no other frame is being
     * processed. onResultPreviewRecognition clears processingFrame.
     */
    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        if (activity.mode == 1 && !processingFrame) {
            processingFrame = true;
            CaptureActivity.processPreview(activity.nativeHandle, data, activity.previewWidth, activity.previewHeight);
        }
    }

    /**
     * Keeps the picture and blocks the controls until the shot result arrives. Without a current
     * page a new one is appended; an existing page (a rescan or another try at a single scan) is
     * shot again in place.
     */
    @Override
    public final void onPictureTaken(byte[] data, Camera camera) {
        previewing = false;
        takingPicture = false;
        lastPicture = data;
        activity.busy = true;
        if (activity.currentPage == null) {
            final GalleryAdapter adapter = activity.pageAdapter;
            // Page ids are the adapter's stable ids, so the new one is one above the highest.
            int id = 0;
            for (Gallery$Item item : adapter.items) id = Math.max(id, item.mID);
            final Gallery$Item page = new Gallery$Item(id + 1, adapter.cacheDir, false, activity.rotateIndex);
            adapter.items.add(page);
            adapter.notifyItemInserted(adapter.items.size() - 1);
            activity.currentPage = page;
        }
        activity.savePhotoAndProcess(data);
    }
}
