/*
 * Shows one study form as an overview screen, lets the user open its groups, export it as PDF and
 * send it. onCreate finds the study and form from the intent extras in a fresh load of the stored
 * studies, builds the Yoga layout and wires Rx chains for PDF export, group clicks and sending.
 * The send chain validates on the main thread, may show a confirmation or contract dialog, then
 * reloads the form and uploads it on an IO thread before updating the screen on the main thread.
 * onResume fills in the values, decrypting them first when they are stored encrypted. It also
 * subscribes once to a "set_form_as_sent" app message that starts a second upload path. formDef,
 * sendButton and the three labels are set in onCreate and used by every later handler.
 */
package com.elbetec.praxis_app.studies.controller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.TextViewActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;
import com.elbetec.praxis_app.settings.activities.UPlusEContractActivity;
import com.elbetec.praxis_app.studies.StudiesService;
import com.elbetec.praxis_app.studies.model.Form;
import com.elbetec.praxis_app.studies.model.Study;
import com.elbetec.praxis_app.ui.DialogHelper;
import com.elbetec.praxis_app.ui.GreenButtonNew;
import com.elbetec.praxis_app.ui.ScrollViewWithPanel;
import com.elbetec.praxis_app.ui.formrenderer.FormOverviewLayoutRenderer;
import com.elbetec.praxis_app.ui.formrenderer.form.FormGroupRow;
import com.elbetec.praxis_app.utils.PdfExporter;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.forms.Form2;
import de.elbetec.libs.layout.BaseButton;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.IconButton;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;
import app.crypto.AesCrypto;
import json.FormValues;
import app.storage.PreferenceStore;
import util.FormValueConverter;
import util.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class FormOverviewController extends ToolbarActivity {

    private final String TAG = "study";
    private DialogHelper dialogHelper;
    /**
     * Read from the intent in onCreate; while true, each plain onResume posts a set_form_as_sent
     * message for this form.
     */
    private boolean setFormAsSent = false;
    private LayoutTextLabel completedHint;
    private LayoutTextLabel scoresTV;
    private LayoutTextLabel resultTV;
    /**
     * Null until the first plain onResume subscribes to the app messages; once set, later resumes
     * skip subscribing again.
     */
    private Disposable amsDisposable = null;
    /**
     * Parsed in onCreate from the form's XML template; its renderer is always a
     * FormOverviewLayoutRenderer, which several methods cast to.
     */
    private Form2 formDef;

    /**
     * Loads the stored studies again on each call, so the result reflects the last save rather
     * than the objects built in onCreate.
     */
    private Study getRefreshedStudy() {
        // Get intent extras
        long kid_id = getIntent().getLongExtra("kid_id", -1);
        int study_id = getIntent().getIntExtra("study_id", -1);

        // Refresh study from file
        List<Study> studies = ServiceLocator.getInstance().getService(StudiesService.class).loadStudiesFromFile();
        // Kid-specific studies are matched by kidId, but study 8 (and any call without a positive
        // kid_id) is matched by study id. onCreate, onResume, loadFormData and handleUploadResult
        // repeat this exact rule; change all of them together or they will resolve different studies.
        if (kid_id > 0 && study_id != 8) return Lists.find(studies, s -> s.kidId == kid_id);
        else return Lists.find(studies, s -> s.id == study_id);
    }

    /**
     * Opens the content screen for the clicked group and passes on the same kid, template and
     * study ids, so that screen can resolve the same study and form.
     */
    void handleRowGroupClick(long kidId, long template_id, int study_id, FormGroupRow row) {
        Log.d("ss:", "clicked group: "+row.group.name);
        Intent intent = new Intent(FormOverviewController.this, FormContentController.class);
        intent.putExtra("group", row.group.name);
        intent.putExtra("kid_id", kidId);
        intent.putExtra("template_id", template_id);
        intent.putExtra("study_id", study_id);
        startActivity(intent);
        Toast.makeText(FormOverviewController.this, "Bitte warten Sie einen Moment...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns a flow of ClickType values, and only OK reaches loadFormData. Study 8 needs a signed
     * patient contract. Other studies show a dialog only when a confirmation text exists for the
     * template. For example, template 12 looks up "study_form_12_confirmation" and its "_header"
     * key. When no text exists, OK is emitted at once.
     */
    ObservableSource createSendConfirmation(final long template_id, Study study, Form form, BaseButton button) {
        final String confirmationKey = "study_form_" + template_id + "_confirmation";
        // For the u+e study the patient contract has to be signed first
        if (study.id == 8) {
            // A null result is treated the same as not signed.
            Boolean patientIsAgreed = UPlusEContractActivity.isPatientContractSigned();
            Log.d(TAG, "upluse form id before contract check: " + form.id);
            // A form without a positive id takes the id of the matching template in a fresh copy
            // of study 8, so the contract screen gets a usable id.
            if (form.id<=0) {
                // Study 8 is looked up by study id alone, whatever kid the screen was opened for.
                Study uPlusEStudy = Lists.find(ServiceLocator.getInstance().getService(StudiesService.class).loadStudiesFromFile(), s -> s.id == 8);
                Form uePatientForm = Lists.find(uPlusEStudy.formulars, f -> f.template_id == template_id);
                if ((uePatientForm != null) && (uePatientForm.id > 0))
                    form.id = uePatientForm.id;
            }
            Log.d(TAG, "upluse form id before after check: " + form.id);


            // Every click on this dialog is filtered out, so the send ends here even on OK; the
            // user has to press send again after signing.
            if ((patientIsAgreed == null) || (!patientIsAgreed)) {
                dialogHelper = new DialogHelper(button.getContext(), "",
                        Res.getString("ue_need_to_add_info_first"), Res.getString("to_ue_contract"), Res.getString("cancel"));
                ObservableSource flow = dialogHelper.getObservable()
                        .filter(type -> handleContractDialogClick(form, (DialogHelper.ClickType) type));
                return flow;
            } else {
                // The flow emits the ClickType, not the button, because loadFormData casts each
                // item to ClickType.
                return Observable.just( button )  // send original Button forward
                        .map(b -> DialogHelper.ClickType.OK); // convert it to same type as Dialog
            }
        }
        else {
            // Without a confirmation text for this template the send proceeds without asking.
            if (!Res.hasKey(confirmationKey)) {
                return Observable.just( button )  // send original Button forward
                        .map(b -> DialogHelper.ClickType.OK); // convert it to same type as Dialog
            } else {
                dialogHelper = new DialogHelper(button.getContext(), Res.getString(confirmationKey+"_header"),
                        Res.getString(confirmationKey), Res.getString("send"), Res.getString("cancel"));
                return dialogHelper.getObservable()
                        .filter(type -> handleSendDialogClick((DialogHelper.ClickType) type));
            }


        }
    }

    /**
     * Resolves the form to upload from a fresh load of the stored studies, matched by the same
     * rules as getRefreshedStudy.
     * If the study or the form is not found, an empty flow is returned and nothing is uploaded.
     */
    ObservableSource loadFormData(long kidId, final long template_id, Study study, DialogHelper.ClickType type) {
        // Runs on the IO scheduler, after the dialogs.
        Log.d(TAG, "ss: clicked "+type);
        // Carries the reloaded form to the next stage, which reads it back under "form" and passes
        // the same Response to uploadFormData.
        final Response response = new Response("", Response.Status.WAIT);

        // Refresh study from file
        List<Study> studies = ServiceLocator.getInstance().getService(StudiesService.class).loadStudiesFromFile();
        int study_id = getIntent().getIntExtra("study_id", -1);
        Study study2 = (kidId > 0 && study_id != 8)
                ? Lists.find(studies, s -> s.kidId == kidId)
                : Lists.find(studies, s -> s.id == study_id);

        if (study2 != null) {
            Form form = Lists.find(study2.formulars, f -> f.template_id == template_id);
            if (form != null) {
                // filling scores
                if (study.id==7 || study.id==8 || study.id==9) {
                    FormValues formValues = Utils.calculateScores(formDef);
                    for (String s : (Set<String>) formValues.keys()) {
                        form.content.put(s, formValues.getObject(s).toJava());
                    }
                }
                response.set("form", form);

                return Observable.just( response ); // forward Response to next flow stage
            }
        }
        return Observable.empty(); // empty flow - do not progress
    }

    /**
     * Runs on the IO scheduler for a set_form_as_sent message. It uploads only when the event code
     * equals the form's id as text and the stored form is not yet sent. For example, form id 42
     * needs code "42". Otherwise it returns an empty flow, so handleSendResult is not called. The
     * message subscription then completes, because it takes only one event, and its completion
     * handler closes the wait dialog.
     */
    ObservableSource sendSentFormEvent(long template_id, Study study, long kidId, AppMessageEvent evt) {
        // catches event set_form_as_sent

        Study study2 = getRefreshedStudy();
        Form form = Lists.find(study2.formulars, f->f.template_id==template_id);

        String code = evt.code;
        if (code != null && code.equals(String.valueOf(form.id)) && (!form.sent)) {
            // filling scores
            if (study.id==8) {
                FormValues formValues = Utils.calculateScores(formDef);
                for (String s : (Set<String>) formValues.keys()) {
                    form.content.put(s, formValues.getObject(s).toJava());
                }
            }
            final Response response = new Response("set_form_as_sent");

            ObservableSource uploadFlow = ServiceLocator.getInstance().getService(StudiesService.class)
                    .uploadFormData( form.content
                            , form.id
                            , template_id
                            , kidId
                            , true
                            , formDef.isComplete()
                            , form.encrypted
                            , response
                    );
           // The upload flow is returned as the result of the flatMap in onResume, whose
           // subscriber is handleSendResult.
           return uploadFlow;
        } else {
            return Observable.empty();     // empty flow
        }
    }

    /**
     * Always returns false, so the contract dialog ends the send chain whatever is clicked. OK
     * opens the contract screen with the form id, and the send button's busy state is released
     * because no later stage will release it.
     */
    private boolean handleContractDialogClick(Form form, DialogHelper.ClickType type) {
        if (type == DialogHelper.ClickType.OK) {
            Intent intent = new Intent(this, UPlusEContractActivity.class);
            intent.putExtra("ue_origin_trigger_extra", "MainFormActivity");
            intent.putExtra("ue_formular_id", form.id);
            startActivity(intent);
        }
        Log.d(TAG, "ss:got dialog event: " + type);
        sendButton.setBusy(false);
        return false;
    }

    /**
     * Only OK lets the chain continue; any other click ends it and frees the send button.
     */
    private boolean handleSendDialogClick( DialogHelper.ClickType type) {
        if (type == DialogHelper.ClickType.OK) {
            return true; // continue flow
        }
        Log.d(TAG, "ss:got dialog event: " + type);
        sendButton.setBusy(false);
        return false;
    }

    /**
     * Clears old error marks and validates again, then records whether the form is complete.
     * onCreate reads that record to decide whether to show the completed hint. An incomplete form
     * turns on error marking, frees the button, shows an alert and yields an empty flow.
     */
    private ObservableSource confirmSend(Form form, BaseButton button) {

        formDef.renderer.clearErrors();
        formDef.validate(); // Form validation
        // The preference key is built from the form id, so forms without a positive id are not
        // recorded.
        if (form.id>0)
            PreferenceStore.getDefaultPreferences().edit()
                    .putBoolean("form_completed_" + form.id, formDef.isComplete())
                    .apply();

        if (!formDef.isComplete()) {
            ((FormOverviewLayoutRenderer) formDef.renderer).markAsErrors = true;
            formDef.renderer.markErrors();
            button.setBusy(false);

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(button.getContext());
            builder.setMessage(Res.getString("error_is_incomplete"));
            builder.setPositiveButton(Res.getString("ok"), null);
            builder.show();
            return Observable.empty(); // empty flow - do not progress
        } else
            return Observable.just(button);  // send Button forward
    }

    /**
     * Runs on the main thread with the upload Response.
     */
    private void handleUploadResult(Form form, long kidId, long template_id, Response response) {
        Log.d(TAG, "ss: got upload form result: "+response.key +" "+response.status);

        // The upload stage is expected to have stored the HTTP status as an Integer under "code".
        int post_code = ((Integer)response.find("code"));

        // Any 2xx code counts as success, whatever status the upload set. For example, 201 becomes
        // SUCCESS, while 404 keeps the status given by the upload.
        if (post_code >= 200 && post_code<=299) response.status = Response.Status.SUCCESS; // in any case

        sendButton.setBusy(false);

        // On success the send button and hint are hidden, and the scores and result text are
        // shown.
        if (response.status == Response.Status.SUCCESS) {
            sendButton.setDisplay(YogaDisplay.NONE);
            completedHint.setDisplay( YogaDisplay.NONE);

            FormValues formValues = Utils.calculateScores(formDef);
            StringBuilder sentence = Utils.getScoreStringBuilder(formValues);
            scoresTV.setText(sentence.toString());
            scoresTV.setDisplay(YogaDisplay.FLEX);

            resultTV.setText(form.result_text);
            resultTV.setDisplay(YogaDisplay.FLEX);

            // The display changes take effect in the views only after this call.
            root.applyToChildren();


            // Refresh study from file
            StudiesService studiesService = ServiceLocator.getInstance().getService(StudiesService.class);
            // Marks the form as sent in a fresh load and saves it, so the next onCreate hides the
            // send button and sendSentFormEvent skips this form.
            List<Study> dfstudies = studiesService.loadStudiesFromFile();
            int study_id = getIntent().getIntExtra("study_id", -1);
            Study dfstudy  = (kidId > 0 && study_id != 8)
                    ? Lists.find(dfstudies, s -> s.kidId == kidId)
                    : Lists.find(dfstudies, s -> s.id == study_id);
            if (dfstudy!=null) {
                Form dfForm = Lists.find(dfstudy.formulars, f -> (f.template_id == template_id));
                if (dfForm!=null) {
                    dfForm.sent = true;
                    studiesService.saveStudies(dfstudies);
                }
            }
            // The sent confirmation is shown only when a text exists for the template.
            if (Res.hasKey("study_sent_confirmation_" + form.template_id)) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(sendButton.view.getContext());
                builder.setTitle(Res.getString("study_sent_confirmation_title"));
                builder.setMessage(Res.getString("study_sent_confirmation_" + form.template_id));
                builder.setPositiveButton(Res.getString("ok"), null);
                builder.show();
            }
        } else {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(sendButton.view.getContext());
            builder.setMessage(Res.getString("study_form_upload_error"));
            builder.setPositiveButton(Res.getString("ok"), null);
            builder.show();
        }
    }

    /**
     * The key has the form "study_form_<template_id>_info"; onCreate adds this button only when a
     * matching .html asset exists.
     */
    private void openInfoPage(String key, View v) {
        Log.d(TAG, "ss: info clicked");
        Intent intent = new Intent(FormOverviewController.this, TextViewActivity.class);
        intent.putExtra("view_url", key);
        startActivity(intent);
    }

    private static void openResultSite(Form form, View v) {
        Utils.openWebsite(v, "https://" + form.result_text);
    }

    private void openConsentUrl(Study study, View v) {
        // The resource key is built from the study id, for example "study7_consent_url" for study
        // 7.
        String url = Res.getString("study" + study.id + "_consent_url");
        // A result equal to the key itself is treated as not found, and the PDF address built from
        // the study id is used instead.
        if (url.equals(("study" + study.id + "_consent_url"))) {
            url =  "https://app.example/system/einwilligung_studie_" + study.id + ".pdf";
        }
        // Studies 7 and 8 always use the ue_info_url text, overriding both values above.
        if ((study.id == 7) || (study.id == 8)) {
            url = Res.getString("ue_info_url");
        }

        Uri webpage = Uri.parse(url);

        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // If no app can open the address, the failure is only logged.
        try {
            v.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "No application can handle the link");
        }
    }

    /**
     * Runs on the IO scheduler. The file is named from the study name and form title. The flag
     * passed to the exporter is true only for study 8 when it has status 2.
     */
    private File exportPdf(Study study, Form form, int study_id, DialogHelper.ClickType type) throws IOException {
        return PdfExporter.exportToPDF(study.name + "_" + form.title, study.hasStatus(2) && study.id==8, formDef, this, study_id);
    }

    /**
     * Runs on the main thread; the progress dialog is closed before the PDF viewer opens.
     */
    private void openExportedPdf(ProgressDialog dialogProgress, File file) {
        dialogProgress.dismiss();
        Utils.viewPdf(file, this);
    }

    /**
     * Shows the export error's message after closing the progress dialog.
     */
    private void showErrorAlert(ProgressDialog dialogProgress, Throwable throwable) {
        dialogProgress.dismiss();
        AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
        alert2.setMessage(throwable.getLocalizedMessage());
        alert2.setTitle(Res.getString("error"));
        alert2.setNegativeButton(R.string.weiter, null);
        alert2.show();
    }

    /**
     * Runs on the main thread after decryptFormValues and fills the form only if decryption set no
     * error.
     */
    private void applyValuesOnSuccess(Form form, Response response) {
        if (response.status == Response.Status.SUCCESS) setValues(form);
    }

    /**
     * Runs on the thread of the key bundle stream. On success the decrypted values replace
     * form.content and are saved (the form stays marked encrypted, so it is uploaded encrypted
     * again), and the next onResume takes the plain path. Each
     * failure sets an ERROR status and a key that says which step failed.
     */
    private void decryptFormValues(String cipher_hex, Form form, List<Study> studies, Response response) {
        if (response.status == Response.Status.SUCCESS) {
            // The key bundle stage stores the bundle under "key_bundle".
            CryptoKeyBundle keyBundle = (CryptoKeyBundle) response.find("key_bundle");
            if (keyBundle != null) {
                byte[] key = keyBundle.getKey();
                if (key != null) {
                    // The stored ciphertext is a hex string, decrypted with the bundle's key.
                    AesCrypto.PlainText decrypted = AesCrypto.decryptHexString(cipher_hex, key);
                    if (decrypted != null) {
                        FormValues values = FormValues.parse(decrypted.toText());
                        response.set("form_values", values);

                        // Save decrypted values locally
                        form.content = values;
                        // form must be an element of this studies list, because the whole list is
                        // saved to persist the change.
                        ServiceLocator.getInstance().getService(StudiesService.class).saveStudies(studies);
                    } else {
                        response.status = Response.Status.ERROR;
                        response.key = "cannot_decrypt";
                    }
                } else {
                    response.status = Response.Status.ERROR;
                    response.key = "cannot_get_key";
                }
            } else {
                response.status = Response.Status.ERROR;
                response.key = "no_key_bundle";
            }
            Log.d(TAG, "ss: got key bundle");
        }
    }

    /**
     * Runs on the main thread with the result of the message-triggered upload. Any 2xx code counts
     * as success, as in handleUploadResult. On success it always shows the confirmation text for
     * the template, hides the send button and hint, locks formDef and shows the scores. The result
     * link is shown only when result_text is not empty.
     */
    private void handleSendResult(long template_id, Form form, ProgressDialog dialogProgress, Response response) {
        int post_code = ((Integer)response.find("code"));

        if (post_code >= 200 && post_code<=299) response.status = Response.Status.SUCCESS; // in any case

        if (response.status == Response.Status.SUCCESS) {
            AlertDialog.Builder alert2 = new AlertDialog.Builder(this);
            alert2.setMessage(Res.getString("study_sent_confirmation_" + template_id));
            alert2.setPositiveButton(Res.getString("ok"), (dialogInterface, i) -> {
                // cancel
                dialogInterface.cancel();
            });
            alert2.show();

            sendButton.setDisplay(YogaDisplay.NONE);
            formDef.locked = true;
            completedHint.setDisplay( YogaDisplay.NONE);

            FormValues formValues = Utils.calculateScores(formDef);
            StringBuilder sentence = Utils.getScoreStringBuilder(formValues);
            scoresTV.setText(sentence.toString());
            scoresTV.setDisplay(YogaDisplay.FLEX);

            if (!form.result_text.isEmpty()) {
                resultTV.setDisplay(YogaDisplay.FLEX);
                resultTV.view.setOnClickListener(v -> openResultSite(form, v));
            } else {
                resultTV.setDisplay(YogaDisplay.NONE);
            }
            root.applyToChildren();
        } else {
            Log.d(TAG, "set Form as Sent failed: " + response.key);
            // On failure only a toast is shown, and the send button stays visible.
            Toast.makeText(this, Res.getString("ue_able_to_upload_form"), Toast.LENGTH_LONG).show();
        }
        // The wait dialog is closed in both branches.
        dialogProgress.dismiss();
    }

    /**
     * Errors in the message-triggered upload are only logged; the user sees nothing apart from the
     * wait dialog closing.
     */
    private void logUpdateError(ProgressDialog dialogProgress, Throwable throwable) {
        dialogProgress.dismiss();
        Log.e(TAG, "error by updating account in praxisfragment: " + throwable.getMessage());
    }

    /**
     * Strings are returned unchanged, and any other type goes through toString. For example,
     * Integer 3 becomes "3".
     */
    private static String asString(Object o) {
        try {
            return (String) o;
        } catch (ClassCastException e) {
            return o.toString();
        }
    }

    /**
     * Turns the stored content into a map of strings, loads it into formDef, then validates again
     * with error marking off. Validation must run before markErrors so the marks reflect the new
     * values.
     */
    private void setValues(Form form) {
        Map<String, String> values = FormValueConverter.convert(form.content.toJavaMap(), (x) -> asString(x));

        this.formDef.setValues( values );
        ((FormOverviewLayoutRenderer) formDef.renderer).markAsErrors = false;
        formDef.renderer.clearErrors();
        formDef.validate();
        formDef.renderer.markErrors();
    }

    /**
     * Shows the wait dialog as soon as a matching message arrives, before the upload switches to
     * the IO scheduler.
     */
    private static void showWaitDialog(ProgressDialog dialog, AppMessageEvent evt) {
        // progress dialog
        dialog.setTitle(Res.getString("wait_message"));
        dialog.show();
    }

    /**
     * Created in onCreate; the send handlers toggle its busy state and hide it once the form is
     * sent.
     */
    GreenButtonNew sendButton;

    @Override protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get current form
        long kidId = getIntent().getLongExtra("kid_id", -1);
        long template_id = getIntent().getLongExtra("template_id", -1);
        int study_id = getIntent().getIntExtra("study_id", -1);

        // Same matching rule as getRefreshedStudy; the screen closes at once if the study or form
        // cannot be found.
        List<Study> studies = ServiceLocator.getInstance().getService(StudiesService.class).loadStudiesFromFile();
        Study study = (kidId > 0 && study_id != 8)
                ? Lists.find(studies, s -> s.kidId == kidId)
                : Lists.find(studies, s -> s.id == study_id);

        if (study == null) {
            finish();
            return;
        }

        // Find form
        Form form = Lists.find(study.formulars, f -> f.template_id==template_id);
        if ( form == null) {
            finish();
            return;
        }

        // Read once here; onResume uses it to post the set_form_as_sent message.
        setFormAsSent = getIntent().getBooleanExtra("set_form_as_sent", false);

        // Dark top bar
        LayoutNode darkBar = new LayoutNode(this);
        root.appendChild(darkBar);
        darkBar.view.setElevation(DensityUtils.dpToPxInt(4));
        darkBar.applyStyles(".darkBar");
        darkBar.setFlexDirection(YogaFlexDirection.ROW);
        darkBar.setJustifyContent(YogaJustify.SPACE_BETWEEN);
        darkBar.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(10));
        darkBar.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(5));

        // Consent info button
        IconButton iconButton = new IconButton(this);
        LayoutNode backButton = iconButton.getLayout();
        // The consent button is left out of the bar for study 2, though its listener is still set.
        if (study.id != 2) { darkBar.appendChild(backButton); }
        iconButton.setCaption("\uE88F"); // info_outline
        iconButton.applyCaptionStyles("label.icon.bigIcon.white");

        iconButton.setOnClickListener( v -> {
            openConsentUrl(study, v);
        });

        ScrollViewWithPanel scroll = new ScrollViewWithPanel(this);
        root.appendChild(scroll);

        scroll.panel.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(40));

        IconButton pdfButton = new IconButton(this);
        darkBar.appendChild(pdfButton.getLayout());
        pdfButton.setCaption("\uE415");
        pdfButton.applyCaptionStyles("label.icon.bigIcon.white");

        // Not cancelable, so the export can only be ended by its own result, error or completion.
        final ProgressDialog dialogProgress = new ProgressDialog(this);
        dialogProgress.setMessage("PDF exportieren. Bitte warten...");
        dialogProgress.setCancelable(false);

        // Only a yes answer reaches the export. The progress dialog is shown on the main thread,
        // the PDF is written on the IO scheduler, and the result is handled back on the main
        // thread.
        Disposable disposable = pdfButton.onClick()
                .flatMap( v-> { // ask before exporting
                    DialogHelper dialog = new DialogHelper(FormOverviewController.this, null , Res.getString("form_export_check_question")
                            , Res.getString("yes"), Res.getString("no"));
                    return dialog.getOnlyPositiveObservable();
                })
                .doOnNext( v->{dialogProgress.show();}) // show progress dialog
                .observeOn( Schedulers.io()) // export in background
                .map( t -> {
                    return exportPdf(study, form, study_id, (DialogHelper.ClickType) t);
                })
                .observeOn( AndroidSchedulers.mainThread()) // back to UI thread
                .subscribe(file -> openExportedPdf(dialogProgress, (File) file)
                        ,throwable -> showErrorAlert(dialogProgress, (Throwable) throwable)
                        ,() -> dialogProgress.dismiss()
                );
        // The disposables list is inherited from the base activity, which collects the
        // subscriptions made here.
        disposables.add(disposable);

        toolbar.setTitle(form.title);

        formDef = new Form2(form.xml_template);
        FormOverviewLayoutRenderer layout = new FormOverviewLayoutRenderer();
        layout.setRootView(root);
        formDef.renderer = layout;

        // Renders the form groups as rows, which are added to the scroll panel below.
        List<LayoutNode> panel = layout.renderForm( formDef, this);

        scroll.panel.appendChild(panel);

        // Each row click opens that group in the content screen.
        disposables.add(layout.rowClick()
                .doOnNext(row -> handleRowGroupClick(kidId, template_id, study_id, (FormGroupRow) row))
                .subscribe()
        );

        sendButton = new GreenButtonNew(this, "button.green");
        sendButton.setCaption(Res.getString("send"));
        sendButton.setAlignSelf( YogaAlign.CENTER);
        sendButton.setWidthPercent(100f);
        sendButton.setMaxWidth(DensityUtils.dpToPxInt(360));
        sendButton.setMargin( YogaEdge.TOP, DensityUtils.dpToPxInt(15));
        scroll.panel.appendChild(sendButton);

        // A form already stored as sent never shows the send button.
        if (form.sent) { sendButton.setDisplay(YogaDisplay.NONE); }

        // throttleFirst drops further clicks for two seconds after one passes. For example, clicks
        // at 0 ms and 1500 ms send once, while a click at 2100 ms can start a new send.
        Disposable sendDisposable = sendButton.onClickWithBusyCheck() // do not handle clicks while Button is busy - prevent double tap
                .throttleFirst(2000, TimeUnit.MILLISECONDS)
                .flatMap(b -> confirmSend(form, (BaseButton) b)) // validate the form
                .flatMap(b -> createSendConfirmation(template_id, study, form, (BaseButton) b))
                .observeOn(Schedulers.io())
                .flatMap(t -> loadFormData(kidId, template_id, study, (DialogHelper.ClickType) t))
                .flatMap( r -> {
                    // The Response from loadFormData carries the reloaded form, whose content may
                    // include merged scores.
                    Form uploadForm = (Form) ((Response) r).find("form");
                    return ServiceLocator.getInstance().getService(StudiesService.class).uploadFormData( uploadForm.content
                            , uploadForm.id
                            , template_id
                            , kidId
                            , true
                            , formDef.isComplete()
                            , uploadForm.encrypted
                            , (Response) r
                    );
                })
                .observeOn(AndroidSchedulers.mainThread()) // switch back to UI for next step
                .subscribe(r ->{
                    handleUploadResult(form, kidId, template_id, (Response) r);
                });
        disposables.add(sendDisposable);

        String infoKey = "study_form_" + template_id + "_info";
        IconButton infoButton = new IconButton(this);
        infoButton.applyCaptionStyles(".whiteColored");
        infoButton.setCaption("\uE88F");
        infoButton.setOnClickListener(v -> {
            openInfoPage(infoKey, v);
        });

        // The info button appears only when an .html asset exists for this template.
        if (PreferenceStore.assetExists(this, (infoKey+".html"))) {
            Log.d(TAG, "ss: got info asset, displaying button");
            toolbar.addRightButton(infoButton.getLayout());
        }

        ((FormOverviewLayoutRenderer)formDef.renderer).markAsErrors = false; // Mark as errors when user tries to send
        formDef.renderer.clearErrors();
        formDef.validate();
        formDef.renderer.markErrors();

        // completed hint for text fields
        completedHint = new LayoutTextLabel(this);
        completedHint.setText(Res.getString("form_completed_hint"));
        completedHint.applyStyles("label.darkColored");
        completedHint.setMargin(YogaEdge.ALL, DensityUtils.dpToPxInt(16));

        scroll.panel.appendChild(completedHint);
        // True when confirmSend last recorded this form as complete, even if the stored completed
        // flag is still false.
        boolean sentInThisRun = form.id > 0
                && PreferenceStore.getDefaultPreferences().getBoolean("form_completed_" + form.id, false);
        // The hint is shown only for a form that is complete by either flag and not yet sent.
        if ((!form.completed && !sentInThisRun) || form.sent) { // if notcompleted or already sent - hide the text
            completedHint.setDisplay(YogaDisplay.NONE);
        } else {
            completedHint.setDisplay(YogaDisplay.FLEX);
        }

        // complete info for scores
        scoresTV = new LayoutTextLabel(this);
        scoresTV.applyStyles("label.darkColored");
        scoresTV.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        scoresTV.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(16));
        // This placeholder is shown only if onResume or a send result replaces it with real
        // scores.
        scoresTV.setText("IHRE PUNKTWERTE:\n\nhave been not calculated yet\n, because form is not completed\n or/and not sent yet");
        scoresTV.setDisplay(YogaDisplay.NONE);
        // The scores label is added to the layout only for studies with status 2; for other
        // studies its text and display changes have no visible effect.
        if (study.hasStatus(2)) scroll.panel.appendChild(scoresTV);

        // Info text for score description and support
        resultTV = new LayoutTextLabel(this);
        resultTV.applyStyles("label.darkColored");
        resultTV.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        resultTV.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(16));
        resultTV.setText("Infos zu Punktwerten und Hilfsangeboten \u2794");

        // The result link is visible only when the form has a result text.
        if (!form.result_text.isEmpty()) {
            resultTV.setDisplay(YogaDisplay.FLEX);
            resultTV.view.setOnClickListener(v -> openResultSite(form, v));
        } else {
            resultTV.setDisplay(YogaDisplay.NONE);
        }
        scroll.panel.appendChild(resultTV);

        // logo for the u+e study, after the scores
        if (study.id==8) {
            View bhg_logo = new ImageView(this);
            ((ImageView)bhg_logo).setImageResource(R.drawable.unity_logo);
            LayoutNode logoNode = new LayoutNode(bhg_logo);
            logoNode.setWidth(DensityUtils.dpToPxInt(80));
            logoNode.setHeight(DensityUtils.dpToPxInt(80));
            logoNode.setMargin(YogaEdge.VERTICAL,DensityUtils.dpToPxInt(20));
            logoNode.setAlignSelf(YogaAlign.CENTER);
            scroll.panel.appendChild(logoNode);
        }

        attachLayoutListeners();

        // The Yoga root is attached last, after all nodes have been appended.
        addContentView( root.view,
                new YogaLayout.LayoutParams( YogaLayout.LayoutParams.MATCH_PARENT,
                        YogaLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Computes the Yoga layout for the given size and applies it to the views.
     */
    @Override protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);

        root.calculateLayout(w, h);
        root.apply();
    }

    /**
     * Recomputes and applies the layout whenever the size changes.
     */
    @Override protected void onLayoutChange( int w, int h) {
        super.onLayoutChange(w,h);

        root.calculateLayout(w, h); // this is a yoga method
        root.apply();
    }

    /**
     * Runs on each return to the screen and resolves the study and form again with the same rule
     * as onCreate, so values saved elsewhere are shown.
     */
    @Override protected void onResume(){
        super.onResume();
        long kidId = getIntent().getLongExtra("kid_id", -1);
        long template_id = getIntent().getLongExtra("template_id", -1);
        int study_id = getIntent().getIntExtra("study_id", -1);

        List<Study> studies = ServiceLocator.getInstance().getService(StudiesService.class).loadStudiesFromFile();


        Study study = (kidId > 0 && study_id != 8)
                ? Lists.find(studies, s -> s.kidId == kidId)
                : Lists.find(studies, s -> s.id == study_id);
        if (study != null) {
            Form form = Lists.find(study.formulars, f -> f.template_id==template_id);
            if (form != null) {
                Log.d("study", "ss: is form encrypted? "+form.encrypted);

                // Encrypted content keeps its hex ciphertext under the "encrypted" entry.
                String cipher_hex = form.content.getObject("encrypted").asString();

                // The encrypted path decrypts on the key bundle stream's thread and fills the form
                // on the main thread. It skips the message subscription and the score update
                // below.
                if (form.encrypted && cipher_hex != null) {
                    Log.d("study", "ss: encryted "+form.keyBundleId+" "+cipher_hex);
                    ServiceLocator.getInstance().getService(CryptoService.class).getKeyBundle(form.keyBundleId, null)
                            .doOnNext( (k-> decryptFormValues(cipher_hex, form, studies, (Response) k)) ) //Response
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext(response -> applyValuesOnSuccess(form, (Response) response))
                            .subscribe();
                } else {
                    setValues(form);

                    // A new dialog is created on each resume, but only the first subscription uses
                    // one.
                    final ProgressDialog dialogProgress = new ProgressDialog(this);

                    // The subscription is made before the post below, so the message posted on
                    // this same pass can reach it.
                    if (amsDisposable == null) {

                        Disposable formSentDisposable = ServiceLocator.getInstance().getService(AppMessageService.class)
                                .getSubject()
                                .filter(evt -> (((AppMessageEvent) evt).type.equals("study") && ((AppMessageEvent) evt).message.equals("set_form_as_sent")))
                                .take(1) // only the first matching event
                                .doOnNext(evt -> showWaitDialog(dialogProgress, (AppMessageEvent) evt))
                                .observeOn(Schedulers.io())
                                .flatMap(evt -> sendSentFormEvent(template_id, study, kidId, (AppMessageEvent) evt))
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(appMessage -> handleSendResult(template_id, form, dialogProgress, (Response) appMessage),
                                        throwable -> logUpdateError(dialogProgress, (Throwable) throwable),
                                        () -> dialogProgress.dismiss());
                        amsDisposable = formSentDisposable;
                        disposables.add(amsDisposable);
                    }

                    // This is posted on every plain resume while the flag is set;
                    // sendSentFormEvent skips the upload once the stored form is marked sent.
                    if (setFormAsSent) ServiceLocator.getInstance().getService(AppMessageService.class)
                            .post(new AppMessageEvent("set_form_as_sent")
                                    .type("study")
                                    .code(String.valueOf(form.id)));

                    // Scores are computed from the values that setValues has just loaded.
                    FormValues formValues = Utils.calculateScores(formDef);

                    // With no score keys or a null result, the scores label stays hidden.
                    if (formValues.keys().isEmpty() || formValues.type == FormValues.JsonType.NULL) {
                        scoresTV.setText("IHRE PUNKTWERTE:\n\nhave been not calculated yet" +
                                ", because form is not completed or/and not sent yet");
                        scoresTV.setDisplay(YogaDisplay.NONE);
                        scoresTV.setDisplay(YogaDisplay.NONE);
                    }
                    else {
                        // Real scores are shown only for a sent form in a study with status 2.
                        if (form.sent && study.hasStatus(2)) {
                            StringBuilder sentence = Utils.getScoreStringBuilder(formValues);
                            scoresTV.setText(sentence.toString());
                            scoresTV.setDisplay(YogaDisplay.FLEX);

                            if (!form.result_text.isEmpty()) {
                                resultTV.setDisplay(YogaDisplay.FLEX);
                                resultTV.view.setOnClickListener(v -> openResultSite(form, v));
                            } else {
                                resultTV.setDisplay(YogaDisplay.NONE);
                            }
                            root.applyToChildren();
                        }
                    }
                }
            }
        }
    }
}
