/*
 * Screen where the user views, backs up, imports or replaces the encryption key held by
 * KeystoreService. onCreate builds a Yoga layout of a QR image, key text, status and hint labels
 * and seven buttons, all hidden at first, then subscribes a KeystoreEventListener to the service's
 * event subject on the main thread so that keystore events decide what is shown. showKeystoreState
 * is a static helper that maps one event to node visibility and label text, then relayouts through
 * the activity. Button handlers run RxJava chains on the io scheduler and collect their
 * Disposables in the inherited disposables; scan and manual input both return through request code
 * 100.
 */
package com.elbetec.praxis_app.settings.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.core.Res;
import app.core.Response;
import app.core.ServiceLocator;
import app.crypto.AesCrypto;

import app.storage.PreferenceStore;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.android.YogaLayout;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountSource;
import com.elbetec.praxis_app.account.activities.ReloginActivity;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.core.activities.ToolbarActivity;
import com.elbetec.praxis_app.core.dialogs.ProgressDialogHelper;
import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.telemed.TeleMedOVSService;
import com.elbetec.praxis_app.ui.GreenButton;
import com.elbetec.praxis_app.utils.BitmapProvider;
import com.elbetec.praxis_app.utils.KeystoreService;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.layout.DensityUtils;
import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import network.ApiClient;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SettingsSecurityKeyActivity extends ToolbarActivity implements ServiceListItem {
    /**
     * Log tag prefix shared by every log call in this class, including the static helper.
     */
    protected final static String TAG = "ks:";

    /**
     * Arbitrary request code that ties the QR-scan permission request to its result in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_GRANT_QRCODESCAN_PERMISSIONS = 1245;
    /**
     * Shared by the email, keystore re-check and create-key handlers; each click overwrites it
     * with a new dialog, so only the latest one can be dismissed through this field.
     */
    private ProgressDialog progressDialog;


    /**
     * Static, so the activity is passed in explicitly and used only to finish it or to call its
     * private refreshLayout. Every call first hides all nodes and then reveals the set that
     * belongs to event.state, so the result depends only on the current event and key, never on
     * what an earlier event showed.
     */
    public static void showKeystoreState(SettingsSecurityKeyActivity activity,
                                         LayoutNode scanKey, LayoutNode cannotDecrypt, LayoutNode createNew, LayoutNode oldKey, LayoutNode ok, LayoutNode okOld, LayoutNode save,
                                         LayoutTextLabel statusLabel,
                                         LayoutNode qrCodeImageNode, LayoutTextLabel keyTextView,
                                         KeystoreService keystoreService, int qrCodeImageWidth, LayoutTextLabel supportHint, KeystoreService.Event event) {
        Log.d(TAG,"got keystore event");
        // Hide every node and clear the status text; the state blocks below only switch nodes back
        // on.
        scanKey.setDisplay(YogaDisplay.NONE);
        cannotDecrypt.setDisplay(YogaDisplay.NONE);
        createNew.setDisplay(YogaDisplay.NONE);
        oldKey.setDisplay(YogaDisplay.NONE);
        ok.setDisplay(YogaDisplay.NONE);
        okOld.setDisplay(YogaDisplay.NONE);
        save.setDisplay(YogaDisplay.NONE);
        statusLabel.setDisplay(YogaDisplay.NONE);
        statusLabel.setText("");
        qrCodeImageNode.setDisplay(YogaDisplay.NONE);
        keyTextView.setDisplay(YogaDisplay.NONE);
        // The key is read from the service at event time, not from the event, so it can be null or
        // empty in any state.
        byte[] key = keystoreService.secureKey;
        // The QR image and hex text appear only for OK or OKOLD and only with a non-empty key;
        // every other state leaves them hidden.
        if(key != null && key.length != 0 && (event.state == KeystoreService.State.OK || event.state == KeystoreService.State.OKOLD)) {
            Log.d(TAG,"got key, displaying image");
            Bitmap qrCodeBitmap = keystoreService.keyAsQRCode();
            float height = qrCodeBitmap.getHeight();
            // The float divisor makes this a real division rounded up to a whole factor; for
            // example a target of 600 px and a 29 px bitmap give 600 / 29 = 20.69, ceil 21, so the
            // bitmap grows to 609 px and CENTER_INSIDE fits it back into the 600 px node.
            int scaleFactor = (int) Math.ceil(qrCodeImageWidth/height);
            Log.d(TAG, "scale factor: " + qrCodeImageWidth + " / " + height + " = " + scaleFactor);
            // Filtering is off, so each QR module is enlarged with hard pixel edges instead of
            // being blurred.
            Bitmap quadQRCodeBitmap = Bitmap.createScaledBitmap(qrCodeBitmap, qrCodeBitmap.getWidth() * scaleFactor, qrCodeBitmap.getHeight() * scaleFactor, false);
            ImageView qrCodeImageView = (ImageView) qrCodeImageNode.view;
            qrCodeImageView.setImageBitmap(quadQRCodeBitmap);
            qrCodeImageNode.setDisplay(YogaDisplay.FLEX);
            // The key bytes are shown as hex; dirty() makes Yoga measure the label again for the
            // new text.
            keyTextView.setText(AesCrypto.toHex(key));
            keyTextView.dirty();
            keyTextView.setDisplay(YogaDisplay.FLEX);
        }
        // OK shows the status and all three backup buttons: save as image, save as PDF and send by
        // email.
        if(event.state == KeystoreService.State.OK) {
            statusLabel.setText(Res.getString("ks_kestore_is_ok"));
            statusLabel.setDisplay(YogaDisplay.FLEX);
            ok.setDisplay(YogaDisplay.FLEX);
            okOld.setDisplay(YogaDisplay.FLEX);
            save.setDisplay(YogaDisplay.FLEX);
            if(key == null || key.length == 0) {
                // an OK state without a key is unexpected, so the screen is closed
                Log.d(TAG, "KeystoreService.State.OK but key==null || key.length == 0");
                activity.finish();
            }
        }
        // OKOLD additionally shows the re-check button, which the plain OK state keeps hidden.
        if(event.state == KeystoreService.State.OKOLD) {
            statusLabel.setText(Res.getString("ks_kestore_can_be_old"));
            statusLabel.setDisplay(YogaDisplay.FLEX);
            oldKey.setDisplay(YogaDisplay.FLEX);
            ok.setDisplay(YogaDisplay.FLEX);
            okOld.setDisplay(YogaDisplay.FLEX);
            save.setDisplay(YogaDisplay.FLEX);
            // For an event flagged justCreated, the service is asked to check its status once
            // more.
            if(event.justCreated) {
                keystoreService.checkStatus();
            }
        }
        // SECRETKEYMISSING and SECRETKEYPRESENT are handled identically: offline text, re-check
        // button, and import or create only while no key is held.
        if(event.state == KeystoreService.State.SECRETKEYMISSING) {
            statusLabel.setText(Res.getString("ks_wo_internet"));
            statusLabel.setDisplay(YogaDisplay.FLEX);
            oldKey.setDisplay(YogaDisplay.FLEX);
            if(key == null || key.length == 0) {
                // enable key operations
                scanKey.setDisplay(YogaDisplay.FLEX);
                createNew.setDisplay(YogaDisplay.FLEX);
            }
        }
        // Same handling as SECRETKEYMISSING.
        if(event.state == KeystoreService.State.SECRETKEYPRESENT) {
            statusLabel.setText(Res.getString("ks_wo_internet"));
            statusLabel.setDisplay(YogaDisplay.FLEX);
            oldKey.setDisplay(YogaDisplay.FLEX);
            if(key == null || key.length == 0) {
                // enable key operations
                scanKey.setDisplay(YogaDisplay.FLEX);
                createNew.setDisplay(YogaDisplay.FLEX);
            }
        }
        // Unlike the other failure states, CANNOTDECRYPT offers scan, manual input and create
        // regardless of whether a key is held.
        if(event.state == KeystoreService.State.CANNOTDECRYPT) {
            statusLabel.setText(Res.getString("ks_cannot_decrypt"));
            statusLabel.setDisplay(YogaDisplay.FLEX);
            scanKey.setDisplay(YogaDisplay.FLEX);
            cannotDecrypt.setDisplay(YogaDisplay.FLEX);
            createNew.setDisplay(YogaDisplay.FLEX);
        }
        // Scan and create are offered only when no key is held; with a key, only the re-check
        // button appears.
        if(event.state == KeystoreService.State.CANNOTDECRYPTOLD) {
            statusLabel.setText(Res.getString("ks_cannot_decrypt_old"));
            statusLabel.setDisplay(YogaDisplay.FLEX);
            oldKey.setDisplay(YogaDisplay.FLEX);
            if(key == null || key.length == 0) {
                scanKey.setDisplay(YogaDisplay.FLEX);
                createNew.setDisplay(YogaDisplay.FLEX);
            }
        }
        // CORRUPT offers only key creation; the status label stays hidden and empty from the reset
        // above.
        if (event.state == KeystoreService.State.CORRUPT) {
            createNew.setDisplay(YogaDisplay.FLEX);
        }
        // CORRUPTOLD reuses the CANNOTDECRYPTOLD text and button rules.
        if(event.state == KeystoreService.State.CORRUPTOLD) {
            statusLabel.setText(Res.getString("ks_cannot_decrypt_old"));
            statusLabel.setDisplay(YogaDisplay.FLEX);
            oldKey.setDisplay(YogaDisplay.FLEX);
            if(key == null || key.length == 0) {
                scanKey.setDisplay(YogaDisplay.FLEX);
                createNew.setDisplay(YogaDisplay.FLEX);
            }
        }

        // The state's enum name is appended after "ST-", for example "ST-OKOLD", so a support
        // request can name the exact state.
        supportHint.setText("Bei Support-Anfrage: ST-"+event.state.toString());
        // Visibility changes do not relayout by themselves, so the Yoga tree is recalculated here
        // with the current root size.
        activity.refreshLayout();
    }

    // save PDF with the security key as written text and the QR-Code image
    private void exportPDF() {
        // Get the QR code and secure key before starting the thread
        KeystoreService keystoreService = ServiceLocator.getInstance().getService(KeystoreService.class);
        // The key and bitmap are gathered on the UI thread before the worker starts; without a key
        // the export stops with a toast.
        if (keystoreService == null || keystoreService.secureKey == null) {
            Toast.makeText(this, "Versuchen Sie bitte später nochmal", Toast.LENGTH_LONG).show();
            return;
        }
        
        // Hex form of the key, later printed as text below the QR code.
        String secureKeyHex = AesCrypto.toHex(keystoreService.secureKey);
        Bitmap qrCodeBitmap = keystoreService.keyAsQRCode();
        
        if (qrCodeBitmap == null) {
            Toast.makeText(this, "Versuchen Sie bitte später nochmal", Toast.LENGTH_LONG).show();
            return;
        }
        
        // Progress Dialog anzeigen
        ProgressDialog progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot leave the dialog while the worker thread is still
        // writing; it is dismissed on the UI thread on both success and failure.
        progressDialog.setMessage("PDF exportieren. Bitte warten...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        
        // Start PDF creation in a separate thread
        new Thread(() -> {
            // Timestamp in day_month_year_hour_minute form keeps file names unique per minute and
            // free of characters that are awkward in file names.
            String timestamp = new SimpleDateFormat("dd_MM_yyyy_HH_mm").format(new Date());
            String filename = "Sicherungsschluessel_" + Res.getString("app_var") + "_" + timestamp + ".pdf";
            // The PDF is first written to the app-specific external files directory; that copy is
            // later opened through FileProvider.
            File file = new File(getExternalFilesDir(null), filename);
            
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
            
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // create a new PDF document
                PdfDocument document = new PdfDocument();

                // set page size and margins
                int pageWidth = 595;
                // 595 x 842 points is the A4 page size in PDF units; all coordinates below are in
                // these points.
                int pageHeight = 842;
                int margin = 40;

                // A single-page document; the 1 is the page number.
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create();
                PdfDocument.Page page = document.startPage(pageInfo);

                Canvas canvas = page.getCanvas();

                // set text style and size
                Paint paint = new Paint();
                paint.setTextSize(16);
                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

                int textLineHeight = 20;

                // Baselines at margin plus one and three line heights: app name at y = 60 and the
                // title at y = 100, both in 16 pt bold.
                canvas.drawText(Res.getString("app_name"), margin, margin + textLineHeight, paint);
                canvas.drawText("Sicherungsschlüssel", margin, margin + textLineHeight * 3, paint);

                // write current date into the top right corner
                String currentDate = sdf.format(new Date());
                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                paint.setTextSize(12);
                // leave room for the date text before the right margin
                canvas.drawText(currentDate, pageWidth - margin - 140, margin + textLineHeight, paint);

                // The separator line sits at y = 40 + 4 * 20 = 120 and spans from margin to
                // margin, 40 to 555.
                int y = margin + textLineHeight * 4;
                paint.setStrokeWidth(2);
                canvas.drawLine(margin, y, pageWidth - margin, y, paint);

                if (qrCodeBitmap != null) {
                    Rect imgRect = new Rect(0, 0, qrCodeBitmap.getWidth(), qrCodeBitmap.getHeight());
                    // The constant is used here as PDF points, so the QR code fills a 200 x 200
                    // box from (40, 150) to (240, 350), stretched or shrunk from whatever pixel
                    // size the bitmap has.
                    Rect pdfRect = new Rect(margin, y + 30, margin + QR_CODE_IMAGE_WIDTH, y + 30 + QR_CODE_IMAGE_WIDTH);
                    canvas.drawBitmap(qrCodeBitmap, imgRect, pdfRect, null);
                }

                // TextPaint copies the current paint, which at this point is 12 pt, normal weight,
                // with stroke width 2.
                TextPaint textPaint = new TextPaint(paint);
                // StaticLayout wraps the hex key inside 595 - 2 * 40 = 515 points, so a long key
                // breaks over several lines instead of running off the page.
                StaticLayout staticLayout = new StaticLayout(secureKeyHex, textPaint, pageWidth - 2 * margin, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

                canvas.save();
                // Key text starts at y = 40 + 17 * 20 = 380, below the QR box that ends at 350.
                canvas.translate(margin, margin + textLineHeight * 17);
                staticLayout.draw(canvas);
                canvas.restore();

                String importantText = Res.getString("security_key_important_hint");
                StaticLayout staticLayout2 = new StaticLayout(importantText, textPaint, pageWidth - 2 * margin, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                canvas.save();
                // The hint starts two line heights below the key's top plus the key block's
                // height, so a key that wraps onto more lines pushes the hint down rather than
                // overlapping it.
                canvas.translate(margin, margin + textLineHeight * 19 + staticLayout.getHeight());
                staticLayout2.draw(canvas);
                canvas.restore();

                // finish the page
                document.finishPage(page);

                // write the document content to the output stream
                document.writeTo(fos);
                // The document is closed only after writeTo has written it to the stream that
                // try-with-resources closes afterwards.
                document.close();
                
                // Copies the finished file into the public Downloads collection with the PDF MIME
                // type, still on the worker thread.
                Utils.saveToDownloadsWithMediaStore(file, getContentResolver(), "application/pdf");
                
                // UI-Thread für UI-Updates verwenden
                runOnUiThread(() -> {
                    // Progress Dialog ausblenden
                    progressDialog.dismiss();
                    
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The viewer receives a content URI for the app-directory copy together with a
                    // read grant, not a raw file path.
                    Uri uri = FileProvider.getUriForFile(this, "com.elbetec.praxis_app.kin.fileprovider", file);
                    intent.setDataAndType(uri, "application/pdf");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        // A chooser is used so the user picks the PDF app; with no handler at all
                        // the toast below is shown.
                        Intent chooserIntent = Intent.createChooser(intent, "PDF-Datei öffnen mit...");
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, "Kein PDF-Datei-Programm gefunden", Toast.LENGTH_LONG).show();
                    }
                });
                
            } catch (Exception e) {
                // Any failure while creating, writing or copying ends here; the dialog is closed
                // and the exception message is shown in a toast.
                Log.e(TAG, "Error creating PDF: " + e.getMessage());
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(this, "Fehler beim Erstellen der PDF-Datei: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }


    @Override
    public List<ListInfo> getListInfos() {
        // Supplies one settings-list entry whose classname is this activity, so the list can open
        // this screen.
        final List<ListInfo> items = new ArrayList<>();

        ListInfo termOfUseItem = new ListInfo();
        termOfUseItem.icon = "\ue0da";
        termOfUseItem.name = "security_key";
        termOfUseItem.group = "section_security";
        // Uses the runtime class, so a subclass would register and launch itself.
        termOfUseItem.classname = this.getClass().getName();
        items.add(termOfUseItem);

        return items;
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo listInfo) {
        // Opens a fresh instance of this activity from the hosting fragment's activity.
        fragment.startActivity(new Intent(fragment.getActivity(), this.getClass()));
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo listInfo) {

    }

    @Override
    public boolean isAllowed() {
        // The entry is offered unconditionally.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 100 is shared by the QR scan and manual input screens; result code 1 equals
        // Activity.RESULT_FIRST_USER and is the only result that shows the success dialog.
        if(requestCode == 100 && resultCode == 1 ) {
            // the key import indicates success
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(Res.getString("security_key_import_success"));
            builder.setTitle(Res.getString("security_key_import_success_title"));
            builder.setNegativeButton(R.string.dialog_ok, null);
            builder.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the whole view tree in code: a focus holder, a scrolling content card, a fixed
        // button column, and a subscription to keystore events that reveals the right parts.
        super.onCreate(savedInstanceState);

        toolbar.setTitle(Res.getString("security_key"));
        root.view.setBackgroundColor(Color.WHITE);

        // for focus handling of textview
        LayoutNode containerForFocus = new LayoutNode(this);
        root.appendChild(containerForFocus);
        // An empty focusable node takes the initial focus, so the selectable labels below do not
        // receive it when the screen opens.
        containerForFocus.view.setFocusable(true);
        containerForFocus.view.setFocusableInTouchMode(true);
        containerForFocus.view.requestFocus();

        // main scrollable content container
        ScrollView scrollView = new ScrollView(this);
        // Yoga node wrapped around a ScrollView so the content card can scroll when it is taller
        // than the space left by the buttons.
        LayoutNode content = new LayoutNode(scrollView);
        root.appendChild(content);
        // flex 1 gives the scroll area all the height the button container does not use.
        content.setFlex(1);
        content.setFlexDirection(YogaFlexDirection.COLUMN);
        content.setAlignItems(YogaAlign.STRETCH);
        content.setOverflow(YogaOverflow.SCROLL);

        // scrollable content
        LayoutNode scrollContent = new LayoutNode(this);
        content.appendChild(scrollContent);
        scrollContent.setAlignItems(YogaAlign.STRETCH);
        // 25 dp vertical padding keeps the card clear of the toolbar and the buttons.
        scrollContent.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(25));

        // content top card
        LayoutNode contentCard = new LayoutNode(this);
        scrollContent.appendChild(contentCard);
        contentCard.view.setBackgroundColor(Color.WHITE);
        contentCard.setAlignItems(YogaAlign.CENTER);
        contentCard.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));
        contentCard.setPadding(YogaEdge.VERTICAL, DensityUtils.dpToPxInt(30));

        // imageview for qrcode
        ImageView qrCodeImageView = new ImageView(this);
        // CENTER_INSIDE scales the enlarged QR bitmap down to fit the square node while keeping
        // its aspect ratio.
        qrCodeImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LayoutNode qrCodeImageNode = new LayoutNode(qrCodeImageView);
        contentCard.appendChild(qrCodeImageNode);
        // The same 200 constant is taken as dp here, giving a square node; its pixel width is also
        // passed on for the QR scale factor.
        int qrCodeImageWidth = DensityUtils.dpToPxInt(QR_CODE_IMAGE_WIDTH);
        qrCodeImageNode.setWidth(qrCodeImageWidth);
        qrCodeImageNode.setHeight(qrCodeImageWidth);
        qrCodeImageNode.setDisplay(YogaDisplay.NONE);

        // status label
        LayoutTextLabel statusLabel = new LayoutTextLabel(this);
        statusLabel.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(4));
        statusLabel.setDisplay(YogaDisplay.NONE);
        // Selectable, so the user can copy the status text.
        statusLabel.getTextView().setTextIsSelectable(true);
        contentCard.appendChild(statusLabel);

        // textview for secure key
        LayoutTextLabel keyTextView = new LayoutTextLabel(this);
        contentCard.appendChild(keyTextView);
        // Hidden at first; it is filled with the hex key only when a usable key is present.
        keyTextView.applyStyles("label.black.centered");
        keyTextView.setWidthPercent(100);
        keyTextView.setMaxWidth(DensityUtils.dpToPxInt(600));
        keyTextView.setAlignSelf(YogaAlign.CENTER);
        keyTextView.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(10));
        keyTextView.setDisplay(YogaDisplay.NONE);

        // attach label with important hint
        LayoutTextLabel importantHintLabel = new LayoutTextLabel(this);
        contentCard.appendChild(importantHintLabel);
        importantHintLabel.applyStyles("label.red");
        importantHintLabel.setText(Res.getString("security_key_important_hint"));
        importantHintLabel.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(10));

        // attach label with support hint
        LayoutTextLabel supportHint = new LayoutTextLabel(this);
        contentCard.appendChild(supportHint);
        supportHint.applyStyles("label");
        // Placeholder text; keystore events replace it with the "ST-" state code.
        supportHint.setText("Hilfreich zur Unterstützung: Aktueller Stand");
        supportHint.setMargin(YogaEdge.TOP, DensityUtils.dpToPxInt(12));

        LayoutNode buttonContainer = new LayoutNode(this);
        // Buttons are appended to root, not to the scroll content, so they stay visible below the
        // scrolling area, at most 392 dp wide and centered.
        root.appendChild(buttonContainer);
        buttonContainer.setAlignSelf(YogaAlign.CENTER);
        buttonContainer.setWidthPercent(100);
        buttonContainer.setMaxWidth(DensityUtils.dpToPxInt(392));
        buttonContainer.setPadding(YogaEdge.HORIZONTAL, DensityUtils.dpToPxInt(16));

        GreenButton saveQR = new GreenButton(this);
        LayoutNode saveQRNode = new LayoutNode(saveQR);
        buttonContainer.appendChild(saveQRNode);
        saveQRNode.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(13));
        // Every button starts hidden; keystore events decide which ones appear.
        saveQRNode.setDisplay(YogaDisplay.NONE);
        saveQR.setCaption(Res.getString("ks_save_key"), false);
        saveQR.setOnClickListener(view -> {
            KeystoreService service = ServiceLocator.getInstance().getService(KeystoreService.class);
            // The key is rendered as a QR bitmap at click time; null means no key is available
            // yet.
            Bitmap qrCodeBitmap = service.keyAsQRCode();
            if(qrCodeBitmap == null) {
                Toast.makeText(this, "Versuchen Sie bitte später nochmal", Toast.LENGTH_LONG).show();
                return;
            }

            Disposable d = Observable.just(qrCodeBitmap)
                .subscribeOn(Schedulers.io())
                .map(bitmap -> Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 10, bitmap.getHeight() * 10, false))
                .map(bitmap -> {
                    // The bitmap is handed to BitmapProvider, and the content URI under this
                    // package's bitmapprovider authority ends with a file name built from the
                    // normalized app name.
                    BitmapProvider.setBitmapToShare(bitmap);
                    return Uri.parse("content://" + getPackageName() + ".bitmapprovider/" +
                                     Utils.normalizeGermanString(Res.getString("app_name"), true) + "_Sicherungschluessel.png");
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(imageUri -> {
                    if(imageUri!=null) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.setType("image/png");
                        // Sets the qrcode_already_saved flag once the share chooser is about to
                        // open, before the user actually picks a target.
                        PreferenceStore.getDefaultPreferences().edit().putBoolean("qrcode_already_saved", true).commit();
                        startActivity(Intent.createChooser(shareIntent, null));
                    } else {
                        Toast.makeText(this, "Versuchen Sie bitte später nochmal", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }, error -> {
                    // errors are ignored
                });
            // Collected so the subscription can be disposed together with the activity's other
            // subscriptions.
            disposables.add(d);
        });

        GreenButton saveQRAsPDF = new GreenButton(this);
        LayoutNode saveQRAsPDFNode = new LayoutNode(saveQRAsPDF);
        buttonContainer.appendChild(saveQRAsPDFNode);
        saveQRAsPDFNode.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(13));
        saveQRAsPDFNode.setDisplay(YogaDisplay.NONE);
        saveQRAsPDF.setCaption(Res.getString("ks_pdf_save_key"), false);
        saveQRAsPDF.setOnClickListener(view -> {
            // Asks for confirmation before the key is written to a PDF in Downloads.
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage(Res.getString("key_export_confirmation"));
            builder.setTitle(Res.getString("key_export_confirmation_title"));
            builder.setNegativeButton(R.string.dialog_no, null);
            builder.setPositiveButton(R.string.dialog_yes, (dialog, which) -> {
                exportPDF();
                // exportPDF returns at once and works on its own thread, so the flag is set even
                // if the export later fails.
                PreferenceStore.getDefaultPreferences().edit().putBoolean("qrcode_already_saved", true).commit();
            });
            builder.show();
        });

        GreenButton sendQRAsEmail = new GreenButton(this);
        LayoutNode sendQRAsEmailNode = new LayoutNode(sendQRAsEmail);
        buttonContainer.appendChild(sendQRAsEmailNode);
        sendQRAsEmailNode.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(13));
        sendQRAsEmailNode.setDisplay(YogaDisplay.NONE);
        sendQRAsEmail.setCaption(Res.getString("ks_send_email"), false);
        sendQRAsEmail.setOnClickListener(view -> {
            // Progress dialog stays up until the send chain ends in either handler.
            progressDialog = ProgressDialogHelper.show(SettingsSecurityKeyActivity.this, Res.getString("progress_dialog_generic_message"));
            Disposable d = ServiceLocator.getInstance().getService(AccountSource.class)
                    .getSubject()
                    .subscribeOn(Schedulers.io())
                    .filter(account -> {
                        // Waits for an account that is ready; accounts that are not yet ready are
                        // skipped rather than failing.
                        return account.isReady;
                    })
                    .map(account -> {
                        // An unverified account turns into an error whose message joins the title
                        // and body texts, and the error handler shows that message.
                        if(account.isVerified) {
                            Log.d(TAG, "account is verified");
                            return account;
                        } else {
                            throw new Exception(Res.getString("ks_send_email_account_not_verified_title") + "\n" + Res.getString("ks_send_email_account_not_verified"));
                        }
                    })
                    .flatMap(account -> {
                        // Each verified account is combined with the connection state stream; a
                        // disconnected status throws and ends the chain with the no-internet
                        // message.
                        return ServiceLocator.getInstance().getService(ApiClient.class)
                                .observeConnectionState()
                                .map(status -> {
                                    Log.d(TAG, "got status: " + status.isConnected());
                                    if(status.isConnected()) {
                                        return account;
                                    } else {
                                        throw new RuntimeException(Res.getString("ks_no_internet"));
                                    }
                                });
                    })
                    .take(1)
                    .flatMap(account -> {
                        // Runs once: take(1) above lets only the first ready, verified and
                        // connected account through, so the key is sent a single time per click.
                        KeystoreService keystoreService = ServiceLocator.getInstance().getService(KeystoreService.class);
                        return ServiceLocator.getInstance().getService(AccountSource.class).sendSecurityKey(keystoreService.secureKey);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(keyResponse -> {
                        ProgressDialogHelper.dismiss(progressDialog);
                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                        // On success the sent title and text are shown; otherwise the response's
                        // key field is shown as the message.
                        builder.setMessage(keyResponse.status == Response.Status.SUCCESS ?
                                Res.getString("ks_key_sent_title") + "\n" + Res.getString("ks_key_sent") :
                                keyResponse.key);
                        builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> dialog.dismiss());
                        builder.show();
                    }, error -> {
                        // Errors from any earlier step, such as unverified account, no internet or
                        // a failed send, end here with their message.
                        ProgressDialogHelper.dismiss(progressDialog);
                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                        builder.setMessage(error.getMessage());
                        builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> dialog.dismiss());
                        builder.show();
                    });
            disposables.add(d);
        });

        GreenButton retryKeystore = new GreenButton(this);
        LayoutNode retryKeystoreNode = new LayoutNode(retryKeystore);
        buttonContainer.appendChild(retryKeystoreNode);
        retryKeystoreNode.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(13));
        retryKeystoreNode.setDisplay(YogaDisplay.NONE);
        retryKeystore.setCaption(Res.getString("ks_recheck_keystore"), false);
        retryKeystore.setOnClickListener(view -> {
            // Re-check flow: requires a connection, then asks the service for its remote status.
            progressDialog = ProgressDialogHelper.show(SettingsSecurityKeyActivity.this, Res.getString("progress_dialog_generic_message"));
            Disposable d = ServiceLocator.getInstance().getService(ApiClient.class)
                    .observeConnectionState()
                    .subscribeOn(Schedulers.io())
                    .map(status -> {
                        // A disconnected status throws, which routes to the error dialog that
                        // offers a new login.
                        if(status.isConnected()) {
                            return ServiceLocator.getInstance().getService(KeystoreService.class);
                        } else {
                            throw new RuntimeException(Res.getString("ks_no_internet"));
                        }
                    })
                    .flatMap(keystoreService -> {
                        // Each connected status emission starts a remote status check; the
                        // resulting keystore events reach the screen through the subject
                        // subscribed at the end of onCreate.
                        return keystoreService.checkRemoteStatusRX();
                    })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(checkRemoteStatusResponse -> {
                            Log.d(TAG,"rx: normal result: "+checkRemoteStatusResponse);
                            // On success only the progress dialog is closed; any screen update
                            // comes from keystore events.
                            ProgressDialogHelper.dismiss(progressDialog);
                        }, error -> {
                            Log.d(TAG,"rx: error result: "+error.getMessage());
                            ProgressDialogHelper.dismiss(progressDialog);
                            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                            builder.setTitle("Sie müssen sich möglicherweise erneut anmelden");
                            builder.setMessage("Davor sollen Sie den Sicherungsschlüssel speichern, falls er vorhanden ist.\nTechnische meldung:"+error.getMessage());
                            builder.setPositiveButton(R.string.dialog_continue, (dialog, which) -> {
                                AccountSource accountSource = ServiceLocator.getInstance().getService(AccountSource.class);
                                // The re-login screen is opened only when the last known account
                                // is ready; either way, continuing closes this screen.
                                if(accountSource.lastKnownAccount.isReady) {
                                    startActivity(new Intent(this, ReloginActivity.class));
                                }
                                dialog.dismiss();
                                // Closing here means the user leaves the key screen after choosing
                                // to continue, whether or not re-login was started.
                                finish();
                            });
                            builder.setNegativeButton(R.string.dialog_cancel, null);
                            builder.show();
                        });
            disposables.add(d);
        });

        GreenButton scanNewQR = new GreenButton(this);
        LayoutNode scanNewQRNode = new LayoutNode(scanNewQR);
        buttonContainer.appendChild(scanNewQRNode);
        scanNewQRNode.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(13));
        scanNewQRNode.setDisplay(YogaDisplay.NONE);
        scanNewQR.setCaption(Res.getString("ks_scan_new_key"), false);
        scanNewQR.setOnClickListener(view -> {
            // Scans at once when the camera-related permissions are already granted; otherwise
            // they are requested and onRequestPermissionsResult starts the scan.
            if(MyApplication.instance.isPermitted(TeleMedOVSService.QRCODE_PERMISSIONS)) {
                startQRScan();
            } else {
                requestPermissionsOld(TeleMedOVSService.QRCODE_PERMISSIONS, REQUEST_GRANT_QRCODESCAN_PERMISSIONS);
            }
        });

        GreenButton inputSecureKey = new GreenButton(this);
        LayoutNode inputSecureKeyNode = new LayoutNode(inputSecureKey);
        buttonContainer.appendChild(inputSecureKeyNode);
        inputSecureKeyNode.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(13));
        inputSecureKeyNode.setDisplay(YogaDisplay.NONE);
        inputSecureKey.setCaption(Res.getString("ks_input_key_btn"), false);
        inputSecureKey.setOnClickListener(view -> {
            // Opens the manual key input screen under the same request code 100 that the scanner
            // uses.
            inputSecureKeyAsText();
        });

        GreenButton createNewKeyBtn = new GreenButton(this);
        LayoutNode createNewKeyNode = new LayoutNode(createNewKeyBtn);
        buttonContainer.appendChild(createNewKeyNode);
        createNewKeyNode.setMargin(YogaEdge.BOTTOM, DensityUtils.dpToPxInt(13));
        createNewKeyNode.setDisplay(YogaDisplay.NONE);
        createNewKeyBtn.setCaption(Res.getString("ks_create_new_key"), false);
        createNewKeyBtn.setOnClickListener(view -> {
            // Creating a key requires confirmation in a dialog first.
            Log.d(TAG, "ks: create new key button clicked");
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage(Res.getString("ks_confirm_key_creation_title")+"\n"+Res.getString("ks_confirm_key_creation"));
            builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> {
                dialog.dismiss();
                // The dialog is stored in the shared field so both handlers below can close it.
                progressDialog = ProgressDialog.show(view.getContext(), "", Res.getString("ks_creating_new_key"));
                // take(1) ends the subscription after the first result from createNewKey; the
                // screen itself is updated by keystore events, not by this handler.
                Disposable d = ServiceLocator.getInstance().getService(KeystoreService.class).createNewKey()
                        .take(1)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> {
                            Log.d(TAG, "ks: creating new key result: " + result);
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        }, error -> {
                            // On failure the progress dialog is closed and the error message is
                            // shown under the create-key error title.
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();

                            AlertDialog.Builder builder2 = new AlertDialog.Builder(view.getContext());
                            builder2.setTitle(Res.getString("ks_create_key_error"));
                            builder2.setMessage(error.getMessage());
                            builder2.setPositiveButton(Res.getString("ok"), (dialog1, which1) -> {
                                dialog1.dismiss();
                            });
                            builder2.show();
                        }, () -> {
                            Log.d(TAG,"ks: creating new key finished");
                        });
                disposables.add(d);
            });
            builder.setNegativeButton(R.string.dialog_cancel, null);
            builder.show();
        });

        // Every event from the service's subject is delivered on the main thread to a listener
        // that gets all button nodes, labels, the image node, the service and the QR pixel width.
        KeystoreService keystoreService = ServiceLocator.getInstance().getService(KeystoreService.class);
        Disposable d = keystoreService.getSubject()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new KeystoreEventListener(this, scanNewQRNode, inputSecureKeyNode, createNewKeyNode, retryKeystoreNode, saveQRNode, saveQRAsPDFNode, sendQRAsEmailNode, keyTextView, qrCodeImageNode, statusLabel, keystoreService, qrCodeImageWidth, supportHint));
        disposables.add(d);

        // listen for layout changes
        attachLayoutListeners();
        // The Yoga root is attached only after all nodes exist and layout listeners are
        // registered, so the first layout pass sees the full tree.
        addContentView(root.view, new YogaLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only logs; the subscriptions in disposables are handled by whatever the base class does
        // with them.
        Log.d(TAG, "disposing...");
    }

    /**
     * Writes the bitmap to cache/images/qr_code.png, overwriting any earlier file of that name,
     * and returns its FileProvider URI, or null when writing fails with an IOException.
     */
    private Uri saveImage(Bitmap bitmap) {
        Uri tmpImageUri = null;
        File imagePath = new File(getCacheDir(), "images");
        FileOutputStream fos;
        try {
            imagePath.mkdirs();
            File file = new File(imagePath, "qr_code.png");

            fos = new FileOutputStream(file);
            // PNG is lossless, so the quality value 90 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();
            // The authority string must match the one used by exportPDF so both resolve through
            // the same provider.
            tmpImageUri = FileProvider.getUriForFile(this, "com.elbetec.praxis_app.kin.fileprovider", file);
        } catch (IOException e) {
            Log.d(TAG, "IOException while trying to write file for sharing: " + e.getMessage());
        }
        return tmpImageUri;
    }

    @Override
    protected void onLayoutChange(int width, int height) {
        super.onLayoutChange(width, height);
        // Yoga layout is recomputed for the new size and then applied to the Android views;
        // refreshLayout reuses this with the current root size.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    protected void onFirstLayoutPass(int width, int height) {
        super.onFirstLayoutPass(width, height);
        // The first pass runs the same calculation so the initial visibility settings take effect.
        root.calculateLayout(width, height);
        root.apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Starts the scan only when every permission in the request was granted; a single denial
        // returns at once without calling the super implementation.
        if(requestCode == REQUEST_GRANT_QRCODESCAN_PERMISSIONS) {
            for (int grantResult : grantResults) {
                if(grantResult != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            startQRScan();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Used as 200 dp for the on-screen QR node and as 200 points for the QR box in the PDF.
     */
    private static final int QR_CODE_IMAGE_WIDTH = 200;

    private void startQRScan() {

        // Request code 100 brings the scanner's result back to onActivityResult.
        startActivityForResult(new Intent(this, SettingsSecurityKeyScanActivity.class), 100);
    }
    private void inputSecureKeyAsText() {

        // Shares request code 100 with the scanner, so both imports produce the same success
        // dialog.
        startActivityForResult(new Intent(this, SettingsSecurityKeyManualInputActivity.class), 100);

    }

    private void refreshLayout() {
        // Reuses onLayoutChange with the root view's current size, which is needed after node
        // visibility changes.
        onLayoutChange(root.view.getWidth(), root.view.getHeight());
    }



}
