/*
 * One reminder alarm as a list row. createView makes a ReminderCell, and setupView fills it with
 * the alarm.
 */
package com.elbetec.praxis_app.reminders;

import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.reminders.models.ReminderAlarm;

/**
 * Services-list row of one reminder alarm, shown by ReminderCell.
 */
public class ReminderListInfo extends ListInfo {
    public ReminderAlarm alarm;

    public ReminderListInfo() {
        // Only long press is enabled here. The type and the click flag are left as ListInfo sets
        // them.
        isLongClickable = true;
    }

    @Override
    public View createView(ViewGroup parent) {
        return new ReminderCell(parent.getContext());
    }

    @Override
    public void setupView(View view) {
        // alarm is assigned after construction. While it is null, setupView does nothing to the
        // cell.
        if (view instanceof ReminderCell && alarm != null) {
            ((ReminderCell) view).setAlarm(alarm);
        }
    }
}
