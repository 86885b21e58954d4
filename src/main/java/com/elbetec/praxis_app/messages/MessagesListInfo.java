/*
 * Wraps one message for the shared list. createView makes a MessageCell, and setupView passes it
 * the message together with the two display flags fixed at construction.
 */
package com.elbetec.praxis_app.messages;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.messages.model.Message;
import com.elbetec.praxis_app.messages.views.MessageCell;

/**
 * A row of the messages tab: one message; a long press deletes it.
 */
public class MessagesListInfo extends ListInfo {

    public Message message;
    private final Boolean showPatientName;
    private final Boolean showDoctorId;

    public MessagesListInfo(Message message, Boolean showPatientName, Boolean showDoctorId) {
        this.message = message;
        this.showPatientName = showPatientName;
        this.showDoctorId = showDoctorId;
        // The type is the class's full name, a string distinct from the logbook entries'
        // logbook_type.
        this.type = this.getClass().getName();
        this.isLongClickable = true;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new MessageCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        // The flags are passed on unchanged as Boolean objects.
        if (view instanceof MessageCell) {
            ((MessageCell) view).setMessage(message, showPatientName, showDoctorId);
        }
    }
}
