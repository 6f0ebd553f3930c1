package com.e1c.mobile.recogn;

import android.content.DialogInterface;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int kind;
    public final CaptureActivity activity;

    public DialogShowListener(CaptureActivity captureActivity, int i) {
        this.kind = i;
        this.activity = captureActivity;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Runs after the dialog is shown, because its buttons (positive -1, negative -2) exist
        // only then. Kind 0 gives both buttons the accent color. Other kinds make the negative
        // button red (0xFFFF0000).
        switch (this.kind) {
            case 0:
                CaptureActivity captureActivity = this.activity;
                captureActivity.dialog.getButton(-1).setTextColor(captureActivity.accentColor);
                captureActivity.dialog.getButton(-2).setTextColor(captureActivity.accentColor);
                // Passes display degrees minus rotation steps times 90, normalized. For example,
                // 180 with rotation 1 gives 90.
                captureActivity.adjustDialogLayout(captureActivity.dialog, captureActivity.normalizeAngle(captureActivity.displayDegrees - (captureActivity.displayRotation * 90)), true);
                return;
            default:
                CaptureActivity captureActivity2 = this.activity;
                captureActivity2.dialog.getButton(-1).setTextColor(captureActivity2.accentColor);
                captureActivity2.dialog.getButton(-2).setTextColor(-65536);
                captureActivity2.adjustDialogLayout(captureActivity2.dialog, captureActivity2.normalizeAngle(captureActivity2.displayDegrees - (captureActivity2.displayRotation * 90)), true);
                return;
        }
    }
}
