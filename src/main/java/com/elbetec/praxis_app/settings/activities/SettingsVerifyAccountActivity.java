/*
 * Lets the user verify their account, either by scanning a QR code or by typing a code, and lists
 * the verification state of the account holder and each named patient. onCreate builds a Yoga
 * layout tree under root and fills patientListLo from the last ready account. Both the scan result
 * in onActivityResult and the verify button feed validateCode. validateCode sends the code,
 * reloads the account on a 2xx reply, and rebuilds the list from the account subject's latest
 * value. Form values survive recreation as XML in the saved-state Bundle. As a ServiceListItem,
 * the class also supplies one settings entry and routes list clicks by entry name to token
 * actions, test backend requests, or this screen.
 */
package com.elbetec.praxis_app.settings.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.activities.ReloginActivity;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.AuthToken;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.QRScanController;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.services.AuthTokenService;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.register.RegisterDispatcher;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.XMLHelper;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import io.reactivex.rxjava3.disposables.Disposable;
import app.core.CompositeDisposable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class SettingsVerifyAccountActivity extends ToolbarActivity implements ServiceListItem {

    /**
     * Log tag used by most log calls here; onActivityResult and the account subscription in
     * onCreate use their own tags.
     */
    static final String TAG = "acc_verify:";

    /**
     * Shared between validateCode and its subscriber callbacks: assigned when a request starts and
     * cancelled on both the result path and the error path.
     */
    @Deprecated
    ProgressDialog progressDialog;

    /**
     * Request code passed with the QR permission request when the scan button finds the
     * permissions missing.
     */
    private static final int REQUEST_GRANT_QRCODESCAN_PERMISSIONS = 1245;
    /**
     * Disposed in onStop.
     */
    private CompositeDisposable disposable = new CompositeDisposable();

    /**
     * Holds the single verification_code_input field; its values are written in
     * onSaveInstanceState and read back in onRestoreInstanceState.
     */
    private Form frm = new Form();
    /**
     * Container for the status rows: filled once in onCreate, then cleared and refilled after each
     * successful verification.
     */
    private LayoutNode patientListLo;
    /**
     * Kept as a field so onActivityResult can mark the button busy once a scanned code arrives.
     */
    private GreenButton scanQRBtn;

    /**
     * Set in onCreate from whether AccountInfo reports a logged-in user.
     */
    boolean inUpdateMode = false;

    /**
     * Builds one status row with the name at the left and an icon label at the right; the verified
     * flag picks the icon text, style and the toast shown on tap. The parameter is a primitive, so
     * callers passing a Boolean such as acc.praxisVerified must exclude null first, as both call
     * sites do.
     */
    private LayoutNode createPatientCell(String first_last_name, boolean verified) {
        LayoutNode cell = new LayoutNode(this);
        cell.view.setBackgroundColor(Color.WHITE);
        cell.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(25));
        cell.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(8));
        cell.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(4));
        cell.setFlexDirection(YogaFlexDirection.ROW);


        // With exactly two children, SPACE_BETWEEN puts the name at the start edge and the icon at
        // the end edge of the row.
        cell.setJustifyContent(YogaJustify.SPACE_BETWEEN);

        LayoutTextLabel patientName = new LayoutTextLabel(this);
        patientName.setText(first_last_name);
        patientName.applyStyles("label.black");
        cell.appendChild(patientName);


        LayoutTextLabel checkmark = new LayoutTextLabel(this);
        // Base icon style applied before the branch; the unverified branch layers the gray style
        // on top of it.
        checkmark.applyStyles("label.icon.colored");
        if (verified) {
            Log.d(TAG, first_last_name + ": " + "is verified");
            checkmark.setText("\ue5ca");
            checkmark.applyStyles("label.icon.colored");
            checkmark.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(SettingsVerifyAccountActivity.this, Res.getString("already_verified"), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            checkmark.setText("\ue002");
            checkmark.applyStyles("label.icon.lightlightGray");
            checkmark.view.setOnClickListener(v -> {
                Toast.makeText(SettingsVerifyAccountActivity.this, Res.getString("not_verified"), Toast.LENGTH_SHORT).show();
            });
        }
        cell.appendChild(checkmark);
        return cell;

    }

    /**
     * Request code 100 is the value onActivityResult matches to recognise a scan result.
     */
    private void startQRScan() {
        Intent intent = new Intent(this, QRScanController.class);
        startActivityForResult(intent, 100);

    }

    /**
     * Supplies one entry whose name is the same resource key used for the toolbar title in
     * onCreate; classname records this class for the entry.
     */
    @Override
    public List<ListInfo> getListInfos() {

        List<ListInfo> list = new ArrayList<>();


        ListInfo li = new ListInfo();

        li.icon = "\uEF3D";
        li.name = "activity_verify_account_label";
        li.group = "Account";
        li.classname = this.getClass().getName();

        list.add(li);

        return list;
    }

    @Override
    public boolean isAllowed() {
        // The entry is offered without any condition.
        return true;
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        // The key "frm" matches the one written in onSaveInstanceState; when nothing was stored,
        // getString returns null and the fields keep their defaults.
        String strFrm = savedInstanceState.getString("frm");
        if (strFrm != null) {
            Map<String, String> m = XMLHelper.XMLtoMap(strFrm);
            frm.setValues(m);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Copies the form values into a HashMap before serializing them to XML under "frm".
        Map<String, String> to_store = new HashMap(frm.getValues());
        Log.d(TAG, "to store: " + to_store);


        outState.putString("frm", XMLHelper.mapToXML(to_store));

        super.onSaveInstanceState(outState);
    }


    /**
     * Shows a progress dialog and sends the code on the io scheduler. The reply's HTTP code is
     * mapped to SUCCESS or ERROR, and the item is delayed one second. On the main thread it is
     * then combined with the account subject's latest value. Success rebuilds the rows and emits
     * true; anything else emits false. The subscriber cancels the progress dialog and shows a
     * result dialog.
     */
    private void validateCode(String scannedCode) {
        /// check if it is a correct code and set account to verified

        progressDialog = ProgressDialogHelper.show(SettingsVerifyAccountActivity.this, Res.getString("verify_account_send_progress"));


        Disposable d1 = ServiceLocator.getInstance().getService(AccountSource.class).sendVerificationCode(scannedCode)
                .subscribeOn(Schedulers.io())
                .map(response -> {

                    //All of the http status codes for successfull responses are in the range of 200 to 299
                    int code = (Integer) response.find("code");
                    // Only 200 through 299 count as success: 204 gives SUCCESS, while 302 or 401
                    // gives ERROR. If "code" is missing, unboxing the null throws inside map, and
                    // the error callback below shows the error dialog.
                    if (code >= 200 && code <= 299) {
                        // Runs on the io thread before the status is set, so the reload is started
                        // before the delayed item reaches withLatestFrom.
                        ServiceLocator.getInstance().getService(AccountSource.class).reload();
                        response.status = Response.Status.SUCCESS;
                    } else {
                        response.status = Response.Status.ERROR;
                    }
                    return response;

                })
                .delay(1L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .withLatestFrom(ServiceLocator.getInstance().getService(AccountSource.class).getSubject(), (response, value) -> {
                    Response resp = (Response) response;
                    if (resp.status == Response.Status.SUCCESS) {
                        Account acc = (Account) value;
                        // Clears the old rows first so that a second successful verification does
                        // not append duplicates.
                        patientListLo.removeChildren();
                        // The account holder's own row appears only when praxisVerified is set and
                        // app_var is neither exactly "hap" nor contains "kin". For example,
                        // app_var "hap" suppresses the row even when the holder is verified.
                        if (acc.praxisVerified != null &&
                                !Res.getString("app_var").equals("hap") &&
                                !Res.getString("app_var").contains("kin")) {
                            LayoutNode cell = createPatientCell(acc.getFullName(), acc.praxisVerified);
                            patientListLo.appendChild(cell);
                        }
                        for (Patient p : acc.patients) {
                            // Patients whose full name is empty get no row.
                            if (!p.getFullName().isEmpty()) {
                                LayoutNode cell = createPatientCell(p.getFullName(), p.verified);
                                patientListLo.appendChild(cell);
                            }
                        }
                        // Pushes the rebuilt nodes out to their views, since rows were added after
                        // the last layout pass.
                        root.applyToChildren();
                        return true;
                    } else {
                        return false;
                    }
                })
                .subscribe(value -> {
                    // Success offers an OK button that also finishes the activity. On failure the
                    // OK button only closes the dialog, so the user stays on the page and can
                    // retry.
                    boolean success = (boolean) value;
                    progressDialog.cancel();
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsVerifyAccountActivity.this);

                    if (success) {
                        builder.setTitle(Res.getString("verify_account_success_title"));
                        builder.setPositiveButton(Res.getString("ok"), (dialog, which) -> {
                            dialog.cancel();
                            SettingsVerifyAccountActivity.this.finish();

                        });

                    } else {
                        builder.setTitle(Res.getString("error"));

                        builder.setMessage(Res.getString("verify_account_error"));
                        builder.setPositiveButton(Res.getString("ok"), (dialog, which) -> {
                            dialog.cancel();
                        });
                    }
                    builder.show();

                }, throwable -> {
                    // Failures of the request, the mapping or the combining step end here and show
                    // the same error dialog as a non-2xx reply.
                    Log.e(TAG, "verification request failed", throwable);
                    progressDialog.cancel();
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsVerifyAccountActivity.this);
                    builder.setTitle(Res.getString("error"));
                    builder.setMessage(Res.getString("verify_account_error"));
                    builder.setPositiveButton(Res.getString("ok"), (dialog, which) -> {
                        dialog.cancel();
                    });
                    builder.show();
                });


        // Added to the disposables container, not to the disposable field that onStop disposes.
        disposables.add(d1);
    }

    /**
     * Dispatches on the entry name. Four names trigger token or test-request actions; any other
     * name, including the one from getListInfos, opens this activity.
     */
    @Override
    public void onItemClick(Fragment parent, ListInfo li) {
        if (li.name.equals("get_new_token")) {
            // Shows the stored access token text in a long toast; a missing token or token text is
            // only logged.
            AuthToken t = ServiceLocator.getInstance().getService(AuthTokenService.class).getAuthToken();
            if (t != null && t.accessToken != null) {
                Log.d(TAG, "restored access_token");
                Toast.makeText(parent.getContext(), t.accessToken, Toast.LENGTH_LONG).show();
            } else {
                Log.d(TAG, "restored access_token: null");
            }

        } else
        if (li.name.equals("refresh_token")) {
            // refreshTokenSync returns the token string directly, so the caller's thread waits for
            // it. An empty result is treated like null.
            String refreshedAccessToken = ServiceLocator.getInstance().getService(AuthTokenService.class).refreshTokenSync();
            if (refreshedAccessToken != null && !refreshedAccessToken.isEmpty()) {

                Log.d(TAG, "refreshedAccessToken received");
                Toast.makeText(parent.getContext(), refreshedAccessToken, Toast.LENGTH_LONG).show();
            } else {
                Log.d(TAG, "refreshedAccessToken: null or empty");
                Toast.makeText(parent.getContext(), "refreshedAccessToken: null or empty", Toast.LENGTH_LONG).show();
            }
        } else if (li.name.equals("sign_in_for_new_token")) {
            Intent intent = new Intent(parent.getContext(), ReloginActivity.class);
            parent.startActivity(intent);
        } else if (li.name.equals("force_update")) {
            // Starts from a WAIT response and performs a GET on the io scheduler, passing that
            // response into the request. subscribe() has no callbacks, so the outcome is not used
            // here.
            Observable.just(new Response("force_update", Response.Status.WAIT))
                    .observeOn(Schedulers.io())
                    .flatMap((resp) -> {
                        return ServiceLocator.getInstance().getService(NetworkingService.class).performBackendRequestWith401ErrorHandling(
                                "GET",
                                "patient_api/v1/samples/deprecated",
                                "new_access_token",
                                (Response) resp
                        );
                    }).subscribe();

        }else if (li.name.equals("server_maintenance")) {
            // Same pattern as force_update, aimed at the maintenance sample endpoint.
            Observable.just(new Response("server_maintenance", Response.Status.WAIT))
                    .observeOn(Schedulers.io())
                    .flatMap((resp) -> {
                        return ServiceLocator.getInstance().getService(NetworkingService.class).performBackendRequestWith401ErrorHandling(
                                "GET",
                                "patient_api/v1/samples/maintenance",
                                "new_access_token",
                                (Response) resp
                        );
                    }).subscribe();

        } else {
            Intent intent = new Intent(parent.getContext(), SettingsVerifyAccountActivity.class);
            parent.startActivity(intent);
        }
    }

    @Override
    public void onItemLongClick(Fragment parent, ListInfo li) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("ins:", "on result");

         // Only request code 100 from startQRScan, combined with result code 1 and a non-null
         // "qr_code_result" extra, reaches validation; cancelled or empty scans are ignored
         // without feedback.
         if (requestCode == 100) {
            if (resultCode == 1) {
                if(data != null){
                    String scannedCode = data.getStringExtra("qr_code_result");
                    if(scannedCode != null){
                        Log.d(TAG, "success scanned: " + scannedCode);
                        // Marks the scan button busy before the request is sent.
                        scanQRBtn.setBusy(Boolean.TRUE);
                        validateCode(scannedCode);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Login state is sampled once, at creation.
        inUpdateMode = AccountInfo.getInstance().isLoggedIn();

        // make sure some dispatcher was actually called
        RegisterDispatcher g = RegisterDispatcher.getInstance();

        // take(1) limits this to logging the email of the first account the subject emits.
        ServiceLocator.getInstance().getService(AccountSource.class).getSubject().take(1L).subscribe((Object res) -> {
            Account acc = (Account) res;
            Log.d("acc", "got account here: " + acc.email);
        });


        toolbar.setTitle(Res.getString("activity_verify_account_label"));

        // Wrapping the page in a ScrollView node with flex 1 and SCROLL overflow lets the content
        // take root's free height and scroll when it is taller.
        ScrollView sv = new ScrollView(this);
        LayoutNode scrollNode = new LayoutNode(sv);

        this.root.appendChild(scrollNode);

        scrollNode.setFlex(1f);
        scrollNode.setFlexDirection(YogaFlexDirection.COLUMN);
        scrollNode.setAlignItems(YogaAlign.STRETCH);
        scrollNode.setOverflow(YogaOverflow.SCROLL);

        LayoutNode pageContainer = new LayoutNode(this);
        scrollNode.appendChild(pageContainer);

        pageContainer.setAlignItems(YogaAlign.STRETCH);
        pageContainer.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(25));

        LayoutTextLabel welcomeLabel = new LayoutTextLabel(this);
        welcomeLabel.setText(Res.getString("verify_account_intro"));


        welcomeLabel.applyStyles("label.colored");
        welcomeLabel.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(25));

        pageContainer.appendChild(welcomeLabel);


        /// BOX for SCANBUTTON
        LayoutNode scanButtonArea = new LayoutNode(this);
        pageContainer.appendChild(scanButtonArea);
        scanButtonArea.setAlignSelf(YogaAlign.CENTER);
        // Full width capped at 392dp and centered: on a 600dp-wide screen the area is 392dp wide,
        // while on a 360dp screen it fills the width.
        scanButtonArea.setWidthPercent(100);
        scanButtonArea.setMaxWidth(DensityUtils.dpToPxInt(392));
        scanButtonArea.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(20));
        scanButtonArea.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));


        scanQRBtn = new GreenButton(this);
        LayoutNode verifyButtonLO = new LayoutNode(scanQRBtn);
        scanButtonArea.appendChild(verifyButtonLO);
        scanQRBtn.setCaption(Res.getString("corona_scan_new_key"), false);

        // Scans only when the QR permissions are already granted; otherwise it requests them, and
        // this click does not start a scan.
        scanQRBtn.setOnClickListener(v -> {

            boolean grant = MyApplication.instance.isPermitted(TeleMedOVSService.QRCODE_PERMISSIONS);
            if (!grant) {
                super.requestPermissionsOld(TeleMedOVSService.QRCODE_PERMISSIONS, REQUEST_GRANT_QRCODESCAN_PERMISSIONS);
            } else {
                startQRScan();
            }

        });

        LayoutTextLabel chooseLabel = new LayoutTextLabel(this);
        chooseLabel.setAlignSelf(YogaAlign.CENTER);
        chooseLabel.setText("— ODER —");
        chooseLabel.applyStyles("label.darkColored");
        chooseLabel.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(16));

        pageContainer.appendChild(chooseLabel);


        /// VALUE
        frm.controlset = "whitefields";

        // Empty caption; NotemptyValidator makes validate mark an empty field as invalid, which
        // sends the verify button to the error dialog instead of the request.
        frm.addField(new StringField("verification_code_input", "")
                .setCaption("")
                .addValidator(new NotemptyValidator()));
        // Must follow addField and the controlset assignment, because the layout is built from the
        // fields and style set present at this point.
        LayoutNode f2 = frm.createYlayouts(this);
        f2.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(1));
        pageContainer.appendChild(f2);


        /// BOX for Button
        LayoutNode verifyButtonArea = new LayoutNode(this);
        pageContainer.appendChild(verifyButtonArea);
        verifyButtonArea.setAlignSelf(YogaAlign.CENTER);
        verifyButtonArea.setWidthPercent(100);
        verifyButtonArea.setMaxWidth(DensityUtils.dpToPxInt(392));
        verifyButtonArea.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(10));
        verifyButtonArea.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));


        GreenButton verfyButton = new GreenButton(this);
        LayoutNode verifyButtonLO2 = new LayoutNode(verfyButton);
        verifyButtonArea.appendChild(verifyButtonLO2);
        verfyButton.setCaption(Res.getString("verify"), false);

        // validate must run before isValid so the result reflects the current input.
        verfyButton.setOnClickListener(v -> {
            if (frm != null) {
                frm.validate();

                if (frm.isValid()) {
                    String verificationCode = frm.getValue("verification_code_input");
                    validateCode(verificationCode);

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsVerifyAccountActivity.this);
                    builder.setTitle(Res.getString("error"));

                    builder.setMessage("Ungültig");
                    builder.setPositiveButton(Res.getString("ok"), (dialog, which) -> {
                        dialog.cancel();
                    });

                    builder.show();
                }
            }
        });


        LayoutTextLabel label = new LayoutTextLabel(this);
        label.setText(Res.getString("verify_status_title").toUpperCase());
        label.applyStyles("label.darkColored");
        label.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(25));
        label.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(50));
        label.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));
        pageContainer.appendChild(label);

        patientListLo = new LayoutNode(this);
        pageContainer.appendChild(patientListLo);


        // Initial fill of the status rows, using the same holder and empty-name rules as the
        // success path in validateCode.
        Disposable d2 = ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount()
                .subscribe(value -> {

                    Account acc = (Account) value;

                    if (acc.praxisVerified != null &&
                            !Res.getString("app_var").equals("hap") &&
                            !Res.getString("app_var").contains("kin")) {
                        LayoutNode cell = createPatientCell(acc.getFullName(), acc.praxisVerified);
                        patientListLo.appendChild(cell);
                    }

                    Log.d(TAG, "number of patients: " + acc.patients.size());

                    for (Patient p : acc.patients) {
                        if (!p.getFullName().isEmpty()) {
                            LayoutNode cell = createPatientCell(p.getFullName(), p.verified);
                            patientListLo.appendChild(cell);
                        }
                    }
                });

        disposables.add(d2);


        // The root view is added only after the whole tree is built, so the first layout pass sees
        // every node.
        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));


    }

    /**
     * Recomputes the Yoga tree for the new right and bottom bounds, then applies the resulting
     * frames to the views.
     */
    @Override
    protected void onLayoutChange(int right, int bottom) {
        super.onLayoutChange(right, bottom);

        root.calculateLayout(right, bottom);
        root.apply();

    }

    @Override
    protected void onFirstLayoutPass(int right, int bottom) {
        super.onFirstLayoutPass(right, bottom);

        root.calculateLayout(right, bottom);
        root.apply();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Releases what was collected in the disposable field when the activity stops.
        disposable.dispose();

    }

}
