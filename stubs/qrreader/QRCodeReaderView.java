package qrreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.RGBLuminanceSource;

/**
 * Stand-in for dlazaro66's QRCodeReaderView (a camera preview that reads QR codes; not served on
 * Maven Central). The device's camera is not there under Robolectric: a plain View, to which the
 * host (a test or the start command) hands camera frames through {@link #onPreviewFrame(Bitmap)}.
 * While the camera is started and decoding is enabled, a frame is decoded with zxing and a QR code
 * found in it goes to the listener as text, with its finder points in frame coordinates.
 */
public class QRCodeReaderView extends View {

    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text, PointF[] points);
    }

    private OnQRCodeReadListener listener;
    private boolean decodingEnabled = true;
    private boolean cameraStarted;
    private long autofocusInterval;

    public QRCodeReaderView(Context context) {
        super(context);
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
        this.listener = listener;
    }

    public void setQRDecodingEnabled(boolean enabled) {
        decodingEnabled = enabled;
    }

    public void setAutofocusInterval(long intervalMs) {
        // Only stored here; the real view uses it to schedule camera autofocus.
        autofocusInterval = intervalMs;
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public void stopCamera() {
        cameraStarted = false;
    }

    /**
     * A camera frame (host side). Returns true when a QR code in it went to the listener; frames
     * that arrive with the camera stopped or decoding off are dropped, as on a device.
     */
    public boolean onPreviewFrame(Bitmap frame) {
        if (!cameraStarted || !decodingEnabled || listener == null) {
            return false;
        }
        int w = frame.getWidth();
        int h = frame.getHeight();
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        Result result;
        // Decodes on the calling thread; the real view decodes in a background task.
        try {
            result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
        } catch (ReaderException e) {
            return false;
        }
        // Points stay in frame coordinates; the real view maps them to view coordinates.
        ResultPoint[] found = result.getResultPoints();
        PointF[] points = new PointF[found.length];
        for (int i = 0; i < found.length; i++) {
            points[i] = new PointF(found[i].getX(), found[i].getY());
        }
        listener.onQRCodeRead(result.getText(), points);
        return true;
    }
}
