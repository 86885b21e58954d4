package com.elbetec.praxis_app.utils.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * QR scanner view that hands on the code's raw data (zxing's {@link Result#getRawBytes()}: mode,
 * length and payload bits as they stand in the code), not decoded text, so that binary content
 * such as the security key written by {@link Writer} comes through unchanged.
 * The camera is the device's: its frames arrive through {@link #onPreviewFrame(Bitmap)} (under
 * Robolectric the host hands them in). Frames are read while the camera runs and decoding is on.
 */
public class MyQRCodeView extends View {

    public interface OnQRCodeReadListener {
        void onQRCodeRead(byte[] rawBytes, PointF[] points);
    }

    private OnQRCodeReadListener listener;
    private boolean decodingEnabled = true;
    private boolean cameraStarted;
    private long autofocusInterval;

    public MyQRCodeView(Context context) {
        super(context);
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
        this.listener = listener;
    }

    public void setQRDecodingEnabled(boolean enabled) {
        decodingEnabled = enabled;
    }

    public void setAutofocusInterval(long intervalMs) {
        autofocusInterval = intervalMs;
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public void stopCamera() {
        cameraStarted = false;
    }

    /** A camera frame; returns true when a QR code in it went to the listener. */
    public boolean onPreviewFrame(Bitmap frame) {
        if (!cameraStarted || !decodingEnabled || listener == null) {
            return false;
        }
        int w = frame.getWidth();
        int h = frame.getHeight();
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        Result result;
        try {
            result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
        } catch (ReaderException e) {
            return false;
        }
        ResultPoint[] found = result.getResultPoints();
        PointF[] points = new PointF[found.length];
        for (int i = 0; i < found.length; i++) {
            points[i] = new PointF(found[i].getX(), found[i].getY());
        }
        listener.onQRCodeRead(result.getRawBytes(), points);
        return true;
    }
}
