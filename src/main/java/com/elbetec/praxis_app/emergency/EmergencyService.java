/*
 * Provides the one emergency-services entry for the app's service list and handles taps on it. The
 * "app_var" resource picks the entry's labels and what a tap opens: the "pin" and "npin" variants
 * open a URL in an external viewer, and all others open EmergencyServiceActivity. getListInfos and
 * onItemClick both call isSpecial(), so the entry's look and its target always follow the same
 * variant.
 */
package com.elbetec.praxis_app.emergency;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import app.core.Res;
import app.core.ServiceLocator;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.utils.FirebaseService;

import java.util.ArrayList;
import java.util.List;

public class EmergencyService implements ServiceListItem {

    /**
     * True only for the "pin" or "npin" variants. The resource is read again on every call.
     */
    private boolean isSpecial() {
        return (Res.getString("app_var").equals("pin") || Res.getString("app_var").equals("npin"));
    }

    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> infos = new ArrayList<>();

        ListInfo info = new ListInfo();
        info.icon = "\ue88f";
        info.name = "my_service_menu_emergency_name";
        info.group = "info_services_group";

        // Special variants replace both name and group. "kinat" replaces icon and name but keeps
        // the default group. Any other variant keeps all three defaults.
        if (isSpecial()) {
            info.name = "service_emergency_name";
            info.group = "service_emergency";
        } else if (Res.getString("app_var").equals("kinat")) {
            info.icon = "\ue0b0";
            info.name = "service_emergency";
        }

        // Stores this class's name on the entry alongside its display data.
        info.classname = getClass().getName();

        infos.add(info);
        return infos;
    }

    @Override
    public boolean isAllowed() {
        return true;
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo itemInfo) {
        FirebaseService firebaseService = ServiceLocator.getInstance().getService(FirebaseService.class);
        // Logged on every tap, before either navigation path runs.
        firebaseService.logEvent("Emergency services visited");

        Intent i;
        if (isSpecial()) {
            // The URL comes from resources and opens in whatever app handles ACTION_VIEW for it.
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(Res.getString("service_emergency_url")));
        } else {
            i = new Intent(fragment.getActivity(), EmergencyServiceActivity.class);
        }
        fragment.startActivity(i);

    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo itemInfo) {

    }
}
