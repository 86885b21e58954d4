/*
 * Supplies the services list with a single row for therapies and opens TherapyServiceActivity when
 * that row is tapped. The list calls getListInfos to build its rows and routes taps on a row back
 * here.
 */
package com.elbetec.praxis_app.therapies;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.therapies.activities.TherapyServiceActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The therapies row of the services tab (named in service_items); a tap opens the list of the
 * therapies the practice gave.
 */
public class TherapyService implements ServiceListItem {

    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> list = new ArrayList<>();
        // name and group are keys, not display text. classname is the runtime class name, so a
        // subclass would record its own name.
        ListInfo listInfo = new ListInfo();
        listInfo.icon = "\uE855";
        listInfo.name = "single_therapie_list_title_service";
        listInfo.group = "info_services_group";
        listInfo.classname = getClass().getName();
        list.add(listInfo);
        return list;
    }

    @Override
    public boolean isAllowed() {
        return true;
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo itemInfo) {
        fragment.startActivity(new Intent(fragment.getActivity(), TherapyServiceActivity.class));
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo itemInfo) {
    }
}
