/*
 * Asks each image header parser in the list, in order, for an orientation or an image type and
 * returns the first answer that is not the unknown marker (-1 or UNKNOWN). The stream methods mark
 * the stream once and reset it after every parser, so each parser reads from the same start. A
 * stream without mark support is first wrapped in a RecyclableBufferedInputStream that uses the
 * given array pool.
 */
package com.bumptech.glide.load;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

public abstract class a_2 {
    public static int a(List list, InputStream in, ArrayPool byteArrayPool) throws IOException {
        if (in == null) return -1;
        if (!in.markSupported()) in = new RecyclableBufferedInputStream(in, byteArrayPool);
        // The mark limit 0x500000 is 5 MiB; a parser reading further than that may make reset
        // fail.
        in.mark(0x500000);
        int size = list.size();

        for(int i = 0; i < size; ++i) {
            ImageHeaderParser parser = (ImageHeaderParser)list.get(i);

            int orientation;
            try {
                orientation = parser.getOrientation(in, byteArrayPool);
            } finally {
                // Resetting in finally rewinds the stream to the mark even when getOrientation
                // throws.
                in.reset();
            }

            // -1 means the parser could not determine the orientation
            if (orientation != -1) return orientation;
        }

        return -1;
    }

    public static ImageHeaderParser.ImageType b(List list, InputStream in, ArrayPool byteArrayPool) throws IOException {
        if (in == null) return ImageHeaderParser.ImageType.UNKNOWN;
        if (!in.markSupported()) in = new RecyclableBufferedInputStream(in, byteArrayPool);
        in.mark(0x500000);
        int size = list.size();

        for(int i = 0; i < size; ++i) {
            ImageHeaderParser parser = (ImageHeaderParser)list.get(i);

            ImageHeaderParser.ImageType type;
            try {
                type = parser.getType(in);
            } finally {
                in.reset();
            }

            if (type != ImageHeaderParser.ImageType.UNKNOWN) return type;
        }

        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * This method needs no mark or reset, because every parser is given the same ByteBuffer
     * object.
     */
    public static ImageHeaderParser.ImageType c(List list, ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) return ImageHeaderParser.ImageType.UNKNOWN;
        int size = list.size();

        for(int i = 0; i < size; ++i) {
            ImageHeaderParser.ImageType type = ((ImageHeaderParser)list.get(i)).getType(byteBuffer);

            if (type != ImageHeaderParser.ImageType.UNKNOWN) return type;
        }

        return ImageHeaderParser.ImageType.UNKNOWN;
    }
}
