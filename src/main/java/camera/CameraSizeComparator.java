package camera;

import android.hardware.Camera;

import java.util.Comparator;

/**
 * Orders camera sizes from the most pixels to the fewest.
 */
public final class CameraSizeComparator implements Comparator<Camera.Size>
{
   @Override
   public int compare(Camera.Size a, Camera.Size b)
   {
      return Integer.compare(b.width * b.height, a.width * a.height);
   }
}
