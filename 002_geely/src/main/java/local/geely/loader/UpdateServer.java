/*
 * Receives one APK per TCP connection on a single IPv4 address after a mutual HMAC handshake keyed
 * by a shared key. serve() accepts connections one at a time and hands each to receive().
 * receive() swaps nonces, checks the phone's proof and sends its own, then streams the file into a
 * temp file in dir. It checks the file's SHA-256 against the digest the phone declared, hands it
 * to the Screen and waits for the answer string the Screen completes. close() may run on another
 * thread: it closes the listener and the socket held in active, which makes any blocked accept or
 * read throw.
 */
package local.geely.loader;

import android.os.SystemClock;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import local.geely.wifi.UpdateWire;

final class UpdateServer implements Closeable {
    interface Screen {
        void status(String text);
        void received(UpdateServer server, File apk, CompletableFuture<String> result);
    }
    private final ServerSocket listener;
    private final String key;
    private final File dir;
    private final Screen screen;
    /**
     * The socket now being served, kept so close() on another thread can abort a blocked read;
     * null between connections.
     */
    private volatile Socket active;

    UpdateServer(Inet4Address address, String key, File dir, Screen screen) throws IOException {
        this.key = key;
        this.dir = dir;
        this.screen = screen;
        listener = new ServerSocket();
        try {
            listener.setReuseAddress(true);
            // Binds only the given address, with room for 3 pending connections.
            listener.bind(new InetSocketAddress(address, UpdateWire.PORT), 3);
        } catch (IOException e) {
            // Closes the unbound socket before rethrowing so a failed bind does not leak it.
            listener.close();
            throw e;
        }
    }

    void serve() {
        while (!listener.isClosed()) {
            try (Socket socket = listener.accept()) {
                active = socket;
                // close() may run after accept returns but before active is set, so it finds no
                // socket to close; this check ends the loop instead.
                if (listener.isClosed()) break;
                receive(socket);
            } catch (Exception e) {
                // Exceptions after the listener is closed come from shutdown, so no status is
                // shown for them.
                if (!listener.isClosed())
                    screen.status("Передача прервана. Можно повторить с телефона.");
            } finally {
                active = null;
            }
        }
    }

    private void receive(Socket socket) throws Exception {
        // The 8-second limit applies to each blocking read, not to the wait on the Screen.
        socket.setSoTimeout(8_000);
        DataInputStream input = new DataInputStream(socket.getInputStream());
        DataOutputStream output = new DataOutputStream(socket.getOutputStream());
        byte[] loaderNonce = UpdateWire.random(32);
        output.writeUTF(UpdateWire.MAGIC);
        output.write(loaderNonce);
        byte[] phoneNonce = UpdateWire.read(input, 32);
        // The phone sends three 32-byte fields in order: its nonce, the APK's SHA-256, then its
        // proof.
        byte[] expectedDigest = UpdateWire.read(input, 32);
        // The phone must prove knowledge of the key before anything is accepted.
        byte[] phonePart = MessageDigest.isEqual(
                UpdateWire.read(input, 32),
                UpdateWire.proof(key, "phone", loaderNonce, phoneNonce,
                        expectedDigest)) ? phoneNonce : null;
        // On a wrong proof it returns without replying, and serve's try closes the socket.
        if (phonePart == null) return;
        byte[] loaderPart = UpdateWire.proof(key, "atlas", loaderNonce,
                phonePart, expectedDigest);
        output.write(loaderPart);

        int size = input.readInt();
        // Accepts sizes from 1 to MAX_BYTES; a negative int or one above 67,108,864 ends the
        // transfer.
        if (size <= 0 || size > UpdateWire.MAX_BYTES) throw new IOException("Размер APK");
        File apk = File.createTempFile("update-", ".apk", dir);
        try {
            // A 120-second overall limit, checked between reads, so a sender trickling small
            // chunks still cannot hold the connection open.
            long deadline = SystemClock.elapsedRealtime() + 120_000;
            try (OutputStream file = new FileOutputStream(apk)) {
                byte[] buffer = new byte[16 * 1024];
                while (size > 0) {
                    if (SystemClock.elapsedRealtime() > deadline)
                        throw new IOException("Истекло время передачи");
                    // Reads no more than what remains; for size 20000 the reads ask for 16384 and
                    // then 3616 bytes.
                    int count = input.read(buffer, 0, Math.min(buffer.length, size));
                    if (count < 0) throw new EOFException();
                    file.write(buffer, 0, count);
                    size -= count;
                }
            }
            try (InputStream file = new FileInputStream(apk)) {
                // Hashes the written file, so what is checked is exactly what the Screen receives.
                if (!MessageDigest.isEqual(expectedDigest, UpdateWire.digest(file)))
                    throw new IOException("Контрольная сумма");
            }
            CompletableFuture<String> result = new CompletableFuture<>();
            screen.received(this, apk, result);
            // Waits up to 4 minutes; a timeout throws, which serve reports as an interrupted
            // transfer.
            String answer = result.get(4, TimeUnit.MINUTES);
            output.writeUTF(answer);
            // This proof ties the answer to both nonces and the digest, so it cannot be reused in
            // another session.
            output.write(UpdateWire.proof(key, "result", loaderNonce, phonePart,
                    expectedDigest, answer.getBytes(StandardCharsets.UTF_8)));
            output.flush();
        } finally {
            // The temp file is deleted once the answer is sent or any step fails, so the Screen
            // must be done with it before completing the future.
            apk.delete();
        }
    }

    void stopListening() {
        // Closing makes a blocked accept throw, and the loop in serve then sees the listener
        // closed.
        try { listener.close(); } catch (IOException ignored) {}
    }

    @Override
    public void close() {
        stopListening();
        // Reads the volatile field once so the check and the close act on the same socket.
        Socket current = active;
        if (current != null) {
            try { current.close(); } catch (IOException ignored) {}
        }
    }
}
