package capture;

import android.graphics.Point;

/**
 * Receives one preview frame requested through {@link CameraEventListener#requestPreviewFrame}.
 */
public interface PreviewFrameCallback
{
   /**
    * @param message The message id the frame was requested under
    * @param data The frame in the camera preview format (NV21)
    * @param cameraResolution The frame size in camera pixels
    */
   void onPreviewFrame(int message, byte[] data, Point cameraResolution);
}
