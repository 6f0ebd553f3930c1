/*
 * Cancel listener that clears the activity's dialog reference when the dialog is cancelled.
 */
package com.e1c.mobile.recogn;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final CaptureActivity activity;

    public DialogCancelListener(CaptureActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Both kinds do the same thing: they drop the reference, so the activity no longer points
        // at the cancelled dialog.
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
