/*
 * Show listener that colors the buttons of the activity's current dialog and lays the dialog out
 * for the current rotation.
 */
package com.e1c.mobile.recogn;

import android.content.DialogInterface;
import android.graphics.Color;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int kind;
    public final CaptureActivity activity;

    public DialogShowListener(CaptureActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // Runs after the dialog is shown, because its buttons exist only then. Kind 0 gives both
        // buttons the accent color. Other kinds make the negative button red.
        switch (this.kind) {
            case 0:
                activity.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.accentColor);
                activity.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(activity.accentColor);
                // The angle passed is displayDegrees minus displayRotation quarter turns, run
                // through normalizeAngle. For example, 270 degrees with rotation 1 gives 270 - 90
                // = 180 before normalizing. The default branch passes the same angle.
                activity.adjustDialogLayout(activity.dialog, activity.normalizeAngle(activity.displayDegrees - (activity.displayRotation * 90)), true);
                return;
            default:
                activity.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.accentColor);
                activity.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.RED);
                activity.adjustDialogLayout(activity.dialog, activity.normalizeAngle(activity.displayDegrees - (activity.displayRotation * 90)), true);
                return;
        }
    }
}
