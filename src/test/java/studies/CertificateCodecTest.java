/*
 * Builds EU digital COVID certificate QR texts in the test and reads them back with the app's
 * Base45 and Zlib classes, following the scan's decode chain: strip HC1:, Base45, zlib inflate,
 * COSE Sign1, CBOR. certificate encodes a CBOR payload, signs it with a freshly generated ECDSA
 * P-256 key, then deflates and Base45-encodes it. base45 is a test-side encoder, separate from the
 * app's decoder. A second test feeds text that is not Base45, and Base45 that is not zlib, and
 * expects each step to refuse it.
 */
package studies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.elbetec.praxis_app.utils.Base45;
import com.elbetec.praxis_app.utils.Zlib;
import com.upokecenter.cbor.CBORObject;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

import COSE.AlgorithmID;
import COSE.Attribute;
import COSE.HeaderKeys;
import COSE.Message;
import COSE.OneKey;
import COSE.Sign1Message;

import org.junit.Test;

/** EU vaccination certificates as the scan reads them: Base45, zlib, COSE Sign1, CBOR. */
public class CertificateCodecTest {
    /**
     * The 45 Base45 symbols in value order; a character's index is its digit value.
     */
    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

    static String base45(byte[] data) {
        StringBuilder sb = new StringBuilder();
        // Bytes go in pairs, each pair a number below 65536 written as three base-45 digits, least
        // significant first. For the bytes 0x41 0x42, n = 65*256 + 66 = 16706; 16706 % 45 = 11,
        // 16706 / 45 = 371 and 371 % 45 = 11, and 16706 / 2025 = 8, giving "BB8".
        for (int i = 0; i < data.length; i += 2) {
            if (i + 1 < data.length) {
                int n = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
                sb.append(ALPHABET.charAt(n % 45)).append(ALPHABET.charAt(n / 45 % 45)).append(ALPHABET.charAt(n / 2025));
            } else {
                // A trailing odd byte is below 256, so two digits are enough: 255 gives 255 % 45 =
                // 30 and 255 / 45 = 5.
                int n = data[i] & 0xFF;
                sb.append(ALPHABET.charAt(n % 45)).append(ALPHABET.charAt(n / 45));
            }
        }
        return sb.toString();
    }

    /** A signed EU DCC QR text for one vaccination of doses dn/sd. */
    static String certificate(String familyName, String givenName, String dob, int dn, int sd) throws Exception {
        CBORObject v = CBORObject.NewMap().Add("tg", "840539006").Add("vp", "1119349007").Add("mp", "EU/1/20/1528")
                .Add("ma", "ORG-100030215").Add("dn", dn).Add("sd", sd).Add("dt", "2021-06-01").Add("co", "DE")
                .Add("is", "Robert Koch-Institut").Add("ci", "URN:UVCI:01DE/IZ12345A/5CWLU12RNOB9RXSEOP6FG8#W");
        CBORObject hcert = CBORObject.NewMap().Add("ver", "1.3.0")
                .Add("nam", CBORObject.NewMap().Add("fn", familyName).Add("gn", givenName))
                .Add("dob", dob).Add("v", CBORObject.NewArray().Add(v));
        // The test reads key 1 back as the country, and key -260 holds a map whose key 1 is the
        // certificate itself.
        CBORObject payload = CBORObject.NewMap().Add(1, "DE").Add(6, 1622505600).Add(4, 1654041600)
                .Add(-260, CBORObject.NewMap().Add(1, hcert));

        Sign1Message msg = new Sign1Message();
        // The algorithm goes into the protected header, which the signature covers.
        msg.addAttribute(HeaderKeys.Algorithm, AlgorithmID.ECDSA_256.AsCBOR(), Attribute.PROTECTED);
        msg.SetContent(payload.EncodeToBytes());
        // A new key per call means each call yields different signed bytes, even for the same
        // content.
        msg.sign(OneKey.generateKey(AlgorithmID.ECDSA_256));

        // Level 9 is the strongest compression. deflate is called until the whole stream is out,
        // up to 1 KB at a time.
        Deflater deflater = new Deflater(9);
        deflater.setInput(msg.EncodeToBytes());
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf));
        return "HC1:" + base45(out.toByteArray());
    }

    @Test
    public void certificateDecodesAsTheScanReadsIt() throws Exception {
        String code = certificate("Mustermann", "Erika", "1964-08-12", 2, 2);
        // The prefix is stripped only at the start of the text, and the app's decoders then take
        // the rest step by step.
        byte[] compressed = Base45.getDecoder().decode(code.replaceFirst("^HC1:", ""));
        Sign1Message cose = (Sign1Message) Message.DecodeFromBytes(new Zlib().decompress(compressed));
        CBORObject cbor = CBORObject.DecodeFromBytes(cose.GetContent());
        CBORObject hcert = cbor.get(-260).get(1);
        assertEquals("DE", cbor.get(1).AsString());
        assertEquals("Mustermann, Erika", hcert.get("nam").get("fn").AsString() + ", " + hcert.get("nam").get("gn").AsString());
        // CBOR numbers are read as double and cast back to int, so the doses print as "2/2".
        assertEquals("2/2", (int) hcert.get("v").get(0).get("dn").AsDouble() + "/" + (int) hcert.get("v").get(0).get("sd").AsDouble());
    }

    @Test
    public void codeThatIsNoCertificateIsRefused() throws Exception {
        try {
            // Braces and quotes are outside the Base45 alphabet, so the decoder must throw
            // IllegalArgumentException.
            Base45.getDecoder().decode("{\"version\":1,\"token\":\"abc\"}");
            fail("not base45");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Valid Base45 whose bytes are plain text holds no zlib stream, so decompress must
            // throw DataFormatException.
            new Zlib().decompress(Base45.getDecoder().decode(base45("plain text".getBytes())));
            fail("not zlib");
        } catch (java.util.zip.DataFormatException expected) {
        }
    }
}
