package camera;

import android.graphics.Point;
import android.hardware.Camera;

import capture.CameraEventListener;
import capture.PreviewFrameCallback;

/**
 * One-shot preview callback: hands the next frame, with the camera resolution, to the callback
 * that asked for it, under its message id.
 */
public final class CameraPreviewCallback implements Camera.PreviewCallback
{
   public final CameraConfigurationManager configManager;
   public PreviewFrameCallback callback;
   public int message;

   public CameraPreviewCallback(CameraConfigurationManager configManager, CameraEventListener listener)
   {
      super();

      this.configManager = configManager;
   }

   @Override
   public void onPreviewFrame(byte[] data, Camera camera)
   {
      // Each request gets one frame, so the callback is dropped before it is called.
      Point cameraResolution = configManager.cameraResolution;
      PreviewFrameCallback theCallback = callback;
      callback = null;
      if ((cameraResolution != null) && (theCallback != null))
      {
         theCallback.onPreviewFrame(message, data, cameraResolution);
      }
   }
}
