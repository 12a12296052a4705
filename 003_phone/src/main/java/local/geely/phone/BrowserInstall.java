package local.geely.phone;

import android.app.AlertDialog;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;
import java.net.Inet4Address;

/**
 * Owns the short-lived Wi-Fi download and its single cancellation state.
 * The HTTP server itself is {@link LocalApkShare}; this class only chooses
 * the active Wi-Fi address, presents the URL and closes the share on timer,
 * manual dismissal, network loss or a new call to {@link #open()}.
 */
final class BrowserInstall {
    private final SetupActivity screen;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;
    private LocalApkShare share;
    private ConnectivityManager.NetworkCallback changes;

    // Closes the link once its lifetime has passed.
    private final Runnable expire = () -> stop(
            "Срок ссылки истёк. Для новой передачи откройте ссылку ещё раз.");

    BrowserInstall(SetupActivity screen) {
        this.screen = screen;
    }

    /**
     * Closes any earlier link first, so at most one share, dialog and network callback exist at a
     * time.
     */
    void open() {
        close();
        ConnectivityManager connectivity = screen.getSystemService(ConnectivityManager.class);
        try {
            Network wifi = screen.wifi();
            LinkProperties properties = connectivity.getLinkProperties(wifi);
            Inet4Address address = null;
            // Uses the first site-local IPv4 address on that Wi-Fi network. IPv6 and
            // non-site-local addresses are skipped, and having none aborts the open.
            if (properties != null) for (LinkAddress link : properties.getLinkAddresses())
                if (link.getAddress() instanceof Inet4Address && link.getAddress().isSiteLocalAddress()) {
                    address = (Inet4Address) link.getAddress(); break;
                }
            if (address == null) throw new IOException("В сети Wi-Fi нет локального IPv4-адреса телефона.");
            TextView text = new TextView(screen);
            int padding = (int) (18 * screen.getResources().getDisplayMetrics().density);
            text.setPadding(padding, padding, padding, padding);
            text.setTextSize(17);
            text.setTextIsSelectable(true);
            String apk = screen.getApplicationInfo().sourceDir;
            AssetManager assets = screen.getAssets();
            // Only updates the text while this link's dialog is still on screen.
            LocalApkShare.Events notify = () -> ui.post(() -> {
                if (dialog != null && dialog.isShowing() && text.isShown())
                    text.setText("Телефон передал APK. На ГУ откройте файл "
                            + "Geely-Custom-Atlas.apk в загрузках браузера и подтвердите "
                            + "установку.\n\n" + share.url());
            });
            LocalApkShare current = new LocalApkShare(address, apk, assets, notify);
            share = current;
            text.setText("На стоянке введите этот адрес целиком в браузере ГУ.\n\n"
                    + current.url()
                    + "\n\nОставьте это окно открытым. Ссылка действует 10 минут в "
                    + "личной сети Wi-Fi машины. Откройте скачанный APK на ГУ и "
                    + "подтвердите установку.");
            dialog = new AlertDialog.Builder(screen)
                    .setTitle("Скачать Geely Custom на ГУ")
                    .setView(text)
                    .setPositiveButton("Закрыть ссылку", null)
                    .create();
            // The "Закрыть ссылку" button has no listener, so it just dismisses the dialog and
            // ends up here. The identity check stops a dialog from an older link from closing a
            // newer one.
            dialog.setOnDismissListener(cancel -> {
                if (share == current) close();
            });
            dialog.show();
            // Stop the link as soon as the Wi-Fi network it was opened on is lost.
            changes = new ConnectivityManager.NetworkCallback() {
                @Override public void onLost(Network network) {
                    // The network callback does not run on the UI handler. Posting keeps it in
                    // step with close(), and the identity check ignores a stale loss after a newer
                    // open.
                    if (wifi.equals(network)) ui.post(() -> {
                        if (share == current) stop("Соединение Wi-Fi закрыто. Откройте новую "
                                + "ссылку после подключения.");
                    });
                }
            };
            connectivity.registerNetworkCallback(new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), changes);
            // Catches a network lost before the callback was registered.
            if (connectivity.getLinkProperties(wifi) == null)
                throw new IOException("Телефон отключился от Wi-Fi.");
            // The timer is armed only after every earlier step has succeeded.
            ui.postDelayed(expire, LocalApkShare.LIFETIME_MS);
            // `accept()` blocks, so serving runs on its own thread.
            new Thread(current::serve, "Geely APK download").start();
        } catch (IOException | RuntimeException e) {
            // Any failure, including runtime errors from system services, releases whatever was
            // already created.
            stop("Не удалось открыть ссылку. " + e.getMessage());
        }
    }

    private void stop(String message) {
        close();
        screen.showWifiStatus(message);
    }

    /**
     * Can run repeatedly; each resource is cleared once it has been released.
     */
    void close() {
        ui.removeCallbacks(expire);
        if (share != null) {
            share.close();
            share = null;
        }
        if (changes != null) {
            try {
                // Unregistering a callback that is not registered throws IllegalArgumentException,
                // and that is ignored.
                screen.getSystemService(ConnectivityManager.class).unregisterNetworkCallback(changes);
            } catch (IllegalArgumentException ignored) {
            }
            changes = null;
        }
        if (dialog != null) {
            AlertDialog closing = dialog;
            dialog = null;
            // The dismiss listener sees the share already cleared and does nothing.
            closing.dismiss();
        }
    }
}
