/*
 * Second step reached from QRActivity with the same credential extras: lists the account's
 * patients, lets the user pick one, and on "next" creates a new logbook for that patient. The
 * picked patient lives in the patient field and in the adapter rows' checked flags. After saving,
 * it asks LogbookSource for an immediate sync and, once OK is pressed, returns result 1, which
 * QRActivity passes on to its own caller.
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
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.logbook.ui.LogbookTypeCell;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.utils.DateHelper;

import de.elbetec.libs.layout.LayoutNode;

import java.util.ArrayList;
import java.util.List;

public class QRAddPatientActivity extends ToolbarActivity {
    private Integer code_version;
    private String type;
    private String password_datum;
    private String token;
    private String indication;
    private String metadata;
    private Patient patient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.toolbar.setTitle(Res.getString("lzd_service_name"));

        final YToolbarTextButton btn_next = new YToolbarTextButton(this);
        btn_next.setCaption(Res.getString("next"));
        btn_next.setOnClickListener((view) -> {

            // Without a picked patient nothing is created; the user only sees the alert.
            if (this.patient == null) {
                // Show error
                android.app.AlertDialog.Builder dlgAlert = new android.app.AlertDialog.Builder(this);
                dlgAlert.setMessage(Res.getString("lzd_error_patient_not_selected"));
                dlgAlert.setPositiveButton(R.string.ok, null);
                if (!isFinishing()) {
                    dlgAlert.show();
                }
            } else {

                // A fresh uid is generated each time, so pressing next twice would save two
                // separate logbooks.
                Logbook logbook = new Logbook();
                logbook.uid = Logbook.generateUniqueId();

                logbook.name = this.indication;
                logbook.type = this.type;
                logbook.setPatient(this.patient);
                logbook.lzd_token = this.token;
                logbook.lzd_password = this.password_datum;
                logbook.metadata = this.metadata;


                // Saved before the sync request, so the logbook is stored locally whatever the
                // sync does.
                logbook.saveLZD();
                // try to sync immediately with server
                ServiceLocator.getInstance().getService(LogbookSource.class).syncLZDLogbook(logbook, true);

                // Result 1 and finish happen only from the OK button; dismissing the dialog
                // otherwise keeps this screen open.
                runOnUiThread(() -> {

                    android.app.AlertDialog.Builder dlgAlert = new android.app.AlertDialog.Builder(QRAddPatientActivity.this);
                    dlgAlert.setMessage(Res.getString("lzd_created"));
                    dlgAlert.setPositiveButton(R.string.ok, (dialog, which) -> {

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
        // Missing extras yield 0 for code_version and null for the strings, which are copied
        // unchanged into the new logbook.
        this.code_version = intent.getIntExtra("code_version", 0);
        this.type = intent.getStringExtra("type");
        this.password_datum = intent.getStringExtra("password_datum");
        this.token = intent.getStringExtra("token");
        this.indication = intent.getStringExtra("indication");
        this.metadata = intent.getStringExtra("metadata");

        // main list
        PatientsAdapter lAdapter = new PatientsAdapter();
        ListView lListView = new ListView(QRAddPatientActivity.this);
        lListView.setDivider(null);
        lListView.setDividerHeight(0);
        lListView.setCacheColorHint(Color.TRANSPARENT);
        lListView.setSelector(new StateListDrawable());
        // Only patient rows use LogbookTypeCell, so taps on the header row are ignored.
        lListView.setOnItemClickListener((parent, view, position, id) -> {
            if (view instanceof LogbookTypeCell) {
                PatientListinfo info = (PatientListinfo) lAdapter.getListItem(position);
                Log.d("ToolbarActivity", "got patient: " + info.patient.getFullName());
                this.patient = info.patient;

                // Clearing all flags before checking the tapped row keeps at most one patient
                // checked.
                lAdapter.uncheckAll();
                info.checked = true;
                lAdapter.notifyDataSetChanged();
            }
        });

        LayoutNode lListViewNode = new LayoutNode(lListView);
        lListViewNode.setFlex(1);
        this.root.appendChild(lListViewNode);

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
        this.root.calculateLayout(w, h);
        this.root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);
        this.root.calculateLayout(w, h);
        this.root.apply();
    }

    // ---------------------------------------------------------------------------------------------


    class PatientsAdapter extends ListAdapter {


        /**
         * Rebuilds the list as one non-clickable header followed by one row per patient of the
         * last known account, replacing all previous items.
         */
        public void reload() {
            List<Item> newItems = new ArrayList<>();

            // add header
            Item header = new Item();
            header.type = "header";
            header.name = "lzd_logbook_add_select_patient";
            ListInfo headerInfo = new ListInfo();
            header.element = headerInfo;
            headerInfo.type = header.type;
            headerInfo.name = header.name;
            headerInfo.isClickable = false;
            newItems.add(header);

            // loop over all
            List<Patient> patients = ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount.patients;
            StringBuilder format;
            String birth;
            for (Patient p : patients) {
                PatientListinfo map = new PatientListinfo();
                format = new StringBuilder();
                // The row label is the full name, a space and "*" followed by the birthday as
                // dd.MM.yyyy.
                birth = DateHelper.format(p.getBirthdayAsDate(), "dd.MM.yyyy");
                format.append("*").append(birth);

                map.patient = p;
                map.name = p.getFullName() + " " +format.toString();
                newItems.add(new Item(map));
            }

            this.flattenedItems = newItems;
            notifyDataSetChanged();
        }

        /**
         * Only resets flags; the caller must call notifyDataSetChanged to redraw.
         */
        public void uncheckAll() {
            for (Item item : flattenedItems) {
                if (item.element instanceof PatientListinfo) {
                    ((PatientListinfo) item.element).checked = false;
                }
            }
        }
    }


    class PatientListinfo extends ListInfo {

        public Patient patient;
        /**
         * Primitive boolean, starting false; setupView passes it to LogbookTypeCell.setChecked.
         */
        public boolean checked = false;

        public View createView(ViewGroup parent) {

            return new LogbookTypeCell(parent.getContext());

        }

        public void setupView(View view) {

            if (view instanceof LogbookTypeCell) {

                LogbookTypeCell obj = ((LogbookTypeCell) view);
                obj.setText(this.name);
                obj.setChecked(this.checked);
            }

        }
    }
}
