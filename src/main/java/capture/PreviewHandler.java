package capture;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.HybridBinarizer;

import pro.trushin.climbfest.R;

/**
 * Runs the decode rounds on the main looper: R.id.restart_preview asks for a frame, R.id.decode
 * looks for a barcode in it. A miss asks for the next frame, a hit goes to the activity.
 */
public final class PreviewHandler extends Handler implements PreviewFrameCallback
{
   public final CaptureActivity activity;
   public final CameraEventListener cameraListener;
   public final MultiFormatReader multiFormatReader = new MultiFormatReader();

   public PreviewHandler(CaptureActivity activity, CameraEventListener cameraListener)
   {
      super(Looper.getMainLooper());

      this.activity = activity;
      this.cameraListener = cameraListener;
   }

   @Override
   public void onPreviewFrame(int message, byte[] data, Point cameraResolution)
   {
      obtainMessage(message, cameraResolution.x, cameraResolution.y, data).sendToTarget();
   }

   @Override
   public void handleMessage(Message message)
   {
      if (message.what == R.id.restart_preview)
      {
         cameraListener.requestPreviewFrame(this);
      }
      else if (message.what == R.id.decode)
      {
         Result rawResult = decode((byte[])message.obj, message.arg1, message.arg2);
         if (rawResult != null) activity.handleDecode(rawResult);
         else cameraListener.requestPreviewFrame(this);
      }
   }

   /**
    * Looks for a barcode inside the framing rect of a frame.
    *
    * @return The decoded barcode, or null if none was found
    */
   public Result decode(byte[] data, int width, int height)
   {
      Rect rect = cameraListener.getFramingRectInPreview();
      if (rect == null) return null;

      // The framing rect is in display orientation, so a frame that lies across the display is
      // turned a quarter clockwise first. Only the luminance plane is turned, as only it is read.
      // The square is centred, so 270 degrees crops the same area as 90.
      int orientation = cameraListener.getDisplayOrientation();
      if ((90 == orientation) || (270 == orientation))
      {
         byte[] rotatedData = new byte[width * height];
         for (int y = 0; y < height; y++)
         {
            for (int x = 0; x < width; x++)
            {
               rotatedData[x * height + height - 1 - y] = data[y * width + x];
            }
         }
         data = rotatedData;
         int temp = width;
         width = height;
         height = temp;
      }

      PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
         data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
      try
      {
         return multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
      }
      catch (ReaderException re)
      {
         return null;
      }
      finally
      {
         multiFormatReader.reset();
      }
   }
}
