/*
 * Starts the loader's UpdateServer on the given IPv4 address with a screen that drops status text.
 * For each received APK, that screen completes the result with the caller's function of the APK's
 * bytes, or completes it exceptionally if reading or the function fails. Serving runs on a thread
 * named "loader", and the returned AutoCloseable closes the server.
 */
package local.geely.loader;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/**
 * Test helper: the loader's real UpdateServer in the phone's tests, with the loader's screen
 * reduced to one answer for the APK it received.
 */
public final class LoaderEnd {
    private LoaderEnd() {}

    public static AutoCloseable listen(String address, String key, File dir, Function<byte[], String> answer)
            throws Exception {
        // The cast needs an IPv4 address string; an IPv6 one ends in ClassCastException.
        UpdateServer server = new UpdateServer((Inet4Address) InetAddress.getByName(address), key, dir,
                new UpdateServer.Screen() {
                    @Override public void status(String text) {}

                    @Override public void received(UpdateServer source, File apk, CompletableFuture<String> result) {
                        try {
                            result.complete(answer.apply(Files.readAllBytes(apk.toPath())));
                        } catch (Exception failure) {
                            result.completeExceptionally(failure);
                        }
                    }
                });
        new Thread(server::serve, "loader").start();
        return server::close;
    }
}
