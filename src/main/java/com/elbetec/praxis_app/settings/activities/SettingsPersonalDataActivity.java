/*
 * Shows a personal-data form that serves two purposes: registering a new account, or editing the
 * logged-in account's data. onCreate builds one Form whose fields depend on the
 * "patient_kid_model" and "app_var" resources, the role and doctor group, and whether a user is
 * logged in. In update mode, loadData fills the fields from the last known account and resolves
 * the insurance caption asynchronously. The toolbar button validates the form and calls saveInput,
 * which builds a fresh Account from the field values and sends it to AccountSource.update or
 * AccountSource.create. The activity also acts as a ServiceListItem, so a settings list can show
 * an entry that opens it.
 */
package com.elbetec.praxis_app.settings.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import app.storage.PreferenceStore;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.activities.LoginActivity;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.ContractStatement;
import com.elbetec.praxis_app.account.model.Doctor;
import com.elbetec.praxis_app.account.model.Insurance;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.doctors.DoctorShortInfo;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.control.list.InsurancesSource;
import com.elbetec.praxis_app.form.control.list.StringsSource;
import com.elbetec.praxis_app.form.field.CaptionField;
import com.elbetec.praxis_app.form.field.CheckboxField;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.InfoField;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.form.field.RadioField;
import com.elbetec.praxis_app.form.field.SpacerField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.CustomValidator;
import com.elbetec.praxis_app.form.validator.EmailValidator;
import com.elbetec.praxis_app.form.validator.LengthValidator;
import com.elbetec.praxis_app.form.validator.NotInFutureValidator;
import com.elbetec.praxis_app.form.validator.NotInPastValidator;
import com.elbetec.praxis_app.form.validator.NotcheckedValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.form.validator.TrimValidator;
import com.elbetec.praxis_app.register.RegisterDispatcher;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.ui.DialogHelper;
import com.elbetec.praxis_app.ui.YToolbarTextButton;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.XMLHelper;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import io.reactivex.rxjava3.disposables.Disposable;
import app.core.CompositeDisposable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class SettingsPersonalDataActivity extends ToolbarActivity implements ServiceListItem {

    static final String TAG = "acc:";

    /**
     * Intent extra key; when true, onCreate makes the estimated-birthday field mandatory by adding
     * a NotemptyValidator to it.
     */
    public final static String DUE_DATE_EXTRA = "pa_due_date_needs_to_be_added";

    /**
     * Set once in onCreate, from the account in update mode or from RegisterDispatcher otherwise;
     * defaults to "myself". saveInput copies it into the account's role.
     */
    private String role;
    /**
     * Doctor group, taken from the same source as role and defaulting to "". Values "2" and "3" in
     * the "ains" variant add the risk field in onCreate and the risk prop in saveInput.
     */
    private String group;

    /**
     * The single form shared by onCreate, which adds the fields, loadData, which fills them, the
     * instance-state hooks and saveInput, which reads them back by field name.
     */
    private Form frm = new Form();

    @Deprecated
    ProgressDialog progressDialog;

    /**
     * True when a user is already logged in. It selects update rather than create, adds a
     * confirmation before saving, and leaves out the password and terms fields.
     */
    boolean inUpdateMode = false;
    boolean needToAddDueDate = false;

    private DialogHelper dialogHelper;

    /**
     * Holds the insurance-caption subscription made in loadData so that onStop can dispose it.
     */
    private CompositeDisposable disposable = new CompositeDisposable();

    /**
     * Builds a validator that rejects an empty value as "is_empty" and the two listed ids as
     * "insurance_not_eligible", and passes every other value.
     */
    private CustomValidator createCustomInsuranceValidator() {
        return new CustomValidator((f,frm)->{
            if(f.value==null || f.value.isEmpty()) {
                return "is_empty";
            } else if(f.value.equals("210") || f.value.equals("218")){
                return "insurance_not_eligible";
            } else {
                return null;
            }
        });
    }

    /**
     * Adds the insurance-number field directly after the "insurance" field. It is called when a
     * non-private insurance is found in loadData, or when a picker result asks for it. Validation
     * runs the not-empty check first and then the format and checksum check.
     */
    private void insertInsuranceNumberField() {
        frm.addFieldAfter(
                new StringField("insuranceNumber", "")
                        .setPlaceholder(Res.getString(""))
                        .setCaption(Res.getString("insurance_number"))
                        .addValidator(
                                new NotemptyValidator()
                        )
                        .addValidator(
                                new CustomValidator(
                                        (f,frm)->{
                                            Log.d(TAG,"vn: validating insurance number");
                                            if(f.value != null) {
                                                final String uc = f.value.toUpperCase();
                                                // The accepted format is exactly one letter followed
                                                // by nine digits, 10 characters in all, matched
                                                // after upper-casing so that a lowercase letter also
                                                // passes.
                                                if (uc.matches("[A-Z][0-9]{9}")) {
                                                    Log.i(TAG, "vn: matches");
                                                    // the leading letter is replaced by its two-digit position in the alphabet
                                                    int code = uc.charAt(0) - 64;
                                                    // A to Z give codes 1 to 26, and the two-digit
                                                    // format always produces two characters, so n always
                                                    // has 11 digits and n.charAt(10) is the input's last
                                                    // digit, which serves as the check digit.
                                                    String n = String.format(Locale.US, "%02d", code) + uc.substring(1);
                                                    Log.d(TAG, "vn: first character is " + n.charAt(0) + " code: " + code + " resulting: " + n);

                                                    // The first 10 digits of n are summed; digits at odd
                                                    // indexes are doubled, and any result above 9 has 9
                                                    // subtracted. Example: "A123456780" gives n
                                                    // "01123456780", digits 0,1,1,2,3,4,5,6,7,8. This
                                                    // becomes 0+2+1+4+3+8+5+3+7+7 = 40, and 40 % 10 = 0,
                                                    // which equals the final digit 0, so the number
                                                    // passes.
                                                    int csum = 0;
                                                    for (int i = 0; i < 10; i++) {
                                                        int p = Integer.parseInt(n.charAt(i) + "");
                                                        if (i % 2 == 1) {

                                                            p *= 2;
                                                        }

                                                        if (p > 9) {
                                                            p -= 9;
                                                        }
                                                        csum += p;
                                                    }

                                                    csum = csum % 10;
                                                    Log.d(TAG,"vn: checksum: "+csum);
                                                    // Only the last digit of the sum is compared to the
                                                    // check digit. In the example above, "A123456789"
                                                    // would fail with "checksum_failed".
                                                    if(csum == Integer.parseInt(n.charAt(10)+"")) {
                                                        return null;
                                                    } else {
                                                        return "checksum_failed";
                                                    }
                                                } else {
                                                    Log.e(TAG, "vn: not matches");
                                                    return "invalid_format";
                                                }
                                            } else {
                                                return "is_empty";
                                            }
                                        }
                                )
                        )
                ,
                "insurance"
        );
    }

    /**
     * The entry is offered in every configuration.
     */
    @Override
    public boolean isAllowed() {
        return true;
    }

    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> list = new ArrayList<>();

        ListInfo listInfo = new ListInfo();
        listInfo.icon = "\ue8b8";
        listInfo.name = "change_personal_data";
        listInfo.group = "Account";
        listInfo.classname = getClass().getName();
        list.add(listInfo);

        return list;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String data = savedInstanceState.getString("frm");
        if (data != null) {
            Map<String, String> map = XMLHelper.XMLtoMap(data);
            frm.setValues(map);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The values are copied into a new HashMap and serialized to a single XML string, because
        // the Bundle stores them as one String.
        Map<String, String> map = new HashMap<>(frm.getValues());
        Log.d(TAG, "to store: " + map.keySet());
        String data = XMLHelper.mapToXML(map);
        savedInstanceState.putString("frm", data);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Fills the form from AccountSource's lastKnownAccount, which must be non-null. Call it only
     * after onCreate has added the fields, because "insurance" is fetched and cast to ListField
     * here whenever the kid model is off.
     */
    private void loadData() {
        Account accNow = ((AccountSource) ServiceLocator.
                getInstance().getService(AccountSource.class)).
                lastKnownAccount;

        String role = accNow.role;
        String appVar = Res.getString("app_var");

        frm.setValue("firstName", accNow.firstName);
        frm.setValue("lastName", accNow.lastName);
        frm.setValue("email", accNow.email);
        frm.setValue("phone", accNow.phone);
        // When the kid model is on, there are no birthday, gender, insurance or due-date fields,
        // so none of those values is set.
        if(!Res.getString("patient_kid_model").equals("true")) {
            frm.setValue("birthday", accNow.birthDay);
            if(!appVar.equals("fin")) {
                Log.d(TAG,"setting gender: " + accNow.getDefaultPatient().gender);
                frm.setValue("gender", accNow.getDefaultPatient().gender);
            }
            ListField ifld = (ListField) frm.getField("insurance");

            ifld.value = accNow.getDefaultPatient().insuranceId;
            frm.setValue("insurance", ifld.value);
            // The caption is cleared until the insurance list arrives, because only the id is
            // known at this point.
            ifld.valueCaption = "";
            // When the insurance list is emitted on the main thread, the entry with the patient's
            // insurance id supplies the caption. A non-private entry also adds the number field,
            // prefills it if the account has a number, and re-applies the layout so the new field
            // appears. Finally the control is handed the field again so it redraws the caption.
            Disposable getIfldCaptionDisposable = Insurance.
                    getObservable().
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribe((l) -> {
                        Log.d("ins:", "got insurances list: " + l.size());
                        for (Insurance ins : l) {
                            Log.d("ifldValue", ins.id + " " + ifld.value);
                            if (ins.id.equals(ifld.value)) {
                                ifld.valueCaption = ins.name;
                                Log.d("ifldCaption", ifld.valueCaption);
                                if (ins.isPrivate.equals("false")) {
                                    insertInsuranceNumberField();
                                    if (accNow.getDefaultPatient().insuranceNumber != null && !accNow.getDefaultPatient().insuranceNumber.isEmpty()) {
                                        frm.setValue("insuranceNumber", accNow.getDefaultPatient().insuranceNumber);
                                    }
                                    root.applyToChildren();
                                }
                                break;
                            }
                        }
                        Log.d("controlIfld", ifld.control.toString());
                        if (ifld.control != null) {
                            ifld.control.setField(ifld);
                        }
                    }
            );

            Log.d("defaultPatientPersonalData", accNow.getDefaultPatient().toString());

            disposable.add(getIfldCaptionDisposable);

            // A due date is shown only when the estimated-birthday field was created, which
            // onCreate does under the same role or "fin" condition.
            if (role.equals("u0_patient") || Res.getString("app_var").equals("fin")) {
                final Date due = accNow.getDefaultPatient().getDueDateAsDate();
                if(due != null) {
                    frm.setValue("estimatedBirthday", DateHelper.format(due, "dd.MM.yyyy"));

                    // In the "fin" variant, if the due date is still in the future and contract
                    // statement "4" is signed, the estimated-birthday field is locked by disabling
                    // it.
                    if (Res.getString("app_var").equals("fin") && due.after(new Date())) {
                        boolean checked = false;
                        for (ContractStatement statement : accNow.getDefaultPatient().contracts) {
                            if (statement.contractId.equals("4") && statement.signed) {
                                checked = true;
                                break;
                            }
                        }
                        if (checked) {
                            Field fld = frm.getField("estimatedBirthday");
                            if (fld != null) {
                                fld.enabled = false;
                            }
                        }
                    }
                }
            }
        }

        // Only for the "ains" variant with doctor type "2" or "3" and a "risk" prop present. A
        // prop of "1" selects "risky_1", and any other value selects "risky_0".
        if (appVar.equals("ains") && accNow.props.get("risk") != null && (accNow.doctor.type.equals("2") || accNow.doctor.type.equals("3"))) {
            if(accNow.props.get("risk").equals("1")) {
                frm.setValue("risk_patient", "risky_1");
            } else {
                frm.setValue("risk_patient", "risky_0");
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Disposes the pending insurance lookup so that its callback no longer edits the form
        // after the activity stops.
        disposable.dispose();
    }

    /**
     * The validator writes the space-stripped value back into the field, so the saved phone number
     * has no spaces. It then requires an optional leading plus followed only by digits. For
     * example, "+12 345" becomes "+12345" and passes, while "012-345" fails with
     * "wrong_phone_format".
     */
    private CustomValidator phoneValidator() {
        return new CustomValidator((f, frm)-> {
            if(f.value==null || f.value.isEmpty()) {
                return "is_empty";
            } else {
                f.value = f.value.replace(" ", "");
                // allow leading zeros!
                final Pattern pattern = Pattern.compile("^(\\+)?(\\d+)$");
                if (pattern.matcher(f.value).matches() == false) {
                    return "wrong_phone_format";
                }
            }
            return null;
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logged-in state decides the mode for the whole lifetime of the activity.
        inUpdateMode = AccountInfo.getInstance().isLoggedIn();

        RegisterDispatcher dispatcher = RegisterDispatcher.getInstance();

        ServiceLocator.getInstance().getService(AccountSource.class).
                getSubject().take(1L).subscribe((acc) -> {
                    Log.d("acc", "got account here: " + acc.email);
                });

        toolbar.setTitle(Res.getString("app_name"));

        YToolbarTextButton btnSave = new YToolbarTextButton(this);
        // The button says "register" when the caller passes the "from_registration" extra, and
        // "save" otherwise.
        String btnCaption = Res.getString(getIntent().
                getBooleanExtra("from_registration", false)?"register":"save");
        needToAddDueDate = getIntent().getBooleanExtra(DUE_DATE_EXTRA, false);

        btnSave.setCaption(btnCaption);
        toolbar.addRightButton(btnSave);
        // A valid form in update mode first asks for confirmation, because the resource text says
        // that changes drop the verification state. In both modes, the progress dialog is opened
        // before saveInput, and saveInput's result handlers dismiss it. An invalid form shows only
        // its first error, looked up with the "personal_data_" prefix.
        btnSave.setOnClickListener((v) -> {
            if (frm != null) {
                frm.validate();
                if (frm.isValid()) {
                    if(inUpdateMode) {
                        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                        dlg.setMessage(Res.getString("verify_changes_will_drop_verification_state_android"));
                        dlg.setNegativeButton(Res.getString("no"), (d, w) -> {
                            d.cancel();
                        });
                        dlg.setPositiveButton(Res.getString("yes"), (d, w) -> {
                            progressDialog = ProgressDialogHelper.show(
                                    SettingsPersonalDataActivity.this,
                                    Res.getString("progress_saveChild_text")
                            );
                            saveInput();
                            d.cancel();
                        });
                        dlg.show();
                    } else {
                        progressDialog = ProgressDialogHelper.show(
                                this,
                                Res.getString("progress_saveChild_text")
                        );
                        saveInput();
                    }
                } else {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                    dlg.setTitle(Res.getString("error"));
                    dlg.setMessage(frm.getFirstErrorString("personal_data_"));
                    dlg.setPositiveButton(Res.getString("ok"), (d, w) -> {
                        d.cancel();
                    });
                    dlg.show();
                }
            }
        });

        String appVar = Res.getString("app_var");

        // In update mode, role and group come from the stored account. During registration, they
        // come from the choices stored earlier in RegisterDispatcher.
        if(inUpdateMode) {
            Account accNow = ((AccountSource) ServiceLocator.
                    getInstance().getService(AccountSource.class)).
                    lastKnownAccount;

            role = accNow.role;
            if(accNow.doctor!=null) {
                group = accNow.doctor.type;
            }
        } else {
            role = (String) dispatcher.getValue("selected_role");
            group = (String) dispatcher.getValue("selected_doctor_group");
        }

        if (role == null) {
            role = "myself";
        }

        if (group == null) {
            group = "";
        }

        Log.d("reg:", "initialized with role: " + role + " and doctor group: " + group);

        // The whole form lives in a scroll view that fills the remaining space of root as a column
        // with stretched children.
        ScrollView scrollView = new ScrollView(this);
        LayoutNode hlp = new LayoutNode(scrollView);
        root.appendChild(hlp);
        hlp.setFlex(1);
        hlp.setFlexDirection(YogaFlexDirection.COLUMN);
        hlp.setAlignItems(YogaAlign.STRETCH);
        hlp.setOverflow(YogaOverflow.SCROLL);

        // Fields are displayed in the order they are added, so the order of these calls defines
        // the order on screen.
        frm.addField(new CaptionField("personalData"));
        frm.addField(new StringField("firstName", "").
                addValidator(new NotemptyValidator())).
                addField(new StringField("lastName", "").
                        addValidator(new NotemptyValidator()));

        if(!Res.getString("patient_kid_model").equals("true")) {
            frm.addField(new DateField("birthday", "").
                    addValidator(new NotemptyValidator()).
                    addValidator(new NotInFutureValidator())
            );
            Account accNow = ((AccountSource) ServiceLocator.
                    getInstance().getService(AccountSource.class)).
                    lastKnownAccount;

            if (inUpdateMode && Res.getString("app_var").equals("fin") && accNow != null && accNow.getDefaultPatient() != null && accNow.getDefaultPatient().dueDate.isEmpty()) {
            }
            // The estimated-birthday field always rejects past dates. It becomes mandatory only
            // for "u0_patient" or when DUE_DATE_EXTRA is set, so in other "fin" cases it may stay
            // empty.
            if (role.equals("u0_patient") || Res.getString("app_var").equals("fin")) {
                Field fld = new DateField("estimatedBirthday", "").
                        addValidator(new NotInPastValidator());
                if (role.equals("u0_patient") || needToAddDueDate) {
                    fld.addValidator(new NotemptyValidator());
                }
                frm.addField(fld);
            }
            if (!appVar.equals("fin")) {
                List<String> gsrc = new ArrayList<>();
                gsrc.add("male");
                gsrc.add("female");
                gsrc.add("diverse");
                gsrc.add("misc");
                frm.addField(new RadioField("gender", "").
                        addSource(gsrc).setUseValues(true).
                        setCaption(Res.getString("gender")).
                        addValidator(new NotemptyValidator()));
            }
            // The insurance source is refreshed before the picker field is created, so the list
            // can be ready when the user opens the picker.
            InsurancesSource is = new InsurancesSource();
            is.refreshSource();

            ListField insurance = new ListField("insurance", "", false);
            frm.addField(insurance.
                    addListSource(is).
                    setPickerTitle(Res.getString("insurance")).
                    setFilterTitle(Res.getString("insurance_hint")).
                    addValidator(new NotemptyValidator())
            );
        }

        // lastKnownAccount and its email are dereferenced here in registration mode too, so both
        // must be non-null. An existing email is shown read-only; an empty email becomes an
        // editable field with email validation.
        Account acc = ((AccountSource) ServiceLocator.
                getInstance().getService(AccountSource.class)).
                lastKnownAccount;

        if(!acc.email.isEmpty()) {
            frm.addField(new StringField("email", "").
                    addValidator(new NotemptyValidator()).
                    setEnabled(false));
        } else {
            frm.addField(new StringField("email", "").
                    setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).
                    addValidator(new NotemptyValidator()).
                    addValidator(new EmailValidator()).
                    setEnabled(true));
        }

        frm.addField(new StringField("phone", "").
                        addValidator(phoneValidator())
        );

        // The risk question and its explanation appear only in the "ains" variant for doctor
        // groups "2" and "3", which is the same condition saveInput uses to store the "risk" prop.
        if (appVar.equals("ains") && (group.equals("2") || group.equals("3"))) {
            List<String> gsrc = new ArrayList<>();
            gsrc.add("risky_0");
            gsrc.add("risky_1");

            frm.addField(new SpacerField("spacer0")).
                    addField(new CaptionField(Res.getString("risk_person"))).
                    addField(new RadioField("risk_patient", "").
                            addSource(gsrc).setUseValues(true).
                            addValidator(new NotemptyValidator())).
                    addField(new InfoField(
                            "risk_info", Res.getString("risk_info")
                    ));
        }

        // Registration only: the password must be 8 to 200 characters and pass TrimValidator, the
        // repeat field must equal it exactly or it reports "not_match", and both checkboxes must
        // be ticked.
        if(!inUpdateMode) {
            frm.addField(new SpacerField("spacer1")).
                    addField(new CaptionField("passwordCaption")).
                    addField(new StringField("password", "").
                            addValidator(new NotemptyValidator()).
                            addValidator(new TrimValidator()).
                            addValidator(new LengthValidator(8, 200))).
                    addField(new StringField("repeat_password", "").
                            setCaption(Res.getString("repeat_password")).
                            setPlaceholder(Res.getString("repeat_password")).
                            addValidator(new NotemptyValidator()).
                            addValidator((field, frm) -> {
                                if (!frm.getValue("password").equals(field.value)) {
                                    return "not_match";
                                }
                                return null;
                            })).
                    addField(new CheckboxField("pass_rules", "false").
                            isRequired(true).
                            setCaption(Res.getString("password_rules_accept_text")).
                            addValidator(new NotcheckedValidator())).addField(new SpacerField("spacer2")).
                    addField(new CheckboxField("agb", "false").
                            isRequired(true).
                            setCaption(Res.getString("agb_accept_text")).
                            addValidator(new NotcheckedValidator()));
        }

        // Values are loaded only after every field exists, because loadData looks up fields by
        // name.
        if (inUpdateMode) {
            if(Res.getString("patient_kid_model").equals("true")) {
                InfoField info = new InfoField("patientDataHint", Res.getString("patient_data_hint"));
                frm.addField(info);
            }
            loadData();
        }

        // The layout is built once from the current fields; fields inserted later need
        // root.applyToChildren to appear.
        LayoutNode ylayout = frm.createYlayouts(this);
        hlp.appendChild(ylayout);
        // In the "hap" variant during registration, a pale yellow banner below the form explains
        // the next registration step.
        if (Res.getString("app_var").equals("hap")&&!inUpdateMode) {
            LayoutNode hapInfo = new LayoutNode(this);
            hapInfo.view.setBackgroundColor(Color.parseColor("#FFFFE0"));

            root.appendChild(hapInfo);
            LayoutTextLabel hapInfoText = new LayoutTextLabel(this);
            hapInfoText.applyStyles("label.black");
            hapInfoText.setText(Res.getString("registration_next_step"));
            hapInfoText.setMargin(YogaEdge.ALL, DensityUtils.dpToPxInt(16));
            hapInfo.appendChild(hapInfoText);

        }
        attachLayoutListeners();
        this.addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo listInfo) {
        Intent intent = new Intent(fragment.getContext(), SettingsPersonalDataActivity.class);
        fragment.startActivity(intent);
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo listInfo) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("ins:", "on result");
        if (requestCode == 1 && data != null) {
            Field ifld = frm.getField(data.getStringExtra("field"));
            if (ifld instanceof ListField) {
                ListField lfld = (ListField) ifld;
                if (data.hasExtra("caption")) {
                    lfld.valueCaption = data.getStringExtra("caption");
                    Log.d("ins:", "got caption: " + lfld.valueCaption);
                }
                // For lists that accept added entries, the picker returns the complete list as one
                // string joined by " [§|§] ", and that list replaces the field's source.
                if (lfld.canAdd) {

                    List<String> updatedlist = new ArrayList<>(Arrays.asList(data.getStringExtra("updatedlist").split(" \\[§\\|§\\] ")));
                    lfld.addListSource(new StringsSource(updatedlist));
                }
            }

            if (data.hasExtra("value")) {
                // The value has the form "id_flag". For example, "12_false" stores "12" and
                // inserts the insurance-number field, while "12_true" stores "12" and removes the
                // field. The layout is then re-applied.
                ifld.value = data.getStringExtra("value").split("_")[0];
                boolean showField = data.getStringExtra("value").split("_")[1].equals("true");
                Log.d("showField", showField + "");
                if (!showField) {
                    insertInsuranceNumberField();
                } else {
                    frm.removeField("insuranceNumber");
                }
                root.applyToChildren();
            }

            // The control is handed the field again so it shows the new value and caption.
            if (ifld.control != null) {
                ifld.control.setField(ifld);
            }
        }
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);

        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {

        super.onFirstLayoutPass(width, height);

        root.calculateLayout(width, height);
        root.apply();
    }

    /**
     * In the kid model, registration continues to PatientDataInputActivity with the role attached.
     * Otherwise TabActivity opens in a new task, and the registration screens are cleared from the
     * back stack.
     */
    protected void startNextActivity(Account acc) {

        boolean isKid = Res.getString("patient_kid_model").equals("true");
        Intent intent = isKid
                ? new Intent(this, PatientDataInputActivity.class)
                : new Intent(this, TabActivity.class);

        if(isKid) {
            intent.putExtra("start_next_activity", true);
            intent.putExtra("extra_role", acc.role);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
    }


    /**
     * Builds a new Account from the form values only, not from a copy of the stored account, so
     * any property not set here is not sent. The field names must match the ones added in
     * onCreate.
     */
    protected void saveInput() {

        String appVar = Res.getString("app_var");

        Account acc = new Account();

        acc.firstName = frm.getValue("firstName");
        acc.lastName = frm.getValue("lastName");
        acc.email = frm.getValue("email");
        acc.phone = frm.getValue("phone");
        if(!Res.getString("patient_kid_model").equals("true")) {
            acc.birthDay = frm.getValue("birthday");
            acc.getDefaultPatient().birthDay = acc.birthDay;
            Log.d("insurancePersonalData", frm.getValue("insurance"));
            acc.getDefaultPatient().insuranceId = frm.getValue("insurance");
            String iNum = frm.getValue("insuranceNumber");
            // The insurance-number field exists only for non-private insurances; when it is
            // missing, an empty string is sent instead of null.
            if (iNum == null) {
                iNum = "";
            }
            acc.getDefaultPatient().insuranceNumber = iNum;
            // The "fin" variant has no gender field, so the gender is always sent as "female".
            if (appVar.equals("fin")) {
                acc.getDefaultPatient().gender = "female";
            } else {
                acc.getDefaultPatient().gender = frm.getValue("gender");
            }

            if (appVar.equals("ains") && (group.equals("2") || group.equals("3"))) {
                Log.d("acc:", "risiko: " + frm.getValue("risk_patient"));
                // Any other value leaves the "risk" prop unset; the radio field's
                // NotemptyValidator normally rules this out.
                switch (frm.getValue("risk_patient")) {
                    case "risky_0":
                        acc.props.put("risk", "0");

                        break;
                    case "risky_1":
                        acc.props.put("risk", "1");
                        break;
                }
            }
            // The due date is copied only when the field exists and has a value, so an empty
            // optional field does not overwrite it.
            if (frm.hasField("estimatedBirthday") && frm.getValue("estimatedBirthday") != null) {
                acc.getDefaultPatient().dueDate = frm.getValue("estimatedBirthday");
            }
        }

        // The save date is formatted in UTC with a POSIX locale. On success it is stored as
        // "data_update_last_mod".
        String currentDate = DateHelper.format(new Date(), "dd.MM.yyyy", DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
        // The update keeps the role and the doctor of the stored account. The request runs on the
        // io scheduler and its response is handled on the main thread. On success the activity
        // returns RESULT_OK and finishes; on failure it shows the response key, unless the
        // activity is already finishing.
        if(inUpdateMode) {
            acc.role = this.role;
            acc.doctor = ((AccountSource) ServiceLocator.
                    getInstance().getService(AccountSource.class)).
                    lastKnownAccount.doctor;
            ((AccountSource)ServiceLocator.
                    getInstance().getService(AccountSource.class)).
                    update(acc, null).
                    subscribeOn(Schedulers.io()).
                    observeOn(AndroidSchedulers.mainThread()).
                    doOnNext((r) -> {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        if(r.status == Response.Status.SUCCESS) {
                            PreferenceStore.getDefaultPreferences().edit().putString("data_update_last_mod", currentDate).apply();
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                            dlg.setMessage(r.key);
                            dlg.setPositiveButton(R.string.ok, null);
                            if (!isFinishing()) {
                                dlg.show();
                            }
                        }
                    })
                    .subscribe();
        } else {
            // Registration requires a doctor chosen earlier in RegisterDispatcher. Without one, a
            // toast appears and nothing is sent. Only the doctor's user id is sent.
            DoctorShortInfo doc = (DoctorShortInfo) RegisterDispatcher.getInstance().getValue("selected_doctor");
            if (doc == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.doctor_not_selected), Toast.LENGTH_LONG).show();
                return;
            } else {
                acc.doctor = new Doctor();
                acc.doctor.userID = doc.user_id;
            }

            acc.role = this.role;

            acc.password = frm.getValue("password");

            // The created account carries the form's password. After the response, the progress
            // dialog is dismissed before the result is examined.
            ServiceLocator.getInstance().getService(AccountSource.class).
                    create(acc).
                    subscribeOn(Schedulers.io()).
                    observeOn(AndroidSchedulers.mainThread()).
                    flatMap((r) -> {
                        Log.d(TAG, "got register result: " + r.status);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (r.status == Response.Status.ERROR) {
                            Integer code = (Integer) r.find("code");
                            Log.d(TAG, "got error by register: " + r.key + " code: " + code);
                            // Error code 400 offers a login dialog; OK clears the task and opens
                            // LoginActivity, while cancel only closes the dialog. Any other error
                            // shows a plain OK dialog.
                            if (code == 400) {
                                dialogHelper = new DialogHelper(this, "", r.key, Res.getString("login"), Res.getString("cancel"));
                                return dialogHelper.getObservable().flatMap((clickType) -> {
                                    if (clickType == DialogHelper.ClickType.OK) {
                                        dialogHelper.close();
                                        Intent intent = new Intent(this, LoginActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                    }
                                    return Observable.empty();
                                });
                            } else {
                                dialogHelper = new DialogHelper(this, "", r.key, Res.getString("ok"), null);
                                return dialogHelper.getObservable().flatMap((ct) -> {
                                    dialogHelper.close();
                                    return Observable.empty();
                                });
                            }
                        }
                        // On success, the saved search text is cleared and the save date is
                        // stored. The account is then marked as logged in before the next screen
                        // starts, so that screen sees a logged-in state.
                        if (r.status == Response.Status.SUCCESS) {
                            PreferenceStore.getPreferences(this).edit().putString("lastSearchText", "").apply();
                            PreferenceStore.getPreferences(this).edit().putString("data_update_last_mod", currentDate).apply();
                            AccountInfo.getInstance().logIn();
                            startNextActivity(acc);
                        }
                        return Observable.just(r);
                    }).
                    subscribe();
        }
    }
}
