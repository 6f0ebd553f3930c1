// Stands in for the platform's native document recognizer behind the scanner screen
// (CaptureActivity's static native methods). It finds a document as the box around what stands out
// from the picture's border, extracts it with a perspective warp, grades it by its contrast, and
// answers through CaptureActivity's static on*Result methods on the main looper, as the recognizer
// answers from its own thread. What the screen reports to it is recorded for tests.
package pro.trushin.climbfest.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.e1c.mobile.recogn.CaptureActivity;
import com.e1c.mobile.recogn.Gallery$Item;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(CaptureActivity.class)
public class ShadowRecognizer extends ShadowActivity {

    /** Tips bits: no document found, low contrast, document cut by the picture's edge, skewed. */
    public static final long TIP_NO_DOCUMENT = 1, TIP_LOW_CONTRAST = 2, TIP_CUT = 4, TIP_SKEWED = 8;

    // Each entry holds one call's arguments in their order, the handle first.
    public static final List<Object[]> pageResults = new ArrayList<>();     // NativePageRecognitionResult
    public static final List<Object[]> scanCompletions = new ArrayList<>(); // NativeOnScanCompletion
    public static final List<Object[]> savedPages = new ArrayList<>();      // savePageForPostprocessing
    public static final List<Object[]> contextBreaks = new ArrayList<>();   // onVisualContextBreak
    public static final List<Object[]> photos = new ArrayList<>();          // processPhoto
    public static final List<Object[]> extractions = new ArrayList<>();     // extractDocumentEx
    public static final List<Object[]> previews = new ArrayList<>();        // processPreview: handle, width, height

    /** The page that processPhoto or backToPagePostprocessing made current. */
    public static String currentBasePath;
    private static float[] lastPreviewContour, shotContour;
    private static int steadyFrames;

    /**
     * Forgets what was recorded and the current page. Robolectric keeps static state from test to
     * test and runs no resetter of a shadow named in robolectric.properties, so a test calls this
     * first.
     */
    public static void reset() {
        pageResults.clear();
        scanCompletions.clear();
        savedPages.clear();
        contextBreaks.clear();
        photos.clear();
        extractions.clear();
        previews.clear();
        currentBasePath = null;
        lastPreviewContour = null;
        shotContour = null;
        steadyFrames = 0;
    }

    @Implementation
    protected static void savePageForPostprocessing(long natObj) {
        savedPages.add(new Object[] {natObj});
    }

    @Implementation
    protected static void NativePageRecognitionResult(long natObj, String uid, int nr, boolean docIsCaptured,
            boolean manuallyDocIsCaptured, float generalizedQuality, float perspectiveDistortionQuality, float whitePaperQuality,
            float textContrastQuality, float borderQuality, long tips) {
        pageResults.add(new Object[] {natObj, uid, nr, docIsCaptured, manuallyDocIsCaptured, generalizedQuality,
                perspectiveDistortionQuality, whitePaperQuality, textContrastQuality, borderQuality, tips});
    }

    @Implementation
    protected static void onVisualContextBreak(long natObj) {
        contextBreaks.add(new Object[] {natObj});
    }

    @Implementation
    protected static void NativeOnScanCompletion(long natObj, boolean forceClose, Gallery$Item[] pages) {
        scanCompletions.add(new Object[] {natObj, forceClose, pages});
    }

    @Implementation
    protected static void backToPagePostprocessing(long natObj, String uid) {
        currentBasePath = uid;
    }

    /** A contour a tenth of each side inside width by height. */
    @Implementation
    protected static float[] getContourForPhoto(long natObj, int width, int height) {
        final float l = width / 10f, t = height / 10f, r = width - l, b = height - t;
        return new float[] {l, t, r, t, r, b, l, b};
    }

    /**
     * Finds the document in the frame's luminance (NV21 starts with it). It is steady once its
     * corners stay within 2% of the frame for 3 frames in a row; then it is also the pending
     * contour, and it asks for a shot until a photo is processed, after which the document must
     * move or change before it asks again.
     */
    @Implementation
    protected static void processPreview(long natObj, byte[] img, int width, int height) {
        previews.add(new Object[] {natObj, width, height});
        final int[] luma = new int[width * height];
        for (int i = 0; i < luma.length; ++i) luma[i] = img[i] & 0xFF;
        final float[] contour = findContour(luma, width, height);
        steadyFrames = near(contour, lastPreviewContour, width, height) ? steadyFrames + 1 : 0;
        lastPreviewContour = contour;
        if (!near(contour, shotContour, width, height)) shotContour = null;
        final boolean steady = steadyFrames >= 2;
        final boolean pendingShot = steady && shotContour == null;
        final int color = steady ? 0xFF00FF00 : 0xFFFFE959;
        final float[] pending = steady ? contour.clone() : new float[0];
        final String hint = contour.length == 0 ? "Point the camera at a document" : steady ? "" : "Hold the camera still";
        // Blur falls from 1 as the sharpest step between neighbouring pixels grows to 255 levels.
        int step = 0;
        for (int y = 0; y < height; ++y) {
            for (int x = 1; x < width; ++x) step = Math.max(step, Math.abs(luma[y * width + x] - luma[y * width + x - 1]));
        }
        final float blur = 1f - step / 255f;
        post(() -> CaptureActivity.onResultPreviewRecognition(contour, color, pending, pendingShot, hint, "", blur));
    }

    /**
     * Reads basePath + "_photo.jpg", finds the document there and writes it, turned and filtered,
     * to basePath + "_doc.jpg". The page becomes the current one. The photo is taken as upright, so
     * the orientation reported is 0.
     */
    @Implementation
    protected static void processPhoto(long natObj, String physicalImagePath, int postprcMode, int orientation, int filter) {
        photos.add(new Object[] {natObj, physicalImagePath, postprcMode, orientation, filter});
        currentBasePath = physicalImagePath;
        shotContour = lastPreviewContour;
        final Bitmap photo = decode(physicalImagePath + "_photo.jpg");
        final int[] luma = photo != null ? lumaOf(photo) : new int[0];
        final float[] contour = photo != null ? findContour(luma, photo.getWidth(), photo.getHeight()) : new float[0];
        final boolean captured = contour.length > 0 && writeDocument(photo, contour, orientation, filter, physicalImagePath);
        final float[] q = grade(luma, photo != null ? photo.getWidth() : 0, photo != null ? photo.getHeight() : 0, captured ? contour : null);
        final long tips = tips(q, captured, contour, photo);
        post(() -> CaptureActivity.onResultShotRecognition(contour, 0, captured, tips, q[0], q[1], q[2], q[3], q[4], hintFor(tips), ""));
    }

    /**
     * Extracts the current page's document again with the given contour, or with the one found
     * when none is given.
     */
    @Implementation
    protected static void extractDocumentEx(long natObj, float[] contour, int orientation, int filter) {
        extractions.add(new Object[] {natObj, contour, orientation, filter});
        final Bitmap photo = decode(currentBasePath + "_photo.jpg");
        final int[] luma = photo != null ? lumaOf(photo) : new int[0];
        final float[] used = contour != null && contour.length == 8 ? contour
                : photo != null ? findContour(luma, photo.getWidth(), photo.getHeight()) : new float[0];
        final boolean captured = used.length > 0 && writeDocument(photo, used, orientation, filter, currentBasePath);
        final float[] q = grade(luma, photo != null ? photo.getWidth() : 0, photo != null ? photo.getHeight() : 0, captured ? used : null);
        final long tips = tips(q, captured, used, photo);
        post(() -> CaptureActivity.onResultExtractDocument(captured, tips, q[0], q[1], q[2], q[3], q[4], ""));
    }

    /** Whether both contours have corners and each corner is within 2% of the frame of the other's. */
    private static boolean near(float[] a, float[] b, int width, int height) {
        boolean same = a != null && b != null && a.length == b.length && a.length > 0;
        for (int i = 0; same && i < a.length; ++i) same = Math.abs(a[i] - b[i]) <= 0.02f * (i % 2 == 0 ? width : height);
        return same;
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    /** The picture in the file, or null when there is none. */
    private static Bitmap decode(String path) {
        try {
            final byte[] data = Files.readAllBytes(Paths.get(path));
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            return null;
        }
    }

    private static int[] lumaOf(Bitmap bitmap) {
        final int w = bitmap.getWidth(), h = bitmap.getHeight();
        final int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; ++i) pixels[i] = luma(pixels[i]);
        return pixels;
    }

    private static int luma(int color) {
        return (299 * ((color >> 16) & 0xFF) + 587 * ((color >> 8) & 0xFF) + 114 * (color & 0xFF)) / 1000;
    }

    /** Mean luminance of the ring a fiftieth of the shorter side wide along the picture's edge. */
    private static int borderMean(int[] luma, int w, int h) {
        final int b = Math.max(1, Math.min(w, h) / 50);
        long sum = 0, count = 0;
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                if (x < b || y < b || x >= w - b || y >= h - b) {
                    sum += luma[y * w + x];
                    count++;
                }
            }
        }
        return count > 0 ? (int) (sum / count) : 0;
    }

    /**
     * The corners (top left, top right, bottom right, bottom left) of the box around the rows and
     * columns where enough pixels differ from the border by more than 48 levels, or an empty array
     * when that box is under a hundredth of the picture.
     */
    private static float[] findContour(int[] luma, int w, int h) {
        final int mean = borderMean(luma, w, h);
        final int[] rows = new int[h], columns = new int[w];
        for (int y = 0; y < h; ++y) {
            for (int x = 0; x < w; ++x) {
                if (Math.abs(luma[y * w + x] - mean) > 48) {
                    rows[y]++;
                    columns[x]++;
                }
            }
        }
        int top = -1, bottom = -1, left = -1, right = -1;
        for (int y = 0; y < h; ++y) {
            if (rows[y] >= Math.max(2, w / 50)) {
                if (top < 0) top = y;
                bottom = y;
            }
        }
        for (int x = 0; x < w; ++x) {
            if (columns[x] >= Math.max(2, h / 50)) {
                if (left < 0) left = x;
                right = x;
            }
        }
        if (top < 0 || left < 0 || (long) (right - left + 1) * (bottom - top + 1) < (long) w * h / 100) return new float[0];
        return new float[] {left, top, right, top, right, bottom, left, bottom};
    }

    private static float side(float[] c, int a, int b) {
        return (float) Math.hypot(c[2 * a] - c[2 * b], c[2 * a + 1] - c[2 * b + 1]);
    }

    /**
     * Warps the quadrilateral to a rectangle of its mean side lengths, turns it clockwise by
     * orientation quarter turns and applies the filter: 0 none, 1 grey, 2 black and white at the
     * middle of its luminance range.
     */
    private static boolean writeDocument(Bitmap photo, float[] contour, int orientation, int filter, String basePath) {
        final int w = Math.max(1, Math.round((side(contour, 0, 1) + side(contour, 3, 2)) / 2));
        final int h = Math.max(1, Math.round((side(contour, 0, 3) + side(contour, 1, 2)) / 2));
        final Matrix matrix = new Matrix();
        matrix.setPolyToPoly(contour, 0, new float[] {0, 0, w, 0, w, h, 0, h}, 0, 4);
        final Matrix turn = new Matrix();
        turn.setRotate(90 * (orientation & 3));
        final RectF bounds = new RectF(0, 0, w, h);
        turn.mapRect(bounds);
        turn.postTranslate(-bounds.left, -bounds.top);
        matrix.postConcat(turn);
        final Bitmap doc = Bitmap.createBitmap(Math.round(bounds.width()), Math.round(bounds.height()), Bitmap.Config.ARGB_8888);
        new Canvas(doc).drawBitmap(photo, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        if (filter == 1 || filter == 2) {
            final int[] pixels = new int[doc.getWidth() * doc.getHeight()];
            doc.getPixels(pixels, 0, doc.getWidth(), 0, 0, doc.getWidth(), doc.getHeight());
            final int[] range = range(lumaOf(doc), 0, 0, doc.getWidth(), doc.getHeight(), doc.getWidth());
            final int middle = (range[0] + range[1]) / 2;
            for (int i = 0; i < pixels.length; ++i) {
                int l = luma(pixels[i]);
                if (filter == 2) l = l > middle ? 255 : 0;
                pixels[i] = 0xFF000000 | l << 16 | l << 8 | l;
            }
            doc.setPixels(pixels, 0, doc.getWidth(), 0, 0, doc.getWidth(), doc.getHeight());
        }
        try (FileOutputStream out = new FileOutputStream(basePath + "_doc.jpg")) {
            return doc.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }

    /** The 2nd and 98th percentiles of the luminance in the box, and its mean. */
    private static int[] range(int[] luma, int left, int top, int right, int bottom, int w) {
        final int[] histogram = new int[256];
        long sum = 0, count = 0;
        for (int y = top; y < bottom; ++y) {
            for (int x = left; x < right; ++x) {
                histogram[luma[y * w + x]]++;
                sum += luma[y * w + x];
                count++;
            }
        }
        int low = 0, high = 255;
        for (long seen = 0; low < 255 && (seen += histogram[low]) <= count / 50; ++low) {}
        for (long seen = 0; high > 0 && (seen += histogram[high]) <= count / 50; --high) {}
        return new int[] {low, Math.max(low, high), count > 0 ? (int) (sum / count) : 0};
    }

    /**
     * Qualities on 0 to 10: generalized is the whole photo's contrast (98th less 2nd percentile of
     * its luminance, over 25.5), so a flat grey photo grades 0; perspective is how alike the
     * contour's opposite sides are; white paper the document's mean luminance; text contrast the
     * document's own contrast; border how far the document's mean is from the border's. Without a
     * document only generalized is set.
     */
    private static float[] grade(int[] luma, int w, int h, float[] contour) {
        final float[] q = new float[5];
        if (luma.length == 0) return q;
        final int[] whole = range(luma, 0, 0, w, h, w);
        q[0] = Math.min(10f, (whole[1] - whole[0]) / 25.5f);
        if (contour != null) {
            final float top = side(contour, 0, 1), bottom = side(contour, 3, 2), left = side(contour, 0, 3), right = side(contour, 1, 2);
            q[1] = 10f * Math.min(top, bottom) / Math.max(1f, Math.max(top, bottom)) * Math.min(left, right) / Math.max(1f, Math.max(left, right));
            float minX = w, minY = h, maxX = 0, maxY = 0;
            for (int i = 0; i < 8; i += 2) {
                minX = Math.min(minX, contour[i]);
                maxX = Math.max(maxX, contour[i]);
                minY = Math.min(minY, contour[i + 1]);
                maxY = Math.max(maxY, contour[i + 1]);
            }
            final int[] doc = range(luma, Math.max(0, (int) minX), Math.max(0, (int) minY), Math.min(w, (int) maxX + 1), Math.min(h, (int) maxY + 1), w);
            q[2] = doc[2] / 25.5f;
            q[3] = Math.min(10f, (doc[1] - doc[0]) / 25.5f);
            q[4] = Math.min(10f, Math.abs(doc[2] - borderMean(luma, w, h)) / 25.5f);
        }
        return q;
    }

    private static long tips(float[] q, boolean captured, float[] contour, Bitmap photo) {
        long tips = 0;
        if (!captured) tips |= TIP_NO_DOCUMENT;
        if (q[0] < 4f) tips |= TIP_LOW_CONTRAST;
        if (captured) {
            for (int i = 0; i < 8; i += 2) {
                if (contour[i] <= 0 || contour[i + 1] <= 0 || contour[i] >= photo.getWidth() - 1 || contour[i + 1] >= photo.getHeight() - 1) tips |= TIP_CUT;
            }
            if (q[1] < 7f) tips |= TIP_SKEWED;
        }
        return tips;
    }

    private static String hintFor(long tips) {
        if ((tips & TIP_NO_DOCUMENT) != 0) return "No document found";
        if ((tips & TIP_LOW_CONTRAST) != 0) return "Too little contrast: add light";
        if ((tips & TIP_CUT) != 0) return "The document is cut off at the edge";
        if ((tips & TIP_SKEWED) != 0) return "Hold the camera straight over the document";
        return "";
    }
}
