/*
 * Shows a tab with a pull-to-refresh list of service entries built at runtime from the class names
 * in the "service_items" string resource. update waits for the last ready account. On an I/O
 * thread it instantiates each class, keeps allowed ServiceListItem objects and groups their
 * ListInfo rows by group key, then hands the map to the adapter on the main thread. It runs on
 * every start, on pull-to-refresh and on selected app message events. Clicks and long presses are
 * forwarded to the ServiceListItem behind the row, and permission results start the screen
 * matching the request code.
 */
package com.elbetec.praxis_app.services;

import io.reactivex.rxjava3.schedulers.Schedulers;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.core.Res;
import app.core.ServiceLocator;

import com.facebook.yoga.YogaFlexDirection;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.views.TabFragment;
import com.elbetec.praxis_app.coronababy.KinStudiesSource;
import com.elbetec.praxis_app.home.ListInfoPodCast;
import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.telemed.activities.TeleMedActivity;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.Utils;
import com.elbetec.praxis_app.videochat.ExternalOVS;
import com.elbetec.praxis_app.videochat.activities.OVSLobbyActivity;

import de.elbetec.libs.layout.LayoutNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class ServicesFragment extends TabFragment {

    private final static String TAG = "srvc:";

    /**
     * Created in onCreateView and used by update, so update needs the view to exist first.
     */
    private ListAdapter adapter;
    /**
     * Subscription to app message events; replaced on each view creation and disposed with the
     * view.
     */
    private Disposable appMessagesListener;
    private SwipeRefreshLayout refreshLayout;

    public ServicesFragment() {
        this.tag = "services";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        refreshLayout = new SwipeRefreshLayout(container.getContext());
        refreshLayout.setColorSchemeResources(R.color.swipe_refresh_primary, R.color.swipe_refresh_secondary);
        LayoutNode refreshLo = new LayoutNode(refreshLayout);
        refreshLo.setFlexDirection(YogaFlexDirection.COLUMN);

        // Pull-to-refresh reloads the list and also starts a sync of all study forms (in the kin
        // variant also of the kids' studies); the spinner is stopped by update when the list result
        // or error arrives.
        refreshLayout.setOnRefreshListener(() -> {
            Log.d(TAG, "refreshing services");
            update();

            StudiesService studiesService = ServiceLocator.getInstance().getService(StudiesService.class);
            // Fire-and-forget: the sync runs on an I/O thread and its outcome is not observed
            // here, so it has no effect on the spinner.
            studiesService.syncAllForms().subscribeOn(Schedulers.io()).subscribe();
            if(Res.getString("app_var").equals("kin"))
                ServiceLocator.getInstance().getService(KinStudiesSource.class).syncAllForms().subscribeOn(Schedulers.io()).subscribe();
        });

        // setup list view
        ListView list = new ListView(container.getContext());
        // No dividers, no cache color and an empty selector drawable, so rows get no default
        // separators and no press highlight.
        list.setDividerHeight(0);
        list.setDivider(null);
        list.setCacheColorHint(0);
        list.setSelector(new StateListDrawable());
        // The root node holds the refresh node, which holds the list; rootLo.view is what this
        // method returns.
        refreshLo.appendChild(new LayoutNode(list));
        adapter = new ListAdapter();
        list.setAdapter(adapter);

        LayoutNode rootLo = new LayoutNode(container.getContext());
        rootLo.appendChild(refreshLo);

        // add click handler
        list.setOnItemClickListener((parent, view, position, id) -> {
            // A position without a ListInfo gives null and is ignored, as are items not marked
            // clickable.
            ListInfo item = adapter.getListItem(position);
            if(item != null) {
                if(item.isClickable) {
                    // The podcast row opens a fixed web page instead of going through a
                    // ServiceListItem.
                    if(item instanceof ListInfoPodCast) {
                        // open website
                        Utils.openWebsite(view, "https://www.abendblatt.de/podcast/kinderdocs/");
                    }
                    else {
                        // forward event to correspondending service
                        ServiceListItem request = item.getServiceListItem();
                        Log.d(TAG, "click in SLI " + request.getClass().getName());
                        // The service gets this fragment and the tapped row.
                        request.onItemClick(this, item);
                    }
                }
            }
        });

        // add handler for long press
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            ListInfo item = adapter.getListItem(position);
            if(item != null) {
                if(item.isLongClickable) {
                    ServiceListItem request = item.getServiceListItem();
                    request.onItemLongClick(this, item);
                    // True consumes the long press; null rows and rows that are not long-clickable
                    // return false and leave it unconsumed.
                    return true;
                }
            }
            return false;
        });

        // onCreateView can run again for the same fragment instance, so an older subscription is
        // disposed first; otherwise each event would trigger update once per subscription.
        if(appMessagesListener != null && !appMessagesListener.isDisposed())
            appMessagesListener.dispose();
        // Events arrive on the main thread, and only those passing the filter call update.
        appMessagesListener = ServiceLocator.getInstance().getService(AppMessageService.class).getSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(e -> {
                    AppMessageEvent ev = (AppMessageEvent) e;
                    // Any account event passes; "lb" and "security_key" pass only with the exact
                    // messages checked, so type "lb" with any other message is dropped.
                    if(ev.type.equals("account"))
                        return true;
                    if(ev.type.equals("lb") && ev.message.equals("lb_changed_lb"))
                        return true;
                    if(ev.type.equals("security_key") && ev.message.equals("security_key_scanned"))
                        return true;

                    return false;
                })
                .subscribe(e -> {
                    AppMessageEvent ev = (AppMessageEvent) e;
                    Log.d(TAG, "got app event: " + ev.message);
                    update();
                }, e -> {
                    Throwable th = (Throwable) e;
                    Log.d(TAG, "error ba app event: " + th.getMessage());
                }, () -> {
                    Log.d(TAG, "app events listener closed");
                });

        return rootLo.view;
    }

    @Override
    public void onDestroyView() {
        // Ends the event subscription together with the view, so no event calls update after the
        // view is gone.
        appMessagesListener.dispose();

        super.onDestroyView();
    }

    //
    // permission handling
    //

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // One denied result returns without starting anything; an empty grantResults array skips
        // the loop and reaches the request code checks.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                // permissions not granted, just ignore request
                return;
            }
        }

        // Codes are checked one after another, each starting its own screen; other codes do
        // nothing.
        if (requestCode == 1236) {
            // ok, got permissions for audio & video, start videochat lobby now
            Log.d(TAG, "return from videochat permissions");
            Intent intent = new Intent(this.getActivity(), OVSLobbyActivity.class);
            startActivity(intent);
        }

        if (requestCode == 1237) {
            // ok, got permissions for audio & video, start videochat lobby now
            Log.d(TAG, "return from NEW videochat permissions");
            // Repeats the ExternalOVS click now that permission is granted, with null as the item.
            new ExternalOVS().onItemClick(this, null);
        }

        if (requestCode == 1244) {
            // ok, got permissions for qrcode scan, start scanner now
            Log.d(TAG, "return from qrcodescan permissions");
            Intent intent = new Intent(this.getActivity(), TeleMedActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloads the list each time the fragment starts, including when the user returns from
        // another activity.
        update();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void update() {
        AccountSource accountSource = ServiceLocator.getInstance().getService(AccountSource.class);
        accountSource.getLastReadyAccount()
                .observeOn(Schedulers.io())
                .map(e -> {
                    Account account = (Account) e;
                    Log.d(TAG,"got account");

                    // get all service classes from resources
                    Map<String, List<ListInfo>> sections = new LinkedHashMap<>();
                    String classes = Res.getString("service_items");
                    Log.d(TAG,"got service classes: " + classes);
                    // Class names are split on whitespace; a token whose instance is not an
                    // allowed ServiceListItem adds nothing.
                    for(String cls : classes.split("\\s+")) {
                        // create new object
                        Object obj = Utils.newInstance(cls);
                        Log.d(TAG,"working with " + cls);

                        // check if this is a valid object and check for access permissions
                        if(obj instanceof ServiceListItem && ((ServiceListItem) obj).isAllowed()) {
                            ServiceListItem request = (ServiceListItem) obj;
                            List<ListInfo> items = request.getListInfos();
                            Log.d(TAG,"got " + items.size() + " items");

                            // store this info
                            for(ListInfo info : items) {
                                if(!sections.containsKey(info.group)) {
                                    sections.put(info.group, new ArrayList<>());
                                }
                                sections.get(info.group).add(info);
                            }
                        }
                    }

                    // app variant "kin": add podcast info
                    if(Res.getString("app_var").equals("kin")) {
                        ListInfoPodCast podcast = new ListInfoPodCast();
                        // The podcast row goes at the end of the info_services_group list, after
                        // the services' own rows.
                        sections.get("info_services_group").add(podcast);
                    }

                    return sections;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    Map<String, List<ListInfo>> serviceSections = (Map<String, List<ListInfo>>) list;
                    Log.d(TAG, "sections " + serviceSections.toString());

                    // update list items
                    adapter.setItems(serviceSections);
                    adapter.notifyDataSetChanged();

                    if(refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                }, e -> {
                    // Errors are logged, reported through FirebaseService and also stop the
                    // spinner, so a failed refresh does not leave it spinning; the adapter keeps
                    // its previous items.
                    Throwable th = (Throwable) e;
                    Log.e(TAG, "got error: " + th.getMessage());

                    FirebaseService firebase = ServiceLocator.getInstance().getService(FirebaseService.class);
                    firebase.logError(th);

                    th.printStackTrace();

                    if(refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                }, () -> {
                    Log.d(TAG, "disposed");
                });
    }
}
