/*
 * Covers the screens that follow a shot: editing, crop, page list and reorder, plus the page menu,
 * its dialogs and the notices, all driven through ScannerTestBase. touch sends a single
 * MotionEvent at view coordinates straight to dispatchTouchEvent, so a drag is sent as DOWN, MOVE
 * and UP calls in turn. lastExtraction returns the newest extraction call that ShadowRecognizer
 * recorded, and that is where the tests read the rotation, filter and contour the screen passed
 * on. The asserts expect mode 2 for editing, 3 for the page list, 4 for crop and 5 for reorder.
 */
package com.e1c.mobile.recogn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import pro.trushin.climbfest.R;
import pro.trushin.climbfest.stubs.ShadowRecognizer;

/** Jobs 5 to 8: the editing, crop, page list and reorder screens. */
public class PageScreensTest extends ScannerTestBase {
    /**
     * Down time and event time are the same, and metaState is 0; the event goes back to the pool
     * right after dispatch, so a view that kept it would see it reused.
     */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    Object[] lastExtraction() {
        // Throws IndexOutOfBoundsException when nothing has been extracted yet, because size() - 1
        // is then -1.
        return ShadowRecognizer.extractions.get(ShadowRecognizer.extractions.size() - 1);
    }

    @Test
    public void editingFiltersAndTurnsThePageAndDoneReportsIt() {
        open(false, 0);
        shoot(1);
        click(screen.filterButton);
        // Filter buttons are looked up by view id, and id 2 is the one expected to set filterIndex
        // 2.
        View textFilter = screen.filterPanel.findViewById(2);
        // Only ACTION_DOWN is sent, so a press alone must select the filter, with no click.
        touch(textFilter, MotionEvent.ACTION_DOWN, 1, 1);
        idle();
        // The fourth item of the newest extraction carries the filter index.
        assertEquals(2, lastExtraction()[3]);
        assertEquals(2, screen.currentPage.filterIndex);
        assertTrue(textFilter.isSelected());
        click(screen.rotateButton);
        // One rotate click is expected to give rotation 3, and the extraction's third item follows
        // it.
        assertEquals(3, screen.currentPage.rotation);
        assertEquals(3, lastExtraction()[2]);
        assertNotNull(screen.contourView.getDrawable());
        click(screen.doneButton);
        // Done reports exactly one page result and finishes the activity.
        assertEquals(1, ShadowRecognizer.pageResults.size());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backDropsASingleShotAndUndoesASeriesEdit() throws Exception {
        open(false, 0);
        shoot(1);
        File photo = new File(screen.currentPage.getPhotoPath());
        // Back on a single shot returns to the camera, mode 1, and deletes that photo.
        screen.onBackPressed();
        assertEquals(1, screen.mode);
        assertFalse(photo.exists());

        openPageList(1);
        Gallery$Item page = screen.currentPage;
        // The document's bytes are saved now so that the undo can be compared byte for byte.
        byte[] document = Files.readAllBytes(new File(page.getDocPath()).toPath());
        click(screen.moreButton);
        click(screen.menuOverlay.findViewById(R.id.recognMenuEdit));
        assertEquals(2, screen.mode);
        click(screen.rotateButton);
        assertNotEquals(0, page.rotation);
        // Back from an edit opened from the page list returns to mode 3 and restores both the
        // rotation and the document file.
        screen.onBackPressed();
        assertEquals(3, screen.mode);
        assertEquals(0, page.rotation);
        assertArrayEquals(document, Files.readAllBytes(new File(page.getDocPath()).toPath()));
    }

    @Test
    public void cropDragsACornerAndExtractsAgain() {
        open(false, 0);
        shoot(1);
        click(screen.cropButton);
        assertEquals(4, screen.mode);
        ContourImageView image = screen.contourImage;
        // The contour is in image coordinates as x, y pairs with corner 0 first; screenCorners
        // holds the same corners in view coordinates.
        float[] before = image.getContour();
        PointF corner = new PointF(image.screenCorners[0].x, image.screenCorners[0].y);
        touch(image, MotionEvent.ACTION_DOWN, corner.x, corner.y);
        touch(image, MotionEvent.ACTION_MOVE, corner.x - 10, corner.y - 10);
        touch(image, MotionEvent.ACTION_UP, corner.x - 10, corner.y - 10);
        // viewToImage maps the drop point into image space, and the dragged corner must land
        // within one pixel of it.
        PointF expected = new PointF();
        image.viewToImage(corner.x - 10, corner.y - 10, true, expected);
        float[] after = image.getContour();
        assertEquals(expected.x, after[0], 1f);
        assertEquals(expected.y, after[1], 1f);
        // Dragging left and up makes corner 0's x smaller.
        assertTrue(after[0] < before[0]);
        click(screen.doneButton);
        assertEquals(2, screen.mode);
        // Done sends the new contour to the recognizer unchanged, as the extraction's second item,
        // and marks the page cropped.
        assertArrayEquals(after, (float[]) lastExtraction()[1], 0f);
        assertTrue(screen.currentPage.cropped);
    }

    @Test
    public void cropRefusesADragThatCrossesTheContour() {
        open(false, 0);
        shoot(1);
        click(screen.cropButton);
        ContourImageView image = screen.contourImage;
        float[] before = image.getContour();
        PointF corner = image.screenCorners[0], opposite = image.screenCorners[2];
        touch(image, MotionEvent.ACTION_DOWN, corner.x, corner.y);
        // Corner 0 is dragged 20 px beyond corner 2, which would fold the outline over itself, so
        // the contour must stay exactly as it was.
        touch(image, MotionEvent.ACTION_MOVE, opposite.x + 20, opposite.y + 20);
        touch(image, MotionEvent.ACTION_UP, opposite.x + 20, opposite.y + 20);
        assertArrayEquals(before, image.getContour(), 0f);
        // Cancel leaves crop and returns to editing, mode 2.
        click(screen.cancelButton);
        assertEquals(2, screen.mode);
    }

    @Test
    public void cropRefusesAnEdgeThatTakesTheLastCornerOutOfTheImage() {
        open(false, 0);
        shoot(1);
        click(screen.cropButton);
        ContourImageView image = screen.contourImage;
        PointF first = image.screenCorners[0], last = new PointF(image.screenCorners[3].x, image.screenCorners[3].y);
        // dx and dy run from corner 0 to corner 3 in view pixels, and length normalises them so
        // that the later push is 10 px in that direction.
        float dx = last.x - first.x, dy = last.y - first.y, length = (float) Math.hypot(dx, dy);
        // The last corner, dragged away from the first, stops at the image's border.
        touch(image, MotionEvent.ACTION_DOWN, last.x, last.y);
        touch(image, MotionEvent.ACTION_MOVE, last.x + dx, last.y + dy);
        touch(image, MotionEvent.ACTION_UP, last.x + dx, last.y + dy);
        float[] before = image.getContour();
        // Index 7 is corner 3's y; equal to the drawable's intrinsic height, it puts the corner on
        // the image's bottom border.
        assertEquals(image.getDrawable().getIntrinsicHeight(), before[7], 0.01f);
        // Its edge to the third corner, pushed further the same way, would take it past the border.
        PointF middle = new PointF(image.screenEdgeMidpoints[2].x, image.screenEdgeMidpoints[2].y);
        touch(image, MotionEvent.ACTION_DOWN, middle.x, middle.y);
        // Moving the handle of the edge from corner 2 to corner 3 by 10 px along (dx, dy)/length
        // would push corner 3 past the border, so the contour must not change at all.
        touch(image, MotionEvent.ACTION_MOVE, middle.x + dx / length * 10, middle.y + dy / length * 10);
        touch(image, MotionEvent.ACTION_UP, middle.x + dx / length * 10, middle.y + dy / length * 10);
        assertArrayEquals(before, image.getContour(), 0f);
    }

    @Test
    public void pageListShowsTheChosenPageAndThePlusGoesBackToTheCamera() {
        // Two series shots, then the page list opens on the last page, and "%d of %d" gives "2 of
        // 2".
        openPageList(2);
        assertEquals(3, screen.mode);
        assertEquals("2 of 2", screen.titleTextView.getText().toString());
        assertNotNull(screen.contourView.getDrawable());
        // Tapping the first thumbnail shows that page and hands its basePath to the recognizer.
        click(screen.pageList.findViewHolderForAdapterPosition(0).itemView);
        assertEquals("1 of 2", screen.titleTextView.getText().toString());
        assertEquals(screen.pageAdapter.items.get(0).basePath, ShadowRecognizer.currentBasePath);
        // Position 2 comes after the two pages; tapping it returns to the camera with no current
        // page.
        click(screen.pageList.findViewHolderForAdapterPosition(2).itemView);
        assertEquals(1, screen.mode);
        assertNull(screen.currentPage);
    }

    @Test
    public void menuRescanAndRemoveOpenTheirOwnDialogs() {
        openPageList(2);
        click(screen.moreButton);
        click(screen.menuOverlay.findViewById(R.id.recognMenuRescan));
        // The dialog message comes from the strings given to showScanner.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rescan page?", shadowOf(dialog).getMessage().toString());
        // Confirming rescan returns to the camera with reshooting set, and the next shot brings
        // back the page list, mode 3, with the adapter holding three items.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(1, screen.mode);
        assertTrue(screen.reshooting);
        shoot(1);
        assertEquals(3, screen.mode);
        assertEquals(3, screen.pageAdapter.items.size());

        click(screen.moreButton);
        click(screen.menuOverlay.findViewById(R.id.recognMenuRemove));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove page?", shadowOf(dialog).getMessage().toString());
        // Confirming removal leaves two items, and the complete button then finishes the activity.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(2, screen.pageAdapter.items.size());
        click(screen.completeView.findViewById(R.id.btnComplete));
        assertTrue(screen.isFinishing());
    }

    @Test
    @Config(qualifiers = "w800dp-h800dp")
    public void reorderKeepsAPageDraggedByItsHandle() {
        openPageList(3);
        Gallery$Item first = screen.pageAdapter.items.get(0);
        click(screen.moreButton);
        click(screen.menuOverlay.findViewById(R.id.recognMenuChangeOrder));
        assertEquals(5, screen.mode);
        RecyclerView list = screen.orderList;
        assertEquals(3, list.getChildCount());
        View row = list.getChildAt(0), handle = row.findViewById(R.id.dragHandler);
        // x is the handle's centre within its row, and y adds the row's top to the handle's own
        // centre.
        float x = handle.getLeft() + handle.getWidth() / 2f, y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // Six moves of a quarter row each carry the page 1.5 row heights down in all.
        for (int step = 1; step <= 6; step++) {
            touch(list, MotionEvent.ACTION_MOVE, x, y + step * row.getHeight() / 4f);
            // The platform lays the list out again between two moves.
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        }
        touch(list, MotionEvent.ACTION_UP, x, y + 6 * row.getHeight() / 4f);
        // After Done the new order is kept, and the first page now sits at index 1.
        idle();
        click(screen.doneButton);
        assertEquals(3, screen.mode);
        assertEquals(1, screen.pageAdapter.items.indexOf(first));
    }

    @Test
    public void reorderListsAPageWhoseImageCannotBeDecoded() throws Exception {
        openPageList(2);
        Gallery$Item page = screen.pageAdapter.items.get(0);
        // The big thumbnail is deleted, so this page has only its damaged document left to show.
        new File(page.getBigThumbPath()).delete();
        // The document keeps its header but loses its quantization tables, so only its size reads.
        byte[] document = Files.readAllBytes(new File(page.getDocPath()).toPath());
        // JPEG segments follow the two-byte start marker, and each one is a two-byte marker and
        // then a big-endian length that counts itself but not the marker. from steps over segments
        // until the marker's second byte is 0xDB, a quantization table; a 16-byte segment at
        // offset 2, for example, moves from to 20.
        int from = 2, to;
        while (document[from + 1] != (byte) 0xDB) from += 2 + ((document[from + 2] & 0xFF) << 8 | document[from + 3] & 0xFF);
        // to runs on over every quantization table that follows, so the bytes from from up to to
        // are exactly the tables that are cut.
        for (to = from; document[to + 1] == (byte) 0xDB; ) to += 2 + ((document[to + 2] & 0xFF) << 8 | document[to + 3] & 0xFF);
        // The document is rewritten from the bytes before from and the bytes from to onward.
        try (FileOutputStream out = new FileOutputStream(page.getDocPath())) {
            out.write(document, 0, from);
            out.write(document, to, document.length - to);
        }
        click(screen.moreButton);
        click(screen.menuOverlay.findViewById(R.id.recognMenuChangeOrder));
        assertEquals(5, screen.mode);
        // Both pages are still listed even though one cannot be decoded, and no big thumbnail is
        // written again for it.
        assertEquals(2, screen.orderList.getAdapter().getItemCount());
        assertFalse(new File(page.getBigThumbPath()).exists());
    }

    @Test
    public void aNoticeFadesAndGoes() {
        open(true, 0);
        click(screen.autoShotButton);
        assertNotNull(screen.toastView);
        // Three seconds on the main looper are enough for the notice to fade and be removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(screen.toastView);
    }
}
