/*
 * Adds one entry to the services list, which is always allowed. Tapping it logs an analytics event
 * and opens EmergencyServiceActivity from the fragment that hosts the list.
 */
package com.elbetec.praxis_app.programinfo;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.core.ServiceLocator;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.emergency.EmergencyServiceActivity;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.utils.FirebaseService;

import java.util.ArrayList;
import java.util.List;

public class ProgramInfoService implements ServiceListItem {


    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> list = new ArrayList<>();

        // first item which represents service
        final ListInfo listInfo = new ListInfo();
        listInfo.icon = "\uE88F";
        listInfo.name = "my_service_menu_programinfo_name";
        listInfo.group = "info_services_group";
        // Each row stores this class's fully qualified name in classname.
        listInfo.classname = getClass().getName();
        list.add(listInfo);

        return list;
    }


    @Override
    public boolean isAllowed() {
        return true;
    }

    @Override
    public void onItemClick(final Fragment fragment, final ListInfo info) {

        // analytics
        FirebaseService firebase = ServiceLocator.getInstance().getService(FirebaseService.class);
        firebase.logEvent("ProgramInfoService visited");

        // The fragment's activity serves as the Intent's context, and the fragment itself starts
        // the activity.
        Context context = fragment.getActivity();
        final Intent callIntent = new Intent(context, EmergencyServiceActivity.class);
        fragment.startActivity(callIntent);
    }


    /**
     * Long presses on this entry are ignored.
     */
    @Override
    public void onItemLongClick(Fragment fragment, ListInfo info) {

    }
}
