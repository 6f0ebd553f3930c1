/*
 * Drives an Android camera through the legacy Camera API for barcode scanning. openDriver picks
 * the first back-facing camera, or camera 0, and chooses a preview size closest to the screen
 * after turning the screen into landscape form. It applies parameters, rolling back once on
 * failure, then adds a SurfaceView behind the activity's main layout and starts the preview. The
 * surface callbacks attach the preview display and call updateFramingRect, which sizes the surface
 * to the camera's aspect ratio, recomputes the square framing rect and its preview-pixel version,
 * and places the header view. requestPreviewFrame arms a one-shot callback while previewing;
 * closeDriver releases the camera and clears both rects.
 */
package com.google.zxing.client.android.oldcamera;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.zxing.client.android.CaptureActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pro.trushin.climbfest.R;

import camera.CameraPreviewCallback;
import camera.CameraConfigurationManager;
import camera.AutoFocusManager;
import camera.CameraSizeComparator;

import capture.CameraEventListener;
import capture.PreviewFrameCallback;
import capture.PreviewHandler;

/**
 * Registers itself as the surface holder callback in openDriver, so the surface lifecycle drives
 * updateFramingRect and setPreviewDisplay.
 */
public final class CameraManager implements SurfaceHolder.Callback, CameraEventListener
{
   public final CaptureActivity activity;
   /**
    * When non-null, openDriver posts a restart_preview message to it after the preview starts.
    */
   public PreviewHandler handler;
   public final CameraConfigurationManager configManager;
   public final CameraPreviewCallback previewCallback;
   /**
    * Null while closed; getFramingRect returns null and requestPreviewFrame does nothing in that
    * state.
    */
   public Camera camera;
   public AutoFocusManager autoFocusManager;
   /**
    * Set to true only after startPreview in openDriver and cleared only by closeDriver; it also
    * stops openDriver from adding a second surface view.
    */
   public boolean previewing;
   /**
    * Created in openDriver; updateFramingRect reads its layout params, so openDriver must have
    * created it first.
    */
   public SurfaceView surfaceView;
   /**
    * Last width and height applied to the surface layout; updateFramingRect compares against them
    * to skip a relayout when nothing changed.
    */
   public int surfaceWidth;
   public int surfaceHeight;
   /**
    * Set by updateFramingRect from display metrics, plus the title bar inset in multi-window mode;
    * getFramingRect returns null until it is set.
    */
   public Point screenResolution;

   /**
    * Preview area in screen coordinates.
    */
   public final Rect framingRect = new Rect();

   /**
    * Preview area in camera picture pixels.
    */
   public Rect framingRectInPreview = new Rect();

   /**
    * Last chosen camera id.
    */
   public int cameraId = -1;

   /**
    * Orientation set during {@link #updateFramingRect()} call.
    */
   public int displayOrientation = 0;

   /**
    * Initializes this object with the Activity in which it's being used.
    *
    * @param activity The Activity in which the CameraManager is being used
    */
   public CameraManager(CaptureActivity activity)
   {
      super();

      this.activity = activity;
      this.configManager = new CameraConfigurationManager(4, activity);
      this.previewCallback = new CameraPreviewCallback(configManager, this);
   }

   /**
    * Closes the camera driver if still in use.
    */
   public synchronized void closeDriver()
   {
      // The autofocus manager was built around this camera, so it is stopped before the camera is
      // released.
      if (autoFocusManager != null)
      {
         autoFocusManager.stop();
         autoFocusManager = null;
      }
      if (camera != null)
      {
         camera.release();
         camera = null;
         previewing = false;
         // Emptied rather than nulled, so the zero-size check in getFramingRectInPreview forces a
         // recompute after the camera is reopened.
         framingRect.setEmpty();
         framingRectInPreview.setEmpty();
      }
   }

   /**
    * Requests a single preview frame, delivered to the given callback.
    */
   public synchronized void requestPreviewFrame(PreviewFrameCallback callback)
   {
      // Without an open camera and a running preview the request is dropped, and the callback is
      // not stored.
      if ((null != camera) && previewing)
      {
         // Each call overwrites the callback and message, so only the latest requester is served;
         // the callback is one-shot, so every further frame needs another call.
         previewCallback.callback = callback;
         previewCallback.message = R.id.decode;
         camera.setOneShotPreviewCallback(previewCallback);
      }
   }

   /**
    * Turns off the torch if it is supported.
    */
   public synchronized void turnOffTorch()
   {
      if ((camera != null) && CameraConfigurationManager.isTorchSupported(camera))
      {
         CameraConfigurationManager.setTorch(false, camera);
      }
   }

   /**
    * Combines the display rotation with the sensor orientation of cameraId into the degrees for
    * setDisplayOrientation, so cameraId must already hold a valid id. Example: a back camera with
    * orientation 90 and ROTATION_0 gives (90 - 0 + 360) % 360 = 90.
    */
   public final int getDisplayOrientation()
   {
      int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
      int degrees = 0;
      // ROTATION_0 matches no case and keeps 0 degrees.
      switch (displayRotation)
      {
         case Surface.ROTATION_90: degrees = 90; break;
         case Surface.ROTATION_180: degrees = 180; break;
         case Surface.ROTATION_270: degrees = 270; break;
      }
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(cameraId, info);
      if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
      {
         // Front cameras are mirrored, so the sum is negated. Example: orientation 270 with
         // ROTATION_90 gives (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0.
         return (360 - ((info.orientation + degrees) % 360)) % 360;
      }
      else
      {
         return (info.orientation - degrees + 360) % 360;
      }
   }

   /**
    * Calculates a centered square framing rect based on the screen resolution.
    *
    * @return The rectangle in window coordinates, or null if the camera is not open.
    */
   public synchronized Rect getFramingRect()
   {
      // Recomputed on every call into the shared framingRect, which is returned by reference.
      // Example: screen 1920x1080 gives size 1080, left offset 420, top offset 0, so the rect is
      // (420, 0, 1500, 1080).
      if (camera != null && screenResolution != null)
      {
         int size = Math.min(screenResolution.x, screenResolution.y);
         int leftOffset = (screenResolution.x - size) / 2;
         int topOffset = (screenResolution.y - size) / 2;
         framingRect.set(leftOffset, topOffset, leftOffset + size, topOffset + size);
         return framingRect;
      }
      return null;
   }

   /**
    * Like {@link #getFramingRect} but coordinates are in terms of the preview frame,
    * not UI / screen.
    */
   public synchronized Rect getFramingRectInPreview()
   {
      // Cached until it is null or empty; updateFramingRect nulls it to force a recompute. The
      // fresh Rect is assigned before the early null returns, so a failed attempt leaves an empty
      // rect and the next call tries again.
      if (null == framingRectInPreview || 0 == framingRectInPreview.height() || 0 == framingRectInPreview.width())
      {
         framingRectInPreview = new Rect();

         Rect rect = getFramingRect();
         if (rect == null) return null;
         Point cameraResolution = configManager.cameraResolution;
         if (cameraResolution == null) return null;

         int resX = cameraResolution.x;
         int resY = cameraResolution.y;
         int orientation = getDisplayOrientation();
         // At 90 or 270 degrees the camera frame axes run across the screen axes, so the
         // resolution is swapped before scaling.
         if ((90 == orientation) || (270 == orientation))
         {
            resX = cameraResolution.y;
            resY = cameraResolution.x;
         }

         // Each edge is scaled by integer division, which truncates. Example: screen 1920x1080,
         // framing (420, 0, 1500, 1080), orientation 0 and camera 1280x720 give (280, 0, 1000,
         // 720).
         framingRectInPreview.set(
            rect.left * resX / screenResolution.x,
            rect.top * resY / screenResolution.y,
            rect.right * resX / screenResolution.x,
            rect.bottom * resY / screenResolution.y);
      }
      return framingRectInPreview;
   }

   /**
    * Opens the camera driver, initializes the hardware parameters and starts the preview.
    */
   public final void openDriver()
   {
      // An already open camera is reused: opening is skipped, but sizing, parameters and autofocus
      // are still redone.
      Camera theCamera = camera;

      if (null == theCamera)
      {
         int id = -1;
         int numCameras = Camera.getNumberOfCameras();
         if (0 != numCameras)
         {
            id = 0;
            for ( ; id < numCameras; ++id)
            {
               Camera.CameraInfo info = new Camera.CameraInfo();
               Camera.getCameraInfo(id, info);
               if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) break;
            }
            // The loop runs off the end when no camera faces back, so the first camera is used
            // instead.
            if (id >= numCameras) id = 0; // no cam on back is OK
         }
         // id stays -1 only when the device reports zero cameras.
         if (id < 0)
         {
            theCamera = null;
         }
         else
         {
            theCamera = Camera.open(id);
            cameraId = id;
         }
         // With no camera the method returns here, leaving camera null and nothing started.
         if (null == theCamera) return;
         // cameraId is assigned before this call because getDisplayOrientation reads it.
         theCamera.setDisplayOrientation(getDisplayOrientation());
         camera = theCamera;
      }

      // Fetch resolution for preview
      {
         Camera.Parameters parameters = theCamera.getParameters();
         WindowManager manager = (WindowManager)configManager.context.getSystemService(Context.WINDOW_SERVICE);
         Display display = manager.getDefaultDisplay();

         int width = display.getWidth();
         int height = display.getHeight();

         // If it's not landscape, assume it's mistaken and reverse them:
         Point theScreenResolution;
         // Both the screen and each candidate size (below) are put in landscape form, so sizes are
         // compared width to width.
         if (width < height)
         {
            Log.i("CameraConfiguration", "Display reports portrait orientation; assuming this is incorrect");
            int temp = width;
            width = height;
            height = temp;
         }
         theScreenResolution = new Point(width, height);
         Log.i("CameraConfiguration", "Screen resolution: " + theScreenResolution);
         Point theCameraResolution;

         // Choose preview size list and shot the closest to actual screen resolution
         List<Camera.Size> rawSupportedSizes = parameters.getSupportedPreviewSizes();
         if (rawSupportedSizes != null)
         {
            // The reported list is sorted only as a copy.
            List<Camera.Size> supportedPreviewSizes = new ArrayList<Camera.Size>(rawSupportedSizes);
            Collections.sort(supportedPreviewSizes, new CameraSizeComparator());
            if (Log.isLoggable("CameraConfiguration", Log.INFO))
            {
               StringBuilder previewSizesString = new StringBuilder();
               for (Camera.Size size : supportedPreviewSizes)
               {
                  previewSizesString.append(size.width).append('x').append(size.height).append(' ');
               }
               Log.i("CameraConfiguration", "Supported preview sizes: " + previewSizesString);
            }
            // Example: 1920x1080 gives about 1.778.
            float screenAspectRatio = (float)theScreenResolution.x / (float)theScreenResolution.y;
            float bestAspectRatioDifference = Float.POSITIVE_INFINITY;
            theCameraResolution = null;
            boolean exactMatchFound = false;
            for (Camera.Size supportedPreviewSize : supportedPreviewSizes)
            {
               int realWidth = supportedPreviewSize.width;
               int realHeight = supportedPreviewSize.height;
               int totalPixelsCount = realWidth * realHeight;
               // Only sizes within the accepted pixel count range are considered
               if (totalPixelsCount >= MIN_PREVIEW_PIXELS && totalPixelsCount <= MAX_PREVIEW_PIXELS)
               {
                  // A portrait size is swapped, so 720x1280 is compared as 1280x720.
                  boolean isCandidatePortrait = realWidth < realHeight; // candidate form factor
                  int candidateFormWidth = isCandidatePortrait ? realHeight : realWidth;
                  int candidateFormHeight = isCandidatePortrait ? realWidth : realHeight;
                  // Check if the size matches the screen resolution exactly
                  if ((candidateFormWidth == theScreenResolution.x) && (candidateFormHeight == theScreenResolution.y))
                  {
                     theCameraResolution = new Point(realWidth, realHeight);  // Exactly matching cameraResolution found
                     Log.i("CameraConfiguration", "Found preview size exactly matching screen size: " + theCameraResolution);
                     exactMatchFound = true;
                     break;
                  }
                  // Compute the difference between the expected candidate form factor and the actual form factor
                  float candidateAspectRatio = (float)candidateFormWidth / (float)candidateFormHeight;
                  float aspectRatioDifference = Math.abs(candidateAspectRatio - screenAspectRatio);
                  // The strict comparison keeps the earliest of equally close sizes. Example: on a
                  // 1920x1080 screen, 1280x720 (difference 0) beats 800x600 (about 0.444).
                  if (aspectRatioDifference < bestAspectRatioDifference)
                  {
                     // Best match yet; save resolution and record its form factor diff.
                     theCameraResolution = new Point(realWidth, realHeight);
                     bestAspectRatioDifference = aspectRatioDifference;
                  }
               }
            }
            if (!exactMatchFound)
            {
               // Reached only when no supported size falls within the pixel range.
               if (null == theCameraResolution)
               {
                  // No useful resolution found - let's use default
                  Camera.Size defaultSize = parameters.getPreviewSize();
                  theCameraResolution = new Point(defaultSize.width, defaultSize.height);
                  Log.i("CameraConfiguration", "No suitable preview sizes, using default: " + theCameraResolution);
               }
               Log.i("CameraConfiguration", "Found best approximate preview size: " + theCameraResolution);
            }
         }
         else  // If there's no reported list of supported sizes
         {
            Log.w("CameraConfiguration", "Device returned no supported preview sizes; using default");
            Camera.Size defaultSize = parameters.getPreviewSize();
            theCameraResolution = new Point(defaultSize.width, defaultSize.height);
         }
         // Read later by getFramingRectInPreview and updateFramingRect.
         configManager.cameraResolution = theCameraResolution;
         Log.i("CameraConfiguration", "Camera resolution: " + configManager.cameraResolution);
      }

      Camera.Parameters theParameters = theCamera.getParameters();
      // A snapshot of the current parameters, restored if applying the desired ones throws.
      String parametersFlattened = theParameters == null ? null : theParameters.flatten();
      try
      {
         // The first attempt passes false; on failure the snapshot is restored and the call is
         // retried with true. A second failure is swallowed, leaving the camera with whatever
         // parameters it then holds.
         configManager.setDesiredCameraParameters(false, theCamera);
      }
      catch (RuntimeException re)
      {
         // Reset:
         if (parametersFlattened != null)
         {
            theParameters = theCamera.getParameters();
            theParameters.unflatten(parametersFlattened);
            try
            {
               theCamera.setParameters(theParameters);
               configManager.setDesiredCameraParameters(true, theCamera);
            }
            catch (RuntimeException re2)
            {
               // ignored
            }
         }
      }
      // Replacing the manager stops the old one first, so a reopened camera is not driven by two
      // managers.
      if (autoFocusManager != null) autoFocusManager.stop();
      autoFocusManager = new AutoFocusManager(theCamera);

      synchronized (this)
      {
         Camera currentCamera = camera;
         if ((null != currentCamera) && !previewing)
         {
            surfaceView = new SurfaceView(activity);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            FrameLayout.LayoutParams surfaceLayoutParams = new FrameLayout.LayoutParams(
               FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            surfaceLayoutParams.gravity = Gravity.CENTER;
            FrameLayout mainLayoutView = (FrameLayout)activity.findViewById(R.id.main_layout);
            // Index 0 places the preview behind the other children of the main layout.
            mainLayoutView.addView(surfaceView, 0, surfaceLayoutParams);

            // The preview display itself is attached later, in surfaceCreated, once the new
            // surface exists.
            currentCamera.startPreview();
            previewing = true;
         }
      }

      // A zero delay still queues the message, so the restart runs after this method returns.
      if (handler != null) handler.sendEmptyMessageDelayed(R.id.restart_preview, 0);
   }

   /**
    * Fits the preview surface to the current screen size and recalculates the framing rects.
    */
   public final void updateFramingRect()
   {
      // In multi-window mode the gap between the visible frame top and the content view top is
      // added to the metrics height; abs keeps it non-negative.
      int titleBarInset = 0;
      if (CaptureActivity.isInMultiWindowMode(activity))
      {
         Rect rectangle= new Rect();
         Window window= activity.getWindow();
         window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
         int statusBarHeight= rectangle.top;
         int contentViewTop= window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
         int titleBarHeight= contentViewTop - statusBarHeight;
         titleBarInset = Math.abs(titleBarHeight);
      }
      DisplayMetrics displayMetrics = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
      int width = displayMetrics.widthPixels;
      int height = displayMetrics.heightPixels + titleBarInset;
      // The early return also skips the surface resize and the header update.
      if ((null != screenResolution) && (width == screenResolution.x) && (height == screenResolution.y)) return; // old one still valid

      screenResolution = new Point(width, height);

      // Camera orientation
      int id = -1;
      int numCameras = Camera.getNumberOfCameras();
      if (0 != numCameras)
      {
         id = 0;
         for ( ; id < numCameras; ++id)
         {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) break;
         }
         if (id >= numCameras) id = 0; // no cam on back is OK
      }
      // With no cameras there is no id for getDisplayOrientation, so 90 is used.
      if (id < 0) displayOrientation = 90;
      else
      {
         cameraId = id;
         displayOrientation = getDisplayOrientation();
      }
      // The catch absorbs failures from setDisplayOrientation, including the NullPointerException
      // when the camera is closed.
      try { camera.setDisplayOrientation(displayOrientation); } catch (RuntimeException re) {}

      // Dimensions
      Point cameraResolution = configManager.cameraResolution;
      float realWidth = cameraResolution.x;
      float realHeight = cameraResolution.y;
      float realCoef = realWidth / realHeight;
      int newWidth = width;
      int newHeight = height;
      // Grows one surface dimension so the surface covers the screen at the camera's aspect ratio;
      // centered gravity crops the overflow. Example: orientation 90, screen 1080x1920, camera
      // 800x600 has ratio 1.333, which is not above 1.778, so newWidth = 0.75 * 1920 = 1440 and
      // newHeight stays 1920.
      if ((90 != displayOrientation) && (270 != displayOrientation))
      {
         if (realCoef > (float)width / (float)height) newWidth = (int)(height * realCoef);
         else newHeight = (int)(realHeight / realWidth * width);
      }
      else
      {
         if (realCoef > (float)height / (float)width) newHeight = (int)(width * realCoef);
         else newWidth = (int)(realHeight / realWidth * height);
      }

      // Resizing the surface fires surfaceChanged again, but that call returns early because the
      // screen size has not changed.
      if ((surfaceWidth != newWidth) || (surfaceHeight != newHeight))
      {
         FrameLayout.LayoutParams surfaceLayoutParams =
            (FrameLayout.LayoutParams)surfaceView.getLayoutParams();
         surfaceLayoutParams.gravity = Gravity.CENTER;
         surfaceWidth = surfaceLayoutParams.width = newWidth;
         surfaceHeight = surfaceLayoutParams.height = newHeight;
         surfaceView.setLayoutParams(surfaceLayoutParams);
         surfaceView.requestLayout();

         synchronized (this)
         {
            // Need to set 'analytical window' which determine frame area where barcode should be catched.
            framingRectInPreview = null; // force QR code search area depending on preview size changed
            getFramingRectInPreview();

            // Place the header view above the framing rect
            int orientation = activity.screenOrientation;
            boolean portrait = (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
               || (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            FrameLayout.LayoutParams headerLayoutParams =
               (FrameLayout.LayoutParams)activity.headerView.getLayoutParams();
            // Margins are 5 and 70 density-scaled pixels, with side and top margins swapped
            // between portrait and landscape.
            if (portrait)
            {
               headerLayoutParams.leftMargin = headerLayoutParams.rightMargin =
                  Math.round(activity.getResources().getDisplayMetrics().density * 5);
               headerLayoutParams.topMargin = Math.round(activity.getResources().getDisplayMetrics().density * 70);
            }
            else
            {
               headerLayoutParams.leftMargin = headerLayoutParams.rightMargin =
                  Math.round(activity.getResources().getDisplayMetrics().density * 70);
               headerLayoutParams.topMargin = Math.round(activity.getResources().getDisplayMetrics().density * 5);
            }
            // The header fills the space between its top margin and the top of the framing rect.
            headerLayoutParams.height = framingRect.top - headerLayoutParams.topMargin - headerLayoutParams.bottomMargin;
            activity.headerView.setLayoutParams(headerLayoutParams);
            activity.headerView.setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * Every surface size change goes through updateFramingRect, which does nothing if the screen
    * size is the same.
    */
   @Override
   public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
   {
      updateFramingRect();
   }

   @Override
   public void surfaceCreated(SurfaceHolder surfaceHolder)
   {
      // A local copy keeps closeDriver, nulling the field on another thread, from breaking the gap
      // between the check and the use.
      Camera camera = this.camera;   // Capture changes
      if (camera != null)
      {
         try { camera.setPreviewDisplay(surfaceHolder); }
         catch (IOException e)
         {
            // On failure the trace is printed and the preview runs with no display attached.
            e.printStackTrace();
         }
      }
   }

   /**
    * Does nothing here; the camera is released only through closeDriver.
    */
   @Override
   public void surfaceDestroyed(SurfaceHolder surfaceHolder)
   {
   }

   /**
    * Inclusive bounds on width times height for the preview sizes considered in openDriver.
    */
   private static final int MIN_PREVIEW_PIXELS = 163840;
   private static final int MAX_PREVIEW_PIXELS = 2621440;
}
