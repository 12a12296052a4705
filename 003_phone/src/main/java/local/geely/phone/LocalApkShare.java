/*
 * Serves one bundled APK over a minimal HTTP/1.1 server. The server is bound to a given IPv4
 * address and a system-chosen port. The constructor checks the asset and picks a random path.
 * serve() runs on the caller's thread and handles one connection at a time through handle().
 * close() may be called from another thread; it stops both the listener and any connection in
 * progress.
 */
package local.geely.phone;

import android.content.res.AssetManager;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import local.geely.wifi.UpdateWire;

/**
 * Serves the bundled head-unit APK to a browser for a limited time.
 * Only the exact random APK path is served.
 */
final class LocalApkShare implements Closeable {
    static final long LIFETIME_MS = 10 * 60 * 1000;
    private final String path;
    private final long size;
    private final AssetManager assets;
    private final Events events;
    /**
     * Uses the elapsed-realtime clock, so wall-clock changes do not shift it; the lifetime is
     * counted from construction, not from the first request.
     */
    private final long expiresAt = SystemClock.elapsedRealtime() + LIFETIME_MS;
    private final ServerSocket server;
    /**
     * active and closed are guarded by this object's lock, which the serving thread and close()
     * share.
     */
    private Socket active;
    private boolean closed;

    LocalApkShare(Inet4Address address, String apk, AssetManager assets, Events events)
            throws IOException {
        this.assets = assets;
        this.events = events;
        // Reads the asset's uncompressed size from the app's own archive so Content-Length can be
        // sent before streaming; a missing or empty entry aborts construction.
        try (ZipFile archive = new ZipFile(apk)) {
            ZipEntry entry = archive.getEntry("assets/atlas.apk");
            if (entry == null || entry.getSize() <= 0)
                throw new IOException("В телефоне нет APK для ГУ.");
            size = entry.getSize();
        }
        // Four random bytes in hex make the file name hard to guess; requests for any other path
        // get a 404.
        path = "/" + UpdateWire.hex(UpdateWire.random(4)) + ".apk";
        // Port 0 lets the system pick a free port, and the backlog of 4 caps queued connections.
        server = new ServerSocket(0, 4, address);
    }

    String url() {
        return "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + path;
    }

    void serve() {
        // When close() shuts the server socket, accept() throws, the exception is swallowed, and
        // this condition ends the loop.
        while (!server.isClosed())
            try (Socket connection = server.accept()) {
                synchronized (this) {
                    // Checked under the lock so that a close() which ran after accept() returned
                    // is noticed; otherwise storing the socket lets close() cut off this transfer.
                    if (closed) break;
                    active = connection;
                }
                // Caps each blocking read at 4000 ms so a silent client cannot stall the single
                // serving thread.
                connection.setSoTimeout(4000);
                handle(connection);
            } catch (IOException ignored) {
            } finally {
                synchronized (this) {
                    active = null;
                }
            }
    }

    private void handle(Socket socket) throws IOException {
        InputStream input = new BufferedInputStream(socket.getInputStream());
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        long deadline = SystemClock.elapsedRealtime() + 5000;
        int value, seen = 0;
        // Read the request head up to the blank line "\r\n\r\n".
        do {
            value = input.read();
            if (value < 0 || request.size() >= 8192 || SystemClock.elapsedRealtime() > deadline) return;
            request.write(value);
            // Keeps the last four bytes received in one int; after CR LF CR LF it equals
            // 0x0D0A0D0A.
            seen = (seen << 8) | value;
        } while (seen != 0x0D0A0D0A);
        // Only the request line is used; split with limit -1 keeps empty fields, so an extra space
        // makes the count differ from 3.
        String[] parts = request.toString("US-ASCII").split("\r\n", 2)[0].split(" ", -1);
        OutputStream output = socket.getOutputStream();
        // An expired link drops the connection with no response and shuts the whole share.
        if (SystemClock.elapsedRealtime() >= expiresAt) {
            close();
            return;
        }
        if (parts.length != 3 || !parts[1].equals(path) || !(parts[0].equals("GET")
                || parts[0].equals("HEAD"))) {
            write(output, "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
            return;
        }
        write(output, "HTTP/1.1 200 OK\r\nContent-Type: application/vnd.android.package-archive\r\n"
                + "Content-Disposition: attachment; filename=\"Geely-Custom-Atlas.apk\"\r\n"
                + "Cache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\n"
                + "Content-Length: " + size + "\r\nConnection: close\r\n\r\n");
        // HEAD gets the same headers, including the length, but no body.
        if (parts[0].equals("HEAD")) return;
        try (InputStream apk = assets.open("atlas.apk")) {
            byte[] chunk = new byte[16384];
            for (int read; (read = apk.read(chunk)) != -1; ) output.write(chunk, 0, read);
        }
        output.flush();
        events.transferred();
    }

    private static void write(OutputStream output, String response) throws IOException {
        output.write(response.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * The server socket is closed first, so accept() throws and serve() ends.
     */
    @Override public synchronized void close() {
        closed = true;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        if (active != null)
            try {
                active.close();
            } catch (IOException ignored) {
            }
    }

    interface Events {
        void transferred();
    }
}
