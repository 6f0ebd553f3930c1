package capture;

import android.graphics.Rect;

/**
 * The camera side as the preview handler sees it: frames on request, and where in a frame the
 * barcode is looked for.
 */
public interface CameraEventListener
{
   void requestPreviewFrame(PreviewFrameCallback callback);

   /**
    * @return The framing rect in preview frame pixels, turned like the display, or null.
    */
   Rect getFramingRectInPreview();

   /**
    * @return The clockwise turn in degrees from the camera picture to the display.
    */
   int getDisplayOrientation();
}
