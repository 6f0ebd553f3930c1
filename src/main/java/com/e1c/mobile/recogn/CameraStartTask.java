package com.e1c.mobile.recogn;

import android.hardware.Camera;
import android.view.SurfaceView;

import java.util.Objects;

public final class CameraStartTask implements Runnable {
    public final String label;
    public final String path;
    public final int mode;
    public final CaptureActivity activity;

    public CameraStartTask(CaptureActivity captureActivity, String str, String str2, int i) {
        this.activity = captureActivity;
        this.label = str;
        this.path = str2;
        this.mode = i;
    }

    @Override
    public final void run() {
        CaptureActivity captureActivity = this.activity;
        CameraController cameraController = captureActivity.cameraController;
        SurfaceView surfaceView = captureActivity.cameraPreview;
        Objects.toString(cameraController.camera);
        Camera camera = cameraController.camera;
        if (camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                CameraController.configureParameters(parameters);
                cameraController.camera.setParameters(parameters);
                cameraController.camera.setPreviewDisplay(surfaceView.getHolder());
                cameraController.camera.setPreviewCallback(cameraController);
                cameraController.camera.startPreview();
                cameraController.previewing = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs even with no camera or after a failure.
        this.activity.removeMatchingPage(this.mode, this.label, this.path);
    }
}
