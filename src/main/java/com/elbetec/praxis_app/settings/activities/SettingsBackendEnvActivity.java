/*
 * Lets the user point the app's networking service at a different API base URL. The URL can be
 * chosen from a fixed radio list, read from a scanned QR code or typed by hand. All three paths
 * end in onUrlReceived, which normalises the string to an https URL without a trailing slash,
 * passes it to NetworkingService.setApiBaseUrl and closes the screen. The same class also acts as
 * a settings list item that opens this screen. Only the typed-in field survives recreation: its
 * values are stored as XML in the saved state and written back on restore.
 */
package com.elbetec.praxis_app.settings.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import app.core.Res;
import app.core.ServiceLocator;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.core.activities.QRScanController;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.core.services.NetworkingService;
import com.elbetec.praxis_app.form.Form;
import com.elbetec.praxis_app.form.field.RadioField;
import com.elbetec.praxis_app.form.field.StringField;
import com.elbetec.praxis_app.form.validator.NotemptyValidator;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.XMLHelper;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import app.core.CompositeDisposable;

public class SettingsBackendEnvActivity extends ToolbarActivity implements ServiceListItem {
    static final String TAG = "SettingsBackendEnvActivity";
    /**
     * Request code sent with the QR permission request from the scan button. It is separate from
     * the 100 used for the scanner's result.
     */
    private static final int REQUEST_GRANT_QRCODESCAN_PERMISSIONS = 1245;

    private CompositeDisposable disposable = new CompositeDisposable();
    @Deprecated
    ProgressDialog progressDialog;

    private LayoutNode patientListLo;
    private GreenButton scanQRBtn;
    /**
     * Held as a field, unlike the radio form, because onSaveInstanceState and
     * onRestoreInstanceState read and write its values.
     */
    private Form manualInputFrm = new Form();

    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> infos = new ArrayList<>();
        // Single entry in section_information whose classname names this class.
        ListInfo li = new ListInfo();
        li.icon = "\ue8b8";
        li.name = "change_backend_env";
        li.group = "section_information";
        li.classname = getClass().getName();
        infos.add(li);
        return infos;
    }

    @Override
    public boolean isAllowed() {
        return true;
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo info) {
        // Launches this class as a new activity from the fragment. The instance that answers the
        // list callbacks is therefore not the one that shows the screen.
        fragment.startActivity(new Intent(fragment.getActivity(), SettingsBackendEnvActivity.class));
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo info) {
    }

    private void onUrlReceived(String url) {
        Log.d(TAG, "onUrlReceived: " + url);
        if (url.startsWith("http://")) {
            url = url.substring("http://".length());
        }
        if (!url.startsWith("https://")) {
            url = "https://" + url;
        }
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        // The normalised URL goes straight to the shared networking service, and finish then
        // closes this screen.
        ServiceLocator.getInstance().getService(NetworkingService.class)
                .setApiBaseUrl(url);

        finish();
    }

    /**
     * Request code 100 is what onActivityResult matches to recognise the scanner's reply.
     */
    private void startQRScan() {
        Intent intent = new Intent(this, QRScanController.class);
        startActivityForResult(intent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("ins:", "on result");
        if (requestCode == 100) {
            if (resultCode == 1) {
                if (data != null) {
                    String result = data.getStringExtra("qr_code_result");

                    if (result != null) {
                        Log.d(TAG, "success scanned: " + result);
                        // Marks the scan button busy before onUrlReceived applies the URL and
                        // finishes the activity.
                        scanQRBtn.setBusy(true);
                        onUrlReceived(result);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar.setTitle("Change Env");

        SettingsBackendEnvActivity act = this;

        // A ScrollView wrapped in a layout node takes the remaining height (flex 1) and stretches
        // its children across the width. The stacked sections therefore scroll when they exceed
        // the screen.
        ScrollView sv = new ScrollView(act);
        LayoutNode scrollLayout = new LayoutNode(sv);
        root.appendChild(scrollLayout);
        scrollLayout.setFlex(1F);
        scrollLayout.setFlexDirection(YogaFlexDirection.COLUMN);
        scrollLayout.setAlignItems(YogaAlign.STRETCH);
        scrollLayout.setOverflow(YogaOverflow.SCROLL);

        LayoutNode patientList;
        patientList = new LayoutNode(act);
        scrollLayout.appendChild(patientList);
        patientList.setAlignItems(YogaAlign.STRETCH);
        // The sections are appended to this column in order: radio list with OK button, separator,
        // scan button, separator, hint, then text field with Set button.
        patientList.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(25));

        //region manual select

        Form frm = new Form();
        frm.controlset = "whitefields";
        frm.addField(
                new RadioField("select_url", "", true)
                    .addSource(Arrays.asList(
                            "staging.backend.example",
                            "site-a.backend.example",
                            "site-b.backend.example",
                            "site-c.backend.example",
                            "production.backend.example"
                    ))
                    .setUseValues(true)
                    .setCaption("Please select a base Api-Url, then click OK:")
                    .addValidator(new NotemptyValidator())
        );

        // createYlayouts builds the field views after controlset has been set on the form.
        LayoutNode fl = frm.createYlayouts(act);
        fl.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(1));
        patientList.appendChild(fl);

        LayoutNode okBtnWcnt = new LayoutNode(act);
        patientList.appendChild(okBtnWcnt);
        okBtnWcnt.setAlignSelf(YogaAlign.CENTER);
        okBtnWcnt.setWidthPercent(100);
        // 0xFFFFFFFF is opaque white in ARGB, giving the OK button area a solid white background.
        okBtnWcnt.view.setBackgroundColor(0xFFFFFFFF);
        okBtnWcnt.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(20));
        okBtnWcnt.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(25));
        GreenButton gbok = new GreenButton(act);
        okBtnWcnt.appendChild(new LayoutNode(gbok));
        gbok.setCaption("OK", false);
        // The radio form is validated on each click. A valid selection is applied at once;
        // otherwise an Error dialog appears whose OK button only cancels it.
        gbok.setOnClickListener(v -> {
            frm.validate();
            if (frm.isValid()) {
                String url = frm.getValue("select_url");
                onUrlReceived(url);

            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(act);
                alertDialog.setTitle("Error");
                alertDialog.setMessage("Empty/Invalid input");
                alertDialog.setPositiveButton(Res.getString("ok"),
                        (dialog, which) -> dialog.cancel());
                alertDialog.show();
            }
        });

        LayoutTextLabel orLabel1 = new LayoutTextLabel(act);
        orLabel1.setAlignSelf(YogaAlign.CENTER);
        orLabel1.setText("— OR —");
        orLabel1.applyStyles("label.darkColored");
        orLabel1.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(16));

        patientList.appendChild(orLabel1);

        //endregion

        //region get base url by qr code

        LayoutNode scanBtnWcnt = new LayoutNode(act);
        patientList.appendChild(scanBtnWcnt);
        scanBtnWcnt.setAlignSelf(YogaAlign.CENTER);
        scanBtnWcnt.setWidthPercent(100);
        // The scan and Set button areas are capped at 392 dp wide, while the OK button area has no
        // cap.
        scanBtnWcnt.setMaxWidth(DensityUtils.dpToPxInt(392));
        scanBtnWcnt.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(20));
        scanBtnWcnt.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        scanQRBtn = new GreenButton(act);
        scanBtnWcnt.appendChild(new LayoutNode(scanQRBtn));
        scanQRBtn.setCaption("Scan QR Code", false);
        // Without the QR permissions, the click only requests them and returns. This listener
        // therefore starts the scanner only on a click made while the permissions are already
        // granted.
        scanQRBtn.setOnClickListener(v -> {
            if (!MyApplication.instance.isPermitted(TeleMedOVSService.QRCODE_PERMISSIONS)) {
                requestPermissionsOld(TeleMedOVSService.QRCODE_PERMISSIONS, REQUEST_GRANT_QRCODESCAN_PERMISSIONS);
                return;
            }
            startQRScan();
        });

        LayoutTextLabel orLabel2 = new LayoutTextLabel(act);
        orLabel2.setAlignSelf(YogaAlign.CENTER);
        orLabel2.setText("— OR —");
        orLabel2.applyStyles("label.darkColored");
        orLabel2.setMargin(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(16));

        patientList.appendChild(orLabel2);

        //endregion

        //region manual entering

        LayoutTextLabel hintLabel = new LayoutTextLabel(act);
        hintLabel.setText("You also can enter the URL manually. Please check the URL carefully before clicking on Set:");
        hintLabel.applyStyles("label.colored");
        hintLabel.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(25));
        hintLabel.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(8));
        patientList.appendChild(hintLabel);

        //region input & btn

        manualInputFrm.controlset = "whitefields";
        // Required text field for a typed URL. Its text is checked only for being non-empty before
        // onUrlReceived normalises it.
        manualInputFrm.addField(
                new StringField("env_manual_input", "")
                        .setCaption("")
                        .addValidator(new NotemptyValidator())
        );

        LayoutNode rfl = manualInputFrm.createYlayouts(act);
        rfl.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(1));
        patientList.appendChild(rfl);

        LayoutNode setBtnWcnt = new LayoutNode(act);
        patientList.appendChild(setBtnWcnt);
        setBtnWcnt.setAlignSelf(YogaAlign.CENTER);
        setBtnWcnt.setWidthPercent(100);
        setBtnWcnt.setMaxWidth(DensityUtils.dpToPxInt(392));
        setBtnWcnt.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(10));
        setBtnWcnt.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        GreenButton setBtn = new GreenButton(act);
        setBtnWcnt.appendChild(new LayoutNode(setBtn));
        setBtn.setCaption("Set", false);
        // Follows the same validate-then-apply flow as the OK button but reads env_manual_input.
        // Invalid input shows a dialog titled from the error resource.
        setBtn.setOnClickListener(v -> {
            if (manualInputFrm != null) {
                manualInputFrm.validate();
                if (manualInputFrm.isValid()) {
                    String url = manualInputFrm.getValue("env_manual_input");
                    onUrlReceived(url);

                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(act);
                    alertDialog.setTitle(Res.getString("error"));
                    alertDialog.setMessage("Ungültig");
                    alertDialog.setPositiveButton(Res.getString("ok"),
                            (dialog, which) -> dialog.cancel());
                    alertDialog.show();
                }
            }
        });
        //endregion

        //endregion

        attachLayoutListeners();

        this.addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Recomputes the Yoga layout of the root node for the reported size and applies the resulting
     * frames to the views. onLayoutChange repeats this on every size change.
     */
    @Override
    protected void onFirstLayoutPass(int width, int height){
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        //restore manual input values from saveState
        String xml = savedInstanceState.getString("frm");
        if (xml != null) {
            Map<String, String> stuff = XMLHelper.XMLtoMap(xml);
            manualInputFrm.setValues(stuff);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the form values into a HashMap so they can be serialised to XML under the frm
        // key, which onRestoreInstanceState reads back. The radio selection is not stored.
        Map<String, String> stuff = new HashMap<>(manualInputFrm.getValues());

        Log.d(TAG, "to store: " + stuff);

        //put manual input values to saveState
        outState.putString("frm", XMLHelper.mapToXML(stuff));

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The composite held by this class is disposed each time the activity stops.
        disposable.dispose();
    }
}
