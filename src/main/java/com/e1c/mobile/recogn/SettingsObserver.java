package com.e1c.mobile.recogn;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

/**
 * Watches the system's auto-rotate setting: the orientation listener runs only while it is on.
 */
public final class SettingsObserver extends ContentObserver {
    public final CaptureActivity activity;

    /**
     * kind is 0, the only kind there is: the auto-rotate setting.
     */
    public SettingsObserver(CaptureActivity captureActivity, Handler handler, int kind) {
        super(handler);
        this.activity = captureActivity;
    }

    @Override
    public final void onChange(boolean selfChange) {
        CaptureActivity captureActivity = this.activity;
        if (captureActivity.orientationMonitor != null) {
            if (Settings.System.getInt(captureActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) captureActivity.orientationMonitor.enable();
            else captureActivity.orientationMonitor.disable();
        }
    }
}
