/*
 * A service list entry that contributes one ListInfo and, on click, waits for an account and the
 * latest keystore state before opening a screen. The account is wrapped in a Response, marked as
 * an error if the keystore cannot be used, and then either shown as an error dialog or routed to
 * the user or list controller by role. The subscription is stored with the hosting ToolbarActivity
 * when there is one.
 */
package com.elbetec.praxis_app.corona;

import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.corona.controller.VaccertListContoller;
import com.elbetec.praxis_app.corona.controller.VaccertUserController;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.ui.DialogHelper;
import com.elbetec.praxis_app.utils.KeystoreService;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.disposables.Disposable;

public class Service implements ServiceListItem {

    private static final String TAG = "crn:";

    public Service() {

    }

    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> result = new ArrayList<>();
        ListInfo li = new ListInfo();
        li.icon = "\uF221";
        li.name = "corona_service_name";
        li.group = "general_services_group";
        li.classname = getClass().getName();
        result.add(li);
        return result;
    }

    @Override
    public boolean isAllowed() {
        // The entry is offered with no condition.
        return true;
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo item) {
        Disposable subs = ServiceLocator.getInstance().getService(AccountSource.class)
            .getLastReadyAccount()
            .map(value -> new Response("", Response.Status.WAIT).set("acc", (Account)value))
            .withLatestFrom((ServiceLocator.getInstance().getService(KeystoreService.class)).getSubject(), (acc, ks_event) -> {
                if (!ks_event.canBeUsed()) {
                    acc.status = Response.Status.ERROR;
                    // The key is later resolved through Res.getString as the dialog message.
                    acc.key = "corona_cannot_get_symmetric_key";
                }
                return acc;
            })
        .subscribe(value -> {
            if (value.status == Response.Status.ERROR) {
                DialogHelper dialogHelperForError = new DialogHelper(
                    fragment.getContext(),
                    Res.getString("error"),
                    Res.getString(value.key),
                    Res.getString("ok"),
                    null
                );
            } else {
                Intent intent = null;
                Account account = (Account) value.find("acc");
                // With no userPossibleRoles configured, the user screen opens with an empty
                // patientId.
                if (Res.getString("userPossibleRoles").isEmpty()) {
                    intent = new Intent(fragment.getContext(), VaccertUserController.class);
                    intent.putExtra("patientId", "");
                } else {
                    // Role "myself" opens the user screen for the account's first patient; any
                    // other role opens the list screen without a patientId.
                    if (account.role.equals("myself")) {
                        intent = new Intent(fragment.getContext(), VaccertUserController.class);
                        intent.putExtra("patientId", account.patients.get(0).ID);
                    } else {
                        intent = new Intent(fragment.getContext(), VaccertListContoller.class);
                    }
                }
                Log.d(TAG, TAG + " got account: " + account.patients.size());
                fragment.getActivity().startActivity(intent);
            }
        });

        // Adding the subscription to the activity's disposables ties its disposal to that
        // activity; other activity types do not receive it.
        FragmentActivity activity = fragment.getActivity();
        if (activity instanceof ToolbarActivity) {
            ToolbarActivity act = (ToolbarActivity)activity;
            act.disposables.add(subs);
        }
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo item) {

    }
}
