/*
 * Holds the settings and live state of one alert dialog: its style, texts, button labels that
 * default to the localized OK, confirm and cancel strings, a PublishSubject for its results, and a
 * weak link to the AlertView showing it. setConfirmButtonEnabled records the flag and passes it on
 * to that view while the view still exists.
 */
package com.elbetec.praxis_app.core.dialogs;

import io.reactivex.rxjava3.subjects.PublishSubject;

import app.core.Res;

import com.elbetec.praxis_app.core.views.AlertView;

import de.elbetec.libs.layout.LayoutNode;

import java.lang.ref.WeakReference;

public class Alert {
    public AlertView.Style type;
    public String title;
    public String message;
    public String okLabel;
    public String confirmLabel;
    public String cancelLabel;
    public PublishSubject subject;
    /**
     * Held weakly so the alert does not keep a closed view alive; the referent can be cleared at
     * any time, hence the double check in the setter.
     */
    public WeakReference<AlertView> alertView;
    public boolean isConfirmButtonEnabled;
    public LayoutNode view;

    public Alert() {
        okLabel = Res.getString("OK");
        confirmLabel = Res.getString("confirm");
        cancelLabel = Res.getString("cancel");
        subject = PublishSubject.create();
        isConfirmButtonEnabled = true;
    }

    public void setConfirmButtonEnabled(boolean enabled) {
        isConfirmButtonEnabled = enabled;
        if(alertView != null && alertView.get() != null) {
            alertView.get().setConfirmButtonEnabled(enabled);
        }
    }
}
