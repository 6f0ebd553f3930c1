// The start: plays the platform's part, and no more, under Robolectric with the stand-ins of this
// folder. It opens the document scanner through showScanner and the barcode scanner through its
// intent, saving a PNG of each screen under target/, and makes one call of each library entry,
// printing what came back. Not a test: run it with `mvn -q test -Dtest=Start`.
package pro.trushin.climbfest.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.nfc.NdefRecord;
import android.os.Looper;
import android.view.View;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.e1c.mobile.DatabaseCallback;
import com.e1c.mobile.common.NotificationUtils;
import com.e1c.mobile.nfc.ndef.NdefMessageBuilder;
import com.e1c.mobile.nfc.ndef.NdefTag;
import com.e1c.mobile.nfc.ndef.records.InternalRecordNdef;
import com.e1c.mobile.recogn.CaptureActivity;
import com.e1c.mobile.recogn.DatabaseOpenFactory;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class Start {
    static void idle() {
        // Advances the main looper's fake Robolectric clock by 500 ms and runs the tasks due by
        // then, such as the answers ShadowRecognizer posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void save(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/" + name);
    }

    @Test
    public void run() throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);

        // The document scanner, on the landscape display that its manifest locks it to, its camera
        // looking at a white page on a dark desk.
        RuntimeEnvironment.setQualifiers("+land");
        Bitmap page = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(0xFF303030);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(200, 80, 440, 400, paint);
        ShadowDeviceCamera.setPicture(page);
        CaptureActivity.showScanner(host, 1L, "Point the camera at a page", false, 0, new int[] {0, 1, 2}, false, true, 0,
                "Shoot again", "Filters", "Rotate", "Crop", "Auto shot on", "Auto shot off", "Reshoot", "Done", "Cancel", "Save",
                "None", "Text", "Text and image", "Complete", "%d of %d", "Edit", "Rescan", "Remove", "Change order", "Yes", "No",
                "Rescan this page?", "Remove this page?", 0xFF2196F3);
        // Under Robolectric, startActivity only records the intent and starts nothing, unlike the
        // platform, so the scanner that showScanner asked for is built here from that recorded
        // intent.
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        idle();
        save(scanner.getWindow().getDecorView(), "document-scanner-camera.png");
        scanner.backButton.performClick();
        idle();
        save(scanner.getWindow().getDecorView(), "document-scanner-editing.png");
        scanner.doneButton.performClick();
        idle();
        System.out.println("document scanner: pages reported " + ShadowRecognizer.pageResults.size() + ", closing " + scanner.isFinishing());

        // The barcode scanner, its camera looking at a QR code.
        RuntimeEnvironment.setQualifiers("+port");
        BitMatrix matrix = new QRCodeWriter().encode("hello 123", BarcodeFormat.QR_CODE, 300, 300);
        Bitmap code = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) code.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        ShadowDeviceCamera.setPicture(code);
        com.google.zxing.client.android.CaptureActivity barcode = Robolectric.buildActivity(
                com.google.zxing.client.android.CaptureActivity.class, new Intent(host, com.google.zxing.client.android.CaptureActivity.class)).setup().get();
        // Robolectric's fake surface holder reports no surface changes of its own, unlike a
        // device's display, so one for a 1080 by 1920 surface is emitted here by hand.
        shadowOf(barcode.cameraManager.surfaceView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, 1080, 1920);
        save(barcode.getWindow().getDecorView(), "barcode-scanner.png");
        idle();
        Intent result = shadowOf(barcode).getResultIntent();
        System.out.println("barcode scanner: " + result.getStringExtra("SCAN_RESULT") + " " + result.getStringExtra("SCAN_RESULT_FORMAT"));

        // Notifications.
        NotificationUtils.showNotification(host, "The route is open", "Climbfest", "default", 3, "base", null, 1, "data");
        NotificationManager manager = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("notification: on channel " + manager.getActiveNotifications()[0].getNotification().getChannelId());

        // An NFC tag: a message written, then read back.
        NdefTag tag = new NdefTag();
        tag.ndef = ShadowNdef.newNdef(256, true, true);
        tag.writeMessage(1, new NdefMessageBuilder(new InternalRecordNdef[] {
            new InternalRecordNdef(NdefRecord.TNF_MIME_MEDIA, "text/plain".getBytes(), new byte[0], "route 7".getBytes())}));
        tag.getMessageNdef(2);
        NdefTag.executor.submit(() -> {}).get();
        for (ShadowNdefTag.Call call : ShadowNdefTag.calls) System.out.println("nfc: " + call.name + " " + call.callbackPtr);
        InternalRecordNdef[] read = tag.cachedRecords;
        System.out.println("nfc: read back \"" + new String(read[0].payload) + "\"");

        // A database.
        SupportSQLiteOpenHelper helper = new DatabaseOpenFactory(host).create(SupportSQLiteOpenHelper.Configuration.builder(host)
                .name("pages.db").callback(new DatabaseCallback(1) {
                    @Override public void onCreate(SupportSQLiteDatabase db) {
                        db.execSQL("CREATE TABLE pages (path TEXT)");
                    }

                    @Override public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
                    }
                }).build());
        SupportSQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("INSERT INTO pages (path) VALUES (?)", new Object[] {"page1.jpg"});
        try (Cursor cursor = db.query("SELECT path FROM pages")) {
            cursor.moveToFirst();
            System.out.println("database: " + cursor.getString(0));
        }
    }
}
