/*
 * Offers the built-in video consultation in the services list to accounts whose doctor does not
 * have hasNewOVS set. A tap opens the lobby when the mandatory video permissions are granted.
 * Otherwise it shows a message and asks the fragment to request them with
 * REQUEST_GRANT_VIDEO_CHAT_PERMISSIONS, whose result arrives in the fragment's permission
 * callback.
 */
package com.elbetec.praxis_app.videochat;

import android.app.AlertDialog;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.core.Res;
import app.core.ServiceLocator;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.videochat.activities.OVSLobbyActivity;
import com.elbetec.praxis_app.videochat.activities.OVSVideoActivity;

import java.util.ArrayList;
import java.util.List;

public class InternalOVS implements ServiceListItem {
    public final static int REQUEST_GRANT_VIDEO_CHAT_PERMISSIONS = 1236;

    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> list = new ArrayList<ListInfo>();
        ListInfo li = new ListInfo();
        li.icon = "\ue04b";
        li.name = "OVS_Section_name";
        li.group = "general_services_group";
        li.classname = getClass().getName();
        list.add(li);
        return list;
    }

    /**
     * Same readiness and OVS checks as ExternalOVS, but true only when a doctor exists and
     * hasNewOVS is false.
     */
    @Override
    public boolean isAllowed() {
        Account acc = ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount;
        if(!acc.isReady || !acc.isOVSAllowed) {
            return false;
        }
        if(acc.doctor != null && !acc.doctor.hasNewOVS) {
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo listInfo) {
        // The dialog does not block, so the system permission prompt is requested right away
        // alongside it.
        if(!MyApplication.instance.isPermitted(OVSVideoActivity.getMandatoryPermissions())) {
            AlertDialog.Builder alert = new AlertDialog.Builder(fragment.getContext());
            alert.setMessage(Res.getString("ovs_error_no_permissions"));
            alert.show();
            requestVideoChatPermissions(fragment);
        }
        else {
            // Reached only when every mandatory permission is already granted.
            fragment.startActivity(new Intent(fragment.getActivity(), OVSLobbyActivity.class));
        }
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo listInfo) {

    }

    /**
     * Requests the same permission list that onItemClick checks, so granting all of them lets the
     * next tap open the lobby.
     */
    void requestVideoChatPermissions(Fragment fragment) {
        fragment.requestPermissions(OVSVideoActivity.getMandatoryPermissions(), REQUEST_GRANT_VIDEO_CHAT_PERMISSIONS);
    }
}
