/*
 * Lets the user type a security key as hex text and accepts it only if it decrypts the keystore's
 * stored value. Each button press validates the single form field; a valid entry opens a progress
 * dialog and moves to an IO thread, where it is hex-decoded, length-checked and tried against
 * KeystoreService.lastKnownValue. On success the key is installed, an app message is posted and
 * the activity finishes with result 1; otherwise an error dialog clears the field. Form values
 * survive recreation as a JSON string in the instance state.
 */
package com.elbetec.praxis_app.settings.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;

import app.core.Res;
import app.core.ServiceLocator;

import app.crypto.AesCrypto;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.KeystoreService;

import json.JsonConverter;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;
import de.elbetec.libs.layout.ThemedTouchView;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsSecurityKeyManualInputActivity extends ToolbarActivity {
    public static final String TAG = "SettingsSecurityKeyManualInputActivity";

    /**
     * Opened when a valid entry is submitted and dismissed once the check result reaches the main
     * thread.
     */
    ProgressDialog progressDialog;

    private Form frm;

    /**
     * Builds the per-click chain: validation on the main thread, key check on an IO thread, result
     * handling on the main thread; the subscription goes into disposables.
     */
    private void loginClickHandler(GreenButton button) {
        Disposable d = button.onClick()

                .flatMap(o -> {

                    ThemedTouchView btn = (ThemedTouchView) o;
                    // Validation reruns on every click, before the result and error text are read.
                    frm.validate();
                    if (frm.isValid()) {
                        String key = (String) frm.getField("key_input").getValue();
                        progressDialog = ProgressDialog.show(btn.getContext(), "", Res.getString("progress_dialog_generic_message"));
                        return Observable.just(key);
                    } else {
                        Log.d(TAG, "frm is not valid");

                        androidx.appcompat.app.AlertDialog.Builder dlg = new androidx.appcompat.app.AlertDialog.Builder(this);
                        dlg.setTitle(Res.getString("error"));
                        dlg.setMessage(frm.getFirstErrorString(""));
                        dlg.setPositiveButton(Res.getString("ok"), (dialog, which) -> {
                            dialog.cancel();
                        });
                        dlg.show();
                    }
                    // Invalid input yields an empty observable, so nothing reaches the key check
                    // and no progress dialog is opened.
                    return Observable.empty();

                }).observeOn(Schedulers.io())
                .map(o -> {
                    String key = (String) o;
                    // Every failure path maps to false, which the subscriber turns into the same
                    // cannot-decrypt dialog.
                    if (!AesCrypto.isHexString(key)) {
                        return false;
                    }
                    byte[] bytes = AesCrypto.hexToBytes(key);
                    // The key must decode to exactly 32 bytes: 64 hex characters give 32 bytes and
                    // pass, while 62 give 31 and fail.
                    if (bytes.length != 32) return false;

                    KeystoreService ks = ServiceLocator.getInstance().getService(KeystoreService.class);
                    try {
                    // The stored value is hex too; a decoding error here lands in the catch below
                    // and counts as a failed check.
                    byte[] blob = AesCrypto.hexToBytes(ks.lastKnownValue);
                    // Stored values of 12 bytes or fewer are rejected without attempting
                    // decryption.
                    if (blob.length > 12) {
                        AesCrypto.PlainText plain = AesCrypto.decryptPayload(blob, bytes); // null if decryption did not pass

                        if (plain != null) {
                            // Only after the entered key has decrypted the stored value is it
                            // installed, the keystore status rechecked and the
                            // "security_key_scanned" event of type "security_key" posted, in that
                            // order.
                            ks.useNewKey(bytes);
                            ks.checkStatus();

                            AppMessageService st = ServiceLocator.getInstance().getService(AppMessageService.class);
                            st.post(new AppMessageEvent("security_key_scanned").type("security_key"));
                            return true;

                        } else {
                            return false;
                        }

                    } else {
                        return false;
                    }

                    } catch (Exception e) {
                        // Any exception during the check is logged and reported as a failed key
                        // instead of ending the stream.
                        Log.e(TAG, "key check failed", e);
                        return false;
                    }

                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((o -> {
                    // The boolean from the check decides between the error dialog and finishing
                    // with result code 1.
                    boolean success = (Boolean)o;
                    if (!success) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(Res.getString("ks_text_code_cannot_decrypt_title"));
                        builder.setMessage(Res.getString("ks_text_code_cannot_decrypt"));
                        builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> {
                            // Confirming the error clears the field so the next attempt starts
                            // from empty input.
                            frm.setValue("key_input", "");
                            dialog.dismiss();
                        });
                        builder.show();
                    } else {
                        setResult(1);
                        finish();
                    }
                    // Closed in both outcomes; on success this runs after finish() was called.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }));


        disposables.add(d);

    }

    /**
     * Writes each saved key back into the form: a multiple-value ListField reads its value as a
     * JSON set of strings through Gson and is skipped if that fails, and every other field gets
     * the string as is, so {"key_input":"ab"} sets key_input to "ab". A malformed JSON string
     * stops the whole restore after printing the stack trace.
     */
    private void restoreValuesFromJSon(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Field field = frm.getField(key);
                if (field instanceof ListField) {
                    if (((ListField) field).isMultiple) {
                        com.google.gson.reflect.TypeToken<HashSet<String>> tt = new com.google.gson.reflect.TypeToken<HashSet<String>>() {
                        };

                        JsonConverter converter = new JsonConverter();
                        try {
                            HashSet<String> newTags = converter.fromJson(jsonObject.getString(key), tt.getType());
                            ((ListField) field).setValues(newTags);
                        } catch (Exception e) {
                            // values that cannot be parsed are skipped
                        }
                    } else {
                        frm.setValue(key, jsonObject.getString(key));
                    }
                } else {
                    frm.setValue(key, jsonObject.getString(key));
                }
            }

        } catch (JSONException ex) {
            // invalid saved form data
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // ScrollView
        ScrollView nsv = new ScrollView(this);
        LayoutNode lnv = new LayoutNode(nsv);
        root.appendChild(lnv);

        // Get into some real contents, creating some boxes
        LayoutNode content = new LayoutNode(this);
        content.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(30));
        content.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(20));
        content.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(10));
        lnv.appendChild(content);

        LayoutTextLabel labelSendCode = new LayoutTextLabel(this);
        labelSendCode.setText(Res.getString("key_input_intro"));
        labelSendCode.applyStyles("label.colored");
        labelSendCode.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(20));
        labelSendCode.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(30));
        content.appendChild(labelSendCode);

        // key_input is the value read on submit, cleared after a failed check and saved with the
        // instance state.
        frm = new Form();
        frm.controlset = "whitefields";
        frm.addField(
                new StringField("key_input", "")
                        .setInputType(InputType.TYPE_CLASS_TEXT)
                        .setCaption("")
                        .setPlaceholder(Res.getString("key_input_placeholder"))
                        .addValidator(new NotemptyValidator())
        );

        // The generated form layout is capped at 360 dp and centred, like the button below.
        LayoutNode n = frm.createYlayouts(this);
        n.setWidthPercent(100);
        n.setMaxWidth(DensityUtils.dpToPxInt(360));
        n.setAlignSelf(YogaAlign.CENTER);
        n.setPadding(YogaEdge.TOP, DensityUtils.getYdpiScale());
        n.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));
        content.appendChild(n);

        GreenButton buttonLogin = new GreenButton(this);
        buttonLogin.setCaption(Res.getString("ks_input_key_btn"), false);
        // The click chain is wired as soon as the button exists, before it is placed in the
        // layout.
        loginClickHandler(buttonLogin);
        LayoutNode ln2 = buttonLogin.getLayout();
        ln2.setAlignSelf(YogaAlign.CENTER);
        ln2.setWidthPercent(100);
        ln2.setMaxWidth(DensityUtils.dpToPxInt(360));
        ln2.setHeight(DensityUtils.dpToPxInt(46));
        content.appendChild(ln2);

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    }

    /**
     * Both layout callbacks recompute the yoga tree for the new size and then apply it to the
     * views.
     */
    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // All form values, typed key included, are stored as one JSON string under
        // "saved_form_data" before the superclass saves its own state.
        if (frm != null) {
            HashMap<String, String > frmvals = frm.getValues();
            JSONObject jsonObj = new JSONObject(frmvals);
            String jsonStr = jsonObj.toString();
            outState.putString("saved_form_data", jsonStr);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Refills the form from the JSON string written in onSaveInstanceState.
        if (savedInstanceState != null) {
            String frmstring = savedInstanceState.getString("saved_form_data");
            restoreValuesFromJSon(frmstring);
        }

    }
}
