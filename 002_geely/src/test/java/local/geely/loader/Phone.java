/*
 * Runs one transfer from the phone's side. It checks the greeting, swaps 32-byte nonces, proves
 * the pairing key over both nonces and the APK's SHA-256 digest, sends the APK, and accepts the
 * answer only with its own proof.
 */
package local.geely.loader;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import local.geely.wifi.UpdateWire;

/** Test helper: the phone's side of the update transfer, to drive the loader from its tests. */
final class Phone {
    private Phone() {}

    /** Sends the APK and returns the loader's proven answer; a refused code ends in an IOException. */
    static String send(String address, String key, byte[] apk) throws Exception {
        try (Socket socket = new Socket()) {
            // Connecting may take at most 4 seconds; each later read waits at most 30 seconds
            // before failing with a timeout.
            socket.connect(new InetSocketAddress(address, UpdateWire.PORT), 4_000);
            socket.setSoTimeout(30_000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            if (!UpdateWire.MAGIC.equals(in.readUTF())) throw new IOException("не загрузчик");
            byte[] loader = UpdateWire.read(in, 32);
            byte[] phone = UpdateWire.random(32);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(apk);
            out.write(phone);
            out.write(digest);
            // The phone's proof carries the "phone" label; the loader must return one under
            // "atlas" over the same nonces and digest.
            out.write(UpdateWire.proof(key, "phone", loader, phone, digest));
            out.flush();
            if (!MessageDigest.isEqual(UpdateWire.read(in, 32), UpdateWire.proof(key, "atlas", loader, phone, digest)))
                throw new IOException("загрузчик не доказал код");
            // The APK is sent only after the loader has proved the key, as a 4-byte length
            // followed by the bytes.
            out.writeInt(apk.length);
            out.write(apk);
            out.flush();
            String answer = in.readUTF();
            // The result proof also covers the answer's UTF-8 bytes, so an altered answer text
            // fails the check.
            if (!MessageDigest.isEqual(UpdateWire.read(in, 32), UpdateWire.proof(key, "result", loader, phone,
                    digest, answer.getBytes(StandardCharsets.UTF_8)))) throw new IOException("ответ без доказательства");
            return answer;
        }
    }
}
