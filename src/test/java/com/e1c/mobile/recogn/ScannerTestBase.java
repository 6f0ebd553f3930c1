/*
 * Before each test, the @Before method clears ShadowRecognizer's records, points the shadow camera
 * at the picture built by page and creates a plain host Activity. open calls showScanner from that
 * host, builds CaptureActivity from the intent the host started and runs it to resume. idle,
 * click, shoot and openPageList then advance the loopers so that frames, saves and callbacks
 * finish before a test reads state. screen and controller hold the latest screen and are replaced
 * on each open.
 */
package com.e1c.mobile.recogn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pro.trushin.climbfest.stubs.ShadowDeviceCamera;
import pro.trushin.climbfest.stubs.ShadowRecognizer;

/**
 * Opens the document scanner as the platform does, through showScanner, with the camera looking
 * at a white page on a dark desk.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScannerTestBase {
    /**
     * Passed to showScanner as the caller's handle and never read back by the tests.
     */
    static final long HANDLE = 7L;
    Activity host;
    ActivityController<CaptureActivity> controller;
    CaptureActivity screen;

    @Before
    public void resetStandIns() {
        ShadowRecognizer.reset();
        ShadowDeviceCamera.setPicture(page(0xFF303030, Color.WHITE));
        host = Robolectric.setupActivity(Activity.class);
    }

    static Bitmap page(int desk, int paper) {
        // A 640x480 desk with a 240x320 paper rectangle at 200,80, on which 14 black bars, each
        // 200 by 6 px, at y = 110, 130 … 370, form the lines of text.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(desk);
        Paint paint = new Paint();
        paint.setColor(paper);
        canvas.drawRect(200, 80, 440, 400, paint);
        paint.setColor(Color.BLACK);
        for (int y = 110; y < 380; y += 20) canvas.drawRect(220, y, 420, y + 6, paint);
        return bitmap;
    }

    CaptureActivity open(boolean series, int postprocessMode) {
        // "t" fills every string the tests never check; the others are the exact texts the asserts
        // compare.
        String t = "t";
        CaptureActivity.showScanner(host, HANDLE, "Point at a page", false, 0, new int[] {0, 1, 2}, series, true,
                postprocessMode, "Reshoot for quality", t, t, t, "Auto on", "Auto off", "Reshoot", "Done", "Cancel", t, t, t, t,
                t, "%d of %d", t, t, t, t, "Yes", "No", "Rescan page?", "Remove page?", 0xFF2196F3);
        // The intent that showScanner started is taken from the host, and the activity is built
        // from it through create, start and resume.
        controller = Robolectric.buildActivity(CaptureActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        screen = controller.get();
        idle();
        return screen;
    }

    /** Runs what the main looper and the series' save thread have queued, frames included. */
    void idle() {
        // Each of the three rounds runs 50 ms of the main looper, more than one 33 ms frame, and
        // then whatever the screen's handler looper has queued, so that work one looper posts to
        // the other still runs.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Before the first open there is no screen, and the handler may be null, so both are
            // checked.
            if (screen != null && screen.handler != null) shadowOf(screen.handler.getLooper()).idle();
        }
    }

    void click(View view) {
        view.performClick();
        idle();
    }

    /** The shutter, and the page list after the given number of series shots. */
    void shoot(int shots) {
        // The back button works as the shutter, pressed once per shot with an idle after each
        // press.
        for (int i = 0; i < shots; i++) click(screen.backButton);
    }

    void openPageList(int shots) {
        open(true, 0);
        shoot(shots);
        // The first child of the finish bar opens the page list.
        click(screen.seriesFinishLayout.getChildAt(0));
    }
}
