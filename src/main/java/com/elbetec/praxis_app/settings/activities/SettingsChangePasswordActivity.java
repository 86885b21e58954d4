/*
 * Lets the user change the account password, and as a settings list item in section_security it
 * opens itself from the settings list. A form collects the old password, a new one and its
 * repetition. The button validates the form and, when it is valid, sends the new and old values to
 * AccountSource.changePassword off the main thread, then reports the outcome in a dialog. A second
 * link opens PasswordResetActivity. The Yoga layout is recalculated on the first layout pass and
 * on each size change.
 */
package com.elbetec.praxis_app.settings.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.activities.PasswordResetActivity;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.Field;
import com.elbetec.praxis_app.form.field.SpacerField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.LengthValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.form.validator.TrimValidator;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.ui.GreenButton;

import de.elbetec.libs.layout.CaptionedPanel;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class SettingsChangePasswordActivity extends ToolbarActivity implements ServiceListItem {

    /**
     * OLD, NEW and CONFIRM are the form field keys. The confirm validator and the request read
     * values back by these keys.
     */
    public static final String OLD = "old";
    public static final String NEW = "new";
    public static final String CONFIRM = "confirm";
    /**
     * Key of the spacer field that separates the old password from the new pair.
     */
    private final String SPACE = "space";

    private GreenButton gb;
    private ScrollView sv;
    /**
     * Holds the dialog shown while a request runs, so the response handler can dismiss it.
     */
    private ProgressDialog progress;

    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> ret = new ArrayList<ListInfo>();
        ListInfo li;

        li = new ListInfo();
        li.icon = "\ue897";
        li.name = "change_password";
        li.group = "section_security";
        li.classname = getClass().getName();
        ret.add(li);

        return ret;
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo li) {
        fragment.startActivity(new Intent(fragment.getActivity(), SettingsChangePasswordActivity.class));
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo li) {
    }

    @Override
    public boolean isAllowed() {
        return true;
    }


    /**
     * Created with the activity instance and filled in onCreate; the click handler reads it later.
     */
    private Form frm = new Form();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar.setTitle(Res.getString("app_name"));

        sv = new ScrollView(this);
        LayoutNode scrollLayout = new LayoutNode(sv);
        root.appendChild(scrollLayout);
        scrollLayout.setFlex(1F);
        scrollLayout.setFlexDirection(YogaFlexDirection.COLUMN);
        scrollLayout.setAlignItems(YogaAlign.STRETCH);
        scrollLayout.setOverflow(YogaOverflow.SCROLL);

        // Each field's validators run in the order added. The new password must be non-empty and
        // pass TrimValidator and a LengthValidator with bounds 8 and 200.
        frm
                .addField(new StringField(OLD, "")
                        .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        .setCaption("")
                        .setPlaceholder(Res.getString("old_password"))
                        .addValidator(new NotemptyValidator()))
                .addField(new SpacerField(SPACE, 20))
                .addField(new StringField(NEW, "")
                        .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        .setCaption("")
                        .setPlaceholder(Res.getString("new_password"))
                        .addValidator(new NotemptyValidator())
                        .addValidator(new TrimValidator())
                        .addValidator(new LengthValidator(8, 200))
                ).addField(new StringField(CONFIRM, "")
                        .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        .setCaption("")
                        .setPlaceholder(Res.getString("repeat_password"))
                        .addValidator(new NotemptyValidator())
                        .addValidator((field, form) -> {
                            // Cross-field rule: the confirm value must exactly equal the current
                            // new value, otherwise the error key not_match is returned, and null
                            // means valid. Example: new "abcdefgh" and confirm "abcdefgh " do not
                            // match.
                            String oth = form.getValue(NEW);
                            if (!oth.equals(field.value)) {
                                return "not_match";
                            }
                            return null;
                        }));

        // controlset is set before createYlayouts builds the field views.
        frm.controlset = "whitefields";

        LayoutNode fl = frm.createYlayouts(this);
        scrollLayout.appendChild(fl);
        //add id
        fl.view.setId(R.id.changepw_form_wrapper);
        fl.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(36));
        fl.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(20));




       //change password button
        gb = new GreenButton(this);
        gb.setCaption(Res.getString("change_password"), false);
        //add id
        gb.setId(R.id.changepw_form_btn);
        LayoutNode gblo = gb.getLayout();
        fl.appendChild(gblo);
        gblo.setAlignSelf(YogaAlign.CENTER);
        gblo.setWidthPercent(100);
        // The button spans the full width up to 5 × 72 = 360 dp and is 46 dp high.
        gblo.setMaxWidth(DensityUtils.dpToPxInt(5 * 72));
        gblo.setHeight(DensityUtils.dpToPxInt(46));
        gblo.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(10));

        gb.setOnClickListener(v -> {
            // The busy flag blocks a second submission while a request is in flight. It is set
            // only after the form proves valid and is cleared in the response handler.
            if (gb.isBusy()) {
                return;
            }
            frm.validate();
            if (frm.isValid()) {
                gb.setBusy(true);
                progress = ProgressDialogHelper.show(this, Res.getString("progress_dialog_generic_message"));

                // The service takes the new password first and the old one second. The call runs
                // on the io scheduler and its result is delivered on the main thread, where the
                // dialog and button updates must happen.
                Disposable disposable = ServiceLocator.getInstance()
                        .getService(AccountSource.class)
                        .changePassword(frm.getValue(NEW), frm.getValue(OLD))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                            ProgressDialogHelper.dismiss(progress);
                            gb.setBusy(false);

                            String title = Res.getString("change_password");
                            String message;
                            DialogInterface.OnClickListener listener = null;
                            // Only a SUCCESS status gets an OK handler that finishes the activity.
                            // Any other status shows response.key as the message, and OK just
                            // closes the dialog, leaving the form for another try.
                            if (response.status == Response.Status.SUCCESS) {
                                message = Res.getString("saved_successfully");
                                listener = (dialog, which) -> finish();
                            } else {
                                message = response.key;
                            }
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                            alertDialog.setTitle(title);
                            alertDialog.setMessage(message);
                            alertDialog.setPositiveButton(Res.getString("ok"), listener);
                            alertDialog.show();
                        });
                // The subscription is kept in the inherited disposables collection.
                disposables.add(disposable);
            } else {

                Log.d("ToolbarActivity", "form is not valid");

                String title = Res.getString("change_password");
                // The first validation error of the form is fetched with the change_password_
                // prefix and shown in a dialog whose OK button only cancels it.
                String errorMsg = frm.getFirstErrorString("change_password_");

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(title);
                alertDialog.setMessage(errorMsg);
                alertDialog.setPositiveButton(Res.getString("ok"),
                        (dialog, which) -> dialog.cancel());
                alertDialog.show();

            }

        });

        //password forgotten button
        CaptionedPanel pfb = new CaptionedPanel(this);
        pfb.setCaption(Res.getString("password_forgotten"), false);
        pfb.setId(R.id.changepw_form_password_forgotten);
        pfb.applyCaptionStyles("label.darkColored.centered");
        LayoutNode pfblo = pfb.getLayout();
        fl.appendChild(pfblo);
        pfblo.setAlignSelf(YogaAlign.CENTER);
        pfblo.setWidthPercent(100);
        pfblo.setMaxWidth(DensityUtils.dpToPxInt(5 * 72));
        pfblo.setHeight(DensityUtils.dpToPxInt(40));
        pfblo.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(5));
        // Opens PasswordResetActivity on top of this screen, which stays on the back stack.
        pfb.setOnClickListener(v -> {
            Intent pfIntent = new Intent(SettingsChangePasswordActivity.this, PasswordResetActivity.class);
            startActivity(pfIntent);
        });


        attachLayoutListeners();

        this.addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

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

}
