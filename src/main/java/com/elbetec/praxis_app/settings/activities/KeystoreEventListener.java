/*
 * Forwards every KeystoreService event to the static showKeystoreState of
 * SettingsSecurityKeyActivity. Along with the event it passes the screen nodes, labels, service
 * and image width it captured when built. It keeps no state of its own beyond those references, so
 * a single instance can stay subscribed for the life of the screen. Each event is rendered without
 * regard to the ones before it.
 */
package com.elbetec.praxis_app.settings.activities;

import com.elbetec.praxis_app.utils.KeystoreService;

import de.elbetec.libs.layout.LayoutNode;
import de.elbetec.libs.layout.LayoutTextLabel;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Shows each keystore event on the security key screen: it hands the screen's nodes to
 * SettingsSecurityKeyActivity.showKeystoreState, which switches them on and off by state.
 */
public class KeystoreEventListener implements Consumer<KeystoreService.Event> {

    private final SettingsSecurityKeyActivity activity;
    private final LayoutNode scanNewQRNode;
    private final LayoutNode inputSecureKeyNode;
    private final LayoutNode createNewKeyNode;
    private final LayoutNode retryKeystoreNode;
    private final LayoutNode saveQRNode;
    private final LayoutNode saveQRAsPDFNode;
    private final LayoutNode sendQRAsEmailNode;
    private final LayoutTextLabel keyTextView;
    private final LayoutNode qrCodeImageNode;
    private final LayoutTextLabel statusLabel;
    private final KeystoreService keystoreService;
    /**
     * The width for the QR code image is handed on unchanged; it is neither computed nor checked
     * here.
     */
    private final int qrCodeImageWidth;
    private final LayoutTextLabel supportHint;

    /**
     * All arguments are stored exactly as given, and none of them is checked for null here.
     */
    public KeystoreEventListener(SettingsSecurityKeyActivity activity,
                                 LayoutNode scanNewQRNode, LayoutNode inputSecureKeyNode, LayoutNode createNewKeyNode,
                                 LayoutNode retryKeystoreNode, LayoutNode saveQRNode, LayoutNode saveQRAsPDFNode,
                                 LayoutNode sendQRAsEmailNode, LayoutTextLabel keyTextView, LayoutNode qrCodeImageNode,
                                 LayoutTextLabel statusLabel, KeystoreService keystoreService, int qrCodeImageWidth,
                                 LayoutTextLabel supportHint) {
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

    /**
     * Runs once per emitted event, on whatever thread the subscription delivers it, with the same
     * captured references every time.
     */
    @Override
    public void accept(KeystoreService.Event event) {
        // The status label, image node and key text come in here in another order than
        // showKeystoreState takes them.
        SettingsSecurityKeyActivity.showKeystoreState(activity,
                scanNewQRNode, inputSecureKeyNode, createNewKeyNode, retryKeystoreNode,
                saveQRNode, saveQRAsPDFNode, sendQRAsEmailNode,
                statusLabel, qrCodeImageNode, keyTextView,
                keystoreService, qrCodeImageWidth, supportHint, event);
    }
}
