/*
 * Shows the account's patients as a settings list and routes taps to adding, editing or deleting
 * them. load() rebuilds the rows from AccountSource's last known account on create and on every
 * resume. A confirmed delete shows a progress dialog, and the outcome is read from an app-wide
 * message subscription, which closes the dialog and then shows a refusal text or rebuilds the
 * list. As a ServiceListItem the class also supplies its own settings-menu entry and opens itself
 * from a fragment.
 */
package com.elbetec.praxis_app.settings.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.core.Res;
import app.core.ServiceLocator;

import app.storage.PreferenceStore;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.InsuranceFactory;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.settings.ListInfoAddPatient;
import com.elbetec.praxis_app.settings.ListInfoPatient;

import de.elbetec.libs.layout.LayoutNode;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class SettingsPatientsActivity extends ToolbarActivity implements ServiceListItem {

    private static final String TAG = "pats";

    /*
     * GUI components
     */
    ListView listView;
    private ListAdapter adapter;

    /**
     * Filled in load() only once the account is ready; the long-click handler treats null as zero
     * patients.
     */
    List<Patient> patients;
    /**
     * Set when a delete is confirmed; the message subscription dismisses it and uses its
     * visibility to decide whether to reload.
     */
    ProgressDialog progress;

    /**
     * Builds the rows in this order: a header, the optional add button, then patient rows; if the
     * account is not ready it returns after the header and adds no patient rows.
     */
    private void load() {

        List<ListInfo> items = new ArrayList<>();
        // Hands the adapter a fresh list before the readiness check, so even an early return
        // leaves it holding no rows from an earlier call.
        adapter.setItems(items);

        // reset the patient insurance flag
        InsuranceFactory.patientInsurance = false;

        ListInfo myChildrenListItem = new HeaderListinfo();
        myChildrenListItem.name = Res.getString("settings_extension_children");
        items.add(myChildrenListItem);

        //let's build the list
        AccountSource as = ServiceLocator.getInstance().getService(AccountSource.class);


        Account lastAccount = as.lastKnownAccount;
        if (!lastAccount.isReady)
            return;

        // create a new button for adding a patient
        ListInfoAddPatient item1 = new ListInfoAddPatient();

        // The add button is left out only when the role is "myself" and app_var is not "hap"; role
        // "myself" with app_var "hap" still shows it, as does any other role.
        if (!lastAccount.role.equals("myself") || Res.getString("app_var").equals("hap"))
            items.add(item1);

        Log.d("resolveAccountSource", as.lastKnownAccount.toString());

        // Iterate patients and skip those without a name
        patients = as.lastKnownAccount.patients;
        for (Patient p : patients) {
            ListInfoPatient item = new ListInfoPatient(p);
            // Unnamed patients stay in patients but get no row, so the row count can be lower than
            // patients.size().
            if (!item.getPatient().getFullName().equals(""))
                items.add(item);
        }

        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Supplies one settings-menu item in group "Account" whose classname points back to this
     * activity; name holds the resource key unresolved, while the icon is resolved through Res.
     */
    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> infos = new ArrayList<>();
        ListInfo li = new ListInfo();
        li.icon = Res.getString("patient_icon");
        li.name = "settings_extension_children";
        li.group = "Account";
        li.classname = getClass().getName();
        infos.add(li);
        return infos;
    }

    @Override
    public boolean isAllowed() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar.setTitle(Res.getString("app_name"));

        listView = new ListView(this);

        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setCacheColorHint(0);
        listView.setSelector(new StateListDrawable());

        LayoutNode ln = new LayoutNode(listView);
        root.appendChild(ln);
        ln.setFlex(1);


        adapter = new ListAdapter();
        listView.setAdapter(adapter);

        // onResume calls load() again, so a fresh start builds the list twice, and returning from
        // PatientDataInputActivity rebuilds it.
        load();

        listView.setOnItemClickListener((parent, view, position, id) -> {
            ListInfo info = adapter.getListItem(position);
            if (info == null) return;

            // The add row opens the input screen with no extra; a patient row passes the patient's
            // ID under "extra_children".
            if (info instanceof ListInfoAddPatient) {
                Intent i = new Intent(this, PatientDataInputActivity.class);
                startActivity(i);
            }

            if (info instanceof ListInfoPatient) {
                Intent i = new Intent(this, PatientDataInputActivity.class);
                i.putExtra("extra_children", ((ListInfoPatient) info).getPatient().ID);
                startActivity(i);
            }
        });

        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            ListInfo info = adapter.getListItem(position);
            // This counts every patient, including those hidden for an empty name.
            int numberOfPatients = patients == null ? 0 : patients.size();
            Log.d(TAG, "numberOfPatients: " + numberOfPatients);

            // With one patient, any long press, even on the header, ends here with the hint and
            // consumes the press.
            if (info == null || numberOfPatients < 2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.patient_delete_last_hint);
                builder.show();
                return true;
            }

            if (info instanceof ListInfoPatient) {
                Patient p = ((ListInfoPatient) info).getPatient();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Patients with relationship "upluse_patient" or "upluse_kid" only get an
                // information dialog with an OK button and are not deleted here.
                if (p.relationship.equals("upluse_patient") || p.relationship.equals("upluse_kid")) {
                    builder.setMessage(R.string.patient_delete_upluse_hint);
                    builder
                            .setPositiveButton(R.string.dialog_ok, null);
                } else {
                    builder.setMessage(R.string.patient_delete_confirm);
                    builder
                            .setPositiveButton(R.string.dialog_yes, (dialog, which) -> {
                                progress = ProgressDialogHelper.show(view.getContext(), Res.getString("progress_delete_child_text"));
                                // Subscribed with no handlers, so success or failure is seen only
                                // through the messages handled below.
                                p.deleteRemotely().subscribe();
                            })
                            .setNegativeButton(R.string.dialog_no, null);
                }

                builder.show();

                return true;
            }
            return false;
        });

        // Delivered on the main thread because the handlers show dialogs and rebuild the adapter;
        // the subscription is kept in disposables.
        Disposable d = ((AppMessageService) (ServiceLocator.getInstance().getService(AppMessageService.class)))
                .getSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((o -> {
                    AppMessageEvent ev = (AppMessageEvent) o;

                        if (ev.type.equals("patient")) {
                            if (ev.message.equals("cannot_delete_patient")) {
                                if (progress != null && progress.isShowing()) {
                                    progress.dismiss();
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                                builder.setMessage(ev.description);
                                builder.setPositiveButton(R.string.dialog_ok, null);
                                builder.show();
                            }
                        }

                        if (ev.type.equals("account")) {
                            if (ev.message.equals("account_reloaded")) {
                                // The list is reloaded only while the progress dialog is showing,
                                // that is after a delete confirmed here; other account reloads
                                // wait for the next resume.
                                if (progress != null && progress.isShowing()) {
                                    progress.dismiss();
                                    load();
                                }
                            }
                        }
                }));
        disposables.add(d);

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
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
    protected void onResume() {
        super.onResume();
        load();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Called by the settings menu for the entry from getListInfos(): sets the "startNextActivity"
     * preference to false, then starts this activity from the fragment.
     */
    @Override
    public void onItemClick(Fragment fragment, ListInfo info) {
        Intent i = new Intent(fragment.getActivity(), SettingsPatientsActivity.class);
        PreferenceStore.getDefaultPreferences().edit().putBoolean("startNextActivity", false).apply();
        fragment.startActivity(i);
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo info) {

    }
}
