/*
 * Shows the settings tab as a ListView of entries gathered from pluggable settings items.
 * onCreateView builds a divider-less list in a LayoutNode root and routes taps and long presses
 * back to the ServiceListItem that produced each row, then calls update. update turns the
 * settings_items resource into class names, creates each one reflectively and groups the ListInfo
 * rows of allowed items by group key. The adapter field is shared by the listeners and update, so
 * update must not run before onCreateView assigns it.
 */
package com.elbetec.praxis_app.settings.fragments;

import android.app.ProgressDialog;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.core.Res;

import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.views.TabFragment;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.utils.StringHelper;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.layout.LayoutNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.core.CompositeDisposable;

public class SettingsFragment extends TabFragment {

    private static final String TAG = "Settings";
    public ProgressDialog progress = null;
    private ListAdapter adapter;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    public SettingsFragment() {
        super();
        this.tag = "settings";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ListView listView = new ListView(container.getContext());
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setCacheColorHint(0);
        // With an empty StateListDrawable as selector and no divider, rows get neither the list's
        // default press highlight nor separators.
        listView.setSelector(new StateListDrawable());
        LayoutNode listLo = new LayoutNode(listView);

        listView.setAdapter(adapter = new ListAdapter());

        LayoutNode root = new LayoutNode(container.getContext());
        root.appendChild(listLo);

        // A tap is passed on only when the row has a ListInfo flagged clickable, and the
        // ServiceListItem that created that row handles it with this fragment as argument.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ListInfo li = adapter.getListItem(position);
            if (li != null && li.isClickable) {
                ServiceListItem item = li.getServiceListItem();
                item.onItemClick(this, li);
            }
        });
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            ListInfo li = adapter.getListItem(position);
            if (li != null && li.isLongClickable) {
                ServiceListItem item = li.getServiceListItem();
                item.onItemLongClick(this, li);
                return true;
            }
            return false;
        });

        update();

        return root.view;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void update() {

        // LinkedHashMap keeps groups in the order they are first met, which follows the order of
        // names in the resource.
        Map<String, List<ListInfo>> groupedItems = new LinkedHashMap<>();
        String itemsStr = Res.getString("settings_items");

        if (itemsStr != null) {

            // Copied into a LinkedList because the list from Arrays.asList is fixed-size and
            // rejects remove.
            List<String> items = new LinkedList<String>(Arrays.asList(itemsStr.split("\\s+")));

            // patients stays only when patient_kid_model is exactly the string true, and logout is
            // dropped in every case.
            if (!Res.getString("patient_kid_model").equals("true")) {
                items.remove("patients");
            }
            items.remove("logout");

            for (String it : items) {
                // A name with a dot is used as the full class name, while any other name x becomes
                // settings.activities.Settings plus ucfirst(x) plus Activity.
                String classString = it.contains(".") ? it : "Settings" + StringHelper.ucfirst(it);
                if (!classString.contains("."))
                    classString = "settings.activities." + classString + "Activity";
                Log.d(TAG, "classe: " + classString);
                Object settingsObj = Utils.newInstance(classString);
                // Anything that is not a ServiceListItem, null included, is skipped without a
                // message.
                if (settingsObj instanceof ServiceListItem) {
                    Log.d(TAG, "instance of ServiceListItem: " + settingsObj.getClass().getName());
                    ServiceListItem sli = (ServiceListItem)settingsObj;
                    if (!sli.isAllowed())
                        continue;
                    List<ListInfo> listInfos = sli.getListInfos();
                    if (listInfos == null)
                        continue;
                    // Rows from different items that share a group end up in one list, in the
                    // order they were produced.
                    for (ListInfo li : listInfos) {
                        if (!groupedItems.containsKey(li.group)) {
                            groupedItems.put(li.group, new ArrayList<>());
                        }
                        groupedItems.get(li.group).add(li);
                    }
                }
            }
        }
        // Replaces the whole item set on each call, so a missing settings_items resource leaves
        // the list empty.
        adapter.setItems(groupedItems);
        adapter.notifyDataSetChanged();
        Log.d(TAG, "items updated");
    }

}
