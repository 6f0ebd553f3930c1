package com.e1c.mobile.recogn;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final CaptureActivity activity;

    public DialogCancelListener(CaptureActivity captureActivity, int i) {
        this.kind = i;
        this.activity = captureActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                this.activity.dialog = null;
                return;
            default:
                this.activity.dialog = null;
                return;
        }
    }
}
