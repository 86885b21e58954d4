/*
 * Adds a single row to the services list and opens ChildHealthCheckReminderActivity when that row
 * is tapped. getListInfos builds the row from fixed values: the name and group are string keys,
 * and classname records this class's name in the row. The row has no other state.
 */
package com.elbetec.praxis_app.childhealthcheck;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServiceListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The services-list row of the child health checks (U1 to J1); it opens their list, titled like
 * this row.
 */
public class ChildHealthCheckService implements ServiceListItem {

    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> list = new ArrayList<>();
        ListInfo info = new ListInfo();
        info.icon = "\uE855";
        info.name = "my_service_menu_reminder_name";
        info.group = "reminders_group";
        info.classname = getClass().getName();
        list.add(info);
        return list;
    }

    @Override
    public boolean isAllowed() {
        // Always allowed; no condition is checked.
        return true;
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo itemInfo) {
        // The fragment's activity is the context of the new screen.
        fragment.startActivity(new Intent(fragment.getActivity(), ChildHealthCheckReminderActivity.class));
    }

    /**
     * A long press does nothing.
     */
    @Override
    public void onItemLongClick(Fragment fragment, ListInfo itemInfo) {
    }
}
