/*
 * Lets the user pick one patient of the ready account and then opens an external video
 * consultation for that patient in a browser. Tapping a list row makes that patient the adapter's
 * only selection. The Next button needs a selection, shows a busy indicator, fetches a token
 * through ExternalOVS.getObservable on the io scheduler, and on the main thread builds the display
 * name and browser uri. The selected patient's id is saved with the instance state and selected
 * again on restore.
 */
package com.elbetec.praxis_app.videochat.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.adapters.PatientsAdapter;
import com.elbetec.praxis_app.core.views.cell.PatientCell;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.utils.Utils;
import com.elbetec.praxis_app.videochat.ExternalOVS;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import de.elbetec.libs.layout.LayoutNode;

import java.net.URLEncoder;

public class ExternalOVSSelectPatientActivity extends ToolbarActivity {
    private static final String TAG = "ovs:";
    /**
     * Created in the constructor so it exists before onCreate calls restoreState; selected_patient
     * holds the current choice.
     */
    private PatientsAdapter adapter;

    public ExternalOVSSelectPatientActivity() {
        this.adapter = new PatientsAdapter();
    }

    /**
     * Does nothing for a null bundle, as on a first start. Otherwise it selects the patient by the
     * saved id; it runs from both onCreate and onRestoreInstanceState.
     */
    private void restoreState(Bundle bundle) {
        if (null == bundle) {
            return;
        }

        String pid = bundle.getString("patient_id");
        if (null != pid) {
            this.adapter.selectPatientById(pid);
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.restoreState(savedInstanceState);
        this.toolbar.setTitle(Res.getString("ovs_service_name"));

        YToolbarTextButton nextButton = new YToolbarTextButton(this);
        nextButton.setCaption(Res.getString("next"));
        this.toolbar.addRightButton(nextButton);

        nextButton.setOnClickListener(v -> {
            // With no patient chosen, only a dialog is shown, and only if the activity is not
            // finishing.
            if (null == this.adapter.selected_patient) {
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setMessage(Res.getString("lzd_error_patient_not_selected"));
                adb.setPositiveButton(R.string.dialog_ok, null);
                if (!isFinishing()) {
                    adb.show();
                }

                return;
            }

            // Ignores further presses while a token request is in flight.
            if (this.isBusy()) {
                return;
            }

            this.showBusy(null, Res.getString("ovs_external_getting_token"));

            new ExternalOVS();
            Disposable dis = ExternalOVS.getObservable(this.adapter.selected_patient)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Response response) -> {
                    // An error response shows its key as the alert text, and no browser is opened.
                    if (response.status == Response.Status.ERROR) {
                        Log.e(TAG, "got error: " + response.key);
                        this.showAlert(null, response.key);
                        return;
                    }

                    // A successful response carries the token, account and patient under these
                    // keys.
                    String token = (String) response.find("token");
                    Account acc = (Account) response.find("acc");
                    Patient patient = (Patient) response.find("patient");

                    String name = acc.getFullName();
                    // The name is the account holder's full name, with the patient's name added
                    // when the role is not "myself" or the app variant is "hap". Example: role
                    // "myself" in another variant gives only the account name.
                    if (!acc.role.equals("myself") || Res.getString("app_var").equals("hap")) {
                        name += ", " + patient.getFullName();
                    }
                    // Encoded as UTF-8 because it goes into a query parameter of the uri below.
                    name = URLEncoder.encode(name, "UTF-8");

                    Log.d(TAG, "got result: " + response + " " + name + " thread: " + Utils.currentThreadName());
                    Uri uri = Uri.parse("https://videoconsult.example/videosprechstunde/patient/direct?userTAN=" + token +
                        "&name=" + name + "&agb=1&singlePatient=false&android=true");
                    Intent browser = new Intent(Intent.ACTION_VIEW, uri);

                    // The busy indicator is cleared before leaving for the browser.
                    this.hideBusy();
                    startActivity(browser);
                },
                (Throwable error) -> {
                    Log.e(TAG, "got error: " + error.getMessage());
                    this.showAlert(null, error.getMessage());
                }, () -> {
                    Log.d(TAG, "finished");
                });

            // This is held by the activity and disposed when the activity is destroyed.
            this.disposables.add(dis);
        });

        ListView listView = new ListView(this);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setSelector(new StateListDrawable());
        listView.setOnItemClickListener((AdapterView<?> parent, View view, int index, long id) -> {
            // Only taps on PatientCell views change the selection; taps on other views in the list
            // are ignored.
            if (view instanceof PatientCell) {
                PatientsAdapter.PatientListinfo listItem = (PatientsAdapter.PatientListinfo) this.adapter.getListItem(index);

                // Unchecking everything before checking the tapped row keeps at most one row
                // checked.
                this.adapter.uncheckAll();
                this.adapter.selected_patient = listItem.patient;
                Log.d(TAG, "click. selected patient: " + this.adapter.selected_patient.getFullName());

                listItem.checked = Boolean.TRUE;
                this.adapter.notifyDataSetChanged();
            }
        });

        // Wraps the list in a layout node with flex 1 so it fills the root's remaining space.
        LayoutNode node = new LayoutNode(listView);
        node.setFlex(1);

        this.root.appendChild(node);
        listView.setAdapter(this.adapter);

        AccountSource accountSb = ServiceLocator.getInstance().getService(AccountSource.class);
        // Fills the list with the last ready account's patients; errors and completion are
        // ignored.
        Disposable dis = accountSb.getLastReadyAccount().subscribe((Account acc) -> {
            this.adapter.reload(acc.patients);
        }, error -> {
        }, () -> {
        });
        this.disposables.add(dis);

        this.attachLayoutListeners();
        this.addContentView(this.root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);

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
        super.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the id is stored; restoreState looks the patient up again through the adapter.
        if (null != this.adapter.selected_patient) {
            outState.putString("patient_id", this.adapter.selected_patient.ID);
        }

        super.onSaveInstanceState(outState);
    }
}
