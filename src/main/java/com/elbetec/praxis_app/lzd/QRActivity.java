/*
 * Lets the user link credentials passed in the launching Intent (type, password_datum, token,
 * indication, metadata and "from"/"to" date lists) either to an existing logbook of the same type
 * or to a new one. onCreate reads the extras, fills the list through LogbooksAdapter.reload and
 * wires the toolbar "next" button. That button overwrites the selected logbook's credentials,
 * merges its metadata, zeroes its events' sync ids, saves and asks LogbookSource for an immediate
 * sync. Tapping the add row either creates a logbook directly or forwards the same extras to
 * QRAddPatientActivity under request code 100. Result code 1 tells the caller that linking
 * finished, also when relayed back from QRAddPatientActivity; across recreation the selection is
 * kept only as its uid.
 */
package com.elbetec.praxis_app.lzd;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.core.Res;
import app.core.ServiceLocator;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.lists.SpacerListinfo;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.logbook.ui.LogbookSelectCell;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.layout.LayoutNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QRActivity extends ToolbarActivity {
    private static final String TAG = "lbs: lzd: qr:";
    /**
     * Read with a default of 0 and only forwarded to QRAddPatientActivity.
     */
    private Integer code_version;
    /**
     * from_range and to_range are paired by index; reload shows the ranges only when both lists
     * have the same length.
     */
    private List<Date> from_range = new ArrayList<>();
    private List<Date> to_range = new ArrayList<>();
    private String type;
    private String password_datum;
    private String token;
    private String indication;
    private String metadata;
    /**
     * Set by tapping a logbook row or restored from the saved uid; while it is null the next
     * button only shows an error.
     */
    private Logbook selectedLogbook;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onresult in qr activity type: " + requestCode +"::"+resultCode);
        // Only a result of 1 from QRAddPatientActivity (request 100) closes this screen as well,
        // passing 1 on to the caller; any other result, such as backing out of the patient picker,
        // keeps this screen open.
        if (requestCode == 100 && resultCode == 1) {
            setResult(1);
            finish();
        }
    }

    /**
     * Builds a new logbook from the Intent values for the given patient, saves it, then requests
     * an immediate sync before reporting result 1.
     */
    private void createLogbook(Patient patient) {

        Logbook logbook = new Logbook();
        logbook.uid = Logbook.generateUniqueId();
        logbook.type = this.type;
        logbook.name = this.indication;
        logbook.lzd_password = this.password_datum;
        logbook.lzd_token = this.token;
        logbook.metadata = this.metadata;
        logbook.setPatient(patient);
        // Left empty; reload shows the patient's full name from getPatient() whenever that returns
        // a patient.
        logbook.patientName = "";
        logbook.saveLZD();

        // try to sync immediately with server
        ServiceLocator.getInstance().getService(LogbookSource.class).syncLZDLogbook(logbook, true);

        // Called from the item click listener, which already runs on the UI thread, so this block
        // runs at once and the activity is finishing when createLogbook returns.
        runOnUiThread(() -> {
            Log.d(TAG, "lzd: created successfully");
            setResult(1);
            finish();
        });
    }

    /**
     * Reloads the logbook by the uid written in onSaveInstanceState; a missing key leaves the
     * current selection unchanged.
     */
    private void restoreFromSaved(Bundle state) {
        String logbook_id = state.getString("logbook_id");
        if (logbook_id != null) {
            this.selectedLogbook = Logbook.loadLZDLogbook(logbook_id);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring before adapter.reload lets reload mark the restored logbook as checked.
        if (savedInstanceState != null) {
            restoreFromSaved(savedInstanceState);
        }

        this.toolbar.setTitle(Res.getString("lzd_service_name"));
        this.toolbar.setDisplayHomeAsUpEnabled(false);

        final YToolbarTextButton btn_next = new YToolbarTextButton(this);
        btn_next.setCaption(Res.getString("next"));
        btn_next.setOnClickListener((view) -> {

            // With no selection nothing is saved or synced; the user only sees the alert.
            if (this.selectedLogbook == null) {
                // Show error
                android.app.AlertDialog.Builder dlgAlert = new android.app.AlertDialog.Builder(this);
                dlgAlert.setMessage(Res.getString("lzd_error_logbook_not_selected"));
                dlgAlert.setPositiveButton(R.string.ok, null);
                if (!isFinishing()) {
                    dlgAlert.show();
                }
            } else {

                // overwrite data if logbook was selected
                this.selectedLogbook.lzd_password = this.password_datum;
                this.selectedLogbook.lzd_token = this.token;
                // Both flags are stored as false by the saveLZD call below, together with the new
                // password and token.
                this.selectedLogbook.confirmed = false;
                this.selectedLogbook.isSynchronized = false;

                // merge metadata data with existing metadata
                try {
                    // An empty old object ("{}") is replaced by the new metadata; otherwise the
                    // new metadata is taken and only "best_value" is carried over, e.g. old
                    // {"best_value":5,"a":1} and new {"b":2} give {"b":2,"best_value":5}. If
                    // either string is not valid JSON or the old object has no integer best_value,
                    // the JSONException is caught and the metadata stays as it was before this
                    // step.
                    JSONObject old_data = new JSONObject(this.selectedLogbook.metadata);
                    if (old_data.length() == 0) {
                        this.selectedLogbook.metadata = this.metadata;

                    } else {
                        JSONObject new_data = new JSONObject(this.metadata);
                        new_data.put("best_value", old_data.getInt("best_value"));
                        this.selectedLogbook.metadata = new_data.toString();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Saved after the merge and before the events are touched, so the logbook row
                // holds the new credentials even if the event loop fails.
                this.selectedLogbook.saveLZD();

                // reset the sync ids of all events of this logbook
                EventDao eventDao = DBHolder.getInstance().getDefSession().getEventDao();
                // Selects every event whose Logbook_id equals this logbook's uid.
                List<Event> events = eventDao.queryBuilder()
                        .where(EventDao.Properties.Logbook_id.eq(this.selectedLogbook.uid))
                        .list();
                int count = 0;
                for (Event e : events) {
                    // Each event gets syncid 0 and is saved individually, so none keeps a sync id
                    // from the logbook's earlier link.
                    e.syncid = 0L;
                    eventDao.save(e);
                    count++;
                }

                Log.d(TAG, "cleared " + count + " events");

                // try to sync immediately with server
                ServiceLocator.getInstance().getService(LogbookSource.class).syncLZDLogbook(this.selectedLogbook, true);

                // The screen reports result 1 and closes only when OK is pressed; dismissing the
                // dialog another way leaves it open.
                runOnUiThread(() -> {

                    android.app.AlertDialog.Builder dlgAlert = new android.app.AlertDialog.Builder(this);
                    dlgAlert.setMessage(Res.getString("lzd_linked"));
                    dlgAlert.setPositiveButton(R.string.ok, (dialog,which) -> {
                        setResult(1);
                        finish();
                    });

                    if (!isFinishing()) {
                        dlgAlert.show();
                    }

                });
            }
        });

        this.toolbar.addRightButton(btn_next);

        // get props from intent
        Intent intent = getIntent();
        // Missing extra yields 0.
        this.code_version = intent.getIntExtra("code_version",0);

        // Expected as a JSON array of "dd.MM.yyyy" strings; entries that DateHelper.parse returns
        // null for are skipped, so from_range and to_range can end up with different lengths. A
        // malformed array stops at the exception and keeps the dates added before it.
        String from = intent.getStringExtra("from");
        if (from != null) {
            try {
                JSONArray from_array = new JSONArray (from);
                for (int i=0;i<from_array.length();i++) {
                    Date date_from = DateHelper.parse(
                            from_array.getString(i),
                            "dd.MM.yyyy",
                            DateHelper.locale_en_US_POSIX,
                            TimeZone.getDefault()
                    );
                    if (date_from != null) {
                        this.from_range.add(date_from);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "by parsing from_range: "+e.getMessage());
            }
        }

        // Parsed the same way as "from", into to_range.
        String to = intent.getStringExtra("to");
        if (to != null) {
            try {
                JSONArray to_array = new JSONArray (to);
                for (int i=0;i<to_array.length();i++) {
                    Date date_to = DateHelper.parse(
                            to_array.getString(i),
                            "dd.MM.yyyy",
                            DateHelper.locale_en_US_POSIX,
                            TimeZone.getDefault()
                    );
                    if (date_to != null) {
                        this.to_range.add(date_to);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "by parsing to_range: "+e.getMessage());
            }
        }


        // Missing extras become null; reload compares each logbook's type with
        // l.type.equals(type), so a null type lets no existing logbook through the filter.
        this.type = intent.getStringExtra("type");
        this.password_datum = intent.getStringExtra("password_datum");
        this.token = intent.getStringExtra("token");
        this.indication = intent.getStringExtra("indication");
        this.metadata = intent.getStringExtra("metadata");


        // main list
        LogbooksAdapter lAdapter = new LogbooksAdapter();
        ListView lListView = new ListView(this);
        lListView.setDivider(null);
        lListView.setDividerHeight(0);
        lListView.setCacheColorHint(Color.TRANSPARENT);
        lListView.setSelector(new StateListDrawable());
        // The clicked view's class decides the action: LogbookSelectCell rows select a logbook,
        // the LZD_AddLogbookCell row starts creating one, and any other row falls through both
        // checks.
        lListView.setOnItemClickListener((parent, view, position, id) -> {
            if (view instanceof LogbookSelectCell) {

                LogbookListinfo info = (LogbookListinfo) lAdapter.getListItem(position);
                Log.d(TAG, "got logbook type: " + info.name);
                this.selectedLogbook = info.logbook;

                // Clearing every flag before setting the tapped one keeps at most one logbook
                // checked.
                lAdapter.uncheckAll();
                info.checked = true;

                lAdapter.notifyDataSetChanged();
            }

            if (view instanceof LZD_AddLogbookCell) {

                AddLogbookListinfo info = (AddLogbookListinfo) lAdapter.getListItem(position);
                Log.d(TAG, "lzd: add new logbook clicked!");

                Log.d(TAG, "lzd: no patient - allow to select one");

                // Exactly one patient with account role "myself" creates the logbook at once; any
                // other count, including zero, or another role opens the patient picker.
                List<Patient> all_patients = ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount.patients;
                if (
                        all_patients.size() == 1 &&
                                ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount.role
                                        .equals("myself")
                ) {
                    Log.d(TAG, "lzd: create patient - there is only one");
                    createLogbook(all_patients.get(0));

                    android.app.AlertDialog.Builder dlgAlert = new android.app.AlertDialog.Builder(this);
                    dlgAlert.setMessage(Res.getString("lzd_created"));
                    dlgAlert.setPositiveButton(R.string.ok, (dialog,which) -> {
                        setResult(1);
                        finish();
                    });

                    if (!isFinishing()) {
                        dlgAlert.show();
                    }

                } else {

                    Log.d(TAG, "lzd: do select patient");

                    // Forwards the same extras so QRAddPatientActivity can build the logbook
                    // itself; its result arrives in onActivityResult under code 100.
                    Intent patientIntent = new Intent(this, QRAddPatientActivity.class);
                    patientIntent.putExtra("code_version", this.code_version);
                    patientIntent.putExtra("type", this.type);
                    patientIntent.putExtra("password_datum", this.password_datum);
                    patientIntent.putExtra("token", this.token);
                    patientIntent.putExtra("indication", this.indication);
                    patientIntent.putExtra("metadata", this.metadata);
                    startActivityForResult(patientIntent, 100);
                }
            }
        });

        LayoutNode lListViewNode = new LayoutNode(lListView);
        // Flex 1 makes the list take the remaining height of the root layout below the toolbar.
        lListViewNode.setFlex(1);
        this.root.appendChild(lListViewNode);

        // The adapter is attached before reload so that reload's notifyDataSetChanged reaches the
        // list.
        lListView.setAdapter(lAdapter);

        // reload data
        lAdapter.reload();

        // Layout init
        this.attachLayoutListeners();
        this.addContentView(this.root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));

    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w,h);
        // The root layout tree is recomputed for the given size and then applied to the views,
        // both on the first pass and on every size change.
        this.root.calculateLayout(w, h);
        this.root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);
        this.root.calculateLayout(w, h);
        this.root.apply();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate has already built the list, so it updates selectedLogbook without
        // refreshing the check marks shown in the list.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            restoreFromSaved(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // only store simple values like the logbook id, not whole objects
        if (this.selectedLogbook != null) {
            // Only the uid is stored; restoreFromSaved loads the logbook again from it.
            savedInstanceState.putString("logbook_id", this.selectedLogbook.uid);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    // ---------------------------------------------------------------------------------------------

    class QRHeaderListinfo extends ListInfo {

        /**
         * header and text are passed to LZD_MergeCell.setValues; reload fills text from the
         * indication and the date ranges.
         */
        public String header;
        public String text;

        public View createView(ViewGroup parent) {
            return new LZD_MergeCell(parent.getContext());
        }

        public void setupView(View view) {
            if (view instanceof LZD_MergeCell) {
                ((LZD_MergeCell) view).setValues(
                        this.header,
                        this.text
                );
            }
        }
    }

    class LogbooksAdapter extends ListAdapter {

        /**
         * Rebuilds the whole list in this order: info row, a header only if matching logbooks
         * exist, one row per logbook of the same type, a spacer, and the add row; the old items
         * are replaced, not merged.
         */
        public void reload() {

            List<Item> newItems = new ArrayList<>();

            QRHeaderListinfo info = new QRHeaderListinfo();
            info.header = Res.getString("lzd_use_logbook_for_lzd_header");

            StringBuffer datesBuffer = new StringBuffer();
            // Each index pair becomes one line "from-to", both in dd.MM.yyyy; two pairs give two
            // lines, and trim below drops the last newline. Lists of unequal length show no dates
            // at all.
            if (from_range.size() == to_range.size()) {
                int counter=0;
                for (Date from:from_range) {
                    Date to = to_range.get(counter);
                    datesBuffer.append(DateHelper.format(from, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
                    datesBuffer.append("-");
                    datesBuffer.append(DateHelper.format(to, "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, TimeZone.getDefault()));
                    datesBuffer.append("\n");
                    counter++;
                }
            }

            // Slot 0 takes the indication and slot 1 the date lines for the
            // lzd_use_logbook_for_lzd_text resource.
            String [] params = new String[2];
            params[0] = indication;
            params[1] = datesBuffer.toString().trim();
            info.text = Res.formatString("lzd_use_logbook_for_lzd_text", params);

            newItems.add(new Item(info));


            // add header - select existing
            List<Logbook> all = (List<Logbook>) Logbook.loadLZDLogbooks();

            // filter by type
            ArrayList<Logbook> filtered = new ArrayList<>();
            for (Logbook l : all) {
                if (!l.type.equals(QRActivity.this.type)) {
                    continue;
                }
                filtered.add(l);
            }

            // The header row is not clickable and is left out when no logbook matches the type.
            if (filtered.size() > 0) {
                Item header = new Item();
                header.type = "header";
                header.name = "lzd_logbook_add_select_old";
                ListInfo headerInfo = new ListInfo();
                header.element = headerInfo;
                headerInfo.type = header.type;
                headerInfo.name = header.name;
                headerInfo.isClickable = false;
                newItems.add(header);
            }

            // loop over all
            for (Logbook l : filtered) {
                LogbookListinfo map = new LogbookListinfo();
                map.logbook = l;
                map.name = l.name;
                map.patient = l.patientName;

                // The patient's full name, when available, replaces the stored patientName.
                Patient p = l.getPatient();
                if (p != null) {
                    map.patient = p.getFullName();
                }

                // Matching by uid marks the row checked even when selectedLogbook is a separately
                // loaded object, as after restoring.
                if (selectedLogbook != null && selectedLogbook.uid.equals(l.uid)) {
                    map.checked = true;
                }

                newItems.add(new Item(map));
            }

            // add a "spacer"

            newItems.add(new Item(new SpacerListinfo()));

            // add logbook

            AddLogbookListinfo addLogbookInfo = new AddLogbookListinfo();
            addLogbookInfo.name = Res.getString("lzd_logbook_add_new");
            newItems.add(new Item(addLogbookInfo));
            this.flattenedItems = newItems;
            notifyDataSetChanged();
        }

        /**
         * Only resets flags; the caller must call notifyDataSetChanged for the list to show the
         * change.
         */
        public void uncheckAll() {
            for (Item item : flattenedItems) {
                if (item.element instanceof LogbookListinfo) {
                    ((LogbookListinfo) item.element).checked = false;
                }
            }
        }
    }

    class AddLogbookListinfo extends ListInfo {

        public View createView(ViewGroup parent) {
            return new LZD_AddLogbookCell(parent.getContext());
        }

        public void setupView(View view) {
            if (view instanceof LZD_AddLogbookCell) {
                ((LZD_AddLogbookCell) view).setCaption(
                        this.name
                );
            }
        }
    }

    class LogbookListinfo extends ListInfo {

        public Logbook logbook;
        public String patient;
        /**
         * Boxed Boolean, defaulting to false; setupView passes it to setChecked.
         */
        public Boolean checked = false;

        public LogbookListinfo() {

            this.type = "logbook_type";
            this.icon = "\uE5CA";
        }

        public View createView(ViewGroup parent) {

            return new LogbookSelectCell(parent.getContext());

        }

        public void setupView(View view) {

            if (view instanceof LogbookSelectCell) {

                LogbookSelectCell obj = ((LogbookSelectCell) view);
                obj.setTexts(this.name, this.patient);
                obj.setChecked(this.checked);
            }

        }
    }
}
