package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.Result;
import com.google.zxing.client.android.oldcamera.CameraManager;

import capture.PreviewHandler;

import pro.trushin.climbfest.R;

/**
 * The barcode scanner screen: the camera preview fills main_layout, and the first barcode found
 * inside the framing square goes back to the caller as the "SCAN_RESULT" and
 * "SCAN_RESULT_FORMAT" extras of the result.
 */
public class CaptureActivity extends Activity
{
   public CameraManager cameraManager;
   public View headerView;

   /**
    * The orientation the screen was opened in, an ActivityInfo.SCREEN_ORIENTATION_* value.
    */
   public int screenOrientation;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.capture);
      headerView = findViewById(R.id.header);
      screenOrientation = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
         ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
   }

   @Override
   protected void onResume()
   {
      super.onResume();

      // The camera manager keeps the state of one open (its preview surface and the size it was
      // laid out at), so each resume gets a new one.
      cameraManager = new CameraManager(this);
      cameraManager.handler = new PreviewHandler(this, cameraManager);
      cameraManager.openDriver();
   }

   @Override
   protected void onPause()
   {
      // Pending decode rounds are dropped before the camera goes, and the preview surface goes
      // with it.
      cameraManager.handler.removeCallbacksAndMessages(null);
      cameraManager.closeDriver();
      ((FrameLayout)findViewById(R.id.main_layout)).removeView(cameraManager.surfaceView);

      super.onPause();
   }

   /**
    * Hands a decoded barcode back to the caller and closes the screen.
    */
   public void handleDecode(Result rawResult)
   {
      Intent intent = new Intent();
      intent.putExtra("SCAN_RESULT", rawResult.getText());
      intent.putExtra("SCAN_RESULT_FORMAT", rawResult.getBarcodeFormat().toString());
      setResult(RESULT_OK, intent);
      finish();
   }

   public static boolean isInMultiWindowMode(Activity activity)
   {
      return activity.isInMultiWindowMode();
   }
}
