/*
 * Parent for ChatMarkButton rows that stores the chosen value and message and enables an alert's
 * confirm button once a choice is made.
 */
package com.elbetec.praxis_app.chat.views;

import android.content.Context;

import com.elbetec.praxis_app.core.dialogs.Alert;

import de.elbetec.libs.layout.LayoutNode;

import java.lang.ref.WeakReference;

public class ChatMarkButtonContainer extends LayoutNode {

    /**
     * setData calls get() on this, so it has to be assigned before any button is tapped; if the
     * dialog is already gone, only the selection is stored.
     */
    public WeakReference<Alert> alert;
    public String selectedValue;
    public String selectedMessage;

    public ChatMarkButtonContainer(Context context) {
        super(context);
    }

    public void setData(String v, String m) {
        selectedValue = v;
        selectedMessage = m;

        Alert dialog = alert.get();

        if (dialog != null) {
            dialog.setConfirmButtonEnabled(true);
        }
    }
}
