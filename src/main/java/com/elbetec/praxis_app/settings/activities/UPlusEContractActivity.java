/*
 * Takes both U+E contracts from the last known account in onCreate and closes with a toast when
 * neither exists. It builds a scrolling column with a block per contract: a title, an optional
 * intro and a read button. When anything is unsigned, it adds a required signing place field and a
 * sign button. sign validates the form, then starts SignActivity with one or two contract ids and
 * the trimmed place. A successful signature result finishes this screen with RESULT_OK. The static
 * helpers let other screens ask for the signed state without opening this one.
 */
package com.elbetec.praxis_app.settings.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import app.core.Res;
import app.core.ServiceLocator;

import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.ContractStatement;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.activities.ViewPdfActivity;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.signatures.SignActivity;
import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

/**
 * The U+E study's declaration of participation: the contract of the parent (relationship
 * upluse_patient, contract "3") and the one of the kid (upluse_kid, contract "2"), read and signed
 * with one signature (SignActivity uploads it for both). Opened from the study list, its forms,
 * messages and UeAddInfoActivity (extras ue_origin_trigger_extra, ue_formular_id).
 */
public class UPlusEContractActivity extends ToolbarActivity {

    private static final String TAG = "UPlusEContract";
    /**
     * The request code. The result code checked in onActivityResult is a separate value that
     * equals the same number.
     */
    private static final int REQUEST_SIGN = 123;

    /**
     * Holds only the signingPlace field. It is added only when something is unsigned, and sign
     * reads it.
     */
    private final Form frm = new Form();
    /**
     * Null when the account has no such contract; kidContract likewise.
     */
    private ContractStatement patientContract;
    private ContractStatement kidContract;

    private static Account account() {
        // A plain read of the cached account field, with no subscription and no reload.
        return ServiceLocator.getInstance().<AccountSource>getService(AccountSource.class).lastKnownAccount;
    }

    /** Whether the kid's U+E contract is signed; null while the account holds none. */
    public static Boolean isKidContractSigned() {
        Pair<Patient, ContractStatement> c = account().findUEKidContract();
        // Three states: null when the account holds no such contract, otherwise the contract's
        // signed flag.
        return c == null ? null : c.second.signed;
    }

    /** Whether the parent's U+E contract is signed; null while the account holds none. */
    public static Boolean isPatientContractSigned() {
        Pair<Patient, ContractStatement> c = account().findUEPatientContract();
        return c == null ? null : c.second.signed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logged only to trace the caller; the form id reads -1 when the extra is missing.
        Log.d(TAG, "opened by " + getIntent().getStringExtra("ue_origin_trigger_extra")
                + " for form " + getIntent().getLongExtra("ue_formular_id", -1));

        Account account = account();
        Pair<Patient, ContractStatement> p = account.findUEPatientContract();
        Pair<Patient, ContractStatement> k = account.findUEKidContract();
        patientContract = p == null ? null : p.second;
        kidContract = k == null ? null : k.second;
        // One contract is enough to show the screen; only when both are missing does it close.
        if (patientContract == null && kidContract == null) {
            Toast.makeText(this, Res.getString("contract_load_failed"), Toast.LENGTH_SHORT).show();
            finish();
            // Returning stops the layout from being built for a finishing activity.
            return;
        }

        toolbar.setTitle(Res.getString("ue_contract_title"));

        ScrollView scrollView = new ScrollView(this);
        // The ScrollView is a Yoga node that fills the free space. Column direction, stretch
        // alignment and scroll overflow let content taller than the screen scroll.
        LayoutNode hlp = new LayoutNode(scrollView);
        root.appendChild(hlp);
        hlp.setFlex(1);
        hlp.setFlexDirection(YogaFlexDirection.COLUMN);
        hlp.setAlignItems(YogaAlign.STRETCH);
        hlp.setOverflow(YogaOverflow.SCROLL);

        LayoutNode inner = new LayoutNode(this);
        inner.setPadding(YogaEdge.ALL, DensityUtils.dpToPxInt(16));
        hlp.appendChild(inner);

        // Array order puts the parent's block above the kid's; a missing contract is skipped.
        for (ContractStatement c : new ContractStatement[]{patientContract, kidContract}) {
            if (c == null) continue;
            LayoutTextLabel title = new LayoutTextLabel(this);
            title.applyStyles("label.darkColored.bold");
            title.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(12));
            // A signed contract gets a second title line, for example "name" then the signed note;
            // an unsigned one shows only its name.
            title.setText(c.name + (c.signed ? "\n" + Res.getString("ue_contract_signed") : ""));
            inner.appendChild(title);
            if (!c.intro.isEmpty()) {
                LayoutTextLabel intro = new LayoutTextLabel(this);
                intro.applyStyles("label.black");
                intro.setText(c.intro);
                inner.appendChild(intro);
            }
            // c is captured per loop pass, so each read button opens its own contract's document.
            NewContractActivity.addButton(inner, Res.getString("contract_read"), () -> {
                Intent i = new Intent(this, ViewPdfActivity.class);
                i.putExtra("praxis_app_contract_id_extra", c.id);
                startActivity(i);
            });
        }

        // With both contracts signed or absent, the screen is read-only, with no place field and
        // no sign button.
        if (unsigned(patientContract) || unsigned(kidContract)) {
            frm.addField(new StringField("signingPlace", "")
                    .setCaption(Res.getString("contract_place"))
                    .addValidator(new NotemptyValidator()));
            inner.appendChild(frm.createYlayouts(this));
            NewContractActivity.addButton(inner, Res.getString("contract_sign"), this::sign);
        }

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * A missing contract never counts as unsigned, so it is never sent for signing.
     */
    private static boolean unsigned(ContractStatement c) {
        return c != null && !c.signed;
    }

    /** One signature for every unsigned contract: the parent's first, the kid's along with it. */
    private void sign() {
        // An empty place fails the NotemptyValidator; the user is alerted and SignActivity is not
        // started.
        if (!NewContractActivity.isValidOrAlert(this, frm)) {
            return;
        }
        Intent i = new Intent(this, SignActivity.class);
        // Parent and kid unsigned: the parent's id is primary and the kid's goes in the kid extra.
        // Only the parent unsigned: the parent's id alone. Parent signed or absent: the else
        // branch. sign is only offered when one contract is unsigned, so the kid's contract is
        // then present and unsigned.
        if (unsigned(patientContract)) {
            i.putExtra("praxis_app_contract_id_extra", patientContract.id);
            if (unsigned(kidContract)) i.putExtra("ue_kid_contract_id_extra", kidContract.id);
        } else {
            i.putExtra("praxis_app_contract_id_extra", kidContract.id);
        }
        i.putExtra("praxis_app_contract_place_extra", frm.getValue("signingPlace").trim());
        startActivityForResult(i, REQUEST_SIGN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SignActivity answers 123 when the signature was uploaded, 321 when cancelled.
        if (requestCode == REQUEST_SIGN && resultCode == 123) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // Lays out the Yoga tree at the new size and applies it; onLayoutChange repeats this on
        // each resize.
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
