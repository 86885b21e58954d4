/*
 * Finds a contract in the last known account by the id in the intent and builds a scrolling page
 * for it from Yoga layout nodes. The bottom of the page depends on the contract. An accepted one
 * shows its date; an unsigned one that needs a signature asks for the place and starts
 * SignActivity; any other gets an agree button that uploads the consent. Both ways of accepting
 * end in accepted, which forwards the intent's extras to a study form when there is one, sets
 * RESULT_OK and closes the screen. The layout is recalculated on the first pass and on every size
 * change.
 */
package com.elbetec.praxis_app.settings.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.ContractStatement;
import com.elbetec.praxis_app.account.model.DocumentLink;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.coronababy.form.MainFormActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.activities.ViewPdfActivity;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.signatures.SignActivity;
import com.elbetec.praxis_app.studies.controller.FormOverviewController;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.DateHelper;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * One contract (participant statement, extra praxis_app_contract_id_extra = its id): its title,
 * introduction and documents, and the way to accept it: a signature (SignActivity, with the place
 * typed here) or, for a contract that needs none, a consent without signature. Opened for a
 * study's form, it goes on to that form (the form extras it got) once the contract is accepted.
 */
public class NewContractActivity extends ToolbarActivity {

    public static final String CONTRACT_ID_EXTRA = "praxis_app_contract_id_extra";
    /**
     * Request code for SignActivity; onActivityResult reacts to this code only.
     */
    private static final int REQUEST_SIGN = 123;

    /**
     * Holds the signing place field, and only when a signature is needed. sign reads it after
     * validation.
     */
    private final Form frm = new Form();
    private ContractStatement contract;
    private String contractId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contractId = getIntent().getStringExtra(CONTRACT_ID_EXTRA);
        Account account = ServiceLocator.getInstance().<AccountSource>getService(AccountSource.class).lastKnownAccount;
        // A missing id, a missing account or an account that is not ready all count as not found,
        // so findPatientContractById is only asked on a loaded account.
        Pair<Patient, ContractStatement> found = (contractId == null || account == null || !account.isReady)
                ? null : account.findPatientContractById(contractId);
        // Without a contract the screen closes right after the toast, and the return keeps the
        // rest of onCreate from touching a null contract.
        if (found == null) {
            Toast.makeText(this, Res.getString("contract_load_failed"), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        contract = found.second;

        // An empty section name falls back to the generic contract title.
        toolbar.setTitle(contract.sectionName.isEmpty() ? Res.getString("contract_title") : contract.sectionName);

        ScrollView scrollView = new ScrollView(this);
        // The ScrollView node takes the remaining height (flex 1) and stretches its child to full
        // width, so a long introduction scrolls.
        LayoutNode hlp = new LayoutNode(scrollView);
        root.appendChild(hlp);
        hlp.setFlex(1);
        hlp.setFlexDirection(YogaFlexDirection.COLUMN);
        hlp.setAlignItems(YogaAlign.STRETCH);
        hlp.setOverflow(YogaOverflow.SCROLL);

        LayoutNode inner = new LayoutNode(this);
        inner.setPadding(YogaEdge.ALL, DensityUtils.dpToPxInt(16));
        hlp.appendChild(inner);

        LayoutTextLabel title = new LayoutTextLabel(this);
        title.applyStyles("label.darkColored.bold");
        // A non-empty docName adds a second line starting with "bei/mit "; an empty one leaves
        // only the name.
        title.setText(contract.name + (contract.docName.isEmpty() ? "" : "\nbei/mit " + contract.docName));
        inner.appendChild(title);

        if (!contract.intro.isEmpty()) {
            LayoutTextLabel intro = new LayoutTextLabel(this);
            intro.applyStyles("label.black");
            intro.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(12));
            intro.setText(contract.intro);
            inner.appendChild(intro);
        }

        // The contract's own PDF is opened by its id, while the extra documents below are opened
        // by their URL.
        addButton(inner, Res.getString("contract_read"), () -> {
            Intent i = new Intent(this, ViewPdfActivity.class);
            i.putExtra(CONTRACT_ID_EXTRA, contractId);
            startActivity(i);
        });
        for (DocumentLink doc : contract.extraDocs) {
            // Each button captures its own DocumentLink from the loop.
            addButton(inner, doc.name, () -> {
                Intent i = new Intent(this, ViewPdfActivity.class);
                i.putExtra(ViewPdfActivity.PDF_URL_INTENT, doc.url);
                startActivity(i);
            });
        }

        // signed is checked first, so an accepted contract never shows the form or the buttons
        // again. needsSignature then only chooses between the signed and the agreed wording.
        if (contract.signed) {
            LayoutTextLabel state = new LayoutTextLabel(this);
            state.applyStyles("label.black");
            state.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(16));
            // A missing signedDate leaves the date text empty instead of formatting null.
            String date = contract.signedDate == null ? "" : DateHelper.format(contract.signedDate, "dd.MM.yyyy");
            state.setText(Res.formatString(contract.needsSignature ? "contract_signed_at" : "contract_agreed_at", date));
            inner.appendChild(state);
        } else if (contract.needsSignature) {
            // The validator makes the place mandatory before SignActivity can be started.
            frm.addField(new StringField("signingPlace", "")
                    .setCaption(Res.getString("contract_place"))
                    .addValidator(new NotemptyValidator()));
            inner.appendChild(frm.createYlayouts(this));
            addButton(inner, Res.getString("contract_sign"), this::sign);
        } else {
            addButton(inner, Res.getString("contract_agree"), this::agree);
        }

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** A full-width green button under the ones before it (also used by UPlusEContractActivity). */
    static void addButton(LayoutNode parent, String caption, Runnable action) {
        GreenButton btn = new GreenButton(parent.getContext());
        btn.setCaption(caption);
        // A click runs the given Runnable directly inside the click listener.
        btn.setOnClickListener(v -> action.run());
        LayoutNode node = new LayoutNode(btn);
        // Each button sits 16dp below the previous child, centred, at full width but capped at
        // 320dp. On a 400dp wide content area, for example, it is 320dp wide.
        node.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(16));
        node.setAlignSelf(YogaAlign.CENTER);
        node.setWidthPercent(100);
        node.setMaxWidth(DensityUtils.dpToPxInt(320));
        parent.appendChild(node);
    }

    /** Validates the signing form; an invalid one shows its first error in a dialog. */
    static boolean isValidOrAlert(Context context, Form frm) {
        frm.validate();
        if (!frm.isValid()) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(context);
            dlg.setTitle(Res.getString("error"));
            dlg.setMessage(frm.getFirstErrorString("contract_"));
            dlg.setPositiveButton(Res.getString("ok"), null);
            dlg.show();
            // Returns false once the dialog is shown, so the caller stops. The dialog's OK button
            // only closes it.
            return false;
        }
        return true;
    }

    private void sign() {
        if (!isValidOrAlert(this, frm)) {
            return;
        }
        Intent i = new Intent(this, SignActivity.class);
        i.putExtra(CONTRACT_ID_EXTRA, contractId);
        // The place is passed trimmed under its own extra, next to the contract id.
        i.putExtra("praxis_app_contract_place_extra", frm.getValue("signingPlace").trim());
        startActivityForResult(i, REQUEST_SIGN);
    }

    private void agree() {
        // The upload runs on the io scheduler and its answer is handled on the main thread. The
        // busy indicator is hidden on both success and error.
        showBusy();
        Disposable d = ((Observable<?>) ServiceLocator.getInstance().<AccountSource>getService(AccountSource.class)
                .uploadContractWoSignature(contractId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    hideBusy();
                    Response response = (Response) r;
                    // Only a "code" of 200 counts as accepted. A missing code or any other value
                    // shows the response key as a toast and leaves the screen open.
                    Integer code = response.find("code");
                    if (code != null && code == 200) {
                        // The account is reloaded before moving on, because the contract's state
                        // in it has changed.
                        ServiceLocator.getInstance().<AccountSource>getService(AccountSource.class).reload();
                        accepted();
                    } else {
                        Toast.makeText(this, response.key, Toast.LENGTH_SHORT).show();
                    }
                }, e -> {
                    hideBusy();
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                });
        disposables.add(d);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SignActivity answers 123 when the signature was uploaded, 321 when cancelled.
        if (requestCode == REQUEST_SIGN && resultCode == 123) {
            accepted();
        }
    }

    /** The contract is accepted: on to the study form this screen was opened for, if any. */
    private void accepted() {
        Bundle extras = getIntent().getExtras();
        Class<?> next = null;
        // MainFormActivity.EXTRA_STUDY_ID is checked before "study_id", so an intent carrying both
        // goes to MainFormActivity.
        if (extras != null && extras.containsKey(MainFormActivity.EXTRA_STUDY_ID)) {
            next = MainFormActivity.class;
        } else if (extras != null && extras.containsKey("study_id")) {
            next = FormOverviewController.class;
        }
        if (next != null) {
            Intent i = new Intent(this, next);
            // All extras are forwarded except the contract id, so the form screen gets the study
            // data without it.
            i.putExtras(extras);
            i.removeExtra(CONTRACT_ID_EXTRA);
            startActivity(i);
        }
        // RESULT_OK is set even when no form follows, so a caller waiting for the result still
        // learns that the contract was accepted.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Both layout hooks recompute the whole node tree for the given size and then apply it to
        // the views. onLayoutChange repeats this after every resize.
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
