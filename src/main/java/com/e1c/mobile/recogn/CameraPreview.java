/*
 * A SurfaceView whose holder's lifecycle drives the camera preview: the constructor registers the
 * view as its own holder callback, and surfaceCreated starts the preview through
 * CameraController.startPreview. CameraController.openCamera also calls startPreview on this same
 * holder.
 */
package com.e1c.mobile.recogn;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The surface the camera preview is shown on. Once the surface exists, an open camera starts its
 * preview there.
 */
public final class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    public final CameraController controller;

    public CameraPreview(CameraController controller, Context context) {
        super(context);
        this.controller = controller;
        getHolder().addCallback(this);
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        // A missing back camera or a failed open leaves camera null, and then no preview is
        // started.
        if (controller.camera != null) {
            try {
                controller.startPreview(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Losing the surface does not stop the preview or release the camera here.
     */
    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
    }
}
