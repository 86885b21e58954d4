/*
 * Lets the user scan a certificate QR code, stores the scanned text encrypted in a patient's or
 * the account's properties, and shows the stored code again as a QR image with a table of fields
 * decoded from it. onCreate builds the Yoga layout tree and subscribes to the account stream. Each
 * ready account is mapped to a Response holding the chosen patient, whose properties are decrypted
 * with the keystore key so that corona_code can be read and rendered. The scan button checks
 * camera permission, opens QRScanController, and onActivityResult runs a similar pipeline that
 * writes the code back through AccountSource. Both pipelines read the shared patientId field and
 * drive scanQRBtn, and their subscriptions go into the inherited disposables collection.
 */
package com.elbetec.praxis_app.corona.controller;

import com.upokecenter.cbor.CBORObject;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ScrollView;

import app.core.Res;
import app.core.Response;
import app.core.Response.Status;
import app.core.ServiceLocator;
import app.crypto.AesCrypto;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.activities.QRScanController;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.ui.DialogHelper;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.Base45;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.Zlib;
import com.elbetec.praxis_app.utils.qrcode.Writer;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import java.nio.charset.StandardCharsets;

import com.google.zxing.common.BitMatrix;
import COSE.Message;
import COSE.Sign1Message;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import json.FormValues;

/**
 * Screen controller built on ToolbarActivity, whose root node, toolbar and disposables it uses.
 * All layout is done with Yoga nodes, recalculated in onFirstLayoutPass and onLayoutChange.
 */
public class VaccertUserController extends ToolbarActivity {

    protected static final String TAG = "crn:";
    /**
     * Request code passed to requestPermissionsOld; onRequestPermissionsResult only reacts to
     * results carrying this value.
     */
    private static final int REQUEST_GRANT_QRCODESCAN_PERMISSIONS = 1245;

    private ProgressDialog progressDialog;

    /**
     * Starts empty and is replaced in onCreate by the intent's patientId extra. An empty value
     * makes both pipelines pick an account-level patient instead of looking one up by ID.
     */
    private String patientId = "";
    private GreenButton scanQRBtn;

    /**
     * creates a qr-code bitmap for the given code
     */
    private Bitmap keyAsQRCode(String code) {
        // Each BitMatrix module becomes exactly one pixel, so the bitmap is as small as the
        // matrix. The caller enlarges it afterwards. Any exception during encoding or drawing
        // makes this method return null.
        Writer qrEncoder = new Writer();
        try {
            BitMatrix imageData = qrEncoder.encode(code.getBytes(StandardCharsets.UTF_8));
            int imageWidth = imageData.getWidth();
            int imageHeight = imageData.getHeight();
            Log.d(TAG, "got image: " + imageWidth + "x" + imageHeight);
            // RGB_565 is enough because only opaque black (0xff000000) and opaque white
            // (0xffffffff) pixels are written.
            Bitmap qrCodeImage = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.RGB_565);
            for (int x = 0; x < imageWidth; x++) {
                for (int y = 0; y < imageHeight; y++) {
                    qrCodeImage.setPixel(x, y, imageData.get(x, y) ? 0xff000000 : 0xffffffff);
                }
            }
            return qrCodeImage;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds one two-line table entry: a bold caption looked up as a resource key, with the raw
     * value below it. The 8dp bottom padding separates consecutive entries in tableNode.
     */
    private LayoutNode makeTableLine(String caption, String value) {
        LayoutNode tableLine = new LayoutNode(this);
        tableLine.setPadding(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(8));
        LayoutTextLabel captionLabel = new LayoutTextLabel(this);
        captionLabel.applyStyles("label.black.bold");
        captionLabel.setText(Res.getString(caption));
        tableLine.appendChild(captionLabel);
        LayoutTextLabel valueLabel = new LayoutTextLabel(this);
        valueLabel.applyStyles("label.black");
        valueLabel.setText(value);
        tableLine.appendChild(valueLabel);
        return tableLine;
    }

    private void refreshLayout() {
        // Reuses onLayoutChange with the root view's current size, so the whole Yoga tree is
        // recalculated and applied after content changes that did not resize the view.
        onLayoutChange(root.view.getWidth(), root.view.getHeight());
    }

    /**
     * start the qr-code scanner (external activity)
     */
    private void startQRScan() {
        Intent qrCodeScannerIntent = new Intent(this, QRScanController.class);
        // Request code 100 is not checked in onActivityResult; any result whose resultCode is 1
        // and carries a qr_code_result extra is treated as a scan.
        startActivityForResult(qrCodeScannerIntent, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode 1 with a non-null intent and a non-null qr_code_result string starts the
        // save pipeline. Every other result leaves the screen unchanged.
        if (resultCode == 1
                && data != null) {
            final String code = data.getStringExtra("qr_code_result");
            if (code != null) {
                // read actual account from service
                scanQRBtn.setBusy(true);
                Disposable subscription = ServiceLocator.getInstance().getService(AccountSource.class).getLastReadyAccount().observeOn(Schedulers.io())
                        // map patient and owner account of patient
                        .map(acc -> {
                            final Response response = new Response("", Status.WAIT);
                            response.set("acc", acc);
                            if (patientId.equals("")) {
                                if (Res.getString("userPossibleRoles").isEmpty()) {
                                    Patient patient = acc.getDefaultPatient();
                                    response.set("pat", patient);
                                } else {
                                    final Patient fakePatientObject = new Patient();
                                    fakePatientObject.firstName = acc.firstName;
                                    fakePatientObject.lastName = acc.lastName;
                                    fakePatientObject.properties = acc.properties;
                                    fakePatientObject.ID = "I";
                                    response.set("pat", fakePatientObject);
                                }
                            } else {
                                Patient patient = acc.getPatientById(patientId);
                                if (patient != null) {
                                    response.set("pat", patient);
                                } else {
                                    Patient defaultAccountPatient = acc.getDefaultPatient();
                                    response.set("pat", defaultAccountPatient);
                                }
                            }
                            return response;
                        })
                        // get the current symmetric key
                        .withLatestFrom(ServiceLocator.getInstance().getService(KeystoreService.class).getSubject(),
                                (acc, securityState) -> {
                                        if (securityState.canBeUsed()) {
                                            byte[] symKey = ServiceLocator.getInstance().getService(KeystoreService.class).secureKey;
                                            acc.set("key", symKey);
                                            Patient pat = acc.find("pat");
                                            // A null decryption result is treated as empty
                                            // properties ("{}"), so a patient with no readable
                                            // properties still gets a new JSON object holding only
                                            // corona_code. Any other existing keys are kept and
                                            // corona_code is overwritten.
                                            AesCrypto.PlainText data1 = AesCrypto.decryptBase64(pat.properties, symKey);
                                            String propStr = (data1 != null) ? data1.toText() : "{}";
                                            FormValues values = FormValues.parse(propStr);
                                            values.put("corona_code", code);
                                            // The whole property set is re-encrypted with the same
                                            // key and replaces pat.properties as Base64. If
                                            // encryption returns null, the properties stay
                                            // untouched and the error key names the resource text
                                            // shown to the user.
                                            AesCrypto.CipherPayload payload = AesCrypto.encryptString(values.toString(), symKey);
                                            if (payload != null) {
                                                pat.properties = payload.toBase64String();
                                                acc.set("pat", pat);
                                            } else {
                                                acc.status = Status.ERROR;
                                                acc.key = "corona_cannot_encrypt";
                                            }
                                        } else {
                                            // An unusable keystore state turns the Response into
                                            // an error whose key is later shown through
                                            // Res.getString in the error dialog.
                                            acc.status = Status.ERROR;
                                            acc.key = "corona_cannot_get_symmetric_key";
                                        }
                                        return acc;
                                    })
                        // update the account in account-service
                        .flatMap(accountResponse -> {
                                        // Error responses skip the update and pass straight to the
                                        // subscriber, which shows the message stored in key.
                                        if (!(accountResponse.status == Status.ERROR)) {
                                            final Patient patient = accountResponse.find("pat");
                                            final Account account = accountResponse.find("acc");
                                            //if Role myself or no other patient set -> update account
                                            if (account.role.equals("myself") || patient.ID.equals("I")) {
                                                if (patient.ID.equals("I")) {
                                                    account.properties = patient.properties;
                                                }
                                                return ServiceLocator.getInstance().getService(AccountSource.class).update(account, accountResponse);
                                            } else {
                                                return ServiceLocator.getInstance().getService(AccountSource.class).updatePatient(patient, accountResponse);
                                            }
                                        }
                                        return Observable.just(accountResponse);
                                    }).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(accountResult -> {
                            scanQRBtn.setBusy(false);
                            // The dialog text comes from the Response key, so whichever of the two
                            // error keys set above, or any error status returned by the update
                            // call, decides the message.
                            if (accountResult.status == Status.ERROR) {
                                new DialogHelper(VaccertUserController.this,
                                        Res.getString("error"),
                                        Res.getString(accountResult.key),
                                        Res.getString("ok"), null);
                            } else {
                                // notify the user about the result
                                new DialogHelper(VaccertUserController.this,
                                        "",
                                        Res.getString("corona_save_success"),
                                        Res.getString("ok"), null);
                            }
                        });
                // Kept in the inherited disposables collection together with the profile
                // subscription.
                disposables.add(subscription);
        }
    }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbar.setTitle(Res.getString("corona_service_name"));

        // Overwrites the empty default with the caller's patientId extra, which both pipelines
        // compare against "".
        patientId = getIntent().getStringExtra("patientId");

        // focusable background node that takes the initial focus
        LayoutNode hidden = new LayoutNode(this);
        root.appendChild(hidden);
        hidden.view.setFocusable(true);
        hidden.view.setFocusableInTouchMode(true);
        hidden.view.requestFocus();
        // setup scroll
        ScrollView scroll = new ScrollView(this);
        // The ScrollView is wrapped as a flex-1 column so it fills the space left under the
        // toolbar, and its content scrolls when taller.
        LayoutNode scrollNode = new LayoutNode(scroll);
        root.appendChild(scrollNode);
        scrollNode.setFlex(1);
        scrollNode.setFlexDirection(YogaFlexDirection.COLUMN);
        scrollNode.setAlignItems(YogaAlign.STRETCH);
        scrollNode.setOverflow(YogaOverflow.SCROLL);

        // setup content panel
        LayoutNode content = new LayoutNode(this);
        scrollNode.appendChild(content);
        content.setAlignItems(YogaAlign.STRETCH);
        content.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(25));

        LayoutTextLabel qrInfoText = new LayoutTextLabel(this);
        content.appendChild(qrInfoText);
        qrInfoText.setText(Res.getString("security_key").toUpperCase());
        qrInfoText.applyStyles("label.colored");
        qrInfoText.setMargin(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        qrInfoText.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(10));

            // setup qr-code panel
            LayoutNode keyPanel = new LayoutNode(this);
            content.appendChild(keyPanel);
            keyPanel.view.setBackgroundColor(Color.WHITE);
            keyPanel.setAlignItems(YogaAlign.CENTER);
            keyPanel.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
            keyPanel.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(30));

                // setup qr-code image
                ImageView keyImage = new ImageView(this);
                keyImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                LayoutNode keyImageNode = new LayoutNode(keyImage);
                keyPanel.appendChild(keyImageNode);
                // Shared edge length for the image node and the table width. The render step also
                // uses it as the target size when enlarging the QR bitmap.
                final int maxSize = DensityUtils.dpToPxInt(280);
                keyImageNode.setWidth(maxSize);
                keyImageNode.setHeight(maxSize);
                // Hidden until a stored code is found. The renderer switches it to FLEX when a
                // code is present and back to NONE when it is not.
                keyImageNode.setDisplay(YogaDisplay.NONE);

                // Container that is cleared and refilled with makeTableLine entries, or with a
                // single error label, on every rendered account.
                LayoutNode tableNode = new LayoutNode();
                keyPanel.appendChild(tableNode);
                tableNode.setWidth(maxSize);
                tableNode.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(10));

                // setup status text
                LayoutTextLabel statusText = new LayoutTextLabel(this);
                keyPanel.appendChild(statusText);
                statusText.applyStyles("label.black.centered");
                statusText.setWidthPercent(100);
                statusText.setMaxWidth(DensityUtils.dpToPxInt(600));
                statusText.setAlignSelf(YogaAlign.CENTER);
                statusText.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(10));

            // setup button bar
            LayoutNode buttonBar = new LayoutNode(this);
            content.appendChild(buttonBar);
            buttonBar.setAlignSelf(YogaAlign.CENTER);
            buttonBar.setWidthPercent(100);
            buttonBar.setMaxWidth(DensityUtils.dpToPxInt(392));
            buttonBar.setPadding(YogaEdge.TOP, DensityUtils.dpToPxInt(20));
            buttonBar.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));

                scanQRBtn = new GreenButton(this);
                LayoutNode scanQRBtnNode = new LayoutNode(scanQRBtn);
                buttonBar.appendChild(scanQRBtnNode);
                scanQRBtnNode.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(13));
            scanQRBtn.setCaption(Res.getString("corona_scan_new_key"), false);
            // Without the camera permissions the click only asks for them and returns. The scanner
            // is then opened from onRequestPermissionsResult once every requested permission is
            // granted.
            scanQRBtn.setOnClickListener(v -> {

                // if permission for camera access are not granted, ask for
                if (!MyApplication.instance.isPermitted(TeleMedOVSService.QRCODE_PERMISSIONS)) {
                    requestPermissionsOld(TeleMedOVSService.QRCODE_PERMISSIONS, REQUEST_GRANT_QRCODESCAN_PERMISSIONS);
                    return;
                }
                startQRScan();
            });

        // Rendering pipeline. It runs again for every ready account emitted by the AccountSource
        // subject, so the screen reflects the latest stored code each time.
        Disposable profileDisp = ServiceLocator.getInstance().getService(AccountSource.class).getSubject()
                // filter accounts which are not ready
                .filter(acc -> acc.isReady)
                // switch to the io-scheduler
                .observeOn(Schedulers.io())
                // get the account profile
                .map(acc -> {
                    Log.d(TAG, "crn: account in user controller");
                    final Response response = new Response("", Status.WAIT);
                    response.set("acc", acc);
                    if (patientId.equals("")) {
                        if (Res.getString("userPossibleRoles").isEmpty()) {
                            Patient patient = acc.getDefaultPatient();
                            response.set("pat", patient);
                        } else {
                            final Patient fakePatientObject = new Patient();
                            fakePatientObject.firstName = acc.firstName;
                            fakePatientObject.lastName = acc.lastName;
                            fakePatientObject.properties = acc.properties;
                            response.set("pat", fakePatientObject);
                        }
                    } else {
                        Patient patient = acc.getPatientById(patientId);
                        if (patient != null) {
                            response.set("pat", patient);
                        } else {
                            Patient defaultAccountPatient = acc.getDefaultPatient();
                            response.set("pat", defaultAccountPatient);
                        }
                    }
                    return response;
                })
                // get the current symmetric key
                .withLatestFrom(ServiceLocator.getInstance().getService(KeystoreService.class).getSubject(),
                        (acc, securityState) -> {
                            // Decrypts the chosen patient's properties and copies corona_code into
                            // the Response under "code". Null decryption falls back to "{}". Only
                            // a non-null string is stored, so the renderer treats a missing value
                            // as "no code".
                            if (securityState.canBeUsed()) {
                                byte[] symKey = ServiceLocator.getInstance().getService(KeystoreService.class).secureKey;
                                acc.set("key", symKey);
                                Patient pat = acc.find("pat");
                                AesCrypto.PlainText data1 = AesCrypto.decryptBase64(pat.properties, symKey);
                                String propStr = (data1 != null) ? data1.toText() : "{}";
                                FormValues values = FormValues.parse(propStr);
                                String qrCode = values.getObject("corona_code").asString();
                                if (qrCode != null) {
                                    acc.set("code", qrCode);
                                }

                            } else {
                                acc.status = Status.ERROR;
                                acc.key = "corona_cannot_get_symmetric_key";
                            }
                            return acc;
                        }

                ).observeOn(AndroidSchedulers.mainThread())
                .flatMap(accountResponse -> {
                    if (accountResponse.status == Status.ERROR) {
                        return new DialogHelper(VaccertUserController.this,
                                Res.getString("error"),
                                Res.getString(accountResponse.key),
                                Res.getString("ok"), null)
                                .getOnlyPositiveObservable()
                                .map(type -> {
                                    finish();
                                    return accountResponse;
                                });
                    } else {
                        return Observable.just(accountResponse);
                    }
                })
                // render result
                .subscribe(result -> {
                    if (!(result.status == Status.ERROR)) {
                        final Patient patient = result.find("pat");
                        final Account account = result.find("acc");
                        // statusText receives the patient's name, or the account's name for the
                        // "myself" role. It is then set again in both branches below.
                        statusText.setText(patient.getFullName());
                        if (account.role.equals("myself")) {
                            statusText.setText(account.getFullName());
                        }
                        // Clearing first means rows from a previously rendered account never
                        // remain next to the new ones.
                        tableNode.removeChildren();
                        String code = result.find("code");

                        if (code != null) {
                            Bitmap img = keyAsQRCode(code);
                            // The scale is derived from the bitmap height and applied to both
                            // sides. For example, if maxSize is 840 px and the matrix is 33 px
                            // high, ceil(840 / 33) = 26 gives an 858x858 bitmap. Rounding up keeps
                            // it at least maxSize, and CENTER_INSIDE fits it back into the node.
                            // Filtering is off, so module edges stay sharp.
                            float scaleFactor = img.getHeight();
                            int iScaleFactor = (int) Math.ceil(maxSize / scaleFactor);
                            Log.d(TAG, "scale factor: " + maxSize + " / " + scaleFactor + " = " + iScaleFactor);
                            Bitmap scaledImg = Bitmap.createScaledBitmap(img, img.getWidth() * iScaleFactor, img.getHeight() * iScaleFactor, false);
                            ((ImageView) (keyImageNode.view)).setImageBitmap(scaledImg);
                            keyImage.setImageBitmap(scaledImg);
                            keyImageNode.setDisplay(YogaDisplay.FLEX);
                            statusText.setText(Res.getString("corona_got_code_text"));
                            scanQRBtn.setCaption(Res.getString("corona_rescan_key"));

                            // The stored text is decoded in fixed layers: the leading "HC1:"
                            // prefix is stripped, the remainder is Base45-decoded, zlib-inflated,
                            // parsed as a COSE Sign1 message, and that message's content is parsed
                            // as CBOR. Any failure in any layer, or a missing or mistyped field
                            // below, lands in the catch block.
                            try {
                                // remove HC1: magic
                                final String magic = "HC1:";
                                final Base45.Decoder decoder = Base45.getDecoder();
                                // The "^" anchor restricts the removal to a prefix at the very
                                // start, so "HC1:" appearing later in the text is kept.
                                byte[] ret = decoder.decode(code.replaceFirst("^" + magic, ""));

                                Zlib zlib = new Zlib();
                                byte[] dec = zlib.decompress(ret);

                                final Sign1Message coseMessage = (Sign1Message) Message.DecodeFromBytes(dec);
                                final byte[] payload = coseMessage.GetContent();

                                CBORObject decodedCBOR = CBORObject.DecodeFromBytes(payload);
                                // Integer key 1 of the top-level CBOR map is read as the issuer
                                // string. The person, date and entry fields all come from entry 1
                                // of the map stored under key -260.
                                String vaccertIssuer = decodedCBOR.get(1).AsString();
                                CBORObject vc = decodedCBOR.get(-260).get(1);
                                CBORObject name = vc.get("nam");
                                // The nam entry's fn and gn strings are joined as "fn, gn".
                                String vaccertPerson = name.get("fn").AsString() + ", " + name.get("gn").AsString();
                                String vaccertDOB = decodedCBOR.get(-260).get(1).get("dob").AsString();

                                // Only the first element of the v array is shown, even if the
                                // array holds more entries.
                                CBORObject vaccert = decodedCBOR.get(-260).get(1).get("v").get(0);
                                // dn and sd are read as doubles and truncated to int, so dn 2 and
                                // sd 3 give "2/3".
                                String vaccertNumber = (int) vaccert.get("dn").AsDouble() + "/" + (int) vaccert.get("sd").AsDouble();
                                String vaccertCI = vaccert.get("ci").AsString();
                                // String.replace removes every occurrence of "URN:UVCI:", not only
                                // a leading one.
                                vaccertCI = vaccertCI.replace("URN:UVCI:", "");
                                String vaccertDOI = vaccert.get("dt").AsString();
                                String vaccertVM = vaccert.get("ma").AsString();
                                String vaccertTG = vaccert.get("tg").AsString();
                                String vaccertVP = vaccert.get("vp").AsString();
                                String vaccertMP = vaccert.get("mp").AsString();

                                tableNode.appendChild(makeTableLine("corona_cert_name", vaccertPerson));
                                tableNode.appendChild(makeTableLine("corona_cert_dob", vaccertDOB));

                                // The tg, vp and mp codes are shown as translations by appending
                                // them to fixed resource-key prefixes. The ma value is used as a
                                // resource key directly without a prefix.
                                tableNode.appendChild(makeTableLine("corona_cert_vt", Res.getString("corona_vt_" + vaccertTG)));
                                tableNode.appendChild(makeTableLine("corona_cert_vp", Res.getString("corona_vp_" + vaccertVP)));
                                tableNode.appendChild(makeTableLine("corona_cert_mp", Res.getString("corona_mp_" + vaccertMP)));
                                tableNode.appendChild(makeTableLine("corona_cert_vm", Res.getString(vaccertVM)));
                                tableNode.appendChild(makeTableLine("corona_cert_nr", vaccertNumber));
                                tableNode.appendChild(makeTableLine("corona_cert_doi", vaccertDOI));
                                tableNode.appendChild(makeTableLine("corona_cert_issuer", vaccertIssuer));


                            } catch (Exception e) {
                                // Shown instead of the table when decoding fails. The QR image
                                // itself stays visible because its node was already switched to
                                // FLEX above.
                                LayoutTextLabel infoText = new LayoutTextLabel(this);
                                infoText.applyStyles("label.black.centered");
                                infoText.setText(Res.getString("corona_no_cert_in_qr"));
                                tableNode.appendChild(infoText);
                                Log.e(TAG,"error by parsing corona-pass");
                            }
                        } else {
                            // Without a stored code the image is hidden and the button caption
                            // goes back to the first-scan text.
                            keyImageNode.setDisplay(YogaDisplay.NONE);
                            statusText.setText(Res.getString("corona_no_code_text"));
                            scanQRBtn.setCaption(Res.getString("corona_scan_new_key"));
                        }
                        // The status label's text changed, so it is marked for measuring again
                        // before the refresh below recalculates the tree.
                        statusText.dirty();
                    }
                    // Runs for error results too, so the tree is re-applied on every emission.
                    refreshLayout();
                });
        disposables.add(profileDisp);

        attachLayoutListeners();
        // -1 is MATCH_PARENT for both width and height, so the Yoga root fills the activity
        // window.
        addContentView(root.view, new YogaLayout.LayoutParams(-1, -1));
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // The first layout pass is the first moment the real size is known, so the tree is
        // calculated and applied here as well as on later changes.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        // Every size change recalculates the whole Yoga tree for the new bounds. refreshLayout
        // calls this with the current size to force the same work after content changes.
        super.onLayoutChange(width, height);
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_GRANT_QRCODESCAN_PERMISSIONS) {
            boolean abort = false;
            // A single denied permission cancels the scan without a message. An empty grantResults
            // array leaves abort false, so the scanner is opened in that case.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    abort = true;
                    break;
                }
            }
            if (abort) {
                return;
            }
            // open QR-Scanner now
            startQRScan();
        }
    }
}
