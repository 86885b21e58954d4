package com.elbetec.praxis_app.utils;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates zlib-compressed data (the payload of an EU vaccination certificate QR code).
 */
public class Zlib {
    /**
     * Throws DataFormatException for data that is not a zlib stream or ends before the stream
     * does.
     */
    public byte[] decompress(byte[] data) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
        byte[] buffer = new byte[1024];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("truncated zlib data");
                }
                out.write(buffer, 0, count);
            }
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
