package com.elbetec.praxis_app.settings.activities;

import com.elbetec.praxis_app.utils.KeystoreService;

import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Keystore events of the security key screen: each event redraws the screen's nodes through
 * {@link SettingsSecurityKeyActivity#showKeystoreState}.
 */
public class KeystoreEventListener implements Consumer<KeystoreService.Event> {

    private final SettingsSecurityKeyActivity activity;
    private final LayoutNode scanNewQRNode, inputSecureKeyNode, createNewKeyNode, retryKeystoreNode,
            saveQRNode, saveQRAsPDFNode, sendQRAsEmailNode, qrCodeImageNode;
    private final LayoutTextLabel keyTextView, statusLabel, supportHint;
    private final KeystoreService keystoreService;
    private final int qrCodeImageWidth;

    public KeystoreEventListener(SettingsSecurityKeyActivity activity, LayoutNode scanNewQRNode, LayoutNode inputSecureKeyNode,
                                 LayoutNode createNewKeyNode, LayoutNode retryKeystoreNode, LayoutNode saveQRNode,
                                 LayoutNode saveQRAsPDFNode, LayoutNode sendQRAsEmailNode, LayoutTextLabel keyTextView,
                                 LayoutNode qrCodeImageNode, LayoutTextLabel statusLabel, KeystoreService keystoreService,
                                 int qrCodeImageWidth, LayoutTextLabel supportHint) {
        this.activity = activity;
        this.scanNewQRNode = scanNewQRNode;
        this.inputSecureKeyNode = inputSecureKeyNode;
        this.createNewKeyNode = createNewKeyNode;
        this.retryKeystoreNode = retryKeystoreNode;
        this.saveQRNode = saveQRNode;
        this.saveQRAsPDFNode = saveQRAsPDFNode;
        this.sendQRAsEmailNode = sendQRAsEmailNode;
        this.keyTextView = keyTextView;
        this.qrCodeImageNode = qrCodeImageNode;
        this.statusLabel = statusLabel;
        this.keystoreService = keystoreService;
        this.qrCodeImageWidth = qrCodeImageWidth;
        this.supportHint = supportHint;
    }

    @Override
    public void accept(KeystoreService.Event event) {
        SettingsSecurityKeyActivity.showKeystoreState(activity, scanNewQRNode, inputSecureKeyNode, createNewKeyNode,
                retryKeystoreNode, saveQRNode, saveQRAsPDFNode, sendQRAsEmailNode, statusLabel, qrCodeImageNode,
                keyTextView, keystoreService, qrCodeImageWidth, supportHint, event);
    }
}
