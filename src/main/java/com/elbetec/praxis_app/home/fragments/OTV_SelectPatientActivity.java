/*
 * Lets the user pick which patient of the account the appointment is for, then opens OTVActivity
 * with that patient's id. Patients come from the account source into a PatientsAdapter shown in a
 * list; tapping a row selects it only when that patient has the feature unlocked (hasOtv),
 * otherwise a dialog explains why. The toolbar's next button refuses to continue without a
 * selection. The selected id is saved in onSaveInstanceState and reapplied in onCreate and
 * onRestoreInstanceState.
 */
package com.elbetec.praxis_app.home.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.adapters.PatientsAdapter;
import com.elbetec.praxis_app.core.views.cell.PatientCell;
import com.elbetec.praxis_app.ui.YToolbarTextButton;

import app.core.Res;
import app.core.ServiceLocator;

import de.elbetec.libs.layout.LayoutNode;

import io.reactivex.rxjava3.disposables.Disposable;

public class OTV_SelectPatientActivity extends ToolbarActivity {


    private static final String TAG = "OTV";

    private String type;
    /**
     * Created with the activity, so restoreState in onCreate can use it before the list and its
     * data exist.
     */
    private PatientsAdapter adapter = new PatientsAdapter();

    /**
     * A null bundle (first start) or a bundle without a saved id leaves the current selection
     * unchanged.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String selected_id = savedInstanceState.getString("patient_id");
            if (selected_id != null) {
                adapter.selectPatientById(selected_id);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        restoreState(savedInstanceState);

        // the selected patient id is passed on to pick the matching otv token
        toolbar.setTitle(Res.getString("activity_otv_label"));
        YToolbarTextButton next_button = new YToolbarTextButton(this);
        next_button.setCaption(Res.getString("next"));
        toolbar.addRightButton(next_button);

        next_button.setOnClickListener(v -> {

            if (adapter.selected_patient == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(Res.getString("lzd_error_patient_not_selected"));
                builder.setPositiveButton(R.string.dialog_ok,null);
                // The isFinishing check avoids showing a dialog for an activity that is already
                // closing.
                if (!isFinishing()) builder.show();
            } else {
                Intent intent = new Intent(this, OTVActivity.class);
                // The key "patient_id" is the extra that OTVActivity reads to choose the matching
                // token.
                intent.putExtra("patient_id", adapter.selected_patient.ID);
                startActivity(intent);
            }
        });

        ListView listview = new ListView(this);
        listview.setDivider(null);
        listview.setDividerHeight(0);
        // A transparent cache hint and an empty StateListDrawable selector remove the default list
        // background and press highlight; the checked state is shown by the adapter instead.
        listview.setCacheColorHint(0x00000000);
        listview.setSelector(new StateListDrawable());
        listview.setOnItemClickListener((parent, view, position, id) -> {
            // Only rows rendered as PatientCell react to taps; other row views are ignored.
            if (view instanceof PatientCell) {
                PatientsAdapter.PatientListinfo info = (PatientsAdapter.PatientListinfo) adapter.getListItem(position);

                // uncheck all the rest of patients and check the one was pressed.
                // even if pressed own account
                if (info.patient.hasOtv) {
                    // uncheckAll runs first so exactly one row is checked after the tap, even when
                    // the tapped patient was already selected.
                    adapter.uncheckAll();
                    adapter.selected_patient = info.patient;
                    Log.d(TAG, "click. selected patient: "+ adapter.selected_patient.getFullName());
                    info.checked = true;
                    adapter.notifyDataSetChanged();
                }
                else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(Res.getString("otv_error_patient_not_unlocked"));
                    builder.setPositiveButton(R.string.dialog_ok,null);
                    if (!isFinishing()) builder.show();

                }
            }
        });

        LayoutNode listnode = new LayoutNode(listview);
        listnode.setFlex(1f);
        root.appendChild(listnode);
        listview.setAdapter(adapter);

        AccountSource accountSource = ServiceLocator.getInstance().getService(AccountSource.class);
        Disposable accountDisposable = accountSource.getLastReadyAccount()
                .subscribe(account -> {
                    // Every account the source emits reloads the list; errors and completion are
                    // ignored, so the list simply stays as it was.
                    adapter.reload(account.patients);
                }, e -> {
                }, () -> {
                });
        disposables.add(accountDisposable);

        attachLayoutListeners(); // enable auto layouts
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        root.calculateLayout(width, height);
        root.apply();

    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves only when a patient is selected, so restoreState finds no id after a restart
        // without a selection.
        if (adapter.selected_patient != null) {
            savedInstanceState.putString("patient_id", adapter.selected_patient.ID);
        }
        super.onSaveInstanceState(savedInstanceState);
    }
}
