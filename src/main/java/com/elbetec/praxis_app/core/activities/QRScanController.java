/*
 * Full-screen QR scanner. onCreate adds a QRCodeReaderView to the toolbar layout as its flexible
 * child, and the view's read listener sets the result and finishes on the first code it reads. The
 * camera follows the visible life of the activity: it starts in onResume and stops in onPause, so
 * it is released whenever another screen covers this one.
 */
package com.elbetec.praxis_app.core.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.yoga.android.YogaLayout;

import de.elbetec.libs.layout.LayoutNode;

import qrreader.QRCodeReaderView;

/**
 * Camera screen that reads one QR code and returns its text to the activity that started it:
 * result code 1 with the text in the extra "qr_code_result". Leaving without a scan returns
 * RESULT_CANCELED.
 */
public class QRScanController extends ToolbarActivity {

    protected static final String TAG = "qr:";
    public static final int RESULT_SCANNED = 1;
    public static final String EXTRA_RESULT = "qr_code_result";

    private QRCodeReaderView qrCodeReaderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        qrCodeReaderView = new QRCodeReaderView(this);
        // Autofocus is triggered again every 2000 ms.
        qrCodeReaderView.setAutofocusInterval(2000L);
        // The camera runs from onResume to onPause only.
        qrCodeReaderView.stopCamera();

        LayoutNode qrNode = new LayoutNode(qrCodeReaderView);
        root.appendChild(qrNode);
        // Flex 1 lets the camera view fill all the height below the toolbar.
        qrNode.setFlex(1f);

        qrCodeReaderView.setQRDecodingEnabled(true);
        qrCodeReaderView.setOnQRCodeReadListener((text, points) -> {
            Log.d(TAG, "scanned: " + text);
            // one code per screen
            qrCodeReaderView.setQRDecodingEnabled(false);
            Intent data = new Intent();
            data.putExtra(EXTRA_RESULT, text);
            setResult(RESULT_SCANNED, data);
            finish();
        });

        attachLayoutListeners();
        addContentView(root.view, new YogaLayout.LayoutParams(YogaLayout.LayoutParams.MATCH_PARENT, YogaLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onFirstLayoutPass(int w, int h) {
        super.onFirstLayoutPass(w, h);
        // The layout tree is computed for the content size and applied to the views; the same
        // steps run again on every size change.
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onLayoutChange(int w, int h) {
        super.onLayoutChange(w, h);
        root.calculateLayout(w, h);
        root.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started here, not in onCreate, so the camera also comes back after the screen returns
        // from onPause.
        qrCodeReaderView.startCamera();
    }

    @Override
    protected void onPause() {
        // The camera stops before super.onPause, while the screen is still active.
        qrCodeReaderView.stopCamera();
        super.onPause();
    }
}
