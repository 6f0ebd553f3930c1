package camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;

import java.util.List;

/**
 * Holds the chosen preview size and applies the camera parameters.
 */
public final class CameraConfigurationManager
{
   public final Context context;

   /**
    * Preview size in camera pixels, chosen by the camera manager.
    */
   public Point cameraResolution;

   /**
    * @param mode Not read by this screen
    * @param context The capture activity
    */
   public CameraConfigurationManager(int mode, Context context)
   {
      super();

      this.context = context;
   }

   /**
    * Sets the focus mode and the preview size. Safe mode keeps to plain auto focus, which every
    * focusing camera supports.
    */
   public void setDesiredCameraParameters(boolean safeMode, Camera camera)
   {
      Camera.Parameters parameters = camera.getParameters();
      String focusMode;
      if (safeMode)
      {
         focusMode = findSettableValue(parameters.getSupportedFocusModes(),
            Camera.Parameters.FOCUS_MODE_AUTO);
      }
      else
      {
         focusMode = findSettableValue(parameters.getSupportedFocusModes(),
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Camera.Parameters.FOCUS_MODE_AUTO);
      }
      if (focusMode != null) parameters.setFocusMode(focusMode);
      parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
      camera.setParameters(parameters);
   }

   public static boolean isTorchSupported(Camera camera)
   {
      List<String> flashModes = camera.getParameters().getSupportedFlashModes();
      return (flashModes != null) && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
   }

   public static void setTorch(boolean on, Camera camera)
   {
      Camera.Parameters parameters = camera.getParameters();
      parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
      camera.setParameters(parameters);
   }

   /**
    * @return The first wanted value the camera supports, or null
    */
   private static String findSettableValue(List<String> supportedValues, String... desiredValues)
   {
      if (supportedValues != null)
      {
         for (String desiredValue : desiredValues)
         {
            if (supportedValues.contains(desiredValue)) return desiredValue;
         }
      }
      return null;
   }
}
