/*
 * Shows one study questionnaire for a child as a list of groups, and lets the user open a group
 * for editing, export the form as a PDF or submit it. onCreate loads the study and form, decides
 * whether the form is locked (already sent or past its validity date), builds the layout and sets
 * up RxJava pipelines for row clicks, export and sending. onResume reloads the form, copies saved
 * answers from preferences into the Form2 instance, listens for a "set_form_as_sent" app message,
 * revalidates and refreshes the score and result labels. The steps share state through the
 * formular, frm and isFormLocked fields and through preference keys built from the form id, kid id
 * and template id. onDestroy disposes every subscription.
 */
package com.elbetec.praxis_app.coronababy.form;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.activities.TabActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.coronababy.KinStudiesSource;
import com.elbetec.praxis_app.coronababy.UeAddInfoActivity;
import com.elbetec.praxis_app.coronababy.model.Formular;
import com.elbetec.praxis_app.coronababy.model.Studies;
import com.elbetec.praxis_app.coronababy.model.Study;
import com.elbetec.praxis_app.settings.activities.UPlusEContractActivity;
import com.elbetec.praxis_app.ui.DialogHelper;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.ui.ScrollViewWithPanel;
import com.elbetec.praxis_app.ui.formrenderer.FormOverviewLayoutRenderer;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.PdfExporter;
import com.elbetec.praxis_app.utils.Utils;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;
import json.FormValues;
import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.layout.BaseButton;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.IconButton;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;
import app.storage.PreferenceStore;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.rxjava3.disposables.Disposable;
import app.core.CompositeDisposable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * Builds its layout on the inherited root node and sets the inherited toolbar's title; content is
 * shown only once root.view is added at the end of onCreate.
 */
public class MainFormActivity extends ToolbarActivity {

    private static final String TAG = "MainFormActivity";

    /**
     * Intent extra keys; EXTRA_STUDY_ID and EXTRA_KID_ID are also passed on to DetailFormActivity
     * and UeAddInfoActivity.
     */
    public static final String EXTRA_KID_ID = "com.elbetec.praxis_app.instance.activities.extra.KID_ID";
    public static final String EXTRA_STUDY_ID = "com.elbetec.praxis_app.instance.activities.extra.STUDY_ID";
    public static final String EXTRA_FORM_TEMPLATE_ID = "com.elbetec.praxis_app.instance.activities.extra.FORM_TEMPLATE_ID";
    public static final String EXTRA_FORM_SRC = "com.elbetec.praxis_app.instance.activities.extra.FORM_SRC";

    /**
     * Wraps the send button; it is hidden once the form is sent, so it must exist even when the
     * button bar is never attached.
     */
    private LayoutNode buttonLo;
    private LayoutTextLabel completedHint;
    private LayoutTextLabel scoresTV;
    private LayoutTextLabel resultTV;
    /**
     * Label that displayResults fills with the study 9 result text; it starts hidden.
     */
    private LayoutTextLabel harcodedResultTV;

    private String kidId;
    private Study study;
    private Formular formular;
    /**
     * Template id from the intent, or -1 if absent; used to reload the formular and in the
     * "corona_baby_form_id" preference key.
     */
    private int formTemplateId;
    private Form2 frm;
    /**
     * True when the form was sent or its validity date has passed; it hides the button bar and is
     * copied to frm.locked and to the detail screen.
     */
    private boolean isFormLocked;

    /**
     * Collects every subscription made here so onDestroy can cancel them together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Read from the "set_form_as_sent" extra; when true, onResume posts the matching app message.
     */
    private boolean setFormAsSent = false;
    /**
     * Set on the first onResume so later resumes do not subscribe to the message service again.
     */
    private Disposable amsDisposable = null;

    /**
     * Adds up three groups of answers whose values are integer strings and logs the totals. A key
     * that is missing adds nothing, so an empty object gives 0 for each group; a value that is not
     * numeric throws NumberFormatException. Example: EDPS_1="2" and EDPS_3="1" give EDPS 3.
     */
    private void calculateInternalScores(JSONObject jSON) throws JSONException {
        int s;
        JSONObject internalScores = new JSONObject();

        // calculate EDPS-Score
        s = 0;
        // Covers EDPS_1 through EDPS_10 inclusive.
        for (int i = 1; i <= 10; i++) {
            String key = "EDPS_" + i;
            if (jSON.has(key))
                s += Integer.parseInt(jSON.getString(key));
        }
        internalScores.put("EDPS", s);

        // calculate KID_Protekt_Paed Score
        s = 0;
        String[] kidIds = {"KID_Paed_Alter", "KID_Paed_Single", "KID_Paed_Last", "KID_Paed_Alltag", "KID_Paed_Partner", "KID_Paed_Leben", "KID_Paed_Schwanger", "KID_Paed_Erziehen", "KID_Paed_Sonstiges"};
        for (String key : kidIds) {
            if (jSON.has(key))
                s += Integer.parseInt(jSON.getString(key));
        }
        internalScores.put("KID_Protekt_Paed", s);

        // calculate PBQ_Skala1 score
        s = 0;
        String[] pbq = {"pbq_1_Q1", "pbq_2_Q2", "pbq_3_Q6", "pbq_4_Q7", "pbq_5_Q8", "pbq_6_Q9", "pbq_7_Q10", "pbq_8_Q12", "pbq_9_Q13", "pbq_10_Q15", "pbq_11_Q16", "pbq_12_Q17"};

        for (String key : pbq) {
            if (jSON.has(key))
                s += Integer.parseInt(jSON.getString(key));
        }
        internalScores.put("PBQ_Skala1", s);

        Log.d("UPlusE answers with scores", internalScores.toString());
    }

    /**
     * Acts only for study 9: the result is positive if any score is 3 or more. Example: scores
     * {a:1, b:3} are positive, so the label gets the "pos_results_study9" text in red; an empty
     * set of scores gives the negative text.
     */
    private void displayResults(int studyId, FormValues values) {
        String resultTxt;

        if (studyId == 9) {
            boolean isPositive = false;
            for (String key : values.keys()) {
                int value = values.getObject(key).asInt();
                if (value >= 3) {
                    isPositive = true;
                    break;
                }
            }
            if (isPositive) {
                resultTxt = "pos_results_study9";
                harcodedResultTV.applyStyles("label.red");
            } else {
                resultTxt = "neg_results_study9";
            }

            harcodedResultTV.setText(Res.getString(resultTxt));
            harcodedResultTV.setDisplay(YogaDisplay.FLEX);
            // Pushes the changed text and display settings from the layout nodes to their views.
            root.applyToChildren();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int studyId = getIntent().getIntExtra(EXTRA_STUDY_ID, 0);
        // A missing "study<N>_group_cap" resource is treated as a study this build does not know.
        // The code then asks the user to update and returns before study is set, so onResume
        // returns early and nothing is subscribed.
        String resKey = "study" + studyId + "_group_cap";
        if (!Res.hasKey(resKey)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            // Link to the app's store listing, built from the package name.
            String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
            dialog.setMessage(Res.getString("update_required_message"));
            dialog.setTitle(Res.getString("update_required"));
            dialog.setNegativeButton(R.string.abc_action_mode_done, (dialog1, id) -> {
                dialog1.cancel();
                MainFormActivity.this.finish();
            });

            // Both buttons close the activity; this one first opens the store link.
            dialog.setPositiveButton("Zum Google Play", (dialog1, id) -> {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
                dialog1.cancel();
                MainFormActivity.this.finish();

            });
            dialog.show();

            return;
        }
        kidId = getIntent().getStringExtra(EXTRA_KID_ID);
        String formSrc = getIntent().getStringExtra(EXTRA_FORM_SRC);
        formTemplateId = getIntent().getIntExtra(EXTRA_FORM_TEMPLATE_ID, -1);

        // Returns null when the study or form cannot be found, and the activity then closes.
        Pair<Study, Formular> pair = Studies.loadStudyFormular(studyId, kidId, formTemplateId);

        if (pair == null) {
            Log.d("MainFormActivity", "study and formular not found");
            finish();
            return;
        }


        study = pair.first;
        formular = pair.second;

        // Kept for onResume, which turns it into an app message once the form's id is known.
        setFormAsSent = getIntent().getBooleanExtra("set_form_as_sent", false);

        // Top bar: info button on the left, a flexible spacer, then the export button.
        LayoutNode menu = new LayoutNode(this);
        root.appendChild(menu);
        menu.view.setElevation(DensityUtils.dpToPxInt(4));

        menu.applyStyles(".darkBar");
        menu.setFlexDirection(YogaFlexDirection.ROW);
        menu.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(10));
        menu.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(5));


        IconButton backbutton = new IconButton(this);
        menu.appendChild(backbutton.getLayout());
        backbutton.setCaption("\ue88f");
        backbutton.applyCaptionStyles("label.icon.bigIcon.white");
        // Opens the study's consent document. Res.getString returns the key itself when no string
        // exists, so that case falls back to an address built from the study id. Studies 7 and 8
        // always use "ue_info_url" instead. If no app can open the link, it is only logged.
        backbutton.setOnClickListener(v -> {
            String consentUrl = Res.getString("study" + studyId + "_consent_url");
            if (consentUrl.equals("study" + studyId + "_consent_url"))
                consentUrl = "https://consent.example/system/einwilligung_studie_" + studyId + ".pdf";

            if (studyId == 7 || studyId == 8)
                consentUrl = Res.getString("ue_info_url");

            Uri url = Uri.parse(consentUrl);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, url);
            try {
                v.getContext().startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                Log.d(TAG, "No application can handle the link");
            }
        });


        // Flex 1 makes the spacer take the remaining width, so the export button sits at the right
        // edge.
        LayoutNode spacer = new LayoutNode();
        menu.appendChild(spacer);
        spacer.setFlex(1);

        // Scrollable panel that holds the rendered form, the buttons and the result labels.
        ScrollViewWithPanel sc = new ScrollViewWithPanel(this);
        root.appendChild(sc);

        if (study == null) {
            Toast t = Toast.makeText(this, "Versuchen Sie bitte später nochmal", Toast.LENGTH_LONG);
            t.show();
            finish();
            return;
        }

        if (studyId == 7) {
            LayoutTextLabel upluseInfoTV = new LayoutTextLabel(this);
            upluseInfoTV.setText(Res.getString("upluse_info_hint"));
            upluseInfoTV.applyStyles("label.darkColored");
            upluseInfoTV.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(16));
            upluseInfoTV.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
            sc.panel.appendChild(upluseInfoTV);
        }

        // Used when the study and form pair had no form but the intent carried a form source.
        if (formular == null && formSrc != null) {
            formular = Formular.loadFormular(study, formSrc);
        }

        // Still no form: go to the services tab of TabActivity and close this screen.
        if (formular == null) {
            // no formular yet loaded, navigate back
            Intent intent = new Intent(this, TabActivity.class);
            intent.putExtra("tab_to_open", "services");
            intent.putExtra("flags", Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return;
        }

        String form = formular.xml_template;

        Log.d("Studies:", form);
        frm = new Form2(form);

        // Only forms that have a server id (greater than 0) check the local "sent_<id>" flag or
        // the sent field; new forms can only be locked by the validity check below.
        if (formular.id > 0) {
            isFormLocked = (PreferenceStore.getDefaultPreferences().getBoolean("sent_" + formular.id, false) || formular.sent == 1) ? true : false;
        }

        LayoutTextLabel dateValidityText = new LayoutTextLabel(this);
        dateValidityText.applyStyles("label.red");
        dateValidityText.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        dateValidityText.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(16));
        dateValidityText.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(16));
        dateValidityText.setDisplay(YogaDisplay.NONE);
        // Validity is checked only for unsent forms. The part before the first "T" is kept so a
        // full timestamp parses with "yyyy-MM-dd".
        if (formular.sent != 1) {
            if (formular.validUntilDateString != null && !formular.validUntilDateString.isEmpty()) {
                String dateFormat;
                dateFormat = "yyyy-MM-dd";
                String validUntilString = formular.validUntilDateString;
                if(validUntilString.contains("T")) {
                    validUntilString = validUntilString.split("T")[0];
                }
                Date validUntil = DateHelper.parse(validUntilString, dateFormat);
                Date today = new Date();

                // If parsing fails (null), the form is not locked; a past date shows the validity
                // info and locks the form.
                if (validUntil != null && validUntil.before(today)) {
                    dateValidityText.setText(formular.validUntilInfo);
                    dateValidityText.setDisplay(YogaDisplay.FLEX);
                    isFormLocked = true;
                }
            }
        }

        root.appendChild(dateValidityText);
        Log.d("MainFormActivity", "is form locked: " + isFormLocked + ", formular.id: " + formular.id + ", formular.sent: " + formular.sent);

        // Must come after the validity check, which can still change isFormLocked.
        frm.locked = isFormLocked;

        String headerTitle;
        AccountSource accountSource = ServiceLocator.getInstance().getService(AccountSource.class);
        Account kidAccount = accountSource.lastKnownAccount;
        // The child's name is added only if the account is ready and contains the study's patient.
        if (kidAccount != null && kidAccount.isReady && kidAccount.getPatientById(study.kidId) != null)
            headerTitle = formular.title + " für " + kidAccount.getPatientById(study.kidId).getFullName();
        else
            headerTitle = formular.title;

        toolbar.setTitle(headerTitle);

        String initialValues = formular.content;

        // A local draft is kept only while the form is unsent; otherwise the server content
        // replaces it. onResume reads this key back into the form, so a sent form shows the server
        // answers.
        String savedValues = PreferenceStore.getDefaultPreferences().getString("study_form_values_" + kidId + "_" + formular.template_id, "");
        if (!savedValues.equals("") && formular.sent != 1)
            PreferenceStore.getDefaultPreferences().edit().putString("study_form_values_" + kidId + "_" + formular.template_id, savedValues).apply();
        else
            PreferenceStore.getDefaultPreferences().edit().putString("study_form_values_" + kidId + "_" + formular.template_id, initialValues).apply();

        IconButton exportButton = new IconButton(this);
        menu.appendChild(exportButton.getLayout());
        exportButton.setCaption("\ue415");
        exportButton.applyCaptionStyles("label.icon.bigIcon.white");

        FormOverviewLayoutRenderer r = new FormOverviewLayoutRenderer();
        r.setRootView(root);
        frm.renderer = r;
        String tit = headerTitle;
        // tit is a separate variable because headerTitle is assigned in two branches and the
        // lambda needs an effectively final value. The handler reads the formular field when the
        // click happens, so it uses the version reloaded in onResume.
        Disposable rowClicksDisposable = ((FormOverviewLayoutRenderer) frm.renderer).rowClick().doOnNext(v -> {
            Log.d("MainFormActivity", "clicked group: " + v.group.name);
            Toast t = Toast.makeText(this, Res.getString("progress_cb_form"), Toast.LENGTH_LONG);
            t.show();
            Intent detailFormActivityIntent = new Intent(MainFormActivity.this, DetailFormActivity.class);
            detailFormActivityIntent.putExtra(EXTRA_STUDY_ID, studyId);
            detailFormActivityIntent.putExtra(EXTRA_KID_ID, kidId);
            detailFormActivityIntent.putExtra("form", form);
            detailFormActivityIntent.putExtra("group", v.group.name);
            detailFormActivityIntent.putExtra("title", tit);
            detailFormActivityIntent.putExtra("savedRemoteValues", formular.content);
            detailFormActivityIntent.putExtra("templateId", formular.template_id);
            detailFormActivityIntent.putExtra("isFormLocked", isFormLocked);

            startActivity(detailFormActivityIntent);
        }).subscribe();
        disposables.add(rowClicksDisposable);

        // Renders the overview rows; a click on a row reaches the rowClick subscription above.
        sc.panel.appendChild(frm.renderer.renderForm(frm, this));

        LayoutNode buttonBar = new LayoutNode();
        buttonBar.setAlignSelf(YogaAlign.CENTER);
        buttonBar.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        buttonBar.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(20));
        buttonBar.setWidthPercent(100);
        buttonBar.setMaxWidth(DensityUtils.dpToPxInt(320));

        // The bar is attached only for unlocked forms, but the button is still built so buttonLo
        // can be hidden safely later.
        if (!isFormLocked)
            sc.panel.appendChild(buttonBar);

        GreenButton greenButton = new GreenButton(this);
        greenButton.setCaption(Res.getString("ebi_form_send_caption"));
        buttonLo = new LayoutNode(greenButton);
        buttonLo.applyStyles(".darkBar.rounded");
        buttonBar.appendChild(buttonLo);


        completedHint = new LayoutTextLabel(this);
        completedHint.setText(Res.getString("form_completed_hint"));
        completedHint.applyStyles("label.red");
        completedHint.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        sc.panel.appendChild(completedHint);

        // "form_completed_<id>" is written when send is tapped and after a successful upload; it
        // counts only for forms with a server id.
        boolean isFormRecentlyCompleted = formular.id > 0 && PreferenceStore.getDefaultPreferences().getBoolean("form_completed_" + formular.id, false);
        // The completed hint is shown only when the form is complete and still editable.
        if ((formular.completed || isFormRecentlyCompleted) && !isFormLocked) {
            completedHint.setDisplay(YogaDisplay.FLEX);
        } else
            completedHint.setDisplay(YogaDisplay.NONE);

        scoresTV = new LayoutTextLabel(this);
        scoresTV.applyStyles("label.darkColored");
        scoresTV.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        scoresTV.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(16));
        scoresTV.setText("IHRE PUNKTWERTE:\n\nhave been not calculated yet\n, because form is not completed\n or/and not sent yet");
        scoresTV.setDisplay(YogaDisplay.NONE);

        // The score label is attached only for intervention studies, template 36 or when
        // needToShowScoreAfterU6UPlusE is true. Otherwise later text and display changes on it do
        // not show.
        if (study.isIntervention() || formular.template_id == 36 || (study.needToShowScoreAfterU6UPlusE()))
            sc.panel.appendChild(scoresTV);

        resultTV = new LayoutTextLabel(this);
        resultTV.applyStyles("label.darkColored.bold");
        resultTV.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        resultTV.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(16));
        resultTV.setText("Infos zu Punktwerten und Hilfsangeboten ➔");

        if(formular.result_text.isEmpty()) {
            resultTV.setDisplay(YogaDisplay.NONE);
        } else {
            resultTV.setDisplay(YogaDisplay.FLEX);

            resultTV.view.setOnClickListener(v -> {
                Utils.openWebsite(v, "https://" + formular.result_text);
            });
        }

        sc.panel.appendChild(resultTV);

        harcodedResultTV = new LayoutTextLabel(this);
        harcodedResultTV.applyStyles("label.darkColored");
        harcodedResultTV.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        harcodedResultTV.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(16));
        harcodedResultTV.setText("ATOPIE-SCREENING:\n\nhave been not calculated yet\n, because form is not completed\n or/and not sent yet");
        harcodedResultTV.setDisplay(YogaDisplay.NONE);
        sc.panel.appendChild(harcodedResultTV);


        if (study.id == 7) {
            ImageView image = new ImageView(this);
            image.setImageResource(R.drawable.ue_endlogo);
            LayoutNode ueImage = new LayoutNode(image);
            ueImage.setWidth(DensityUtils.dpToPxInt(80));
            ueImage.setHeight(DensityUtils.dpToPxInt(80));
            ueImage.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(20));
            ueImage.setAlignSelf(YogaAlign.CENTER);
            sc.panel.appendChild(ueImage);
        }

        ProgressDialog exportProgressDialog = new ProgressDialog(this);
        exportProgressDialog.setMessage("PDF exportieren. Bitte warten...");
        exportProgressDialog.setCancelable(false);

        // Export: after a click, only a "yes" in the confirmation dialog continues. The progress
        // dialog is shown on the main thread; validation and PDF export run on the io scheduler,
        // and the PDF is opened or an error dialog shown back on the main thread.
        Disposable exportDisposable = ((Observable<Object>) exportButton.onClick()).flatMap(v -> (new DialogHelper(this, null, Res.getString("form_export_check_question"), Res.getString("yes"), Res.getString("no"))).getOnlyPositiveObservable()).doOnNext(v -> {
            exportProgressDialog.show();
        }).observeOn(Schedulers.io()).map(t -> {
            frm.validateAll();

            boolean formState;

            // results are included only for sent forms
            if (studyId == 7 || studyId == 8) {
                formState = (study.isIntervention() || study.needToShowScoreAfterU6UPlusE() || formular.template_id == 36) && formular.sent == 1;
            } else if (studyId == 9)
                formState = formular.sent == 1;
            else
                formState = false;

            return PdfExporter.exportToPDF(study.name + "_" + formular.title, formState, frm, this, studyId);
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(v -> {
            exportProgressDialog.dismiss();
            Utils.viewPdf(v, this);
        }, e -> {
            exportProgressDialog.dismiss();
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(e.getLocalizedMessage());
            dialog.setTitle(Res.getString("error"));
            dialog.setNegativeButton(R.string.ok, null);
            dialog.show();
        }, exportProgressDialog::dismiss);
        disposables.add(exportDisposable);

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Bitte warten...");
        progressDialog.setCancelable(false);

        // Send pipeline. throttleFirst lets one tap through and ignores others for 2000 ms, so a
        // double tap 300 ms apart sends only once.
        Disposable buttonDisposable = ((Observable<Object>) greenButton.onClick()).throttleFirst(2000, TimeUnit.MILLISECONDS).flatMap(event -> {
            frm.validateAll();
            // Stores the validity result even when the form is invalid, so the completed hint
            // follows the last send attempt.
            PreferenceStore.getDefaultPreferences().edit().putBoolean("form_completed_" + formular.id, frm.isValid()).apply();

            // An incomplete form switches on error marking, shows a dialog and emits nothing,
            // which stops this tap.
            if (!frm.isValid()) {
                FormOverviewLayoutRenderer renderer = (FormOverviewLayoutRenderer) frm.renderer;
                renderer.markAsErrors = true;
                renderer.markErrors();
                androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
                dialog.setMessage(Res.getString("error_is_incomplete"));
                dialog.setNegativeButton(R.string.ok, null);
                dialog.show();
                return Observable.empty();
            } else if ((studyId == 7) || (studyId == 8)) {
                Boolean kidsContract = UPlusEContractActivity.isKidContractSigned();
                Boolean patientsContract = UPlusEContractActivity.isPatientContractSigned();

                // A form without an id (-1) takes the id saved after an earlier successful upload
                // under "corona_baby_form_id" + template id + kid id; if that is not found it
                // stays -1.
                if(formular.id == -1) {
                    formular.id = PreferenceStore.getDefaultPreferences().getLong("corona_baby_form_id" + formTemplateId + kidId, -1);
                }
                Log.d("MainFormActivity", "ue_formular_id: " + formular.id);

                // An unknown patient contract (null) goes to UeAddInfoActivity with the form id,
                // so the user can return after adding the information.
                if (patientsContract == null) {
                    androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
                    dialog.setMessage(Res.getString("ue_need_to_add_info_first"));
                    dialog.setNegativeButton(Res.getString("cancel"), (dialog1, id) -> dialog1.cancel());
                    dialog.setPositiveButton("Zur Teilnahmeerklärung", (dialog1, id) -> {
                        Intent uEContractActivityIntent = new Intent(MainFormActivity.this, UeAddInfoActivity.class);
                        uEContractActivityIntent.putExtra(EXTRA_STUDY_ID, studyId);
                        uEContractActivityIntent.putExtra(EXTRA_KID_ID, kidId);
                        uEContractActivityIntent.putExtra("ue_formular_id", formular.id);
                        uEContractActivityIntent.putExtra("ue_origin_trigger_extra", "MainFormActivity");
                        startActivity(uEContractActivityIntent);
                        dialog1.cancel();
                    });
                    dialog.show();
                    return Observable.empty();
                }
                // A declined patient contract, or a kid contract explicitly false, goes to
                // UPlusEContractActivity; a null kid contract does not block.
                if (!patientsContract || (kidsContract != null && !kidsContract)) {
                    androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this);
                    dialog.setMessage(Res.getString("ue_need_to_add_info_first"));
                    dialog.setNegativeButton(Res.getString("cancel"), (dialog1, id) -> dialog1.cancel());
                    dialog.setPositiveButton("Zur Teilnahmeerklärung", (dialog1, id) -> {
                        Intent uEContractActivityIntent = new Intent(MainFormActivity.this, UPlusEContractActivity.class);// создаем явный интент
                        uEContractActivityIntent.putExtra("ue_origin_trigger_extra", "MainFormActivity");
                        uEContractActivityIntent.putExtra("ue_formular_id", formular.id);
                        startActivity(uEContractActivityIntent);
                        dialog1.cancel();
                    });
                    dialog.show();
                    return Observable.empty();
                }

                return Observable.just(event);
            }
            return Observable.just(event);
        }).flatMap(v -> {
            // Emits true only when there is an active, connected network; the progress dialog is
            // shown on the main thread before work moves to io.
            ConnectivityManager connectivityManager;
            NetworkInfo activeNetworkInfo = null;
            if ((connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)) != null) {
                activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            }
            return Observable.just(activeNetworkInfo != null && activeNetworkInfo.isConnected());
        }).doOnNext(ev -> progressDialog.show()).observeOn(Schedulers.io()).flatMap(v -> {
            if (v) {
                FormValues values = new FormValues(frm.getValues());

                // For studies 7, 8 and 9 the computed scores are merged into the upload as
                // integers and cached under "form_scores_<id>".
                if (studyId == 7 || studyId == 8 || studyId == 9) {
                    final FormValues scores = Utils.calculateScores(frm);
                    for (String key : scores.keys())
                        values.put(key, scores.getObject(key).asInt());

                    PreferenceStore.getDefaultPreferences().edit().putString("form_scores_" + formular.id, scores.toString()).apply();
                }

                return formular.uploadFormInMainFormActivity(values, "1");
            } else {
                // Offline: a made-up error Response with key "no_internet" goes on, and the next
                // step emits that key.
                Response resp = new Response("no_internet");
                resp.status = Response.Status.ERROR;
                return Observable.just(resp);
            }
        }).flatMap(resp -> {
            // The step fails only if the status is not SUCCESS and the code is not 204. Example:
            // an ERROR status with code 204 still goes on to the sync.
            int code = (int) resp.find("code");

            if (resp.status != Response.Status.SUCCESS && code != 204) {
                return Observable.just(resp.key);
            }

            // The server returns the new id at form_content.id; it is stored as the form's id,
            // with its sent and completed flags and the id key read at the check above.
            FormValues json = (FormValues) resp.find("json");
            if (json != null) {
                Long formularId = json.getObject("form_content").getObject("id").asLong();
                if (formularId != null) {
                    Log.d("MainFormActivity", "ss: form saved successfully, got id: " + formularId);

                    formular.id = formularId;

                    PreferenceStore.getDefaultPreferences().edit().putBoolean("sent_" + formular.id, true).apply();
                    PreferenceStore.getDefaultPreferences().edit().putBoolean("form_completed_" + formular.id, true).apply();
                    PreferenceStore.getDefaultPreferences().edit().putLong("corona_baby_form_id" + formTemplateId + kidId, formularId).apply();
                }
            }

            // After saving, all forms are synced, and the resulting key reaches the subscriber.
            // Only "studies_ok" updates the screen; any other key just dismisses the progress
            // dialog.
            KinStudiesSource source = ServiceLocator.getInstance().getService(KinStudiesSource.class);
            return (Observable<String>) source.syncAllForms();
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(v -> {
            progressDialog.dismiss();

            if (v.equals("studies_ok")) {
                if(formular.id > 0) {
                    PreferenceStore.getDefaultPreferences().edit().putBoolean("form_completed_" + formular.id, true).apply();
                    PreferenceStore.getDefaultPreferences().edit().putBoolean("sent_" + formular.id, true).apply();
                }

                // Example: status 11 becomes 43 and 19 becomes 51, stored under the temporary
                // status key; other statuses are left unchanged.
                int userStatus = PreferenceStore.getDefaultPreferences().getInt("study1_user_status", 0);
                // a temporary user status marks the form as just sent
                if (userStatus == 11 || userStatus == 19) {
                    userStatus = userStatus + 32;
                    PreferenceStore.getDefaultPreferences().edit().putInt("corona_baby_temp_user_status", userStatus).apply();
                }

                // A default confirmation dialog is built first; the template checks below replace
                // its message and buttons for specific template ids.
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(Res.getString("ebi_form_send_confirmation_caption"));
                dialog.setMessage(Res.getString("study_sent_confirmation"));
                dialog.setPositiveButton(Res.getString("ok"), (dialog1, id) -> dialog1.cancel());

                if (formular.template_id == 3 || formular.template_id == 6) {
                    dialog.setMessage(Res.getString("ebi_form_send_confirmation_text1"));
                    dialog.setNegativeButton(Res.getString("cancel"), (dialog1, id) -> dialog1.cancel());
                    dialog.setPositiveButton("Teilnehmen", (dialog1, id) -> {
                        Intent sendToJFCIntent = new Intent(Intent.ACTION_SENDTO);
                        sendToJFCIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
                        sendToJFCIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"study-contact@mail.example"});
                        sendToJFCIntent.putExtra(Intent.EXTRA_SUBJECT, "JFC Verlosung");
                        try {
                            startActivity(sendToJFCIntent);
                        } catch (ActivityNotFoundException e) {
                            Log.d(TAG, "No application can handle the link");
                        }
                        dialog1.cancel();
                    });
                }

                if (formular.template_id == 4 || formular.template_id == 8) {
                    dialog.setMessage(Res.getString("ebi_form_send_confirmation_text2"));
                    dialog.setPositiveButton(Res.getString("ok"), (dialog1, id) -> dialog1.cancel());
                }

                if (formular.template_id == 5 || formular.template_id == 7) {
                    dialog.setMessage(Res.getString("ebi_form_send_confirmation_text3"));
                    dialog.setPositiveButton(Res.getString("ok"), (dialog1, id) -> dialog1.cancel());
                }

                // For these templates, OK locks the form, hides the send button and closes the
                // screen.
                if (formular.template_id == 12 || formular.template_id == 17 || formular.template_id == 18 || formular.template_id == 19) {
                    dialog.setMessage(Res.getString("study_sent_confirmation_12"));
                    dialog.setPositiveButton(Res.getString("ok"), (dialog1, id) -> {
                        // Close the activity
                        isFormLocked = true;
                        frm.locked = true;
                        buttonLo.hide();
                        dialog1.cancel();
                        finish();
                    });
                }

                // These templates show the form id as a toast and close the screen straight away.
                if (formular.template_id == 13 || formular.template_id == 14 || formular.template_id == 15 || formular.template_id == 16) {
                    Toast t = Toast.makeText(this, "" + formular.id, Toast.LENGTH_LONG);
                    t.show();
                    finish();
                }

                // Templates 21 to 23 use one message and mail subject; 24 to 26 use the other.
                if (formular.template_id >= 21 && formular.template_id <= 26) {
                    String subject;
                    if (formular.template_id == 21 || formular.template_id == 22 || formular.template_id == 23) {
                        dialog.setMessage(Res.getString("study4_send_confirmation_1"));
                        subject = "JFB Verlosung";
                    } else {
                        dialog.setMessage(Res.getString("study4_send_confirmation_2"));
                        subject = "Geschenk";
                    }
                    dialog.setNegativeButton(Res.getString("cancel"), (dialog1, id) -> dialog1.cancel());
                    dialog.setPositiveButton("Teilnehmen", (dialog1, id) -> {
                        Intent emailIntent = Utils.createEmailIntent("study-contact@mail.example", subject);
                        try {
                            startActivity(emailIntent);
                        } catch (Exception e) {
                            Toast t = Toast.makeText(this, "Keine Email-Anwendung erlaubt", Toast.LENGTH_LONG);
                            t.show();
                            Log.d("MainFormActivity", "Keine Email-Anwendung erlaubt");
                        }
                        dialog1.cancel();
                    });
                }

                // Locks the form on screen for every template, so the send button and completed
                // hint disappear.
                isFormLocked = true;
                frm.locked = true;

                buttonLo.setDisplay(YogaDisplay.NONE);
                completedHint.setDisplay(YogaDisplay.NONE);

                // Scores are recomputed from the form: as score text for studies 7 and 8, or as
                // the study 9 screening result.
                if (studyId == 7 || studyId == 8) {
                    FormValues scores = Utils.calculateScores(frm);
                    StringBuilder scoreTextBuilder = Utils.getScoreStringBuilder(scores);
                    scoresTV.setText(scoreTextBuilder.toString());
                    scoresTV.setDisplay(YogaDisplay.FLEX);
                } else if (studyId == 9) {
                    displayResults(studyId, Utils.calculateScores(frm));
                }

                // Loaded again from the just-synced data, because the result link may only exist
                // after the upload.
                Formular formularWithResultsLink = Formular.loadFormular(Studies.loadStudy(studyId, kidId), formTemplateId);

                if(formularWithResultsLink != null && !formularWithResultsLink.result_text.isEmpty()) {
                    resultTV.view.setOnClickListener(vv -> {
                        Utils.openWebsite(vv, "https://" + formularWithResultsLink.result_text);
                    });
                    resultTV.setDisplay(YogaDisplay.FLEX);
                } else {
                    resultTV.setDisplay(YogaDisplay.NONE);
                }

                // Applies the node changes before the dialog opens over the updated screen.
                root.applyToChildren();
                dialog.show();
            }
        }, e -> {
            // Errors thrown anywhere in the send chain end here: the progress dialog is closed and
            // the message shown.
            progressDialog.dismiss();
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(e.getLocalizedMessage());
            dialog.setTitle(Res.getString("error"));
            dialog.setNegativeButton(R.string.ok, null);
            dialog.show();
        }, progressDialog::dismiss);

        disposables.add(buttonDisposable);

        attachLayoutListeners();

        // Adds the finished layout tree as the activity content, filling the window.
        addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    }

    @Override
    protected void onDestroy() {
        // Cancels the export, send, row-click and message subscriptions so none of them touch the
        // finished activity.
        if (!disposables.isDisposed())
            disposables.dispose();

        super.onDestroy();
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Calculates the layout tree for the window size, then applies the positions to the views.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);

        // Recalculates the layout when the size changes, for example on rotation.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Stops here if onCreate left early without a study or form.
        if (study == null)
            return;

        if (formular == null)
            return;

        if (study != null && formular != null) {
            // Reloads by template id so changes from the detail or contract screens and from sync
            // appear; if nothing is found, the current form is kept.
            Formular reloaded = Formular.loadFormular(study, formTemplateId);
            if (reloaded != null)
                formular = reloaded;
        }

        Log.d("MainFormActivity", "ue_formular_id: onResume: " + formular.id);
        Log.d("MainFormActivity", "MainFormActivity onResume");
        // Answers saved as JSON under the key onCreate wrote; an empty or broken string throws
        // JSONException, which is caught, and the fields stay unchanged.
        String savedValues = PreferenceStore.getDefaultPreferences().getString("study_form_values_" + kidId + "_" + formular.template_id, "");
        Log.d("UPlusE answers with scores", "original: " + savedValues);

        try {
            JSONObject jsonObject = new JSONObject(savedValues);
            Iterator<String> iterator = jsonObject.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    String value = (String) jsonObject.get(key);
                    frm.setFieldValue(key, value);
                } catch (ClassCastException e) {
                    String value = jsonObject.get(key).toString();
                    Log.d(TAG, "got saved value other than String: " + value);
                    frm.setFieldValue(key, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only the dialog made on the first resume is captured by the subscription, because later
        // resumes skip that block.
        ProgressDialog updateProgress = new ProgressDialog(this);

        if (amsDisposable == null) {
            AppMessageService ams = ServiceLocator.getInstance().getService(AppMessageService.class);
            // Reacts to "study" messages saying "set_form_as_sent". Only a message whose code
            // equals the current form id leads to an upload; for study 7 the scores are merged in,
            // cached and shown.
            amsDisposable = ams.getSubject().filter(e -> e.type.equals("study") && e.message.equals("set_form_as_sent")).doOnNext(e -> {
                updateProgress.setTitle(Res.getString("wait_message"));
                updateProgress.show();
            }).flatMap(e -> {
                if (e.code.equals(String.valueOf(formular.id))) {
                    FormValues values = new FormValues(frm.getValues());

                    if (study.id == 7) {
                        FormValues scores = Utils.calculateScores(frm);
                        for (String key : scores.keys())
                            values.put(key, scores.getObject(key).asInt());

                        PreferenceStore.getDefaultPreferences().edit().putString("form_scores_" + formular.id, scores.toString()).apply();
                        scoresTV.setText(Utils.getScoreStringBuilder(scores).toString());
                    }

                    return Observable.just(values);
                }

                return Observable.empty();
            }).observeOn(Schedulers.io()).flatMap(v -> formular.uploadFormInMainFormActivity(v, "1"))
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(r -> {
                        // On success, shows the template's own confirmation text and locks the
                        // form on screen, as the send path does.
                        if (r.status == Response.Status.SUCCESS) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                            dialog.setMessage(Res.getString("study_sent_confirmation_" + formular.template_id));
                            dialog.setPositiveButton(Res.getString("ok"), (dialog1, id) -> dialog1.cancel());
                            dialog.show();

                            isFormLocked = true;
                            frm.locked = true;

                            completedHint.setDisplay(YogaDisplay.NONE);
                            buttonLo.setDisplay(YogaDisplay.NONE);
                            scoresTV.setDisplay(YogaDisplay.FLEX);

                            root.applyToChildren();
                        } else {
                            Log.d(TAG, "set Form as Sent failed: " + r.key);
                            Toast t = Toast.makeText(this, Res.getString("ue_able_to_upload_form"), Toast.LENGTH_LONG);
                            t.show();
                        }
                        updateProgress.dismiss();
                    }, e -> {
                        updateProgress.dismiss();
                        Log.e(TAG, "error by updating account in praxisfragment: " + e.getMessage());
                    }, updateProgress::dismiss);

            disposables.add(amsDisposable);
        }

        // Posted after the subscription above exists, so the listener is already in place for this
        // message.
        if (setFormAsSent) {
            AppMessageService ams = ServiceLocator.getInstance().getService(AppMessageService.class);
            ams.post(new AppMessageEvent("set_form_as_sent").type("study").code(String.valueOf(formular.id)));
        }

        // Clears earlier error marks and turns off markAsErrors, which a failed send switches on,
        // then revalidates and marks errors with the flag off.
        FormOverviewLayoutRenderer st2 = (FormOverviewLayoutRenderer) frm.renderer;
        st2.clearErrors();
        st2.markAsErrors = false;
        frm.validateAll();
        st2.markErrors();

        FormValues scores = Utils.calculateScores(frm);

        // With no scores, or a NULL score object, the score label is reset and hidden.
        if ((scores.keys().isEmpty()) || (scores.type == FormValues.JsonType.NULL)) {
            scoresTV.setText("IHRE PUNKTWERTE:\n\nhave been not calculated yet, because form is not completed or/and not sent yet");
            scoresTV.setDisplay(YogaDisplay.NONE);
        } else {
            // Sent intervention forms of study 7 show score text; other sent forms go to
            // displayResults, which changes the screen only for study 9.
            if (formular.sent == 1 && study.isIntervention() && study.id == 7) {
                StringBuilder scoreTextBuilder = Utils.getScoreStringBuilder(scores);
                scoresTV.setText(scoreTextBuilder.toString());
                scoresTV.setDisplay(YogaDisplay.FLEX);
                root.applyToChildren();
            } else if(formular.sent == 1) {
                displayResults(study.id, scores);
            }
        }

        // Checked again because the reloaded form may have gained or lost its result link.
        if(formular.result_text.isEmpty()) {
            resultTV.setDisplay(YogaDisplay.NONE);
        } else {
            resultTV.view.setOnClickListener(v -> {
                Utils.openWebsite(v, "https://" + formular.result_text);
            });
            resultTV.setDisplay(YogaDisplay.FLEX);
        }
    }
}
