/*
 * Shows the doctor picked earlier, taken from RegisterDispatcher under "selected_doctor", as a
 * list with optional sections for colleagues and employees. The toolbar's next button has two
 * modes. When nobody is logged in, it moves on to the next registration step. When logged in, it
 * changes the account's doctor through AccountSource, which may clean local services first.
 * onCreate must build the adapter before load fills it, and the Yoga root is recalculated on each
 * layout pass.
 */
package com.elbetec.praxis_app.doctors.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Colleague;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.chat.ChatService;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.HeaderListinfo;
import com.elbetec.praxis_app.core.lists.ListAdapter;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;
import com.elbetec.praxis_app.doctors.ListInfoColleague;
import com.elbetec.praxis_app.doctors.ListInfoDoctor;
import com.elbetec.praxis_app.messages.MessageSource;
import com.elbetec.praxis_app.register.RegisterDispatcher;
import com.elbetec.praxis_app.therapies.models.TherapyFeed;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.utils.FirebaseService;

import de.elbetec.libs.layout.LayoutNode;

import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class ConfirmDoctorActivity extends ToolbarActivity {
    private static final String TAG = "doc:";
    /**
     * Set in onCreate from the login state; it decides whether the next button continues
     * registration or changes the doctor.
     */
    boolean inUpdateMode = false;

    ProgressDialog dialog;
    String gruppe;
    /**
     * Set only in update mode when the last known account has a doctor; while null, the click
     * handler goes straight to changeDoctor(true).
     */
    Doctor previousDoctor;
    DoctorShortInfo chosenDoctor;
    private ListAdapter adapter;
    /**
     * Always adds a header and, if a doctor is chosen, its row, then a colleague section and an
     * employee section only when those lists are non-empty. Employees are wrapped in Colleague
     * objects with just a name so they reuse the colleague row type. Requires adapter to be set.
     */
    private void load() {
        final List<ListInfo> items = new ArrayList<>();
        HeaderListinfo header = new HeaderListinfo();
        Log.d("employeeNumber", ""+(chosenDoctor == null ? 0 : chosenDoctor.employees.size()));
        // A doctor with two employees gets the practice header; one with none gets the doctor
        // header.
        if(chosenDoctor == null || chosenDoctor.employees.size() == 0) {
            header.name = Res.getString("chosen_doctor_text");
        } else {
            header.name = Res.getString("chosen_practice_text");
        }
        items.add(header);
        if (chosenDoctor != null) {
            items.add(new ListInfoDoctor(chosenDoctor));
            if (chosenDoctor.colleagues.size() != 0) {
                header = new HeaderListinfo();
                header.name = Res.getString("chosen_doctor_colleagues");
                items.add(header);
                for (Colleague colleague : chosenDoctor.colleagues) {
                    items.add(new ListInfoColleague(colleague));
                }
            }

            if(chosenDoctor.employees.size() != 0){
                header = new HeaderListinfo();
                header.name = Res.getString("chosen_practice_employees");
                items.add(header);
                for(String employee : chosenDoctor.employees){
                    Colleague item = new Colleague();
                    item.name = employee;
                    items.add(new ListInfoColleague(item));
                }
            }
        }

        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows a blocking progress dialog and sends chosenDoctor to AccountSource. cleanServices is
     * true when the practice changes or is unknown, and false when the doctor moves within the
     * same non-empty practice.
     */
    void changeDoctor(boolean cleanServices) {
		dialog = ProgressDialog.show(this, "", Res.getString("progress_dialog_save_doctor"));
        // Work in doOnNext runs on the IO scheduler before results switch to the main thread. The
        // crypto store is cleared, and the message, chat and therapy services are cleaned when
        // cleanServices is set, only on success.
        final Disposable SUB = ServiceLocator.getInstance().getService(AccountSource.class).changeDoctor(chosenDoctor)
                .subscribeOn(Schedulers.io())
                .doOnNext(_response -> {
                    if (_response.status == Response.Status.SUCCESS) {
                        ServiceLocator.getInstance().getService(CryptoService.class).clear();
                        if (cleanServices) {
                            ServiceLocator.getInstance().getService(MessageSource.class).clean();
                            ServiceLocator.getInstance().getService(ChatService.class).clean();
                            ServiceLocator.getInstance().getService(TherapyFeed.class).clean();
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((final Response _response) -> {
                    // The progress dialog is dismissed on both paths; on failure the alert's
                    // button finishes the activity.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (_response.status == Response.Status.SUCCESS) {
                        // The therapy feed reloads on the main thread after success, even when it
                        // was not cleaned.
                        ServiceLocator.getInstance().getService(TherapyFeed.class).reload();
                        setResult(RESULT_OK);
                        finish();
                    } else     {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        // The response key is shown directly as the alert text.
                        builder.setMessage(_response.key);
                        builder.setPositiveButton(R.string.yes, (dialog, which) -> finish());
                        builder.show();
                    }
                });
        // The subscription is kept in the activity's disposables collection.
        disposables.add(SUB);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar.setTitle(Res.getString("activity_chosen_doctor_label"));
        final YToolbarTextButton saveButton = new YToolbarTextButton(this);
        saveButton.setCaption(Res.getString("next"));
        toolbar.addRightButton(saveButton);
        saveButton.setOnClickListener(view -> {
            // The result is set to OK before any branch runs, so every later finish reports OK.
            setResult(RESULT_OK);
            if (!inUpdateMode) {
                // In registration mode, the next screen is chosen from the current_step extra, and
                // the group is passed on unchanged.
                final Intent intent = RegisterDispatcher.getInstance().activityForNextStep(this, getIntent().getStringExtra("current_step"));
                intent.putExtra("GRUPPE", gruppe);
                startActivity(intent);
            } else {
                // A previous doctor with the same ID only shows a notice. The same non-empty
                // praxis id changes the doctor without cleaning. Any other praxis needs
                // confirmation and then cleans. No previous doctor, or a null praxis id, cleans
                // without asking.
                if ((previousDoctor != null) && (previousDoctor.praxis_id != null)) {
                    Log.d(TAG, "got previous doctor");
                    if (previousDoctor.ID.equals(chosenDoctor.id)) {
                        new AlertDialog.Builder(this).setMessage(R.string.doc_same_doctor).setPositiveButton(R.string.yes, (dialog, which) -> {
                        }).show();
                    } else {
                        // Previous praxis "p7" and chosen "p7" skip the dialog; two empty praxis
                        // ids do not count as equal here and take the dialog path.
                        if (previousDoctor.praxis_id.equals(chosenDoctor.praxis_id) && !previousDoctor.praxis_id.equals("")) {
                            changeDoctor(false);
                        } else {
                            new AlertDialog.Builder(this).setMessage(R.string.doc_different_doctor).setPositiveButton(R.string.yes, (dialog, which) -> changeDoctor(true)).setNegativeButton(R.string.cancel, null).show();
                        }
                    }
                } else {
                    changeDoctor(true);
                }
            }
        });
        gruppe = getIntent().getStringExtra("GRUPPE");
        // Leaving without pressing next reports a cancelled result.
        setResult(RESULT_CANCELED);
        inUpdateMode = AccountInfo.getInstance().isLoggedIn();
        Log.d(TAG, "in update mode: " + inUpdateMode);
        final Account account = ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount;
        if (inUpdateMode) {
            if (account.doctor != null) {
                previousDoctor = account.doctor;
            }
        }
        if (!inUpdateMode) {
            // The analytics event is logged only in the registration flow.
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("confirm_doctor");
        }

        chosenDoctor = (DoctorShortInfo) RegisterDispatcher.getInstance().getValue("selected_doctor");
        // Without a selected doctor, the activity closes before any view is built.
        if (chosenDoctor == null) {
            finish();
            return;
        }
        listView = new ListView(this);
        // No divider, a transparent cache colour hint and an empty selector drawable, so rows draw
        // no separators or press highlight.
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setCacheColorHint(0x00000000);
        listView.setSelector(new StateListDrawable());
        // The list is wrapped in a LayoutNode with flex 1 so it fills the remaining root space.
        final LayoutNode node = new LayoutNode(listView);
        root.appendChild(node);
        node.setFlex(1.0f);
        adapter = new ListAdapter();
        listView.setAdapter(adapter);
        load();
        attachLayoutListeners();
        // -1 for both sizes is MATCH_PARENT, so the root fills the window.
        addContentView(root.view, new YogaLayout.LayoutParams(-1, -1));
    }

    private ListView listView;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        // The root layout is computed for the measured size and then applied to the views;
        // onLayoutChange repeats this for each new size.
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }
}
