/*
 * Lets the user see their account email status, request a change of address, resend the
 * confirmation email and discard a pending change, and also supplies a settings-menu entry that
 * opens this screen. onCreate builds every view once and wires the buttons to Rx chains that check
 * connectivity, call the account API off the main thread and report the outcome in dialogs. Each
 * account emission from the account source, combined with every emission of the trigger subject,
 * is passed to bindAccount, which decides which parts are shown. The emailSent, displayedEmail and
 * originalEmail fields carry state between those rebinds. Request timestamps in the default
 * preferences limit both requests to one per ten minutes.
 */
package com.elbetec.praxis_app.settings.activities;

import io.reactivex.rxjava3.subjects.PublishSubject;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import app.storage.PreferenceStore;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.EmailValidator;
import com.elbetec.praxis_app.form.validator.LengthValidator;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.form.validator.TrimValidator;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.ui.GreenButton;

import de.elbetec.libs.layout.CaptionedPanel;
import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import network.ApiClient;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.Disposable;
import app.core.CompositeDisposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Plays two roles: as a ServiceListItem it describes the menu entry and opens this activity on
 * click; as an activity it is the email settings screen itself.
 */
public class SettingsChangeMailActivity extends ToolbarActivity implements ServiceListItem {
    /**
     * Shared by the change-email flow, which shows it, and by both request flows, which dismiss it
     * in their result and error handlers when it is non-null.
     */
    private ProgressDialog progressDialog;

    /**
     * Stays null until the first bindAccount call, so it doubles as the marker for the one-time
     * setup done there.
     */
    private String originalEmail = null;
    /**
     * Email put into the subheadline while confirmation is pending: the pending address on first
     * bind, or the address just submitted through the form.
     */
    private String displayedEmail = null;

    /**
     * Holds only the account-binding subscription made in onCreate; onDestroy disposes it.
     */
    private CompositeDisposable disposable = new CompositeDisposable();

    /**
     * Preference key for the time in milliseconds of the last successful change-email request;
     * used for the ten-minute limit.
     */
    public static String CHANGE_EMAIL_REQUEST_SENT_LMD = "pa_ceq_lq";
    /**
     * Preference key for the time in milliseconds of the last successful confirmation-email send;
     * same ten-minute limit.
     */
    public static String CONFIRM_EMAIL_SENT_LMD = "pa_ce_ls";

    /**
     * Compared with the int extra FORCE_CONFIRM_EMAIL_REQUEST; only this value makes a verified
     * account set the result and finish.
     */
    public static int FORCE_CONFIRM_EMAIL_REQUEST_CODE = 5472;
    public static int FORCE_CONFIRM_EMAIL_RESULT_CODE = 322;
    public static String FORCE_CONFIRM_EMAIL_REQUEST = "force_confirm_email";
    /**
     * Preference flag: while true the toolbar hides its up button. onAccVerified resets it to
     * false.
     */
    public static String HARD_FORCE_CONFIRM_EMAIL = "hard_force_confirm_email";

    // emitting re-applies the current account state to the screen
    private PublishSubject trigger = PublishSubject.create();
    /**
     * When true, bindAccount uses the "email sent" layout: the no-code panel, the form and the
     * change button are shown.
     */
    private boolean emailSent = false;
    private boolean currentConfirmed = false;
    private boolean newConfirmed = false;
    private String currentConfirmedEmail = "";
    private String shouldBeConfirmedEmail = "";

    /**
     * Log tag used by every Log call in this class.
     */
    protected static final String TAG = "che:";

    /**
     * Starts this activity from the hosting fragment's activity; info is not read.
     */
    @Override
    public void onItemClick(Fragment parent, ListInfo info) {
        Intent i = new Intent(parent.getActivity(), SettingsChangeMailActivity.class);
        parent.startActivity(i);
    }

    @Override
    public void onItemLongClick(Fragment parent, ListInfo info) {

    }

    /**
     * The menu entry is offered unconditionally.
     */
    @Override
    public boolean isAllowed() {
        return true;
    }

    /**
     * Returns a list with exactly one entry. Its classname is this class's own name, and name and
     * group are resource-style keys for the entry's label and section.
     */
    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> result = new ArrayList<>();

        ListInfo li = new ListInfo();

        li.icon = "\uE0BE";
        li.name = "change_email_menuitem";
        li.group = "section_security";
        li.classname = this.getClass().getName();

        result.add(li);
        return result;
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The toolbar is ready only after the superclass onCreate, so this call must come first.
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Res.getString("app_name"));
        // Under a hard forced confirmation, up navigation is disabled so the screen cannot be left
        // that way until onAccVerified clears the flag.
        if(PreferenceStore.getDefaultPreferences().getBoolean(HARD_FORCE_CONFIRM_EMAIL, false)) {
            toolbar.setDisplayHomeAsUpEnabled(false);
        }

        // -1 when the intent has no such extra, which never equals
        // FORCE_CONFIRM_EMAIL_REQUEST_CODE.
        int calledFromForcedConfirm = getIntent().getIntExtra(FORCE_CONFIRM_EMAIL_REQUEST, -1);

        // An empty focusable node appended first takes the initial focus, so no form field starts
        // focused.
        LayoutNode activityFocus = new LayoutNode(this);
        root.appendChild(activityFocus);
        activityFocus.view.setFocusable(true);
        activityFocus.view.setFocusableInTouchMode(true);
        activityFocus.view.requestFocus();

        ScrollView ourScrollView = new ScrollView(this);
        LayoutNode scrollNode = new LayoutNode(ourScrollView);
        root.appendChild(scrollNode);
        // Flex 1 lets the scroll area fill the space left in root; its children are centred
        // horizontally with a 16dp side inset.
        scrollNode.setFlex(1);
        scrollNode.setFlexDirection(YogaFlexDirection.COLUMN);
        scrollNode.setAlignItems(YogaAlign.CENTER);
        scrollNode.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        scrollNode.setOverflow(YogaOverflow.SCROLL);

        LayoutNode contentNode = new LayoutNode(this);
        scrollNode.appendChild(contentNode);
        contentNode.setAlignItems(YogaAlign.STRETCH);
        contentNode.setAlignSelf(YogaAlign.CENTER);
        // Full width capped at 360dp, so on wide screens the content forms a centred column.
        contentNode.setWidthPercent(100f);
        contentNode.setMaxWidth(DensityUtils.dpToPxInt(360));
        contentNode.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(36));


        LayoutTextLabel emailStatusLabel = new LayoutTextLabel(this);
        contentNode.appendChild(emailStatusLabel);
        emailStatusLabel.applyStyles("label.bold.black");
        emailStatusLabel.setText(Res.getString("email_status").toUpperCase());
        emailStatusLabel.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));

        LayoutTextLabel currentEmailLabel = new LayoutTextLabel(this);
        contentNode.appendChild(currentEmailLabel);
        currentEmailLabel.applyStyles("label");
        currentEmailLabel.setText(Res.getString("current_email"));
        currentEmailLabel.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));



        // Hidden at first; bindAccount shows it only when a pending address differs from the
        // current one.
        LayoutTextLabel pendingEmailLabel = new LayoutTextLabel(this);
        contentNode.appendChild(pendingEmailLabel);
        pendingEmailLabel.applyStyles("label.red");
        pendingEmailLabel.setText(Res.getString("pending_email"));
        pendingEmailLabel.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(8));
        pendingEmailLabel.setDisplay(YogaDisplay.NONE);

        GreenButton discardChangeEmailButton = new GreenButton(this);
        discardChangeEmailButton.setCaption(Res.getString("discard_change_email"));
        LayoutNode discardPendingNode = new LayoutNode(discardChangeEmailButton);
        discardPendingNode.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(12));
        contentNode.appendChild(discardPendingNode);
        // Asks for confirmation before discarding; only the positive button starts the request,
        // and "no" just closes the dialog.
        discardChangeEmailButton.setOnClickListener(v -> {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setTitle(Res.getString("discard_change_email") + "?");
            builder1.setMessage(Res.getString("discard_change_email_message"));

            builder1.setPositiveButton(
                    Res.getString("yes"),
                    (dialog, id) -> {
                        // The discard request runs on the io scheduler and its result is handled
                        // on the main thread, where dialogs can be shown.
                        Disposable d = Account
                                .discardPendingEmailChange()
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe((Object t) -> {
                                    Response r = (Response) t;

                                    // On an ERROR response the screen stays open and shows the
                                    // numeric code and the response key; any other status closes
                                    // the activity.
                                    if(r.status == Response.Status.ERROR) {
                                        // The result must hold a boxed integer under "code",
                                        // because the value is cast and unboxed to int here.
                                        int code = (int)r.find("code");
                                        AlertDialog.Builder b= new AlertDialog.Builder(this);
                                        b.setTitle(Res.getString("error"));
                                        b.setMessage(code + ": " + r.key);
                                        b.setPositiveButton(Res.getString("ok"), null);
                                        b.show();
                                        return;
                                    }

                                    finish();
                                    return;
                                }, (Object error) -> {
                                    AlertDialog.Builder b = new AlertDialog.Builder(this);
                                    b.setTitle(Res.getString("error"));
                                    b.setMessage(((Throwable) error).getMessage());
                                    b.setPositiveButton(Res.getString("ok"), null);
                                    b.show();
                                });

                        disposables.add(d);
                    });

            builder1.setNegativeButton(
                    Res.getString("no"),
                    null);

            AlertDialog alert11 = builder1.create();
            alert11.show();
        });



        LayoutTextLabel confirmationInstructionLabel = new LayoutTextLabel(this);
        contentNode.appendChild(confirmationInstructionLabel);
        confirmationInstructionLabel.applyStyles("label.red");
        confirmationInstructionLabel.setText(Res.getString("email_confirm_instruction"));
        confirmationInstructionLabel.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(8));

        GreenButton sendConfirmationInstructionButton = new GreenButton(this);
        sendConfirmationInstructionButton.setCaption(Res.getString("send_instruction_email"));

        LayoutNode sendViaEmailNode = new LayoutNode(sendConfirmationInstructionButton);
        contentNode.appendChild(sendViaEmailNode);
        // Resends the confirmation email at most once per ten minutes: ready account, connectivity
        // check, send, reload, then a result dialog.
        sendConfirmationInstructionButton.setOnClickListener(v -> {
            long last = PreferenceStore.getDefaultPreferences().getLong(CONFIRM_EMAIL_SENT_LMD, 0);
            long now = new Date().getTime();
            // Ten minutes is 1000*60*10 = 600000 ms. Sent 4 minutes ago gives now - last = 240000,
            // under the limit, so the request is refused. A stored 0 means none has been sent, and
            // the first condition lets it through.
            if(last > 0 && (now - last) < (1000*60*10)) {
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setMessage(Res.getString("email_link_confirm_too_soon"));
                b.setPositiveButton(Res.getString("ok"), (dialog, id) -> dialog.cancel());
                b.show();
                return;
            }
            Disposable d = ServiceLocator.getInstance().getService(AccountSource.class)
                    .getLastReadyAccount()
                    .subscribeOn(Schedulers.io())
                    .flatMap((Object a) -> {
                        Account account = (Account) a;
                        ApiClient apiClient = ServiceLocator.getInstance().getService(ApiClient.class);
                        return apiClient
                                .observeConnectionState()
                                .take(1)
                                .map((Object r) -> {
                                    ApiClient.ConnectionState cs = (ApiClient.ConnectionState)r;
                                    if(!cs.isConnected()) {
                                        // The exception ends the chain and goes to the error
                                        // handler, whose dialog shows this message.
                                        throw new RuntimeException(Res.getString("error_no_internet_connection"));
                                    }
                                    return account; // just pass the account on
                                });
                    })
                    .flatMap((Object a) -> {
                        Account account = (Account) a;
                        // The link goes to the pending address when one exists, else to the
                        // current one. For example, pendingEmail null or "" with email "a@x" sends
                        // to "a@x".
                        return account.sendInstructionTo(account.pendingEmail == null || account.pendingEmail.isEmpty() ? account.email : account.pendingEmail);
                    })
                    .map((Object r) -> {
                        Response resp = (Response)r;
                        // Runs on the io thread before observeOn, asking the account source to
                        // reload after the send so later emissions reflect the new state.
                        ServiceLocator.getInstance().getService(AccountSource.class).reload();
                        return resp;
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            (Object result) -> {
                                Response response = (Response) result;
                                Log.d(TAG, "in subscribe");
                                if (progressDialog != null) ProgressDialogHelper.dismiss(progressDialog);

                                AlertDialog.Builder b = new AlertDialog.Builder(this);
                                if (response.status == Response.Status.ERROR) {
                                    b.setTitle(Res.getString("error"));
                                    b.setMessage(response.key);
                                } else {
                                    b.setMessage(Res.getString("confirmation_link_sent"));
                                    // The timestamp is stored only on success, so a failed attempt
                                    // does not start the ten-minute wait.
                                    PreferenceStore.getDefaultPreferences().edit().putLong(CONFIRM_EMAIL_SENT_LMD, new Date().getTime()).apply();
                                    emailSent = true;
                                    // Rebinds with emailSent now true, which switches the screen
                                    // to the "email sent" layout.
                                    trigger.onNext(true);

                                }
                                b.setPositiveButton(Res.getString("ok"), (dialog, id) -> dialog.cancel());
                                b.show();
                            }
                            ,
                            (Object error) -> {
                                if (progressDialog != null) ProgressDialogHelper.dismiss(progressDialog);

                                AlertDialog.Builder b = new AlertDialog.Builder(this);
                                b.setTitle(Res.getString("error"));
                                b.setMessage(((Throwable) error).getMessage());
                                b.setPositiveButton(Res.getString("ok"), (dialog, id) -> dialog.cancel());
                                b.show();
                            }
                    );
            disposables.add(d);
        });

        // Holds a single space until bindAccount replaces it with "" or the verified message.
        LayoutTextLabel panelSpacerLabel = new LayoutTextLabel(this);
        contentNode.appendChild(panelSpacerLabel);
        panelSpacerLabel.setText(" ");
        panelSpacerLabel.applyStyles("label.colored");
        panelSpacerLabel.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));


        LayoutNode dividerNode = new LayoutNode(this);
        dividerNode.setWidthPercent(100f);
        dividerNode.setHeight(DensityUtils.dpToPxInt(1));
        dividerNode.applyStyles(".darkHlBar");
        dividerNode.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(12));
        contentNode.appendChild(dividerNode);

        LayoutTextLabel changeEmailSubHeadlineLabel = new LayoutTextLabel(this);
        changeEmailSubHeadlineLabel.setText(Res.getString("email_addr_verified_text"));
        contentNode.appendChild(changeEmailSubHeadlineLabel);
        changeEmailSubHeadlineLabel.applyStyles("label");
        changeEmailSubHeadlineLabel.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(10));


        // New address (non-empty, valid email) plus the current password (non-empty, trimmed, 6 to
        // 200 characters); only this form is validated before the change request.
        Form changeEmailForm = new Form();
        changeEmailForm.controlset = "whitefields";
        changeEmailForm
                .addField(
                    new StringField("email", "")
                            .setCaption("")
                            .setPlaceholder(Res.getString("new_email"))
                            .addValidator(new NotemptyValidator()).addValidator(new EmailValidator()))
                .addField(
                    new StringField("password", "")
                        .setPlaceholder(Res.getString("current_password"))
                            .addValidator(new NotemptyValidator())
                            .addValidator(new TrimValidator())
                            .addValidator(new LengthValidator(6, 200)));

        LayoutNode changeEmailFormNode = changeEmailForm.createYlayouts(this);
        changeEmailFormNode.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(1));
        contentNode.appendChild(changeEmailFormNode);




        // Created and hidden, and bindAccount keeps its node hidden on every pass.
        Form confirmationForm = new Form();
        confirmationForm.controlset = "whitefields";
        confirmationForm
                .addField(
                        new StringField("email_confirmation_code", "")
                                .setCaption("")
                                .setPlaceholder(Res.getString("email_confirmation_code"))
                                .addValidator(new NotemptyValidator()));

        LayoutNode confirmationFormNode = confirmationForm.createYlayouts(this);
        confirmationFormNode.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(1));
        confirmationFormNode.setDisplay(YogaDisplay.NONE);
        contentNode.appendChild(confirmationFormNode);



        GreenButton greenButton = new GreenButton(this);
        greenButton.setCaption(Res.getString("change_email"));
        LayoutNode sendEmailNode = new LayoutNode(greenButton);
        sendEmailNode.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(10));

        contentNode.appendChild(sendEmailNode);

        // Validates, enforces the ten-minute limit, then submits the trimmed new address with the
        // password for the ready account.
        greenButton.setOnClickListener(button -> {
            Log.d(TAG, "click on send email button");
            changeEmailForm.validate();
            if(!changeEmailForm.isValid()) {
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setTitle(Res.getString("error"));
                // Shows only the first validation error, looked up with the given prefix.
                b.setMessage(changeEmailForm.getFirstErrorString("changeEmail_"));
                b.setPositiveButton(Res.getString("ok"), (dialog, id) -> dialog.cancel());
                b.show();
                return;
            }

            long last = PreferenceStore.getDefaultPreferences().getLong(CHANGE_EMAIL_REQUEST_SENT_LMD, 0);
            long now = new Date().getTime();
            // Same 600000 ms window as the confirmation send, but here pressing OK also closes the
            // activity.
            if(last > 0 && (now - last) < (1000*60*10)) {
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setMessage(Res.getString("change_email_request_too_soon"));
                b.setPositiveButton(Res.getString("ok"), (dialog, id) -> {
                    dialog.cancel();
                    finish();
                });
                b.show();
                return;
            }

            // Shown only after both checks pass, so the early returns leave no dialog open.
            progressDialog = ProgressDialogHelper.show(this, Res.getString("progress_dialog_generic_message"));

            String email = changeEmailForm.getValue("email").trim();
            String password = changeEmailForm.getValue("password");

            Log.d(TAG, "got email to change: " + email);
            // The account source's subject is filtered to a ready account and cut to one, so the
            // request is sent once even if later account updates arrive.
            Disposable d = ServiceLocator.getInstance().getService(AccountSource.class).getSubject()
                    .filter((Object t) -> ((Account)t).isReady)  // wait until account is ready
                    .take(1)
                    .subscribeOn(Schedulers.io())
                    .flatMap((Object t) -> {
                        Account account = (Account) t;
                        Log.d(TAG, "got account");
                        ApiClient apiClient = ServiceLocator.getInstance().getService(ApiClient.class);
                        return apiClient
                                .observeConnectionState()
                                .take(1)
                                .map((Object r) -> {
                                    ApiClient.ConnectionState cs = (ApiClient.ConnectionState)r;
                                    Log.d(TAG, "got reachability: " + cs.isConnected());
                                    if(!cs.isConnected()) {
                                        Log.e(TAG, "emitting error");
                                        // Thrown inside map, so it reaches the error handler below
                                        // and the progress dialog is dismissed there.
                                        throw new RuntimeException(Res.getString("error_no_internet_connection"));
                                    }
                                    return account; // just pass the account on
                                });
                    })
                    .flatMap((Object a) -> {
                        Account account = (Account) a;
                        return account.changeEmail(email, password);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            (Object result) -> {
                                Response response = (Response) result;
                                Log.d(TAG, "in subscribe");
                                if (progressDialog != null) ProgressDialogHelper.dismiss(progressDialog);

                                AlertDialog.Builder b = new AlertDialog.Builder(this);
                                if (response.status == Response.Status.ERROR) {
                                    b.setTitle(Res.getString("error"));
                                    b.setMessage(response.key);
                                } else {
                                    // The request timestamp is stored only for a non-ERROR
                                    // response; the message then names the address the code was
                                    // sent to.
                                    PreferenceStore.getDefaultPreferences().edit().putLong(CHANGE_EMAIL_REQUEST_SENT_LMD, new Date().getTime()).apply();
                                    b.setMessage(Res.formatString("confirmation_code_sent", new String[]{email}));
                                }
                                // In both outcomes pressing OK closes the activity.
                                b.setPositiveButton(Res.getString("ok"), (dialog, id) -> {
                                    dialog.cancel();
                                    finish();
                                });
                                b.show();
                                // Runs for ERROR responses too: the submitted address becomes
                                // displayedEmail and the screen is rebound in "sent" mode.
                                displayedEmail = email;
                                emailSent = true;
                                trigger.onNext(true);
                            }
                            ,
                            (Object error) -> {
                                if (progressDialog != null) ProgressDialogHelper.dismiss(progressDialog);
                                AlertDialog.Builder b = new AlertDialog.Builder(this);
                                b.setTitle(Res.getString("error"));
                                b.setMessage(((Throwable) error).getMessage());
                                b.setPositiveButton(Res.getString("ok"), (dialog, id) -> dialog.cancel());
                                b.show();
                            }
                    );
            disposables.add(d);
        });

        // Its node starts hidden and bindAccount shows it when emailSent is true.
        CaptionedPanel haveNoCodePanel;
        haveNoCodePanel = new CaptionedPanel(this);
        haveNoCodePanel.setCaption(Res.getString("i_have_no_code"), false);
        haveNoCodePanel.applyCaptionStyles("label.darkColored.centered");
        LayoutNode haveNoCodePanelNode = haveNoCodePanel.getLayout();
        haveNoCodePanelNode.setAlignSelf(YogaAlign.CENTER);
        haveNoCodePanelNode.setWidthPercent(100f);
        haveNoCodePanelNode.setMaxWidth(DensityUtils.dpToPxInt(360));
        haveNoCodePanelNode.setHeight(DensityUtils.dpToPxInt(40));
        haveNoCodePanelNode.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(40));
        haveNoCodePanelNode.setDisplay(YogaDisplay.NONE);
        // Clears emailSent and rebinds, so the next bind drops the "sent" layout; with a verified
        // account that pass goes through onAccVerified.
        haveNoCodePanel.setOnClickListener(v -> {
            Log.d(TAG, "click on it");
            emailSent = false;
            trigger.onNext(true);
        });



        // Layout listeners are attached before root is added, so the first layout pass is caught.
        this.attachLayoutListeners();
        this.addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        // combineLatest emits only once both sources have emitted, then on each emission of either
        // one, always passing the latest account. The trigger value itself is ignored; it only
        // forces a rebind.
        Disposable update = Observable
                .combineLatest(ServiceLocator.getInstance().getService(AccountSource.class).getSubject(), trigger, (t1, t2) -> { return (Account)t1; })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((Object acc) -> bindAccount(changeEmailForm, currentEmailLabel, confirmationFormNode, discardPendingNode, haveNoCodePanelNode, pendingEmailLabel, panelSpacerLabel, changeEmailSubHeadlineLabel, changeEmailFormNode, sendEmailNode, calledFromForcedConfirm, greenButton, confirmationInstructionLabel, sendViaEmailNode, (Account) acc));

        disposable.add(update);


        // A PublishSubject does not replay earlier items to later subscribers, so this emission
        // must come after the subscription above to supply the trigger side of combineLatest.
        trigger.onNext(true);







    }

    // Applies the account's email state to the screen.
    void bindAccount(Form changeEmailForm, LayoutTextLabel currentEmailLabel, LayoutNode confirmationFormNode, LayoutNode discardPendingNode, LayoutNode haveNoCodePanelNode, LayoutTextLabel pendingEmailLabel, LayoutTextLabel panelSpacerLabel, LayoutTextLabel changeEmailSubHeadlineLabel, LayoutNode changeEmailFormNode, LayoutNode sendEmailNode, int calledFromForcedConfirm, GreenButton greenButton, LayoutTextLabel confirmationInstructionLabel, LayoutNode sendViaEmailNode, Account account) {
        // Called on the main thread for each combined emission; all UI state is recomputed from
        // the account and emailSent.
        Log.d(TAG, "got account in SettingsChangeMailActivity, email_confirmed: " + account.isConfirmed + ", verified: " + account.isVerified + ", pendingEmail: " + account.pendingEmail);
        // Runs while originalEmail is null, which it stays until an account is bound. It seeds
        // emailSent from whether a pending address exists. For pendingEmail "n@x", emailSent
        // becomes true and displayedEmail "n@x". For null, emailSent is false and displayedEmail
        // takes account.email.
        if(originalEmail == null) { // only once, when we first enter
            emailSent = account.pendingEmail != null && !account.pendingEmail.equals("");
            displayedEmail = account.pendingEmail;
            if(account.pendingEmail == null || account.pendingEmail.equals("")) {
                displayedEmail = account.email;
            }
            if (!account.isVerified) {
                // An unverified account gets its pending address, possibly null, prefilled in the
                // form.
                changeEmailForm.setValue("email", account.pendingEmail);
            }
        }

        // Set on every call, which also ends the one-time block above.
        originalEmail = account.email;
        currentEmailLabel.setText(Res.getString("current_email") + ":\n" + account.email);

        // hide the optional elements by default
        confirmationFormNode.setDisplay(YogaDisplay.NONE);
        // Every pass starts with these hidden, so a later account state leaves none of them
        // showing from an earlier pass.
        discardPendingNode.setDisplay(YogaDisplay.NONE);
        haveNoCodePanelNode.setDisplay(YogaDisplay.NONE);
        pendingEmailLabel.setDisplay(YogaDisplay.NONE);




        // A pending address equal to the current one counts as none, so label and discard button
        // stay hidden.
        if( account.pendingEmail != null && !account.pendingEmail.isEmpty() && account.email.equals(account.pendingEmail) == false) {
            pendingEmailLabel.setText(Res.getString("pending_email") + ":\n" + account.pendingEmail);
            pendingEmailLabel.setDisplay(YogaDisplay.FLEX);
            discardPendingNode.setDisplay(YogaDisplay.FLEX);
        }

        // In "sent" mode the form and button stay visible. A verified account gets the verified
        // texts; otherwise the subheadline names displayedEmail and the resend button is shown.
        if(emailSent) {
            haveNoCodePanelNode.setDisplay(YogaDisplay.FLEX);
            panelSpacerLabel.setText("");
            changeEmailSubHeadlineLabel.setText("");
            changeEmailFormNode.setDisplay(YogaDisplay.FLEX);
            sendEmailNode.setDisplay(YogaDisplay.FLEX);
            if(account.isVerified) {
                onAccVerified(account, calledFromForcedConfirm, panelSpacerLabel, changeEmailSubHeadlineLabel, greenButton, confirmationInstructionLabel, sendViaEmailNode);
            } else {
                panelSpacerLabel.setText("");
                changeEmailSubHeadlineLabel.setText(Res.formatString("email_addr_text", new String[]{displayedEmail}));
                greenButton.setCaption(Res.getString("change_email"));
                sendViaEmailNode.setDisplay(YogaDisplay.FLEX);
            }
        } else {
            if(account.isVerified) {
                onAccVerified(account, calledFromForcedConfirm, panelSpacerLabel, changeEmailSubHeadlineLabel, greenButton, confirmationInstructionLabel, sendViaEmailNode);
            }
        }


        // Labels whose text changed are marked for measuring again, and the layout is recomputed
        // at root's current size.
        panelSpacerLabel.dirty();
        changeEmailSubHeadlineLabel.dirty();
        currentEmailLabel.dirty();
        refreshLayout();
    }

    /**
     * Clears the hard-force flag for later launches. When opened with the forced-confirm request
     * code it sets the result and calls finish, but finish does not return, so the labels below
     * are still updated.
     */
    private void onAccVerified(Account account, int calledFromForcedConfirm, LayoutTextLabel panelSpacerLabel, LayoutTextLabel changeEmailSubHeadlineLabel, GreenButton greenButton, LayoutTextLabel confirmationInstructionLabel, LayoutNode sendViaEmailNode) {
        PreferenceStore.getDefaultPreferences().edit().putBoolean(HARD_FORCE_CONFIRM_EMAIL, false).apply();
        if (calledFromForcedConfirm == FORCE_CONFIRM_EMAIL_REQUEST_CODE) {
            Intent i = new Intent();
            setResult(FORCE_CONFIRM_EMAIL_RESULT_CODE, i);
            finish();
        }
        // The forced-confirm variant adds a request to start the app again; both variants name the
        // account's current email.
        panelSpacerLabel.setText(calledFromForcedConfirm == FORCE_CONFIRM_EMAIL_REQUEST_CODE ? "Die E-Mail-Adresse " + account.email + " ist erfolgreich verifiziert. Bitte starten Sie die App erneut." : "Die E-Mail-Adresse " + account.email + " ist erfolgreich verifiziert.");
        changeEmailSubHeadlineLabel.setText(Res.formatString("email_addr_verified_text", new String[]{displayedEmail}));
        // A verified account offers changing the verified email and has no use for the
        // confirmation instructions, so those are hidden.
        greenButton.setCaption(Res.getString("change_verified_email"));
        confirmationInstructionLabel.setDisplay(YogaDisplay.NONE);
        sendViaEmailNode.setDisplay(YogaDisplay.NONE);
    }

    @Override
    protected void onLayoutChange(final int width, final int height) {
        super.onLayoutChange(width, height);
        // Computes the flexbox layout for the new size and applies it to the Android views.
        root.calculateLayout(width, height);
        root.apply();

    }

    @Override
    protected void onFirstLayoutPass(final int width, final int height) {
        super.onFirstLayoutPass(width, height);
        // Does the same layout pass as onLayoutChange the first time the size is known.
        root.calculateLayout(width, height);
        root.apply();
    }

    /**
     * Reuses onLayoutChange with root's current measured size after bindAccount changes content.
     */
    private void refreshLayout() {
        onLayoutChange(root.view.getWidth(), root.view.getHeight());
    }


    @Override
    protected void onDestroy() {
        // Disposing the composite ends the account binding, so no rebinds reach this screen after
        // it is destroyed.
        super.onDestroy();

        Log.d(TAG, "disposing...");
        disposable.dispose();
    }
}
