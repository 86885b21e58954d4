/*
 * Checks the QR scanner screen and the key-code view by feeding them synthetic camera frames drawn
 * from ZXing bit matrices. frame turns a matrix into a black-and-white bitmap, and find locates
 * the reader view inside an activity's view tree. Each test calls onPreviewFrame directly, then
 * checks its return value and what the activity did with the result. A theme is selected before
 * every test, ahead of any screen being built.
 */
package qr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.elbetec.praxis_app.core.activities.QRScanController;
import com.elbetec.praxis_app.utils.qrcode.MyQRCodeView;
import com.elbetec.praxis_app.utils.qrcode.Writer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import de.elbetec.libs.layout.ThemeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import qrreader.QRCodeReaderView;

@RunWith(RobolectricTestRunner.class)
public class QRScanTest {

    @Before
    public void theme() {
        // This runs before each test, so every activity built below finds the light theme loaded
        // and selected.
        ThemeManager.getInstance().loadTheme("light", "theme_light.css");
        ThemeManager.getInstance().selectTheme("light");
    }

    /** A camera frame showing the code: 4 px a module, white quiet zone. */
    public static Bitmap frame(BitMatrix m) {
        // s is pixels per module and q is the margin width in modules, added on every side. A
        // 21-module matrix thus gives (21 + 2 * 4) * 4 = 116 pixels a side.
        int s = 4, q = 4;
        int w = (m.getWidth() + 2 * q) * s, h = (m.getHeight() + 2 * q) * s;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Integer division maps a pixel to its module, shifted by the margin. x = 17 gives
                // 17 / 4 - 4 = 0, the first column, while any x below 16 gives a negative column
                // and stays white.
                int mx = x / s - q, my = y / s - q;
                // The bounds are tested before m.get, so the margin never reads outside the
                // matrix.
                boolean dark = mx >= 0 && my >= 0 && mx < m.getWidth() && my < m.getHeight() && m.get(mx, my);
                b.setPixel(x, y, dark ? Color.BLACK : Color.WHITE);
            }
        }
        return b;
    }

    /**
     * The search is depth-first and pre-order. It returns the first view of the type, the root
     * included, or null when none is found.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void scanReturnsTheTextWithResultOne() throws Exception {
        ActivityController<QRScanController> c = Robolectric.buildActivity(QRScanController.class).setup();
        Activity activity = c.get();
        QRCodeReaderView reader = find(activity.getWindow().getDecorView(), QRCodeReaderView.class);
        String url = "http://127.0.0.1:8080/api";
        // Width and height 0 let the writer choose the matrix size. The test expects true from
        // onPreviewFrame for a readable frame.
        assertTrue(reader.onPreviewFrame(frame(new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 0, 0))));
        assertTrue(activity.isFinishing());
        // The scanner reports success with result code 1 and puts the decoded text under
        // qr_code_result.
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals(url, shadowOf(activity).getResultIntent().getStringExtra("qr_code_result"));
    }

    @Test
    public void pausedScannerReadsNothing() throws Exception {
        ActivityController<QRScanController> c = Robolectric.buildActivity(QRScanController.class).setup().pause();
        QRCodeReaderView reader = find(c.get().getWindow().getDecorView(), QRCodeReaderView.class);
        // After pause, the same kind of readable frame must give false and leave the screen open.
        assertFalse(reader.onPreviewFrame(frame(new QRCodeWriter().encode("x", BarcodeFormat.QR_CODE, 0, 0))));
        assertFalse(c.get().isFinishing());
    }

    @Test
    public void resumedScannerReadsAgain() throws Exception {
        ActivityController<QRScanController> c = Robolectric.buildActivity(QRScanController.class).setup().pause().resume();
        QRCodeReaderView reader = find(c.get().getWindow().getDecorView(), QRCodeReaderView.class);
        // A resume after pause restores reading: the frame is accepted and the screen closes.
        assertTrue(reader.onPreviewFrame(frame(new QRCodeWriter().encode("x", BarcodeFormat.QR_CODE, 0, 0))));
        assertTrue(c.get().isFinishing());
    }

    /** The key screen unpacks the raw data itself (4-bit mode, 8-bit length, shifted bytes). */
    @Test
    public void keyViewGivesTheRawDataOfTheKeyCode() throws Exception {
        // These are thirty-two distinct bytes falling by 7: 0xF0, 0xE9, 0xE2 and so on, down to
        // 0x17 for i = 31.
        byte[] key = new byte[32];
        for (int i = 0; i < 32; i++) key[i] = (byte) (0xF0 - 7 * i);
        MyQRCodeView view = new MyQRCodeView(RuntimeEnvironment.getApplication());
        byte[][] got = new byte[1][];
        // The one-element array lets the lambda store the raw bytes it receives, for reading after
        // the call.
        view.setOnQRCodeReadListener((raw, points) -> got[0] = raw);
        view.startCamera();
        assertTrue(view.onPreviewFrame(frame(new Writer().encode(key))));
        byte[] raw = got[0];
        // The raw data follows the QR segment layout. The high nibble of the first byte is the
        // mode, 4 for byte mode, and the next eight bits are the length, so raw bytes 0x42 0x0F
        // give (2 << 4) + 0 = 32.
        assertEquals(4, (raw[0] & 0xF0) >> 4);
        assertEquals(32, ((raw[0] & 0x0F) << 4) + ((raw[1] & 0xF0) >> 4));
        byte[] back = new byte[32];
        // Each key byte straddles two raw bytes: the low nibble of one, then the high nibble of
        // the next. 0x0F followed by 0x0E gives (0xF << 4) + 0 = 0xF0, the first key byte.
        for (int i = 1; i <= 32; i++) back[i - 1] = (byte) (((raw[i] & 0x0F) << 4) + ((raw[i + 1] & 0xF0) >> 4));
        assertArrayEquals(key, back);
    }
}
