/*
 * Drives the scanner's camera screen through ScannerTestBase: each test opens it with open, shoots
 * with shoot, presses views with click, and then reads the activity's fields, the shadow camera's
 * parameters and the calls that ShadowRecognizer records. Modes are checked as numbers: 1 while
 * the camera previews, 2 after a single shot. Tests that check what closing reports take the
 * lifecycle to destroy before reading the recorded completions.
 */
package com.e1c.mobile.recogn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.Config;

import pro.trushin.climbfest.stubs.ShadowDeviceCamera;
import pro.trushin.climbfest.stubs.ShadowRecognizer;

/** Jobs 1 to 4, 9 and 10: the camera screen. */
public class CameraScreenTest extends ScannerTestBase {
    @Test
    public void seriesOpensInCameraModeWithItsControls() {
        // A series opens in mode 1 with the preview running, and the status text is the first
        // string handed to showScanner.
        open(true, 0);
        assertEquals(1, screen.mode);
        assertTrue(screen.cameraController.previewing);
        assertNotNull(screen.lightButton);
        assertNotNull(screen.autoShotButton);
        assertNotNull(screen.closeButton);
        assertEquals("Point at a page", screen.statusTextView.getText().toString());
        assertNotNull(screen.hintTextView);
        assertNotNull(screen.pageList);
        // With no shot taken yet, the bar whose first child later opens the page list is expected
        // to be gone.
        assertEquals(View.GONE, screen.seriesFinishLayout.getVisibility());
    }

    @Test
    public void previewFramesDrawTheContourAndShootOnTheirOwn() {
        open(true, 0);
        // Turning auto shot on shows "Auto on", the notice string that showScanner was given for
        // it.
        click(screen.autoShotButton);
        assertEquals("Auto on", ((TextView) screen.toastView).getText().toString());
        // Each idle advances the main looper 150 ms, about four frames at the shadow camera's 33
        // ms, so up to ten rounds give the auto shot time to fire; the loop ends once a page
        // appears.
        for (int i = 0; i < 10 && screen.pageAdapter.items.isEmpty(); i++) idle();
        assertFalse(ShadowRecognizer.previews.isEmpty());
        // Exactly one page, and the overlay still holds the box drawn from the preview frames.
        assertEquals(1, screen.pageAdapter.items.size());
        assertNotNull(screen.contourOverlay.currentBox);
    }

    @Test
    public void singleShotOpensTheEditingScreenWithTheDocument() {
        open(false, 0);
        // A shot outside a series goes straight to editing, mode 2, and the recognizer's record
        // holds the page's basePath as its second item.
        shoot(1);
        Gallery$Item page = screen.currentPage;
        assertTrue(new File(page.getPhotoPath()).exists());
        assertEquals(page.basePath, ShadowRecognizer.photos.get(0)[1]);
        assertEquals(2, screen.mode);
        assertTrue(page.mDocIsCaptured);
        assertNotNull(screen.contourView.getDrawable());
        assertFalse(page.lowQuality);
    }

    @Test
    public void flatPhotoIsLowQualityAndOffersAReshoot() {
        // Desk and paper in the same colour leave no page edge to find, and the screen is expected
        // to mark the shot low quality.
        ShadowDeviceCamera.setPicture(page(0xFF808080, 0xFF808080));
        open(false, 0);
        shoot(1);
        assertTrue(screen.currentPage.lowQuality);
        // The cancel button now reads "Reshoot", and the quality notice is shown.
        assertEquals("Reshoot", screen.cancelButton.getText().toString());
        assertEquals("Reshoot for quality", ((TextView) screen.toastView).getText().toString());
    }

    @Test
    public void seriesShotsFillTheStripWithThumbnails() {
        open(true, 0);
        shoot(3);
        assertEquals(1, screen.mode);
        assertEquals(3, screen.pageAdapter.items.size());
        assertEquals("3", screen.pageCountBadge.getText().toString());
        for (Gallery$Item page : screen.pageAdapter.items) {
            assertTrue(BitmapFactory.decodeFile(page.getThumbPath()).getHeight() <= GalleryAdapter.thumbSizeMedium);
        }
        assertEquals(3, screen.pageList.getAdapter().getItemCount());
        assertNotNull(((GalleryItemViewHolder) screen.pageList.findViewHolderForAdapterPosition(2)).thumbImage.getDrawable());
        assertTrue(screen.cameraController.previewing);
    }

    @Test
    public void postprocessModeReachesTheRecognizerTranslated() {
        // Postprocess mode 2 from the caller is expected to reach the recognizer as 3, the
        // record's third item.
        open(false, 2);
        shoot(1);
        assertEquals(3, ShadowRecognizer.photos.get(0)[2]);
    }

    @Test
    public void lightAndAutoShotAreKeptAcrossLaunches() {
        open(false, 0);
        // The shadow camera's getParameters returns a fresh copy of whatever was last set, so
        // reading it after a click shows what the light button applied.
        Camera camera = screen.cameraController.camera;
        assertEquals("torch", camera.getParameters().getFlashMode());
        click(screen.lightButton);
        assertEquals("off", camera.getParameters().getFlashMode());
        click(screen.autoShotButton);
        // The first screen is taken to destroy before the second open, and the second launch must
        // show the saved choices: light off, auto shot on.
        controller.pause().stop().destroy();
        open(false, 0);
        assertFalse(screen.lightOn);
        assertTrue(screen.autoCapture);
        assertTrue(!screen.lightButton.isSelected() && screen.autoShotButton.isSelected());
    }

    @Test
    public void closeInCameraModeCancelsAndDropsThePages() {
        open(true, 0);
        shoot(1);
        // The photo's path is read before closing so that its file can be checked afterwards.
        File photo = new File(screen.pageAdapter.items.get(0).getPhotoPath());
        click(screen.closeButton);
        assertTrue(screen.isFinishing());
        assertFalse(photo.exists());
        controller.pause().stop().destroy();
        // Closing from camera mode reports one completion whose page array, its third item, is
        // empty, after the shot's photo has been deleted.
        assertEquals(1, ShadowRecognizer.scanCompletions.size());
        assertEquals(0, ((Gallery$Item[]) ShadowRecognizer.scanCompletions.get(0)[2]).length);
    }

    @Test
    public void closingReportsThePagesOnceAndClosesFromOutside() {
        open(true, 0);
        shoot(2);
        // closeScanner is static and closes the open screen without a click; both pages arrive in
        // the single completion, and the static instance is cleared once the screen is destroyed.
        CaptureActivity.closeScanner(false);
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(1, ShadowRecognizer.scanCompletions.size());
        assertEquals(2, ((Gallery$Item[]) ShadowRecognizer.scanCompletions.get(0)[2]).length);
        assertNull(CaptureActivity.sInstance);
    }

    @Test
    @Config(qualifiers = "land")
    public void turningTheDeviceTurnsTheControls() throws Exception {
        open(true, 0);
        // Under the land qualifier, the activity info of the screen must report a landscape
        // orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                screen.getPackageManager().getActivityInfo(screen.getComponentName(), 0).screenOrientation);
        assertEquals(0, screen.overlayFrame.angle);
        // Held on its side as the landscape display expects, the controls stand as built.
        screen.orientationMonitor.onOrientationChanged(270);
        assertEquals(0, screen.overlayFrame.angle);
        // Held upright, they turn a quarter turn back.
        screen.orientationMonitor.onOrientationChanged(0);
        // The expected angles follow (270 − reported orientation) mod 360: 270 gives 0, 0 gives
        // 270 and 90 gives 180.
        assertEquals(270, screen.overlayFrame.angle);
        // The turn is animated on the controls, with the shutter button included.
        assertNotNull(screen.backButton.getAnimation());
        screen.orientationMonitor.onOrientationChanged(90);
        assertEquals(180, screen.overlayFrame.angle);
        shoot(1);
        // The page list opened after a shot keeps the last angle on its preview frame.
        click(screen.seriesFinishLayout.getChildAt(0));
        assertEquals(180, screen.previewFrame.angle);
    }
}
