// Stands in for the device's camera as android.hardware.Camera reaches it (the camera service and
// the camera itself): one back camera with a flash (torch included) and auto focus, whose lens sees
// a picture that the test chooses with setPicture. While the preview runs and a preview callback is
// set, frames of that picture (fitted into the preview size, centred on black, in NV21) reach the
// callback on the main looper, one every 33 ms of its clock (one in all for a one-shot callback);
// takePicture stops the preview and hands the picture as a JPEG. Robolectric's ShadowCamera under
// it keeps the state a test reads: isPreviewing, isReleased, getPreviewDisplay, getDisplayOrientation.
package pro.trushin.climbfest.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {

    /** Time between preview frames: the 30 frames a second that the parameters report. */
    private static final long FRAME_MILLIS = 33;

    private static Bitmap picture;
    private static byte[] frame;
    private static int frameWidth;
    private static int frameHeight;

    @RealObject private Camera camera;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frameTask = this::deliverFrame;
    private final List<byte[]> buffers = new ArrayList<>();
    private String flatParameters;
    private Camera.PreviewCallback previewCallback;
    private boolean oneShot;
    private boolean withBuffer;

    /** Chooses what the camera sees; null is darkness. */
    public static void setPicture(Bitmap bitmap) {
        picture = bitmap;
        frame = null;
    }

    /** Chooses what the camera sees from an image file (JPEG or PNG). */
    public static void setPicture(File file) {
        setPicture(BitmapFactory.decodeFile(file.getPath()));
    }

    @Resetter
    public static void reset() {
        ShadowCamera.clearCameraInfo();
        setPicture((Bitmap) null);
    }

    @Implementation
    protected static int getNumberOfCameras() {
        return 1;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo) {
        // The sensor is mounted landscape, as on phones, so a portrait display turns it 90 degrees.
        cameraInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        cameraInfo.orientation = 90;
        cameraInfo.canDisableShutterSound = true;
    }

    @Implementation
    protected Camera.Parameters getParameters() {
        if (flatParameters == null) {
            Camera.Parameters parameters = super.getParameters();
            parameters.set("preview-size-values", "1280x720,960x720,800x480,640x480,352x288,320x240");
            parameters.set("picture-size-values", "2560x1920,1280x960,640x480");
            parameters.set("flash-mode-values", "off,auto,on,torch");
            parameters.set("flash-mode", "off");
            parameters.set("focus-mode-values", "auto,continuous-picture,continuous-video,macro");
            parameters.set("jpeg-quality", 90);
            flatParameters = parameters.flatten();
        }
        // As from the driver, each call hands a new copy, which setParameters applies.
        Camera.Parameters parameters = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                ClassParameter.from(Camera.class, camera));
        parameters.unflatten(flatParameters);
        return parameters;
    }

    @Implementation
    protected void setParameters(Camera.Parameters parameters) {
        flatParameters = parameters.flatten();
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        scheduleFrame();
    }

    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        handler.removeCallbacks(frameTask);
    }

    @Implementation
    protected void release() {
        // Nothing more is called back once the camera is released.
        handler.removeCallbacksAndMessages(null);
        super.stopPreview();
        super.release();
    }

    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        setCallback(callback, false, false);
    }

    @Implementation
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        super.setOneShotPreviewCallback(callback);
        setCallback(callback, true, false);
    }

    @Implementation
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        super.setPreviewCallbackWithBuffer(callback);
        setCallback(callback, false, true);
    }

    @Implementation
    protected void addCallbackBuffer(byte[] buffer) {
        super.addCallbackBuffer(buffer);
        buffers.add(buffer);
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        // The lens is in focus by the next loop, unless the request was cancelled meanwhile.
        handler.post(() -> {
            if (hasRequestedAutoFocus()) {
                invokeAutoFocusCallback(true, camera);
            }
        });
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        // As on a device, taking a picture stops the preview, and the callbacks come later.
        stopPreview();
        byte[] data = jpegOfPicture();
        handler.post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (raw != null) {
                raw.onPictureTaken(null, camera);
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(data, camera);
            }
        });
    }

    private void setCallback(Camera.PreviewCallback callback, boolean oneShot, boolean withBuffer) {
        previewCallback = callback;
        this.oneShot = oneShot;
        this.withBuffer = withBuffer;
        scheduleFrame();
    }

    private void scheduleFrame() {
        handler.removeCallbacks(frameTask);
        if (previewCallback != null && isPreviewing()) {
            handler.postDelayed(frameTask, FRAME_MILLIS);
        }
    }

    private void deliverFrame() {
        Camera.PreviewCallback callback = previewCallback;
        Camera.Size size = getParameters().getPreviewSize();
        byte[] data = frameOfPicture(size.width, size.height).clone();
        if (oneShot) {
            previewCallback = null;
        } else {
            handler.postDelayed(frameTask, FRAME_MILLIS);
        }
        if (withBuffer) {
            // A frame that finds no buffer from the caller is dropped.
            if (buffers.isEmpty()) {
                return;
            }
            byte[] buffer = buffers.remove(0);
            System.arraycopy(data, 0, buffer, 0, data.length);
            data = buffer;
        }
        callback.onPreviewFrame(data, camera);
    }

    private byte[] jpegOfPicture() {
        Camera.Parameters parameters = getParameters();
        Bitmap shot = picture;
        if (shot == null) {
            Camera.Size size = parameters.getPictureSize();
            shot = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            shot.eraseColor(Color.BLACK);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.JPEG, parameters.getJpegQuality(), out);
        return out.toByteArray();
    }

    /** The picture as a width by height NV21 frame: full-range luminance, then V and U per 2x2. */
    private static byte[] frameOfPicture(int width, int height) {
        if (frame != null && frameWidth == width && frameHeight == height) {
            return frame;
        }
        Bitmap view = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(view);
        canvas.drawColor(Color.BLACK);
        if (picture != null) {
            float scale = Math.min((float) width / picture.getWidth(), (float) height / picture.getHeight());
            float w = picture.getWidth() * scale;
            float h = picture.getHeight() * scale;
            canvas.drawBitmap(picture, null,
                    new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        int[] argb = new int[width * height];
        view.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = argb[y * width + x];
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                nv21[y * width + x] = (byte) ((77 * r + 150 * g + 29 * b) >> 8);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int vu = width * height + (y / 2) * width + x;
                    nv21[vu] = (byte) (((128 * r - 107 * g - 21 * b) >> 8) + 128);
                    nv21[vu + 1] = (byte) (((-43 * r - 85 * g + 128 * b) >> 8) + 128);
                }
            }
        }
        frame = nv21;
        frameWidth = width;
        frameHeight = height;
        return nv21;
    }
}
