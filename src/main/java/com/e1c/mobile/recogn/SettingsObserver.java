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
    public SettingsObserver(CaptureActivity activity, Handler handler, int kind) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public final void onChange(boolean selfChange) {
        if (activity.orientationMonitor != null) {
            if (Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) activity.orientationMonitor.enable();
            else activity.orientationMonitor.disable();
        }
    }
}
