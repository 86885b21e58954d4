/*
 * Is the first step of creating a logbook: the user picks a type from those listed in the
 * "lzd_allowed_manually_types" resource, then taps "next". selected_type is the shared state: row
 * clicks set it, "next" reads it, the "selected_type" bundle key preserves it, and the adapter
 * uses it to pre-check a row. If the ready account has exactly one patient and a role other than
 * "myself", the logbook is saved for that patient and the screen closes with result 1. Otherwise
 * LZD_SelectPatientActivity is started with request code 31033, and its result 1 closes this
 * screen with result 1 too.
 */
package com.elbetec.praxis_app.lzd;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;

import app.core.Res;
import app.core.ServiceLocator;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.logbook.ui.LogbookTypeCell;
import com.elbetec.praxis_app.ui.YToolbarTextButton;

import de.elbetec.libs.layout.LayoutNode;

import java.util.ArrayList;
import java.util.List;

public class LZD_SelectTypeActivity extends ToolbarActivity {

    /**
     * Holds a raw type key from the resource list. It stays null until a row is clicked or a saved
     * value is restored.
     */
    private String selected_type;

    /**
     * Only the patient screen's request code with result 1 (logbook saved) is passed on. Any other
     * return leaves this screen open so another type can be picked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ToolbarActivity", "onresult in select type: " + requestCode + "::" + resultCode);
        if (requestCode==31033 && resultCode == 1) {
            setResult(1);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is read before the adapter reloads, so reload can pre-check the matching row.
        if (savedInstanceState!= null) {
            String s = savedInstanceState.getString("selected_type");
            if (s != null) {
                selected_type = s;
            }
        }

        toolbar.setTitle(Res.getString("lzd_service_name"));
        YToolbarTextButton nbutton = new YToolbarTextButton(this);
        nbutton.setCaption(Res.getString("next"));
        nbutton.setOnClickListener(v -> {
            Log.d("ToolbarActivity", "next clicked");

            if (selected_type == null) {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setMessage(Res.getString("lzd_error_type_not_selected"));
                adb.setPositiveButton(R.string.common_close, null);
                if (!isFinishing()) adb.show();
                } else {

                ServiceLocator s = ServiceLocator.getInstance();
                AccountSource as = (AccountSource)s.getService(AccountSource.class);
                // When the last known account is not ready, "next" does nothing: no dialog and no
                // navigation.
                Account a = as.lastKnownAccount;
                if (a.isReady){
                    // For example, one patient with role "practice" saves directly. Role "myself"
                    // or two patients opens the patient screen instead.
                    if (a.patients.size() == 1 && !a.role.equals("myself")) {
                        String uid = Logbook.generateUniqueId();
                        Logbook l = new Logbook();
                        l.uid=uid;
                        l.type = selected_type;
                        l.setPatient(a.patients.get(0));
                        l.name=Res.getString("lzd_type_" + selected_type);
                        l.metadata="{}";
                        l.saveLZD();

                        LogbookSource ls =
                                ServiceLocator.getInstance().getService(LogbookSource.class);
                        ls.scheduleSync(LogbookSource.Type.LOGBOOKS);

                        setResult(1);
                        finish();
                    } else {
                        Intent i = new Intent(this, LZD_SelectPatientActivity.class);
                        i.putExtra("type", selected_type);
                        // The type goes along as the "type" extra. The patient screen checks it
                        // against its own "lzd_allowed_types" list and finishes at once if it is
                        // absent.
                        startActivityForResult(i, 31033);
                    }
                }
            }
        });
        toolbar.addRightButton(nbutton);

        final LogbookTypesAdapter adapter = new LogbookTypesAdapter();

        ListView lv = new ListView(this);
        lv.setDivider(null);
        lv.setDividerHeight(0);
        lv.setCacheColorHint(Color.TRANSPARENT);
        StateListDrawable select = new StateListDrawable();

        lv.setSelector(select);
        lv.setOnItemClickListener((parent1, view, position, id1) -> {
            // The header row is not a LogbookTypeCell, so clicks on it are ignored.
            if (view instanceof LogbookTypeCell) {
                LogbookTypeListinfo info = (LogbookTypeListinfo) adapter.getListItem(position);
                Log.d("ToolbarActivity", "got logbook type: " + info.name);
                selected_type = info.name;

                // Clearing every check first keeps at most one type row checked. The adapter must
                // then be notified so the cells redraw.
                adapter.uncheckAll();
                info.checked = true;
                adapter.notifyDataSetChanged();
            }
        });

        LayoutNode yv = new LayoutNode(lv);
        yv.setFlex(1);
        root.appendChild(yv);

        lv.setAdapter(adapter);
        // Rows are built after the adapter is attached, and reload itself notifies the list.
        adapter.reload();

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height){
        super.onFirstLayoutPass(width, height);
        root.calculateLayout(width,height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height){
        super.onLayoutChange(width, height);
        root.calculateLayout(width,height);
        root.apply();
    }

    /**
     * This repeats the read done in onCreate. Because the adapter was already built by then, the
     * checked row reflects the value restored in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            String s = savedInstanceState.getString("selected_type");
            if (s != null) {
                selected_type = s;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        if (selected_type != null) {
            outstate.putString("selected_type", selected_type);
        }
        super.onSaveInstanceState(outstate);
    }

    /**
     * Builds one flat list: a non-clickable header at position 0 followed by one row per allowed
     * type. As an inner class it reads the activity's selected_type while building.
     */
    class LogbookTypesAdapter extends ListAdapter {
        public void reload() {
            List<Item> items = new ArrayList<>();
            Item item = new Item();
            item.type = "header";
            item.name = "lzd_logbook_add_select_type";
            ListInfo info = new ListInfo();
            item.element = info;
            info.type = item.type;
            info.name = item.name;
            info.isClickable = false;
            items.add(item);
            // With a resource value "a b c", for example, rows for a, b and c land at positions 1
            // to 3.
            String[] ALLOWED_TYPES = Res.getString("lzd_allowed_manually_types").split("\\s+");
            for (String name : ALLOWED_TYPES) {
                LogbookTypeListinfo i = new LogbookTypeListinfo();
                i.name = name;
                // Pre-checks the row matching a restored selection so it shows as chosen after
                // recreation.
                if ((selected_type != null) && (selected_type.equals(name)))
                    i.checked=true;
                items.add(new Item(i));
            }
            // Replaces the previous rows wholesale, so repeated reloads do not duplicate them.
            flattenedItems = items;
            this.notifyDataSetChanged();
        }

        /**
         * Only clears the flags on type rows. The caller has to call notifyDataSetChanged for the
         * change to show.
         */
        public void uncheckAll() {
            for (Item i : this.flattenedItems) {
                if (i.element instanceof LogbookTypeListinfo) {
                    ((LogbookTypeListinfo) i.element).checked = false;
                }
            }
        }
    }

    /**
     * A row model whose name is the raw type key. The visible label is looked up as "lzd_type_" +
     * name.
     */
    class LogbookTypeListinfo extends ListInfo {
        public Boolean checked;
        public LogbookTypeListinfo() {
            // The local variable shadows the field. Assigning it below makes the field start as
            // false rather than null.
            Boolean checked = false;
            this.type = "logbook_type";
            this.icon= "\ue5ca";
            this.checked = checked;
        }

        @Override
        public View createView(ViewGroup parent) {
            return new LogbookTypeCell(parent.getContext());
        }

        @Override
        public void setupView(View view) {
            if (view instanceof LogbookTypeCell) {
                LogbookTypeCell cell = (LogbookTypeCell) view;
                cell.setText(Res.getString("lzd_type_" + this.name));
                cell.setChecked(this.checked);
            }
        }
    }
}
