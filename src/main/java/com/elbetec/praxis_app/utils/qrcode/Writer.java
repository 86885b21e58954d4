package com.elbetec.praxis_app.utils.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

/**
 * Writes raw bytes (the security key) as a QR code in byte mode, one module per matrix cell and
 * no quiet zone. A reader gets the bytes back from the code's raw data (mode, length, bytes).
 */
public class Writer {

    public BitMatrix encode(byte[] data) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // ISO-8859-1 maps each byte to one character and back, and is QR's own byte encoding; it is
        // zxing's default, and naming it as CHARACTER_SET would put an ECI header before the bytes
        hints.put(EncodeHintType.MARGIN, 0);
        String content = new String(data, StandardCharsets.ISO_8859_1);
        return new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, hints);
    }
}
