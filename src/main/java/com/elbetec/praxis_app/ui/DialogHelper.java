/*
 * Wraps a platform AlertDialog that is built and shown as soon as the helper is constructed, and
 * turns its button and dismiss events into ClickType values on a PublishSubject. Callers react by
 * subscribing through getObservable for every event or getOnlyPositiveObservable for confirmations
 * only; close cancels the dialog from code.
 */
package com.elbetec.praxis_app.ui;

import io.reactivex.rxjava3.subjects.PublishSubject;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import io.reactivex.rxjava3.core.Observable;

public class DialogHelper {
    public enum ClickType { OK, CANCEL, DISMISS };

    private final AlertDialog dialog;
    /**
     * A PublishSubject replays nothing, so a subscriber only sees clicks that happen after it
     * subscribes.
     */
    private final PublishSubject subject = PublishSubject.create();

    public DialogHelper(Context context, String title, String message,
                        String positiveButtonText, String negativeButtonText) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        if (title != null) {
            alertDialogBuilder.setTitle(title);
        }
        if (message != null) {
            alertDialogBuilder.setMessage(message);
        }
        // The positive button is always added, even when its text is null.
        alertDialogBuilder.setPositiveButton(positiveButtonText, (dialog, which) -> {
            subject.onNext(ClickType.OK);
        });

        if (negativeButtonText != null) {
            // The negative button exists only when a caption is given; it cancels the dialog
            // before reporting CANCEL.
            alertDialogBuilder.setNegativeButton(negativeButtonText, (dialog, which) -> {
                dialog.cancel();
                subject.onNext(ClickType.CANCEL);
            });
        }
        // Fires whenever the dialog closes, so a button click is usually followed by a DISMISS
        // event as well.
        alertDialogBuilder.setOnDismissListener(dialog -> subject.onNext(ClickType.DISMISS));
        dialog = alertDialogBuilder.show();
    }

    public void close()
    {
        dialog.cancel();
    }

    public Observable getObservable() {
        return subject;
    }

    // emits only clicks on the positive button
    public Observable<ClickType> getOnlyPositiveObservable() {
        return subject.filter((obj) -> (ClickType)obj == ClickType.OK);
    }
}
