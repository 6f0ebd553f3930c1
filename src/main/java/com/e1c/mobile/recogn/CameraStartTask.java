/*
 * Runnable that sets the activity's camera parameters, attaches the camera to the preview surface
 * and starts the preview. It then calls removeMatchingPage with the stored position and paths.
 */
package com.e1c.mobile.recogn;

import android.hardware.Camera;
import android.view.SurfaceView;

public final class CameraStartTask implements Runnable {
    public final String imagePath;
    public final String processingImagePath;
    public final int position;
    public final CaptureActivity activity;

    public CameraStartTask(CaptureActivity activity, String imagePath, String processingImagePath, int position) {
        this.activity = activity;
        this.imagePath = imagePath;
        this.processingImagePath = processingImagePath;
        this.position = position;
    }

    @Override
    public final void run() {
        CaptureActivity captureActivity = this.activity;
        CameraController cameraController = captureActivity.cameraController;
        SurfaceView surfaceView = captureActivity.cameraPreview;
        Camera camera = cameraController.camera;
        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                // The parameters are read, adjusted by configureParameters and written back before
                // the preview display is set; the controller becomes the preview callback, so it
                // receives the frames.
                CameraController.configureParameters(parameters);
                cameraController.camera.setParameters(parameters);
                cameraController.camera.setPreviewDisplay(surfaceView.getHolder());
                cameraController.camera.setPreviewCallback(cameraController);
                cameraController.camera.startPreview();
                // previewing is set only after startPreview returns; an exception is printed and
                // leaves it unchanged.
                cameraController.previewing = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This call runs whether or not a camera exists and whether or not the setup failed.
        this.activity.removeMatchingPage(this.position, this.imagePath, this.processingImagePath);
    }
}
