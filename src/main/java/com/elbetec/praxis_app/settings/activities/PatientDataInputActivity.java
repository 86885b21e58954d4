/*
 * Builds a form for one person of the account, fills it from the Patient when editing, and on save
 * turns it back into a Patient. A new Patient is created remotely and followed by an account
 * reload; an edited one is sent as an update. Dates are converted between the DateField format and
 * yyyy-MM-dd in both directions. When insurance is required, the insurance number field comes and
 * goes with the chosen insurance, both on load and when the picker answers: it is added for a
 * non-private one and removed for a private one. A stored flag from the registration decides
 * whether done opens TabActivity on a fresh task.
 */
package com.elbetec.praxis_app.settings.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ScrollView;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import app.storage.PreferenceStore;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Insurance;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.control.list.InsurancesSource;
import com.elbetec.praxis_app.form.field.CaptionField;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.InfoField;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.form.field.RadioField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.NotInFutureValidator;
import com.elbetec.praxis_app.form.validator.NotInPastValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.utils.DateHelper;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;

import de.elbetec.libs.layout.LayoutNode;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Adds a person (kid) to the account, or edits one (extra "extra_children" = the patient's id):
 * name, birthday, gender, for u0_patient the due date, and the insurance when requiresInsurance
 * is "true". It ends with result 322 once the backend saved the person. From the registration
 * ("start_next_activity") it then opens the tabs.
 */
public class PatientDataInputActivity extends ToolbarActivity {

    /** Request codes of TabActivity, which insists on a first person and on an insurance number. */
    public static int FORCE_ADD_PATIENT = 5470;
    public static int FORCE_ADD_INSURANCE_NR = 5471;
    /** The result for a saved person. */
    public static final int RESULT_SAVED = 322;

    /**
     * A preference key rather than a field. Because onCreate only writes it when the extra is
     * present, a registration flag is still seen by done after the activity is recreated.
     */
    private static final String START_NEXT_ACTIVITY = "startNextActivity";
    /** Internal form of Patient's dates. */
    private static final String PATIENT_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * The fields are fixed in onCreate, except insuranceNumber, which is added and removed later.
     */
    private final Form frm = new Form();
    /**
     * Null when adding a person. onSave then builds the Patient from the form alone and creates
     * it.
     */
    private Patient editedPatient;
    private String role;
    private boolean insuranceRequired;
    private ProgressDialog progressDialog;

    /**
     * Looked up again on every call instead of being kept in a field.
     */
    private AccountSource accountSource() {
        return ServiceLocator.getInstance().getService(AccountSource.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Account account = accountSource().lastKnownAccount;
        String patientId = getIntent().getStringExtra("extra_children");
        // An id with no known account leaves the screen in add mode.
        if (patientId != null && account != null) {
            editedPatient = account.getPatientById(patientId);
        }
        role = getIntent().getStringExtra("extra_role");
        // Without an explicit role the account's role is used. Without an account the role is
        // empty, which never adds the due date field.
        if (role == null) {
            role = account != null ? account.role : "";
        }
        // Only the registration sets it; the settings list clears it before the patients screen.
        if (getIntent().hasExtra("start_next_activity")) {
            // The extra's value is stored as it is, so a false value also clears a flag left over
            // from an earlier run.
            PreferenceStore.getDefaultPreferences().edit()
                    .putBoolean(START_NEXT_ACTIVITY, getIntent().getBooleanExtra("start_next_activity", false)).apply();
        }
        // Only the exact string "true" turns on the insurance fields.
        insuranceRequired = Res.getString("requiresInsurance").equals("true");

        toolbar.setTitle(Res.getString(editedPatient == null ? "patient_input_add_title" : "patient_input_edit_title"));
        YToolbarTextButton btnSave = new YToolbarTextButton(this);
        btnSave.setCaption(Res.getString("save"));
        toolbar.addRightButton(btnSave);
        btnSave.setOnClickListener(v -> onSave());

        ScrollView scrollView = new ScrollView(this);
        LayoutNode hlp = new LayoutNode(scrollView);
        root.appendChild(hlp);
        hlp.setFlex(1);
        hlp.setFlexDirection(YogaFlexDirection.COLUMN);
        hlp.setAlignItems(YogaAlign.STRETCH);
        hlp.setOverflow(YogaOverflow.SCROLL);

        // The hint is added only when the caller asks for an insurance update, and it sits at the
        // top of the form.
        if (getIntent().getBooleanExtra("update_insurance_required", false)) {
            frm.addField(new InfoField("insuranceUpdateHint", Res.getString("patient_input_insurance_update")));
        }
        frm.addField(new CaptionField("patient_input_caption"));
        frm.addField(new StringField("firstName", "")
                .setCaption(Res.getString("patient_input_first_name"))
                .setPlaceholder(Res.getString("patient_input_first_name"))
                .addValidator(new NotemptyValidator()));
        frm.addField(new StringField("lastName", "")
                .setCaption(Res.getString("patient_input_last_name"))
                .setPlaceholder(Res.getString("patient_input_last_name"))
                .addValidator(new NotemptyValidator()));
        frm.addField(new DateField("birthday", "")
                .setCaption(Res.getString("patient_input_birthday"))
                .addValidator(new NotemptyValidator())
                .addValidator(new NotInFutureValidator()));
        // Only the u0_patient role gets a due date. The due date may not lie in the past, while
        // the birthday may not lie in the future.
        if (role.equals("u0_patient")) {
            frm.addField(new DateField("estimatedBirthday", "")
                    .setCaption(Res.getString("patient_input_due_date"))
                    .addValidator(new NotemptyValidator())
                    .addValidator(new NotInPastValidator()));
        }
        RadioField gender = new RadioField("gender", "");
        // loadPatient puts p.gender straight into this field, and onSave reads it back unchanged
        // into p.gender.
        gender.translateFormat = "patient_input_gender_#1#";
        frm.addField(gender
                .addSource(Arrays.asList("male", "female", "diverse", "misc")).setUseValues(true)
                .setCaption(Res.getString("patient_input_gender"))
                .addValidator(new NotemptyValidator()));
        if (insuranceRequired) {
            InsurancesSource is = new InsurancesSource();
            // The insurance source is refreshed while the field is built, before the picker can be
            // opened.
            is.refreshSource();
            frm.addField(new ListField("insurance", "", false)
                    .addListSource(is)
                    .setPickerTitle(Res.getString("patient_input_insurance"))
                    .setFilterTitle(Res.getString("patient_input_insurance_hint"))
                    .setCaption(Res.getString("patient_input_insurance"))
                    .addValidator(new NotemptyValidator()));
        }

        // Loading comes after all fields exist, because loadPatient sets values by field name and
        // checks for estimatedBirthday and insurance.
        if (editedPatient != null) {
            loadPatient(editedPatient);
        }

        // The layouts are created from the fields present at this point. Later field changes are
        // followed by root.applyToChildren.
        hlp.appendChild(frm.createYlayouts(this));

        // The backend's answer to a new person arrives as an app message.
        Disposable d = ServiceLocator.getInstance().<AppMessageService>getService(AppMessageService.class).getSubject()
                .filter(ev -> ev.type.equals("patient") && ev.message.equals("cannot_create_patient"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ev -> showError(ev.description));
        // Kept with the screen's other subscriptions, so it also runs while editing. showError
        // dismisses the progress dialog when such a message arrives.
        disposables.add(d);

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * When DateHelper.parse gives null, the field is left empty, and the not-empty check on save
     * asks for the date again.
     */
    private static String toFormDate(String patientDate) {
        Date date = DateHelper.parse(patientDate, PATIENT_DATE_FORMAT);
        return date == null ? "" : DateHelper.format(date, DateField.format);
    }

    /**
     * The reverse of toFormDate: a null parse gives an empty date string for the Patient.
     */
    private static String toPatientDate(String formDate) {
        Date date = DateHelper.parse(formDate, DateField.format);
        return date == null ? "" : DateHelper.format(date, PATIENT_DATE_FORMAT);
    }

    private void loadPatient(Patient p) {
        frm.setValue("firstName", p.firstName);
        frm.setValue("lastName", p.lastName);
        frm.setValue("birthday", toFormDate(p.birthDay));
        frm.setValue("gender", p.gender);
        if (frm.hasField("estimatedBirthday")) {
            frm.setValue("estimatedBirthday", toFormDate(p.dueDate));
        }
        // The insurance is set by id first. Its caption and the number field wait for the
        // insurance list.
        if (insuranceRequired && !p.insuranceId.isEmpty()) {
            ListField ifld = (ListField) frm.getField("insurance");
            ifld.value = p.insuranceId;
            // The caption and whether a number is needed come with the insurance list.
            Disposable d = Insurance.getObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(l -> {
                        for (Insurance ins : (List<Insurance>) l) {
                            // Only the matching insurance is used. When none matches, the field
                            // keeps the id without a caption and no number field appears.
                            if (ins.id.equals(ifld.value)) {
                                ifld.valueCaption = ins.name;
                                // isPrivate is a string, so only the exact "false" adds the number
                                // field. Any other value, including "true", leaves it out.
                                if (ins.isPrivate.equals("false")) {
                                    insertInsuranceNumberField();
                                    frm.setValue("insuranceNumber", p.insuranceNumber);
                                    // applyToChildren follows each change to the form's fields,
                                    // both here and in onActivityResult.
                                    root.applyToChildren();
                                }
                                break;
                            }
                        }
                        // A failed load yields the list held before, empty on a fresh start.
                        if (((List<Insurance>) l).isEmpty()) {
                            keepInsuranceNumber(p, Res.getString("download_error_message"));
                        }
                        // Null-checked because the field may not have a control yet.
                        if (ifld.control != null) {
                            ifld.control.setField(ifld);
                        }
                    }, e -> keepInsuranceNumber(p, e.getMessage()));
            disposables.add(d);
        }
    }

    /** Without the insurance list the stored number stays editable rather than being lost. */
    private void keepInsuranceNumber(Patient p, String message) {
        // Nothing is inserted when the stored number is null or empty, but the error is shown in
        // either case.
        if (p.insuranceNumber != null && !p.insuranceNumber.isEmpty()) {
            insertInsuranceNumberField();
            frm.setValue("insuranceNumber", p.insuranceNumber);
            root.applyToChildren();
        }
        showError(message);
    }

    /** A statutory insurance needs its number, right below the insurance. */
    private void insertInsuranceNumberField() {
        // Returns early so the field is never added twice when both the list and the picker ask
        // for it.
        if (frm.hasField("insuranceNumber")) return;
        frm.addFieldAfter(new StringField("insuranceNumber", "")
                .setCaption(Res.getString("patient_input_insurance_number"))
                .addValidator(new NotemptyValidator()), "insurance");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the insurance picker: "value" is "<id>_<isPrivate>".
        if (requestCode == 1 && data != null) {
            // The answer names the field it belongs to; an unknown name ends the handling.
            Field ifld = frm.getField(data.getStringExtra("field"));
            if (ifld == null) return;
            if (ifld instanceof ListField && data.hasExtra("caption")) {
                ((ListField) ifld).valueCaption = data.getStringExtra("caption");
            }
            if (data.hasExtra("value")) {
                // For example, "42_true" splits into the id "42" and "true", which removes the
                // number field; "42_false" or a bare "42" inserts it.
                String[] value = data.getStringExtra("value").split("_");
                ifld.value = value[0];
                if (value.length > 1 && value[1].equals("true")) {
                    frm.removeField("insuranceNumber");
                } else {
                    insertInsuranceNumberField();
                }
                root.applyToChildren();
            }
            if (ifld.control != null) {
                ifld.control.setField(ifld);
            }
        }
    }

    private void onSave() {
        frm.validate();
        if (!frm.isValid()) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle(Res.getString("error"));
            dlg.setMessage(frm.getFirstErrorString("personal_data_"));
            dlg.setPositiveButton(Res.getString("ok"), (d, w) -> d.cancel());
            dlg.show();
            return;
        }

        // A fresh Patient is filled, so what the form does not show is copied from the edited one:
        // id, relationship and properties. The due date and insurance are copied too, and the form
        // may override them below.
        Patient p = new Patient();
        if (editedPatient != null) {
            p.ID = editedPatient.ID;
            p.relationship = editedPatient.relationship;
            p.properties = editedPatient.properties;
            p.dueDate = editedPatient.dueDate;
            p.insuranceId = editedPatient.insuranceId;
            p.insuranceNumber = editedPatient.insuranceNumber;
        }
        p.firstName = frm.getValue("firstName").trim();
        p.lastName = frm.getValue("lastName").trim();
        p.birthDay = toPatientDate(frm.getValue("birthday"));
        p.gender = frm.getValue("gender");
        if (frm.hasField("estimatedBirthday")) {
            p.dueDate = toPatientDate(frm.getValue("estimatedBirthday"));
        }
        if (insuranceRequired) {
            p.insuranceId = frm.getValue("insurance");
            String number = frm.getValue("insuranceNumber");
            // Without a number field the number becomes empty. A typed number is trimmed and
            // upper-cased, so " ab123 " gives "AB123".
            p.insuranceNumber = number == null ? "" : number.trim().toUpperCase();
        }

        // The dialog is closed by done, by showError or by the completion callback, whichever
        // comes first.
        progressDialog = ProgressDialogHelper.show(this, Res.getString("wait_message"));
        Disposable d;
        // take(1) ends the create chain after the first reloaded account, so done runs only once.
        if (editedPatient == null) {
            // A new person emits the account once the backend took it (and nothing otherwise,
            // its error comes as an app message); the account is then reloaded to hold it.
            d = ((Observable<?>) p.createRemotely())
                    .flatMap(a -> accountSource().reloadRX())
                    .take(1)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(s -> done(), e -> showError(e.getMessage()), this::dismissProgress);
        } else {
            // Updates are subscribed on the io scheduler. Only a SUCCESS status counts as saved;
            // anything else shows the response key.
            d = ((Observable<?>) accountSource().updatePatient(p, null))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(r -> {
                        Response response = (Response) r;
                        if (response.status == Response.Status.SUCCESS) {
                            done();
                        } else {
                            showError(response.key);
                        }
                    }, e -> showError(e.getMessage()), this::dismissProgress);
        }
        disposables.add(d);
    }

    private void dismissProgress() {
        // Does nothing when no dialog was shown or it is already closed, since several paths call
        // it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showError(String message) {
        dismissProgress();
        // No dialog is built while the activity is finishing, for example for an error that
        // arrives after done.
        if (isFinishing()) return;
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(Res.getString("error"));
        dlg.setMessage(message);
        dlg.setPositiveButton(Res.getString("ok"), null);
        dlg.show();
    }

    private void done() {
        dismissProgress();
        // The flag is cleared before TabActivity starts, so a later save from the settings does
        // not open the tabs again. The task flags replace the whole back stack.
        if (PreferenceStore.getDefaultPreferences().getBoolean(START_NEXT_ACTIVITY, false)) {
            PreferenceStore.getDefaultPreferences().edit().putBoolean(START_NEXT_ACTIVITY, false).apply();
            Intent intent = new Intent(this, TabActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        // RESULT_SAVED is set whether or not TabActivity was started.
        setResult(RESULT_SAVED);
        finish();
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // The whole node tree is recomputed for the new size and applied, on the first pass and
        // again on each change.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }
}
