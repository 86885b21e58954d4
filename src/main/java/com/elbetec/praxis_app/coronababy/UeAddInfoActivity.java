/*
 * Shows a form for the account holder's birthday, gender and insurance, and may add insurance
 * fields for a kid patient. Which kid fields appear depends on the kid's stored insurance data. On
 * save, the form is validated first. The kid patient is then updated to the "upluse_kid"
 * relationship, and a hidden "upluse_patient" is created from the account names and form values.
 * The chain then listens to the account subject and opens the contract screen once the account has
 * a UE patient contract. The shared form `frm` is read by the validators, the save chain and the
 * picker results in onActivityResult.
 */
package com.elbetec.praxis_app.coronababy;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ScrollView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.InsuranceFactory;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Insurance;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.control.list.InsurancesSource;
import com.elbetec.praxis_app.form.control.list.StringsSource;
import com.elbetec.praxis_app.form.field.CaptionField;
import com.elbetec.praxis_app.form.field.DateField;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.form.field.RadioField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.CustomValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.settings.activities.UPlusEContractActivity;
import com.elbetec.praxis_app.ui.DialogHelper;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.DateHelper;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;
import de.elbetec.libs.layout.ThemedTouchView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;


public class UeAddInfoActivity extends ToolbarActivity {
    private final static String TAG = "UeAddInfoActivity";

    /**
     * Built in onCreate. The save chain and onActivityResult both read and change it, so it must
     * exist before any click or picker result arrives.
     */
    private Form frm;
    private ScrollView sv;
    /**
     * Private flag from the most recent picker result, taken from the part after "_" in the
     * returned value.
     */
    private boolean isPrivate = false;
    /**
     * Id of the kid patient, read from the intent. It is used to look up the kid in the account's
     * patients.
     */
    private String kidId = "";
    /**
     * Study id from the intent, -1 when the extra is absent; it is logged in onCreate.
     */
    private int studyId = -1;

    /**
     * Scrolling layout node that wraps `sv`. It is appended to `root` and holds all the content.
     */
    private de.elbetec.libs.layout.LayoutNode lo;
    ProgressDialog progress;

    /**
     * Accepts one letter and nine digits, case-insensitive. The letter becomes a two-digit number,
     * and the first ten digits are summed Luhn-style. The last digit must equal that sum modulo
     * 10.
     */
    private CustomValidator createInsuranceNrValidator() {
        return new CustomValidator((f, frm) -> {
            Log.d(TAG, "vn: validating insurance number");
            if (f.value == null || f.value.isEmpty()) {
                return "is_empty";
            }
            String value = f.value.toUpperCase();
            if (value.matches("[A-Z][0-9]{9}")) {
                Log.i(TAG, "vn: matches");
                int checkSum = 0;
                char c = value.charAt(0);
                // Any A–Z gives 1..26, so "%02d" always yields two digits. `res` therefore has 11
                // characters: positions 0–9 are summed and position 10 is the check digit.
                int i = c - 64; //A == 1 etc
                //2 stellige Zahl aus i
                String res = String.format(Locale.US, "%02d", i) + value.substring(1);
                Log.d(TAG, "vn: first character is " + res.charAt(0) + " code: " + i + " resulting: " + res);
                for (int j = 0; j < 10; j++) {
                    char ch = res.charAt(j);
                    int num = Integer.parseInt("" + ch);
                    // Every second digit is doubled, and results over 9 have 9 subtracted. Example
                    // "A123456780": res is "01123456780". Positions 0–9 give 0+2+1+4+3+8+5+3+7+7 =
                    // 40, and 40 % 10 = 0, which matches the last digit, so the number is valid.
                    // With a last digit of 9 the result would be "checksum_failed".
                    if (j % 2 == 1) num = num * 2;
                    if (num > 9) num -= 9;
                    checkSum = checkSum + num;
                }
                checkSum = checkSum % 10;


                Log.d(TAG, "vn: checksum: " + checkSum);

                if (checkSum == Integer.parseInt("" + res.charAt(10))) {
                    return null;
                } else {
                    return "checksum_failed";
                }
            } else {
                Log.e(TAG, "vn: not matches");
                return "invalid_format";
            }
        });
    }

    /**
     * Rejects an empty selection and the two insurance ids "210" and "218". The picker's source
     * also excludes these two ids.
     */
    private CustomValidator createInsuranceValidator() {
        return new CustomValidator ((f, frm) -> {
            if (f.value == null || f.value.isEmpty())  { return "is_empty"; }
            if (f.value.equals("210") || f.value.equals("218")) return "insurance_not_eligible";
            return null;
        });
    }

    /**
     * Inserts a validated insurance-number field directly after the "insurance" field. Its caption
     * comes from the resource `key + "_caption"`.
     */
    private void insertInsuranceNrField(String key) {
        Field f =  new StringField(key, "");
        frm.addFieldAfter(f.setCaption(Res.getString(key + "_caption"))
                .addValidator(createInsuranceNrValidator()), "insurance");
    }

    // 0: no additional fields, 1: kid insurance number field, 2: kid insurance picker
    private static Integer resolveInsuranceMode(boolean hasKidInsurnceNr, Patient kPatient, java.util.List insurances) {
        // The flag passed in is true when there is no kid patient or the kid's insurance number is
        // empty. So a missing kid gives mode 1, and a kid with a number gives mode 0.
        boolean result = hasKidInsurnceNr;
        // Only a kid with no insurance number is examined further. If the kid's insurance id is
        // one of the two excluded ids, the kid needs a new insurance pick (mode 2).
        if (kPatient != null && kPatient.insuranceNumber.isEmpty()) {
            //todo handle weird IF
            if (kPatient.insuranceId.equals("218") || kPatient.insuranceId.equals("210")){
                //insurance neu anlegen
                return 2;
            }

            // If the kid's insurance is found in the list and is not marked "false" as private,
            // the number field is skipped (mode 0).
            for (com.elbetec.praxis_app.account.model.Insurance insurance : (java.util.List<com.elbetec.praxis_app.account.model.Insurance>) insurances) {
                if (insurance.id.equals(kPatient.insuranceId)) {
                    //true = Private
                    if (!insurance.isPrivate.equals("false")) {
                        result = false;
                        break;
                    }
                }
            }
        }
        return  result ? 1 : 0;
    }

    /**
     * The caption is placed before the patient data caption, and each kid field goes directly
     * after that caption. This requires the base form to be built already. `root.applyToChildren`
     * then re-applies the layout so the inserted fields appear.
     */
    private void addKidInsuranceFields(InsurancesSource insurancesSource, Integer insuranceMode) {
        if (insuranceMode > 0) {
            frm.addFieldBefore(new CaptionField("ue_bkk_kid_caption"), "ue_patient_data_caption");
        }
        if (insuranceMode == 1) {
            frm.addFieldAfter(new StringField("kid_insurance_number", "")
                            .addValidator(createInsuranceNrValidator()),
                    "ue_bkk_kid_caption");

            root.applyToChildren();
        } else if (insuranceMode == 2) {
            frm.addFieldAfter(
                    new ListField("kidInsurance", "", false)
                    .addListSource(insurancesSource)
                    .setPickerTitle(Res.getString("insurance"))
                    .setFilterTitle(Res.getString("insurance_hint"))
                    .addValidator(createInsuranceValidator()),
                    "ue_bkk_kid_caption");

            root.applyToChildren();
            Log.d(TAG, "add additional kid insurance fields");
        }
    }

    /**
     * Closes a visible progress dialog first, so the error dialog is not hidden behind the
     * spinner.
     */
    private void showError(Throwable error) {
        if (progress != null && progress.isShowing()) progress.dismiss();
        new DialogHelper(UeAddInfoActivity.this, Res.getString("error"), error.getLocalizedMessage(), Res.getString("ok"), null);
    }

    private void dismissProgress() {
        if (progress != null && progress.isShowing()) progress.dismiss(); //todo remove
    }

    /**
     * Expects "dd.MM.yyyy". An unparsable date gives "invalid_format". Any date later than exactly
     * 16 years before now gives "min_16yo".
     */
    private static String validateBirthday(Field f, Form frm) {
        if (f.value == null || f.value.isEmpty()) {
            return "is_empty";
        }

        Date birthdayAsDate = DateHelper.parse(f.value,"dd.MM.yyyy");
        if (birthdayAsDate == null) return "invalid_format";
        Date today = new Date();
        Date minBirthday = DateHelper.addYears(today, -16);
        if (birthdayAsDate.after(minBirthday)) return "min_16yo";
        return null;
    }

    /**
     * Runs on each save click. It returns true only when the form is valid, and in that case shows
     * the progress dialog that the chain's later steps dismiss. An invalid form shows its first
     * error and returns false, and a missing form also returns false.
     */
    private Boolean onSaveClicked(ThemedTouchView btn) {
        if (frm != null) {
            frm.validate();
            Log.d(TAG, "form values: " + frm.getValues().toString());

            if (frm.isValid()) {
                progress = ProgressDialogHelper.show(this, Res.getString("wait_message"));
                return true;
            } else {

                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setTitle(Res.getString("error"));
                b.setMessage(frm.getFirstErrorString(""));
                b.setPositiveButton(Res.getString("ok"), (dialog, arg) -> {
                    dialog.cancel();
                });
                b.show();
            }
        }
        return false;
    }


    /**
     * An empty observable means this click produces nothing further down the save chain. That
     * happens when validation failed or there is no kid patient.
     */
    private ObservableSource updateKidPatient(Patient kidPatient, Boolean showSuccess) {
        if (showSuccess && kidPatient != null) {
            Response response = new Response("update_kid");
            // A kid already marked "upluse_kid" needs no remote update. A success response is
            // emitted directly.
            if (kidPatient.relationship.equals("upluse_kid")) {
                 response.status  = Response.Status.SUCCESS;
                 return Observable.just(response);
            }
            String oldRelationship = kidPatient.relationship;
            // The relationship is set before the remote update. It is restored if the response is
            // not SUCCESS or the call errors, so the in-memory patient does not stay marked after
            // a failed update.
            kidPatient.relationship = "upluse_kid";

            if (frm.hasField("kidInsurance")) kidPatient.insuranceId = frm.getValue("kidInsurance");
            if (frm.hasField("kid_insurance_number")) {
                kidPatient.insuranceNumber = frm.getValue("kid_insurance_number");
            }
            return  Observable.wrap(ServiceLocator.getInstance().getService(AccountSource.class).updatePatient(kidPatient, response))
                    .doOnNext(r -> { if (((Response) r).status != Response.Status.SUCCESS) kidPatient.relationship = oldRelationship; })
                    .doOnError(e -> kidPatient.relationship = oldRelationship);
        }
        return Observable.empty();
    }

    /**
     * Runs only after a successful kid update. The new patient takes its names from the account,
     * and its birthday, gender and insurance from the form.
     */
    private ObservableSource createHiddenPatient(Account account, Response response) {
        if (response.status == Response.Status.SUCCESS) {
            Patient  patient = new Patient();
            patient.firstName = account.firstName;
            patient.lastName = account.lastName;
            String birthdayStr = frm.getValue("birthday");
            patient.setBirthDayAsDate(DateHelper.parse(birthdayStr, "dd.MM.yyyy",Locale.US, TimeZone.getDefault()));
            patient.gender = frm.getValue("gender");
            patient.relationship = "upluse_patient";
            patient.insuranceId = frm.getValue("insurance");
            return patient.createHiddenPatientRemotely();
        } else {
            // An error response without a key gets one built from its "code" entry, for example
            // "error updating kPatient: -1" when no code is present. The response is then passed
            // on to showResponseError.
            if (response.key.isEmpty()) {
                Integer code = (Integer) response.find("code");
                response.key = "error updating kPatient: " + (code == null ? -1 : code);
            }
            return Observable.just(response);
        }
    }

    /**
     * Only ERROR responses produce a dialog. The response key is used as a resource name for the
     * message.
     */
    private void  showResponseError(Response response) {
        if (response.status == Response.Status.ERROR)
            new DialogHelper(UeAddInfoActivity.this, Res.getString("error"), Res.getString(response.key), Res.getString("ok"), null);
    }

    private static ObservableSource getSubject() {
        return ServiceLocator.getInstance().getService(AccountSource.class).getSubject();
    }

    /**
     * Nothing happens unless the account already has a UE patient contract. In that case the
     * contract screen gets the same origin trigger and form id, and this activity finishes.
     */
    private void openContract(String originTrigger, Long formularId, com.elbetec.praxis_app.account.model.Account account) {
        if (account.findUEPatientContract() != null) {
            Intent i = new Intent(this, UPlusEContractActivity.class);
            i.putExtra("ue_origin_trigger_extra", originTrigger);
            i.putExtra("ue_formular_id", formularId);
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String name;
        Field f;

        // Request code 1 is treated as a field picker result. The "field" extra names the form
        // field that the value belongs to.
        if ((requestCode == 1) && (data != null)) {
            name = data.getStringExtra("field");
            Log.d(TAG, "fieldname: " + name);
            f = frm.getField(data.getStringExtra("field"));

            if (f instanceof ListField) {
                ListField lf = (ListField)f;
                if (data.hasExtra("caption")) {
                    lf.valueCaption = data.getStringExtra("caption");
                    Log.d(TAG,"got caption: " + lf.valueCaption);
                }

                // For lists that allow additions, the returned "updatedlist" is split on the "
                // [§|§] " separator and added to the field as a new string source.
                if (lf.canAdd) {
                    ArrayList<String> list = new ArrayList<>(Arrays.asList(data.getStringExtra("updatedlist").split(" \\[§\\|§\\] ")));
                    ((ListField)f).addListSource(new StringsSource(list));
                }

            }

            if (data.hasExtra("value")) {
                // The value arrives as "<id>_<flag>". For example, "123_true" stores "123" in the
                // field and sets isPrivate to true.
                f.value = data.getStringExtra("value").split("_")[0];
                isPrivate = data.getStringExtra("value").split("_")[1].equals("true");
                Log.d("showField", "" + isPrivate);
                // A non-private kid insurance needs its number, so the number field is added once
                // after the picker. A private one is cleared and rejected with a dialog.
                if (name != null && name.equals("kidInsurance")) {
                    if(!isPrivate) {
                        if (!frm.hasField("kid_insurance_number")) frm.addFieldAfter(new StringField("kid_insurance_number", "")
                                .addValidator(createInsuranceNrValidator()), "kidInsurance");
                    } else {
                        f.setValue("");
                        Field f2 = f;
                        if (f2 instanceof ListField) {
                            ((ListField) f2).valueCaption  = "";
                        }
                        AlertDialog.Builder b = new AlertDialog.Builder(this);
                        b.setMessage(Res.getString("insurance_not_eligible"));
                        b.setPositiveButton(Res.getString("ok"), (dialog, arg1) -> {
                            dialog.cancel();
                        });
                        b.show();
                    }
                }

                // A private pick for the main insurance is cleared, and the user is told it is not
                // eligible.
                if (name != null && name.equals("insurance")) {
                    if(isPrivate) {
                        f.setValue("");
                        Field f2 = f;
                        if (f2 instanceof ListField) {
                            ((ListField) f2).valueCaption  = "";
                        }
                        AlertDialog.Builder b = new AlertDialog.Builder(this);
                        b.setMessage(Res.getString("insurance_not_eligible"));
                        b.setPositiveButton(Res.getString("ok"), (dialog, arg1) -> {
                            dialog.cancel();
                        });
                        b.show();
                    }
                }


                // Re-applies the layout so added or cleared fields show their new state.
                root.applyToChildren();
                Log.d(TAG, "got value: " + f.value);
            }
            // Hands the updated field back to its control, so the control shows the new value and
            // caption.
            com.elbetec.praxis_app.form.control.Control c = f.control;
            if (c != null) { c.setField(f); }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The account is read from the account service's last known value. onCreate dereferences
        // it without a null check.
        com.elbetec.praxis_app.account.model.Account account = ((com.elbetec.praxis_app.account.AccountSource) ServiceLocator.getInstance().
                getService(com.elbetec.praxis_app.account.AccountSource.class)).lastKnownAccount;
         String originTrigger = getIntent().getStringExtra("ue_origin_trigger_extra");
         Long formularId = getIntent().getLongExtra("ue_formular_id",-1);
        kidId = getIntent().getStringExtra("com.elbetec.praxis_app.instance.activities.extra.KID_ID");
        studyId = getIntent().getIntExtra("com.elbetec.praxis_app.instance.activities.extra.STUDY_ID",-1);
        Log.d(TAG, "kidId= " + kidId + ", studyId= " + studyId);


        toolbar.setTitle(Res.getString("study7_group_cap"));



        frm = new Form();

        sv = new ScrollView(this);
        lo = new de.elbetec.libs.layout.LayoutNode(sv);
        root.appendChild(lo);

        lo.setFlex(1);
        lo.setFlexDirection(YogaFlexDirection.COLUMN);
        lo.setAlignItems(YogaAlign.STRETCH);
        lo.setOverflow(YogaOverflow.SCROLL);

        LayoutNode inner = new LayoutNode(this);
        lo.appendChild(inner);

        LayoutTextLabel tlv = new LayoutTextLabel(this);
        tlv.applyStyles("label.black");
        tlv.setMargin(YogaEdge.ALL, DensityUtils.dpToPxInt(15));
        tlv.setText(Res.getString("ue_add_info_intro"));
        inner.appendChild(tlv);


        // The kid patient may be null when the id matches no patient. The code below handles that
        // case.
        Patient kPatient = account.getPatientById(kidId);

        boolean isKidInsuranceNumberEmpty = (kPatient == null || kPatient.insuranceNumber.isEmpty());
        InsuranceFactory.patientInsurance = true;
        InsurancesSource insurancesSource = new InsurancesSource();
        insurancesSource.exclusions = Arrays.asList("210", "218");
        insurancesSource.refreshSource();
        // Resolves the kid insurance mode from the loaded insurances and adds the matching fields
        // on the main thread. The emission is queued on the main thread, so the base fields added
        // below already exist when the kid fields are inserted relative to them. A load failure is
        // only logged.
        Disposable insuranceSub = Insurance.getObservable()
                .map((insurances) -> resolveInsuranceMode(isKidInsuranceNumberEmpty, kPatient, (List) insurances))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((insuranceMode) -> {
                    addKidInsuranceFields(insurancesSource, (Integer) insuranceMode);
                }, throwable -> Log.e(TAG, "loading insurances failed", throwable));
        disposables.add(insuranceSub);

        Field field;
        field = new CaptionField("ue_patient_data_caption");
        frm.addField(field);

        field = new DateField("birthday", "")
                .addValidator(new NotemptyValidator())
                .addValidator(new CustomValidator((f,frm) -> validateBirthday( f,frm )));
        frm.addField(field);

        // setUseValues(true) makes these strings the stored values.
        List<String> lstVals = new ArrayList<>();
        lstVals.add("male"); lstVals.add("female"); lstVals.add("diverse"); lstVals.add("misc");
        field = new RadioField("gender", "")
                .addSource(lstVals)
                .setUseValues(true)
                .setCaption(Res.getString("gender"))
                .addValidator(new NotemptyValidator());
        frm.addField(field);

        field = new ListField("insurance", "", false)
                .addListSource(insurancesSource)
                .setPickerTitle(Res.getString("insurance"))
                .setFilterTitle(Res.getString("insurance_hint"))
                .addValidator(createInsuranceValidator());
        frm.addField(field);



        inner.appendChild(frm.createYlayouts(this));

        tlv = new LayoutTextLabel(this);
        tlv.applyStyles("label.black");
        tlv.setMargin(YogaEdge.ALL, DensityUtils.dpToPxInt(15));
        tlv.setText(Res.getString("ue_add_info_footnote"));
        inner.appendChild(tlv);

        LayoutNode buttonContainer = new LayoutNode();
        buttonContainer.setAlignSelf(YogaAlign.CENTER);
        buttonContainer.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        buttonContainer.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(20));
        buttonContainer.setWidthPercent(100);
        buttonContainer.setMaxWidth(DensityUtils.dpToPxInt(320));
        inner.appendChild(buttonContainer);

        GreenButton btn;
        btn = new GreenButton(this);
        btn.setCaption(Res.getString("save"));

        LayoutNode clb = new de.elbetec.libs.layout.LayoutNode(btn);
        clb.applyStyles(".darkBar.rounded");
        buttonContainer.appendChild(clb);

        Patient finalKPatient = kPatient;
        // Save pipeline for each click: validate on the main thread, update the kid and create the
        // hidden patient on the io scheduler, then return to the main thread to show error
        // responses. After that it follows the account subject to open the contract. On any error,
        // doOnError shows it and retry() resubscribes to the button clicks. Because retry() has no
        // limit, later clicks still work and the subscriber's own error handler is not reached.
        Disposable saveSub = btn.onClick()
                .map((e) -> onSaveClicked((ThemedTouchView) e))
                .observeOn(Schedulers.io())
                .flatMap((sc) -> updateKidPatient(finalKPatient, (Boolean)sc))
                .flatMap((c) -> createHiddenPatient(account, (Response)c))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext((t) -> showResponseError((Response)t))
                .flatMap((t) -> UeAddInfoActivity.getSubject())
                .doOnError(throwable -> showError((Throwable) throwable))
                .retry()
                .subscribe(a -> { dismissProgress(); openContract(originTrigger,formularId,(Account) a); }, throwable -> showError((Throwable) throwable), ()-> dismissProgress());
        // Added to `disposables` so the click and insurance subscriptions are grouped with the
        // activity's other subscriptions.
        disposables.add(saveSub);


        attachLayoutListeners();
        // The root view is attached with match-parent size only after the whole layout tree is
        // built.
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDestroy() {
        // Closes a progress dialog that is still showing, so it does not stay attached to a window
        // that is being destroyed.
        dismissProgress();
        super.onDestroy();
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        // The layout is computed from the measured size and applied to the views. onLayoutChange
        // repeats this for every later size change.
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
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }
}
