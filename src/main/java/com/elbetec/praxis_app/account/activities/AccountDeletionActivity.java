/*
 * Serves both as the settings row that opens account deletion and as the deletion screen itself,
 * which holds one password field and a delete button. A click runs one RxJava chain: the form is
 * validated, a confirmation dialog is shown, the password goes to AccountSource.delete on an IO
 * thread, app data is cleared on success, and back on the main thread the app restarts at
 * LaunchActivityII or shows the error. Form values survive recreation as a JSON string in the
 * saved instance state. The Yoga layout is recomputed on the first layout pass and on each size
 * change.
 */
package com.elbetec.praxis_app.account.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.android.YogaLayout;
import com.google.gson.reflect.TypeToken;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.core.activities.LaunchActivityII;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.ListField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.form.validator.TrimValidator;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.ui.DialogHelper;
import com.elbetec.praxis_app.ui.GreenButton;

import json.JsonConverter;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both the settings tab's row (group "Account", named in settings_items) and the screen it opens.
 */
public class AccountDeletionActivity extends ToolbarActivity implements ServiceListItem {

    private Form frm;
    /**
     * Name of the password field, used to add it, to read its value in the click chain and as its
     * key in the saved JSON.
     */
    private final String PASSWORD = "password";

    /**
     * Shown after the user confirms and dismissed in either the success or the error path of the
     * subscription.
     */
    ProgressDialog progressDialog;

    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> list = new ArrayList<>();
        ListInfo li = new ListInfo();
        li.icon = "\ue872";
        li.name = "delete_registration";
        li.group = "Account";
        li.classname = getClass().getName();
        list.add(li);
        return list;
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo li) {
        fragment.startActivity(new Intent(fragment.getActivity(), AccountDeletionActivity.class));
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo li) {
    }

    @Override
    public boolean isAllowed() {
        return true;
    }

    /**
     * Verknüpft den Löschen-Button mit dem Ablauf zum Löschen des Kontos.
     */
    private void loginClickHandler(GreenButton loginBtn) {
        // Each click passes through the chain in order; a flatMap returning Observable.empty()
        // ends that click without ending the subscription, so the button keeps working after a
        // cancel or an invalid form.
        Disposable d = loginBtn.onClick().flatMap(b -> {

            // The field validators (not empty, trim) run here before isValid is checked.
            frm.validate();

            if (frm.isValid()) {

                return new DialogHelper(this, Res.getString("account_delete_title"), Res.getString("account_delete_confirm"), Res.getString("delete"), Res.getString("cancel")).getObservable();

            } else {
                Log.d("ToolbarActivity", "frm is not valid");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(Res.getString("error"));
                builder.setMessage(frm.getFirstErrorString(""));
                builder.setPositiveButton(Res.getString("ok"), (dialog, id) -> dialog.cancel());
                builder.show();
                return Observable.empty();
            }
        }).flatMap(ct -> {

            // DialogHelper emits a ClickType; only OK continues, any other choice ends this click.
            DialogHelper.ClickType type = (DialogHelper.ClickType) ct;

            if (type == DialogHelper.ClickType.OK) {

                // Shown here, still on the main thread, before observeOn moves the remaining steps
                // to an IO thread.
                progressDialog = ProgressDialog.show(this, "",
                        Res.getString("progress_del_account_text"));

                return Observable.just(frm.getField(PASSWORD).getValue());

            } else {
                return Observable.empty();
            }

        }).observeOn(Schedulers.io()).flatMap(passwordS -> {

            // Runs on an IO thread because of the preceding observeOn; the Observable returned by
            // delete supplies the Response.
            String password = (String) passwordS;

            return ServiceLocator.getInstance().getService(AccountSource.class).delete(password);

        }).doOnNext(response_ -> {

            Response response = (Response) response_;

            // Runs on the IO thread before the switch back; only a status already SUCCESS from
            // delete clears the app here, since the 2xx check comes later on the main thread.
            if (response.status == Response.Status.SUCCESS) {
                MyApplication.instance.clear();
            }

        }).observeOn(AndroidSchedulers.mainThread()).subscribe(response_ -> {

            Response response = (Response) response_;
            progressDialog.dismiss();

            // any 2xx code counts as success
            int code = (Integer) response.find("code");
            // find("code") must yield an Integer; a missing value fails the unboxing above, and
            // RxJava hands that exception to the error callback below. Example: code 204 marks the
            // response SUCCESS, 302 leaves its status unchanged.
            if (code >= 200 && code <= 299) {
                response.status = Response.Status.SUCCESS;
            }

            if (response.status == Response.Status.SUCCESS) {

                Intent intent = new Intent(this, LaunchActivityII.class);
                // NEW_TASK with CLEAR_TASK removes every activity of the current task, so
                // LaunchActivityII starts as the only screen and Back cannot return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(intent);

            } else {

                Log.e("acc:", response.key + " type: " + response.status);

                // Display a dialog with the error message.
                AlertDialog.Builder
                        builder = new AlertDialog.Builder(
                        this);
                builder.setMessage(response.key);
                builder.setNegativeButton(Res.getString("ok"), null);
                builder.show();
            }
        }, err -> {
            Log.e("acc:", "delete failed", (Throwable) err);
            // The null check covers failures that occur before any confirmation opened the dialog.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(Res.getString("error"));
            builder.setNegativeButton(Res.getString("ok"), null);
            builder.show();
            // An error terminates this subscription, so the handler is attached again to the same
            // button to allow another attempt.
            loginClickHandler(loginBtn);
        });

        // Added to the inherited disposables collection alongside the activity's other
        // subscriptions.
        disposables.add(d);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The keyboard stays hidden when the screen opens, even though a password field is
        // present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ScrollView scrollView = new ScrollView(this);
        LayoutNode sv = new LayoutNode(scrollView);
        root.appendChild(sv);

        LayoutNode pageNode = new LayoutNode(this);
        pageNode.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(30));
        pageNode.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(20));
        pageNode.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(10));

        sv.appendChild(pageNode);

        LayoutTextLabel infoLabel = new LayoutTextLabel(this);
        infoLabel.setText(Res.getString("account_deletion_intro"));
        infoLabel.applyStyles("label.colored");
        infoLabel.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(20));
        infoLabel.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(30));
        pageNode.appendChild(infoLabel);


        frm = new Form();
        frm.controlset = "whitefields";
        // Only field of the form; the PASSWORD name ties it to getField in the click chain and to
        // the saved state keys.
        frm.addField(new StringField(PASSWORD, "")
                .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .setCaption("")
                .setPlaceholder(Res.getString("enter_password"))
                .addValidator(new NotemptyValidator())
                .addValidator(new TrimValidator()));

        LayoutNode frmParent = frm.createYlayouts(this);

        frmParent.setWidthPercent(100);
        frmParent.setMaxWidth(DensityUtils.dpToPxInt(360));
        frmParent.setAlignSelf(YogaAlign.CENTER);
        frmParent.setPadding(YogaEdge.TOP, DensityUtils.getYdpiScale());
        frmParent.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));
        pageNode.appendChild(frmParent);

        GreenButton regBtn = new GreenButton(this);
        regBtn.setCaption(Res.getString("delete_registration"), false);
        // The click chain is subscribed as soon as the button exists, before the button is laid
        // out.
        loginClickHandler(regBtn);

        LayoutNode regBtN = regBtn.getLayout();
        regBtN.setAlignSelf(YogaAlign.CENTER);
        regBtN.setWidthPercent(100);
        regBtN.setMaxWidth(DensityUtils.dpToPxInt(360));
        regBtN.setHeight(DensityUtils.dpToPxInt(46));
        pageNode.appendChild(regBtN);


        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override protected void onSaveInstanceState(final Bundle savedInstanceState) {

        // Form values are written as a JSON object string under "saved_form_data" before super
        // stores the rest of the state.
        if (frm != null) {
            HashMap<String, String> values = frm.getValues();
            savedInstanceState.putString("saved_form_data", new JSONObject(values).toString());
        }

        super.onSaveInstanceState(savedInstanceState);

    }

    @Override protected void onRestoreInstanceState(final Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {

            restoreValuesFromJSon(savedInstanceState.getString("saved_form_data"));

        }
    }

    /**
     * Each key of the saved JSON goes back into the form: a multi-select ListField reads its value
     * as a JSON array of strings into a HashSet, and everything else, including keys for which
     * getField returns null, goes to frm.setValue. A malformed set is skipped silently, while a
     * JSONException stops the loop and leaves later keys unrestored.
     */
    private void restoreValuesFromJSon(String jsonString) {

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<String> iterator = jsonObject.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();

                Field field = frm.getField(key);

                if ((field instanceof ListField)) {

                    ListField lf = (ListField)field;

                    if (!lf.isMultiple) {
                        frm.setValue(key, jsonObject.getString(key));
                    } else {

                        try {
                            JsonConverter converter = new JsonConverter();
                            Type setType = new TypeToken<HashSet<String>>() {}.getType();
                            HashSet<String> set = converter.fromJson(jsonObject.getString(key), setType);
                            lf.setValues(set);
                        } catch (Exception err) {

                        }

                    }
                }else {
                    frm.setValue(key, jsonObject.getString(key));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        // Recomputes the Yoga layout of the whole tree for the window size and applies it to the
        // views; onLayoutChange repeats this on each size change.
        super.onFirstLayoutPass(w, h);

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
