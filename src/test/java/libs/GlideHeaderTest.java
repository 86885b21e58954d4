/*
 * Passes small JPEG and PNG headers to Glide's DefaultImageHeaderParser through the static calls
 * on a_2, and checks the returned values. The input comes as markable streams, unmarkable streams
 * and a ByteBuffer. The expected values are orientation 6 for the JPEG and -1 for the PNG, the
 * types JPEG and PNG_A, and UNKNOWN for a null stream or an empty parser list.
 */
package libs;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.a_2;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlideHeaderTest {
    // JPEG start, an APP1 Exif segment (big-endian TIFF) whose one IFD entry sets orientation 6.
    private static final byte[] JPEG = bytes(0xFF, 0xD8, 0xFF, 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
            'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0,
            0xFF, 0xD9);
    // PNG signature and the IHDR chunk of a 1x1 RGBA image.
    private static final byte[] PNG = bytes(0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 13,
            'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1, 8, 6, 0, 0, 0, 0, 0, 0, 0);

    /**
     * Java bytes are signed, so values above 127, such as 0xFF, are written as ints and narrowed
     * here. Characters like 'E' widen to their code.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    /**
     * A plain ByteArrayInputStream reports markSupported true. This wrapper reports false, so the
     * code under test meets the unmarkable case.
     */
    private static InputStream unmarkable(byte[] data) {
        return new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public boolean markSupported() {
                return false;
            }
        };
    }

    @Test
    public void readsOrientationAndTypeThroughTheParsers() throws Exception {
        List<ImageHeaderParser> parsers = List.of(new DefaultImageHeaderParser());
        // Uses a default-sized array pool, passed along with every stream call.
        LruArrayPool pool = new LruArrayPool();
        // The same JPEG bytes are given once unmarkable and once as a plain stream, so both stream
        // kinds are covered.
        assertEquals(6, a_2.a(parsers, unmarkable(JPEG), pool));
        assertEquals(ImageType.JPEG, a_2.b(parsers, new ByteArrayInputStream(JPEG), pool));
        assertEquals(ImageType.PNG_A, a_2.b(parsers, unmarkable(PNG), pool));
        assertEquals(ImageType.PNG_A, a_2.c(parsers, ByteBuffer.wrap(PNG)));
        // The PNG bytes carry no Exif orientation, and -1 is expected.
        assertEquals(-1, a_2.a(parsers, new ByteArrayInputStream(PNG), pool));
        // A null stream and an empty parser list both expect UNKNOWN rather than an exception.
        assertEquals(ImageType.UNKNOWN, a_2.b(parsers, null, pool));
        assertEquals(ImageType.UNKNOWN, a_2.b(List.of(), new ByteArrayInputStream(PNG), pool));
    }
}
