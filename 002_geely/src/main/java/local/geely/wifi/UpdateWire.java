/*
 * Constants and helpers shared by both ends of the update transfer: a secure random source for
 * nonces, hex text, exact-length reads, HMAC-SHA256 proofs labelled by role, and SHA-256 of a
 * stream.
 */
package local.geely.wifi;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Framing and authentication helpers for the update transfer. */
public final class UpdateWire {
    public static final String MAGIC = "GeelyUpdate1";
    public static final int PORT = 39847;
    /** Application id of the update target. */
    public static final String TARGET = "local.geely.atlasheat";
    /**
     * 64 MiB, which is 67,108,864 bytes, the upper bound on a declared APK size.
     */
    public static final int MAX_BYTES = 64 * 1024 * 1024;

    public static byte[] random(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        return value;
    }

    public static String hex(byte[] value) {
        StringBuilder text = new StringBuilder(value.length * 2);
        for (byte b : value) {
            // Writes the high nibble, then the low one, in lowercase; 0xA3 becomes "a3".
            text.append(Character.forDigit((b & 0xff) >>> 4, 16))
                    .append(Character.forDigit(b & 0x0f, 16));
        }
        return text.toString();
    }

    public static byte[] read(DataInputStream input, int length) throws IOException {
        byte[] value = new byte[length];
        // Blocks until all length bytes arrive; an early end of stream throws EOFException.
        input.readFully(value);
        return value;
    }

    public static byte[] proof(String key, String role, byte[]... fields)
            throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
        // Prefixing MAGIC and the role makes the phone, atlas and result proofs differ for the
        // same fields, so one cannot pass as another.
        mac.update((MAGIC + '/' + role).getBytes(StandardCharsets.US_ASCII));
        // Fields are joined with no length prefixes, so callers must pass them in a fixed order.
        for (byte[] field : fields) mac.update(field);
        return mac.doFinal();
    }

    public static byte[] digest(InputStream input) throws IOException, GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[16 * 1024];
        // Hashes 16 KiB at a time until the stream ends.
        for (int count; (count = input.read(buffer)) != -1; ) digest.update(buffer, 0, count);
        return digest.digest();
    }
}
