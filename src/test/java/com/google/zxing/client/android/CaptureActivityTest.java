/*
 * Runs the QR scanner activity end to end on the shadow camera. A code drawn into the picture is
 * read from the preview frames, the result comes back as RESULT_OK with its text and format, and
 * pausing releases the camera. The surface size is emitted before the header asserts because the
 * framing rectangle they compare against follows from it, and the looper is idled before the
 * result is read.
 */
package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.oldcamera.CameraManager;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import pro.trushin.climbfest.stubs.ShadowDeviceCamera;

/**
 * 360x640 dp at xxhdpi, three pixels per dp, matches the 1080x1920 surface emitted below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class CaptureActivityTest {
    @Test
    public void decodesQrCodeInFramingSquareAndReleasesCameraOnPause() throws Exception {
        // A 300x300 QR code of "hello 123", drawn black on white, becomes what the camera sees.
        BitMatrix matrix = new QRCodeWriter().encode("hello 123", BarcodeFormat.QR_CODE, 300, 300);
        Bitmap code = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                code.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        ShadowDeviceCamera.setPicture(code);

        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        CaptureActivity activity = controller.get();
        CameraManager cameraManager = activity.cameraManager;
        // The platform reports the size of the preview surface, which lays out the screen.
        shadowOf(cameraManager.surfaceView).getFakeSurfaceHolder()
                .emitSurfaceChanged(PixelFormat.OPAQUE, 1080, 1920);

        // The header must be visible, have a height, and end exactly where the framing rectangle
        // begins.
        FrameLayout.LayoutParams header = (FrameLayout.LayoutParams) activity.headerView.getLayoutParams();
        assertEquals(View.VISIBLE, activity.headerView.getVisibility());
        assertTrue(header.height > 0);
        assertEquals(cameraManager.framingRect.top, header.topMargin + header.height);

        // 100 ms lets three 33 ms frames reach the decoder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("hello 123", result.getStringExtra("SCAN_RESULT"));
        assertEquals("QR_CODE", result.getStringExtra("SCAN_RESULT_FORMAT"));

        // The camera is taken before pause so it can still be inspected once released.
        Camera camera = cameraManager.camera;
        controller.pause();
        assertTrue(((ShadowDeviceCamera) Shadow.extract(camera)).isReleased());

        // Opened again, the same manager starts a new preview on a new surface.
        cameraManager.openDriver();
        // openDriver on the same manager starts the preview again and puts the surface view back
        // in the layout.
        assertTrue(cameraManager.previewing);
        assertNotNull(cameraManager.surfaceView.getParent());
    }
}
