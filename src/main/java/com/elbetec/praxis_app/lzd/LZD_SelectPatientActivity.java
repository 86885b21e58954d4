/*
 * Lets the user pick one patient for a new logbook whose type arrives as the launching Intent's
 * "type" extra, then saves that logbook. onCreate closes the screen unless the type is listed in
 * the "lzd_allowed_types" resource. It then adds a toolbar "next" button and a ListView whose
 * PatientsAdapter is filled from the last ready account. Row clicks set the adapter's
 * selected_patient. "next" either shows an error dialog or saves a Logbook, schedules a logbook
 * sync and finishes with result 1. The selection survives recreation through the "patient_id" key
 * written in onSaveInstanceState and read back by restoreState.
 */
package com.elbetec.praxis_app.lzd;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;

import app.core.Res;
import app.core.ServiceLocator;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.adapters.PatientsAdapter;
import com.elbetec.praxis_app.core.views.cell.PatientCell;
import com.elbetec.praxis_app.logbook.LogbookSource;
import com.elbetec.praxis_app.logbook.model.Logbook;
import com.elbetec.praxis_app.ui.YToolbarTextButton;

import de.elbetec.libs.layout.LayoutNode;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Arrays;
import java.util.List;

public class LZD_SelectPatientActivity extends ToolbarActivity {
    private final static String TAG = "Logbooks";

    /**
     * Holds both the rows and the current selection (selected_patient), shared by the click
     * handlers and state saving.
     */
    private PatientsAdapter adapter;
    /**
     * Read from the Intent; it is only used after it has passed the allowed-type check in
     * onCreate.
     */
    private String type;

    /**
     * The adapter is created here so restoreState can select a patient before onCreate builds
     * the list.
     */
    public LZD_SelectPatientActivity() {
        super();
        adapter = new PatientsAdapter();
    }

    /**
     * Reselects the saved patient by id and does nothing for a null bundle or a missing
     * "patient_id". It runs from both onCreate and onRestoreInstanceState, so with saved state the
     * selection is applied twice.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String id = savedInstanceState.getString("patient_id");
            if (id != null) {
                adapter.selectPatientById(id);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        type = intent.getStringExtra("type");

        // The resource is a whitespace-separated list, so "a b" gives ["a", "b"]. A missing extra
        // leaves type null, which is never in the list, so the activity finishes at once.
        List<String> ALLOWED_TYPES = Arrays.asList(Res.getString("lzd_allowed_types").split("\\s+"));
        if (!ALLOWED_TYPES.contains(type)) {
            finish();
            return;
        }

        restoreState(savedInstanceState);
        toolbar.setTitle(Res.getString("lzd_service_name"));

        YToolbarTextButton nbutton = new YToolbarTextButton(this);
        nbutton.setCaption(Res.getString("next"));
        toolbar.addRightButton(nbutton);
        nbutton.setOnClickListener(v -> {

            if (adapter.selected_patient == null) {

                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setMessage(Res.getString("lzd_error_patient_not_selected"));
                adb.setPositiveButton(R.string.common_close, null);
                if (!isFinishing()) adb.show();

            } else {
                // The name is looked up as "lzd_type_" + type and the metadata starts as an empty
                // JSON object.
                String uid = Logbook.generateUniqueId();
                Logbook l = new Logbook();
                l.uid=uid;
                l.type=type;
                l.patient_id = adapter.selected_patient.ID;
                l.name=Res.getString("lzd_type_" + type);
                l.metadata="{}";
                l.saveLZD();

                LogbookSource ls = ServiceLocator.getInstance().getService(LogbookSource.class);
                ls.scheduleSync(LogbookSource.Type.LOGBOOKS);

                // Result code 1 is what LZD_SelectTypeActivity waits for before closing itself as
                // well.
                setResult(1);
                finish();
            }
        });

        ListView lv = new ListView(this);
        lv.setDivider(null);
        lv.setDividerHeight(0);
        lv.setCacheColorHint(Color.TRANSPARENT);
        StateListDrawable select = new StateListDrawable();

        lv.setSelector(select);
        // Only PatientCell rows react. Clearing every check before marking the clicked row keeps
        // at most one patient checked.
        lv.setOnItemClickListener((parent1, view, position, id1) -> {
            if (view instanceof PatientCell) {
                PatientsAdapter.PatientListinfo info = (PatientsAdapter.PatientListinfo) adapter.getListItem(position);
                adapter.uncheckAll();
                adapter.selected_patient = info.patient;

                Log.d(TAG, "click. selected patient: " + adapter.selected_patient.getFullName());
                info.checked = true;
                adapter.notifyDataSetChanged();

            }
        });

        LayoutNode yv = new LayoutNode(lv);
        yv.setFlex(1);
        root.appendChild(yv);

        lv.setAdapter(adapter);


        // Each account emission replaces the rows with that account's patients. Errors are
        // swallowed, which leaves the list as it was.
        Disposable d = ServiceLocator.getInstance().getService(AccountSource.class)
                .getLastReadyAccount()
                .subscribe(acc -> {
                    adapter.reload(acc.patients);
                }, e -> {
                    // errors are ignored
                }, () -> {
                });
        // Kept in disposables alongside the activity's other subscriptions rather than dropped.
        disposables.add(d);

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    /**
     * The yoga tree is recomputed for the new size so the flex-1 list fills the space under the
     * toolbar.
     */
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        // The key is only written when a patient is selected, so restoreState sees null otherwise.
        Patient p = adapter.selected_patient;
        if (p != null) {
            outstate.putString("patient_id", p.ID);
        }
        super.onSaveInstanceState(outstate);
    }
}
