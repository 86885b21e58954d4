/*
 * Shows and closes a non-cancellable, indeterminate progress dialog. Because the user cannot
 * dismiss it, every show must be followed by a call to dismiss, which tolerates a dialog that is
 * already closed or whose window is gone.
 */
package com.elbetec.praxis_app.core.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Shows and ends the app's modal "please wait" dialog.
 */
public class ProgressDialogHelper {

    /** Shows a spinner dialog with the message that the user cannot cancel. */
    public static ProgressDialog show(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        // Back and outside taps do not close it, so only dismiss ends it.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /** Ends the dialog; a dialog that is no longer shown (or whose window is gone) is left. */
    public static void dismiss(ProgressDialog dialog) {
        try {
            // Skipping a hidden dialog makes a second dismiss call harmless.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            // the activity's window is already gone
        }
    }
}
