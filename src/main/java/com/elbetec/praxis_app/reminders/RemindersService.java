/*
 * Builds the reminders section of the services list. It adds one row per reminder type named in
 * "enabled_reminder_types", followed by a row for each stored alarm whose reminder belongs to that
 * type. Tapping a type row opens AddReminderActivity with the type's name key, and tapping an
 * alarm row opens ReminderActivity with the alarm id. A long press on an alarm row asks whether to
 * delete it, then saves through ReminderManager and refreshes a ServicesFragment host.
 */
package com.elbetec.praxis_app.reminders;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.core.Res;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.lists.ListInfoSubheader;
import com.elbetec.praxis_app.reminders.activities.AddReminderActivity;
import com.elbetec.praxis_app.reminders.activities.ReminderActivity;
import com.elbetec.praxis_app.reminders.managers.ReminderManager;
import com.elbetec.praxis_app.reminders.models.ReminderAlarm;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.services.ServicesFragment;

import java.util.ArrayList;
import java.util.List;

public class RemindersService implements ServiceListItem {
    private static final String TAG = "rem:";


    @Override
    public List<ListInfo> getListInfos() {

        List<ListInfo> list = new ArrayList<>();
        String classname = getClass().getName();

        // Fetched once and scanned again for each type.
        ArrayList<ReminderAlarm> reminderAlarms = ReminderManager.instance.getReminderAlarms();

        String typesString = Res.getString("enabled_reminder_types");
        // An empty resource string produces no type or alarm rows.
        if (! typesString.isEmpty())  {
            String[] typesArray = typesString.split("\\s+");
            for (String type : typesArray) {
                ListInfo listInfo = new ListInfo();

                listInfo.icon = "\uE855";
                // For a type "eye", the name key becomes "reminder_eye_name". AddReminderActivity
                // later derives its title, text and date-label keys from it.
                listInfo.name = "reminder_" + type + "_name";
                listInfo.group = "reminders_group";
                listInfo.classname = classname;
                list.add(listInfo);

                for (ReminderAlarm alarm : reminderAlarms) {
                    Log.d(TAG, "alarm: " + alarm.getParent().getNameOfReminder() + " :: " + type);
                    // Alarms are matched to a type only by comparing their reminder's name with
                    // the row's name key.
                    if (alarm.getParent().getNameOfReminder().equals("reminder_" + type + "_name")) {

                        // Alarm rows carry the alarm itself, which is how onItemClick and
                        // onItemLongClick tell them apart from type rows.
                        ReminderListInfo li = new ReminderListInfo();
                        li.icon = "\uE855";
                        li.name = "";
                        li.group = "reminders_group";
                        li.classname = classname;
                        li.alarm = alarm;
                        list.add(li);
                    }

                }
            }
        }

        int size = reminderAlarms.size();
        if (size > 0) {
            ListInfo listInfo = new ListInfoSubheader();
            listInfo.icon = "\uE855";
            listInfo.name = "reminders_title";
            listInfo.group = "reminders_group";
            listInfo.classname = classname;



            for (ReminderAlarm alarm : reminderAlarms) {
                ReminderListInfo li = new ReminderListInfo();
                li.icon = "\uE855";
                li.name = "";
                li.group = "reminders_group";
                li.classname = classname;
                li.alarm = alarm;
            }
        }

        return list;
    }

    @Override
    public boolean isAllowed() {
        return true;
    }

    @Override
    public void onItemClick(final Fragment fragment, final ListInfo info) {
        // Alarm rows open the detail screen, and any other row in this section opens the add
        // screen.
        if (info instanceof ReminderListInfo) {
            Intent intent = new Intent(fragment.getActivity(), ReminderActivity.class);
            // ReminderActivity looks the alarm up by this id through ReminderManager.getEntry.
            intent.putExtra("reminder_entry_id", ((ReminderListInfo)info).alarm.id);
            fragment.startActivity(intent);
        }
        else {
            final Intent intent = new Intent(fragment.getActivity(), AddReminderActivity.class);
            // Passes the "reminder_<type>_name" key, not display text.
            intent.putExtra("reminder_type", info.name);
            fragment.startActivity(intent);
        }

    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo info) {

        // Only alarm rows can be deleted; type rows are plain ListInfos.
        if (!(info instanceof ReminderListInfo)) {
            return;
        }
        // The cast is safe because non-alarm rows returned above.
        final ReminderAlarm alarm = ((ReminderListInfo) info).alarm;

        if (alarm != null) {
            // delete?
            new AlertDialog.Builder(fragment.getContext())
                    .setMessage(R.string.app_dialog_reminderEntryDelete)
                    .setPositiveButton(R.string.app_answer_yes, (dialog, which) -> {
                        // yes
                        alarm.getParent().removeEntry(alarm);
                        // Saves right after removing the entry so the deletion persists. The list
                        // refreshes only when the host is a ServicesFragment.
                        ReminderManager.instance.saveReminders();
                        if (fragment instanceof ServicesFragment) {
                            ((ServicesFragment)fragment).update();
                        }
                    })
                    .setNegativeButton(R.string.app_answer_no, null)
                    .show();
        }
    }
}
