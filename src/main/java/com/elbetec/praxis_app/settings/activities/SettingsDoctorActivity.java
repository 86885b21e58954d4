/*
 * Shows the doctors of one group, taken from the "GRUPPE" extra, in a searchable list with
 * pull-to-refresh. Tapping a doctor leads to ConfirmDoctorActivity, or to a dialog when neither
 * the doctor nor a colleague has the app. Every load goes through DoctorListProvider on an IO
 * thread, and its result always lands in updateDoctorsList. That method switches between the list
 * and the error view, dismisses the shared progress dialog and redoes the layout. In the "kin" app
 * variant an extra toggle limits the list to doctors whose u0 flag is set. The class also acts as
 * a ServiceListItem, which offers one settings entry that opens it.
 */
package com.elbetec.praxis_app.settings.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.activities.ChooseRoleActivity;
import com.elbetec.praxis_app.account.model.Colleague;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;
import com.elbetec.praxis_app.doctors.activities.ConfirmDoctorActivity;
import com.elbetec.praxis_app.doctors.adapters.DoctorListAdapter;
import com.elbetec.praxis_app.doctors.providers.DoctorListProvider;
import com.elbetec.praxis_app.register.RegisterDispatcher;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.ui.YDownloadError;

import app.core.Res;
import app.core.ServiceLocator;
import io.reactivex.rxjava3.disposables.Disposable;
import app.core.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;
import de.elbetec.libs.layout.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves two roles. As a ServiceListItem, a settings list uses an instance only for getListInfos
 * and onItemClick. As an activity it builds its whole Yoga layout in onCreate and recalculates it
 * on every size change.
 */
public class SettingsDoctorActivity extends ToolbarActivity implements ServiceListItem, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Request code used when ConfirmDoctorActivity is started for a result in update mode;
     * onActivityResult matches on it.
     */
    public static final int REQUEST_SHOW_DOCTOR_INFO = 1802;
    /**
     * Bundle key for lastSearchText in onSaveInstanceState and onRestoreInstanceState.
     */
    public static final String LASTSEARCHTEXT = "lastSearchText";
    static final String TAG = "doc:";
    /**
     * Request code used by onItemClick, so the result goes back to the launching fragment rather
     * than to this activity.
     */
    private static final int REQUESTCODE_NEWDOC = 5;
    /**
     * Mirrors every toolbar text change, including short text that does not touch the filter;
     * onRestoreInstanceState only writes it back into this field.
     */
    private String lastSearchText = "";
    private DoctorListAdapter adapter;
    /**
     * Holds the wrapper node around the SwipeRefreshLayout, not the ListView, so hiding it also
     * hides the pull-to-refresh area; it is shown and hidden opposite to downloadErrorView.
     */
    private LayoutNode listView;
    /**
     * Shown when a load fails or returns no doctors; tapping it forces a remote reload.
     */
    private YDownloadError downloadErrorView;
    private ListView list;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Kept apart from compositeDisposable so that onRefresh can tell whether a pull refresh is
     * still running; onDestroy disposes it separately.
     */
    Disposable refreshDisposable;
    /**
     * Shared by every load and by the app message subscription; each show replaces the reference,
     * so later dismiss calls reach only the newest dialog.
     */
    ProgressDialog progressDialog;
    /**
     * Stays null unless app_var is "kin"; its icon text is the only record of the u0 filter state,
     * and every result handler checks it before filling the list.
     */
    LayoutTextLabel u0SelectIcon;
    /**
     * True when an account was logged in at onCreate: picking a doctor then returns a result and
     * finishes, otherwise it continues to personal data.
     */
    boolean inUpdateMode = false;

    /**
     * Never null after onCreate; passed to every provider load and forwarded to
     * ConfirmDoctorActivity.
     */
    private String doctor_group = "";
    /**
     * Collects the loads, the error-view reloads, the doctor lookups and the message subscription;
     * onDestroy disposes them all at once.
     */
    CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> ss = new ArrayList<>();

        ListInfo info = new ListInfo();
        info.icon = "\uE853";
        info.name = "change_doctor";
        info.group = "Account";
        info.classname = getClass().getName();
        ss.add(info);

        return ss;
    }

    @Override
    public boolean isAllowed() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SHOW_DOCTOR_INFO) {
            if (resultCode == Activity.RESULT_OK) {

                if (inUpdateMode == false) {
                    Intent myIntent = new Intent(this, SettingsPersonalDataActivity.class);
                    startActivity(myIntent);
                } else {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Title and search hint both come from Res string keys.
        toolbar.setTitle(Res.getString("activity_choose_doctor_label"));


        toolbar.setSearchHint(Res.getString("search_doctor_hint"));
        // adapter is assigned further down in onCreate, so this listener assumes no text arrives
        // before onCreate has finished.
        toolbar.setOnTextChangedListener(text -> {
            // Filtering starts only from three characters on; empty text resets the filter, and
            // other shorter text leaves the last filter in place. lastSearchText still records
            // every change.
            if (text.length() > 2 || text.isEmpty()) {
                adapter.getFilter().filter(text);
            }
            lastSearchText = text;
            if (text.isEmpty())
                Log.d(TAG, "lastsearch text is empty");
        });


        // The group is read once; a missing extra becomes "" so provider calls and putExtra always
        // get a string.
        doctor_group = getIntent().getStringExtra("GRUPPE");
        Log.d(TAG, "gruppe: " + doctor_group);
        if (doctor_group == null) {
            doctor_group = "";
        }

        // Read only here, so logging in or out later does not change how this instance handles a
        // selection.
        inUpdateMode = AccountInfo.getInstance().isLoggedIn();

        // Starts hidden; updateDoctorsList shows it for an empty result, and the error handlers
        // show it for a failed load.
        this.downloadErrorView = new YDownloadError(this);
        downloadErrorView.setDisplay(YogaDisplay.NONE);
        downloadErrorView.setOnClickListener(view -> {
            // A tap on the error view forces a remote reload, bypassing whatever loadRX may serve.
            // This path applies the u0 filter like the other loads.
            Disposable disposable = DoctorListProvider.getInstance().forceLoadRemotely(doctor_group)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(s -> {
                        Log.d(TAG, "got doctors #2: " + s.size());
                        // Same u0 rule as the other loads: when the toggle shows the checked icon,
                        // only doctors with u0 true are passed on. For example, 10 doctors of
                        // which 3 have u0 set leave 3 rows.
                        if (u0SelectIcon != null && u0SelectIcon.getText() != null && u0SelectIcon.getText().equals("\ue834")) {
                            List<DoctorShortInfo> u0Doctors = new ArrayList<>();
                            for (DoctorShortInfo doc : s) {
                                if (doc.u0 == true) {
                                    u0Doctors.add(doc);
                                }
                            }
                            updateDoctorsList(u0Doctors);
                        } else {
                            updateDoctorsList(s);
                        }
                    }, e -> {
                        Log.e(TAG, "got error by reloading: "+e.getMessage());
                        // Only a GreenButton has a busy state to clear; on failure this handler
                        // clears it, because onComplete does not run after an error.
                        if (view instanceof GreenButton) {
                            ((GreenButton) view).setBusy(false);
                        }
                        // The error dialog is built only while the activity is still running, so a
                        // late failure does not try to open a dialog on a finished activity.
                        if (isRunning()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsDoctorActivity.this);
                            builder.setTitle(Res.getString("error"));
                            builder.setPositiveButton(Res.getString("ok"), null);
                            builder.setMessage(e.getMessage());
                            builder.show();
                        }
                    }, () -> {
                        // The busy state is cleared on completion here and on failure in the
                        // error handler.
                        if (view instanceof GreenButton) {
                            Log.d(TAG, "is green button, unset busy");
                            ((GreenButton) view).setBusy(false);
                        }
                        Log.d(TAG, "doctor loading finished #2");
                    });
            // Each tap starts and registers its own load; the load stays tied to onDestroy through
            // compositeDisposable.
            compositeDisposable.add(disposable);

        });
        root.appendChild(downloadErrorView);


        // The u0 row exists only in the "kin" variant; otherwise u0SelectIcon stays null and every
        // handler lists all doctors.
        if (Res.getString("app_var").equals("kin")) {
            LayoutNode rl = new LayoutNode();
            root.appendChild(rl);
            rl.setFlexDirection(YogaFlexDirection.ROW);
            rl.setAlignItems(YogaAlign.CENTER);
            rl.setJustifyContent(YogaJustify.SPACE_AROUND);

            LayoutTextLabel l1 = new LayoutTextLabel(this);
            l1.setMargin(YogaEdge.LEFT, DensityUtils.dpToPxInt(32));
            l1.setText(Res.getString("u0_checkbox_caption"));
            l1.applyStyles("label.darkColored.bold");
            rl.appendChild(l1);
            u0SelectIcon = new LayoutTextLabel(this);
            u0SelectIcon.setMargin(YogaEdge.RIGHT, DensityUtils.dpToPxInt(20));


            // "\ue835" is the unchecked icon, "\ue834" the checked one
            if (ChooseRoleActivity.u0 == false && !ServiceLocator.getInstance().getService(AccountSource.class).lastKnownAccount.role.equals("u0_patient")) {
                u0SelectIcon.setText("\ue835");
            } else {
                u0SelectIcon.setText("\ue834");
            }

            u0SelectIcon.applyStyles("label.iconMaterial.bigIcon.darkColored");
            u0SelectIcon.view.setOnClickListener(view -> {
                // Going from unchecked to checked does three things at once. It flips the icon,
                // shows a confirmation dialog, and starts a load that keeps only u0 doctors, all
                // before the user answers. Confirming only sets the static flag. Cancelling undoes
                // the flag and the icon and reloads the full list.
                if (u0SelectIcon.getText().equals("\ue835")) {

                    Log.d("u0Button", "button pressed");

                    u0SelectIcon.setText("\ue834");

                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsDoctorActivity.this);
                    builder.setTitle("Bestätigung")
                            .setMessage(Res.getString("u0_confirmation"))
                            .setPositiveButton("Bestätigen", (dialog, id) -> {
                                ChooseRoleActivity.u0 = true;
                            })
                            .setNegativeButton("Abbrechen", (dialog, id) -> {

                                ChooseRoleActivity.u0 = false;

                                u0SelectIcon.setText("\ue835");

                                // The cancel path opens its own progress dialog and runs an
                                // unfiltered load, so its result replaces the u0-only list from
                                // the load started below.
                                progressDialog = ProgressDialog.show(SettingsDoctorActivity.this, "", Res.getString("progress_dialog_load_doctors"));

                                Disposable disp = DoctorListProvider.getInstance().loadRX(doctor_group)
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(s -> {
                                            Log.d(TAG, "got doctors: " + s.size());
                                            updateDoctorsList(s);
                                        }, e -> {
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                            Log.e(TAG, "error by getting doctors");
                                            e.printStackTrace();

                                            // On failure the list is hidden and the error view
                                            // shown; the layout is then recomputed at the root's
                                            // current size so the swap becomes visible.
                                            downloadErrorView.setDisplay(YogaDisplay.FLEX);
                                            listView.setDisplay(YogaDisplay.NONE);
                                            root.calculateLayout(root.getLayoutWidth(), root.getLayoutHeight());
                                            root.apply();
                                        }, () -> Log.d(TAG, "doctor loading finished"));
                                compositeDisposable.add(disp);
                            });


                    // Show the confirmation dialog
                    builder.show();

                    // Show the progress dialog
                    progressDialog = ProgressDialog.show(SettingsDoctorActivity.this, "", Res.getString("progress_dialog_load_doctors"));

                    // Load the doctors
                    Disposable disp = DoctorListProvider.getInstance().loadRX(doctor_group)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(s -> {
                                Log.d(TAG, "got doctors: " + s.size());

                                // update the view with the u0 doctors only
                                List<DoctorShortInfo> u0Doctors = new ArrayList<>();
                                for (DoctorShortInfo doc : s) {
                                    if (doc.u0 == true) {
                                        u0Doctors.add(doc);
                                    }
                                }
                                updateDoctorsList(u0Doctors);
                            }, e -> {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                Log.e(TAG, "error by getting doctors");
                                e.printStackTrace();
                                // Same failure handling as the other loads: dismiss the dialog,
                                // swap the list for the error view, and re-lay out at the current
                                // size.
                                downloadErrorView.setDisplay(YogaDisplay.FLEX);
                                listView.setDisplay(YogaDisplay.NONE);
                                root.calculateLayout(root.getLayoutWidth(), root.getLayoutHeight());
                                root.apply();
                            }, () -> Log.d(TAG, "doctor loading finished"));
                    compositeDisposable.add(disp);


                } else if (u0SelectIcon.getText().equals("\ue834")) {
                    u0SelectIcon.setText("\ue835");
                    ChooseRoleActivity.u0 = false;

                    // Show the progress dialog
                    progressDialog = ProgressDialog.show(SettingsDoctorActivity.this, "", Res.getString("progress_dialog_load_doctors"));

                    // Load the doctors
                    Disposable disp = DoctorListProvider.getInstance().loadRX(doctor_group)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(s -> {
                                Log.d(TAG, "got doctors: " + s.size());
                                updateDoctorsList(s);
                            }, e -> {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                Log.e(TAG, "error by getting doctors");
                                e.printStackTrace();
                                downloadErrorView.setDisplay(YogaDisplay.FLEX);
                                listView.setDisplay(YogaDisplay.NONE);
                                root.calculateLayout(root.getLayoutWidth(), root.getLayoutHeight());
                                root.apply();
                            }, () -> Log.d(TAG, "doctor loading finished"));
                    compositeDisposable.add(disp);
                }
            });

            // Added last, so the label and the toggle sit in row order, spread by SPACE_AROUND.
            u0SelectIcon.setMargin(YogaEdge.ALL, DensityUtils.dpToPxInt(16));
            rl.appendChild(u0SelectIcon);
        }

        // This activity is the refresh listener, so a pull calls onRefresh; the spinner colours
        // come from the theme's colored and darkColored styles.
        refreshLayout = new SwipeRefreshLayout(this);
        int[] colors = new int[]{
                ThemeManager.getInstance().getColor(".colored", "color"),
                ThemeManager.getInstance().getColor(".darkColored", "color")
        };
        refreshLayout.setColorSchemeColors(colors);
        refreshLayout.setOnRefreshListener(this);

        // Flex 1 lets the list take whatever height the error view and the u0 row leave under the
        // toolbar.
        LayoutNode listWrapper = new LayoutNode(refreshLayout);
        listWrapper.setFlexDirection(YogaFlexDirection.COLUMN);
        listWrapper.setFlex(1f);
        root.appendChild(listWrapper);


        // this is the main list of the doctors
        list = new ListView(this);
        // Divider and selector are cleared, so rows show only what the adapter draws.
        list.setDividerHeight(0);
        list.setDivider(null);
        list.setCacheColorHint(0);
        list.setSelector(new StateListDrawable());
        list.setOnItemClickListener((parent, view, position, id) -> {
            // A position without an item is ignored.
            DoctorShortInfo doc = adapter.getItem(position);
            if (doc == null) {
                return;
            }

            // A doctor with neither app flag gets the no-app dialog without any network call.
            // Otherwise the current record is fetched by id, and the flags of that fetched record
            // decide what happens next.
            if (doc.hasApp || doc.collegueHasApp) {
                progressDialog = ProgressDialog.show(SettingsDoctorActivity.this, "", Res.getString("progress_dialog_load_doctor"));
                Disposable disposable = DoctorListProvider.getInstance().loadDoctorShortInfo(doc.id)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(s -> {

                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            Log.d(TAG, "got doctor: " + s.toXML());
                            // A colleague with the app but not the doctor leads to a list of every
                            // colleague with hasPraxisApp, each on a new line. For example,
                            // colleagues A and B give "\nA\nB" as the second format argument.
                            if (!s.hasApp && s.collegueHasApp) {
                                // the doctor has no app, but one of the colleagues
                                Log.d(TAG, "doctor has no app, but colleague");

                                StringBuffer buffer = new StringBuffer();
                                for (Colleague col : s.colleagues) {
                                    if (col.hasPraxisApp) {
                                        buffer.append('\n');
                                        buffer.append(col.name);
                                    }
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsDoctorActivity.this);
                                builder.setTitle(Res.getString("docHasNoApp_title"));
                                builder.setPositiveButton(Res.getString("ok"), null);
                                // The doctor's name comes from the tapped list item; the colleague
                                // list comes from the fetched record.
                                builder.setMessage(Res.formatString("docHasNoApp_message_colleagues", new String[]{doc.name, buffer.toString()}));
                                builder.show();

                            } else {

                                // If the fetched record has neither flag, the progress dialog is
                                // dismissed and nothing else happens.
                                if (s.hasApp == true) {
                                    final Intent intent = new Intent(SettingsDoctorActivity.this, ConfirmDoctorActivity.class);
                                    intent.putExtra("GRUPPE", SettingsDoctorActivity.this.doctor_group);
                                    intent.putExtra("current_step", getIntent().getStringExtra("current_step"));
                                    // The chosen doctor is handed over through RegisterDispatcher
                                    // under "selected_doctor"; the intent carries only the group
                                    // and the current_step extra it received itself.
                                    RegisterDispatcher.getInstance().setValue("selected_doctor", s);

                                    // In update mode the result is awaited and handled in
                                    // onActivityResult; in the registration flow the next screen
                                    // is started without one.
                                    if (inUpdateMode) {
                                        SettingsDoctorActivity.this.startActivityForResult(intent, REQUEST_SHOW_DOCTOR_INFO);
                                    } else {
                                        startActivity(intent);
                                    }
                                }
                            }
                        }, e -> {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsDoctorActivity.this);
                            builder.setTitle(Res.getString("error"));
                            builder.setPositiveButton(Res.getString("ok"), null);
                            builder.setMessage(e.getMessage());
                            builder.show();
                        }, () -> {
                            Log.d(TAG, "loading finished");
                        });
                compositeDisposable.add(disposable);
            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsDoctorActivity.this);
                builder.setTitle(Res.getString("docHasNoApp_title"));
                builder.setPositiveButton(Res.getString("ok"), null);
                builder.setMessage(Res.formatString("docHasNoApp_message", new String[]{doc.name}));
                builder.show();

            }
        });
        // The adapter is built around the ListView it fills; the text listener and the item click
        // listener both go through this field.
        adapter = new DoctorListAdapter(list);
        LayoutNode listPart = new LayoutNode(list);
        listPart.setFlex(1.0f);
        listWrapper.appendChild(listPart);
        // Stores the wrapper, not the ListView, so visibility swaps cover the refresh layout as
        // well.
        listView = listWrapper;


        // The initial load opens the progress dialog first; updateDoctorsList or the error handler
        // closes it.
        progressDialog = ProgressDialog.show(SettingsDoctorActivity.this, "", Res.getString("progress_dialog_load_doctors"));

        Disposable disp = DoctorListProvider.getInstance().loadRX(doctor_group)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    Log.d(TAG, "got doctors: " + s.size());


                    if (u0SelectIcon != null) {
                        // The toggle's starting state already applies to this first load, so an
                        // account that starts checked sees only u0 doctors right away.
                        if (u0SelectIcon.getTextView().getText() != null && u0SelectIcon.getText().equals("\ue834")) {
                            // update the view with the u0 doctors only
                            List<DoctorShortInfo> u0Doctors = new ArrayList<>();
                            for (DoctorShortInfo doc : s) {
                                if (doc.u0 == true) {
                                    u0Doctors.add(doc);
                                }
                            }
                            updateDoctorsList(u0Doctors);
                        } else {
                            updateDoctorsList(s);
                        }
                    } else {
                        updateDoctorsList(s);
                    }


                }, e -> {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Log.e(TAG, "error by getting doctors");
                    e.printStackTrace();
                    downloadErrorView.setDisplay(YogaDisplay.FLEX);
                    listView.setDisplay(YogaDisplay.NONE);
                    root.calculateLayout(root.getLayoutWidth(), root.getLayoutHeight());
                    root.apply();
                }, () -> Log.d(TAG, "doctor loading finished"));


        compositeDisposable.add(disp);

        // Other components report "doctors_list" load state through the app message service:
        // "busy" opens a progress dialog, and any other message closes it. This subscription is
        // also added to compositeDisposable, which onDestroy disposes.
        Disposable ds = ServiceLocator.getInstance().getService(AppMessageService.class).getSubject()
                .filter(s -> {
                    // Only messages of type "doctors_list" reach the dialog logic; any other type
                    // passes through unnoticed.
                    return s.type.equals("doctors_list");
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    if (s.message.equals("busy")) {

                        // Opening here replaces the progressDialog reference, so the next
                        // non-"busy" message closes this newest dialog.
                        progressDialog = ProgressDialog.show(SettingsDoctorActivity.this, "", Res.getString("progress_dialog_load_doctors"));
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }, e -> {
                }, () -> {
                });
        this.compositeDisposable.add(ds);

        // The layout listeners are attached before the root view is added, so onFirstLayoutPass
        // can compute the first layout at the real size.
        attachLayoutListeners();

        addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onItemClick(Fragment activity, ListInfo info) {
        // Called on the ServiceListItem instance, not on a running activity; it starts a new
        // SettingsDoctorActivity from the fragment with REQUESTCODE_NEWDOC.
        final Intent intent = new Intent(activity.getActivity(), SettingsDoctorActivity.class);
        activity.startActivityForResult(intent, REQUESTCODE_NEWDOC);

    }

    @Override
    public void onItemLongClick(Fragment context, ListInfo info) {
    }

    @Override
    protected void onDestroy() {
        // Disposing cancels pending loads, so their callbacks no longer touch views after the
        // activity is destroyed; refreshDisposable is disposed on its own because it is not in the
        // composite.
        compositeDisposable.dispose();
        if (refreshDisposable != null) {
            refreshDisposable.dispose();
        }

        super.onDestroy();
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);

        // Yoga layouts are computed by hand; the first pass and every later size change both
        // compute and apply the root at the new size.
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
    public void onRefresh() {
        Log.d(TAG, "refreshing....");

        if (refreshDisposable != null && !refreshDisposable.isDisposed()) {
            return;
        }

        refreshDisposable = DoctorListProvider.getInstance().forceLoadRemotely(doctor_group)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    // The spinner is stopped before the list is filled; updateDoctorsList stops it
                    // again, and that does no harm.
                    refreshLayout.setRefreshing(false);

                    if (u0SelectIcon != null) {
                        if (u0SelectIcon.getText() != null && u0SelectIcon.getText().equals("\ue834")) {

                            // update the view with the u0 doctors only
                            List<DoctorShortInfo> u0Doctors = new ArrayList<>();
                            for (DoctorShortInfo doc : s) {
                                if (doc.u0 == true) {
                                    u0Doctors.add(doc);
                                }
                            }
                            updateDoctorsList(u0Doctors);
                        } else {
                            updateDoctorsList(s);
                        }

                    } else {
                        updateDoctorsList(s);
                    }

                }, e -> {
                    // Only a running activity hides the spinner and shows the error; the list
                    // keeps its previous contents.
                    if (isRunning()) {
                        refreshLayout.setRefreshing(false);
                        Log.e(TAG, "got error: " + e.getMessage());
                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsDoctorActivity.this);
                        builder.setTitle(Res.getString("error"));
                        builder.setPositiveButton(Res.getString("ok"), null);
                        builder.setMessage(e.getMessage());
                        builder.show();
                    }
                }, () -> Log.d(TAG, "refresh finished"));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Log.i(TAG, "onRestoreInstanceState");

        // The restored text is kept in the field only; applying it to the filter is left to the
        // toolbar listener.
        lastSearchText = savedInstanceState.getString(LASTSEARCHTEXT);

        Parcelable listState = savedInstanceState.getParcelable("listState");
        // The saved list position is handed to the adapter only if one was stored.
        if (listState != null) adapter.setRestoreState(listState);

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        Log.i(TAG, "onSaveInstanceState");

        bundle.putString(LASTSEARCHTEXT, lastSearchText);
        // The ListView's own state is saved under "listState", the key onRestoreInstanceState
        // reads.
        bundle.putParcelable("listState", list.onSaveInstanceState());
        super.onSaveInstanceState(bundle);
    }

    /**
     * Every load result passes through here on the main thread. An empty list counts as a failure:
     * the error view replaces the list, and the toolbar shows captions instead of the search bar.
     * A non-empty list goes to the adapter and brings back the list and search bar. In both cases
     * the progress dialog and the refresh spinner are closed and the layout is redone.
     */
    private void updateDoctorsList(List<DoctorShortInfo> s) {
        Log.d(TAG, "updating views");
        if (s.size() == 0) {
            this.downloadErrorView.setDisplay(YogaDisplay.FLEX);
            listView.setDisplay(YogaDisplay.NONE);

            toolbar.showCaptions();

        } else {
            adapter.addAll(s);
            listView.setDisplay(YogaDisplay.FLEX);
            this.downloadErrorView.setDisplay(YogaDisplay.NONE);

            toolbar.showSearchBar();
        }


        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        refreshLayout.setRefreshing(false);

        // Visibility changes need a new Yoga pass; the root's current width and height are reused
        // because the size itself did not change.
        root.calculateLayout(root.getLayoutWidth(), root.getLayoutHeight());
        root.apply();
    }

}
