package camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

/**
 * Keeps the lens focusing while the camera is open. Only the auto and macro focus modes need
 * autoFocus calls; the continuous modes focus by themselves.
 */
public final class AutoFocusManager implements Camera.AutoFocusCallback, Runnable
{
   private static final long AUTO_FOCUS_INTERVAL_MS = 2000L;

   public final Camera camera;
   public final boolean useAutoFocus;
   public final Handler handler = new Handler(Looper.getMainLooper());
   public boolean stopped;

   public AutoFocusManager(Camera camera)
   {
      super();

      this.camera = camera;
      String focusMode = camera.getParameters().getFocusMode();
      useAutoFocus = Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)
         || Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode);
      run();
   }

   @Override
   public void onAutoFocus(boolean success, Camera theCamera)
   {
      // The next round starts a while after this one ends, whether it focused or not.
      if (!stopped) handler.postDelayed(this, AUTO_FOCUS_INTERVAL_MS);
   }

   @Override
   public void run()
   {
      if (useAutoFocus && !stopped)
      {
         camera.autoFocus(this);
      }
   }

   /**
    * Stops focusing. Called before the camera is released.
    */
   public void stop()
   {
      stopped = true;
      handler.removeCallbacks(this);
      if (useAutoFocus) camera.cancelAutoFocus();
   }
}
