/*
 * Robolectric tests of first-open setup for the loader app and of the invitation service. On first
 * open the screen asks for the unknown-sources permission, then installs loader.apk served by
 * LoaderAsset, then opens LoaderActivity once the installed loader's signature matches. Success is
 * recorded as "opened" in the "loaderSetup" preferences. After a package update, UpdateInstalled
 * starts InvitationService, which answers a framed request over TCP and posts a notification, and
 * it stops doing so once "opened" is set.
 */
package local.geely.atlasheat.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.widget.TextView;

import local.geely.start.CarWifi;
import local.geely.start.Host;
import local.geely.start.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoaderSetupTest {
    /**
     * Package name of the loader app.
     */
    private static final String LOADER = "local.geely.loader";
    /** The phone's request and the unit's reply: "GELYOPN1" and "GELYRSP1" as big-endian longs. */
    private static final long REQUEST = 0x4745_4C59_4F50_4E31L, REPLY = 0x4745_4C59_5253_5031L;
    /**
     * Port the invitation service listens on at CarWifi.UNIT.
     */
    private static final int PORT = 39846;

    /** The bundled loader.apk as a file, as the host would see the archive it installs. */
    private static File bundled(Application app) throws Exception {
        // Host.signer and Host.archive need a File, so the asset is copied to the cache directory.
        File apk = new File(app.getCacheDir(), "seen-loader.apk");
        try (InputStream asset = app.getAssets().open("loader.apk")) {
            Files.write(apk.toPath(), asset.readAllBytes());
        }
        return apk;
    }

    /** C24: the install permission first, then the installer reads loader.apk from LoaderAsset, then LoaderActivity opens. */
    @Test
    public void bundledLoaderIsInstalledCheckedAndOpened() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager packages = app.getPackageManager();
        // With installs from this app not yet allowed, the screen first asks for that permission.
        shadowOf(packages).setCanRequestPackageInstalls(false);
        Activity screen = Robolectric.setupActivity(FirstOpenActivity.class);
        Intent permission = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.getAction());
        assertEquals("package:local.geely.atlasheat", permission.getDataString());

        shadowOf(packages).setCanRequestPackageInstalls(true);
        // After the permission is granted, returning from settings leads straight to the install
        // request.
        shadowOf(screen).receiveResult(permission, Activity.RESULT_OK, null);
        Intent install = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals(LoaderAsset.URI, install.getData());
        byte[] expected = Files.readAllBytes(bundled(app).toPath());
        // The provider's stream and its name and size columns must match the bundled asset
        // exactly.
        try (InputStream served = app.getContentResolver().openInputStream(LoaderAsset.URI);
             Cursor about = app.getContentResolver().query(LoaderAsset.URI, null, null, null, null)) {
            assertArrayEquals(expected, served.readAllBytes());
            about.moveToFirst();
            assertEquals("Geely-Custom-WiFi-Loader.apk", about.getString(about.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(expected.length, about.getLong(about.getColumnIndex(OpenableColumns.SIZE)));
        }

        // The installer installs it; both apps carry the build key's certificate.
        Signature build = Host.signer(bundled(app));
        // This app and the installed loader both carry the certificate read from the asset, so the
        // signature check passes.
        Host.sign(shadowOf(packages).getInternalMutablePackageInfo("local.geely.atlasheat"), build);
        PackageInfo loader = Host.archive(app, bundled(app));
        shadowOf(packages).installPackage(loader);
        shadowOf(screen).receiveResult(install, Activity.RESULT_OK, null);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(LOADER + ".LoaderActivity", open.getComponent().getClassName());
        // The screen records success, opens the loader and finishes.
        assertTrue(app.getSharedPreferences("loaderSetup", 0).getBoolean("opened", false));
        assertTrue(screen.isFinishing());

        // Gives the installed loader a different signature, so the next first open must refuse to
        // start it.
        Host.sign(shadowOf(packages).getInternalMutablePackageInfo(LOADER), new Signature(new byte[]{1, 2, 3}));
        // Clears earlier launches so the null check sees only what the second screen started.
        shadowOf(app).clearNextStartedActivities();
        Activity again = Robolectric.setupActivity(FirstOpenActivity.class);
        assertEquals("Подпись установленного загрузчика не совпадает. Запуск остановлен.",
                ((TextView) Ui.containing(again, "Подпись")).getText().toString());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** C24: after an update UpdateInstalled starts InvitationService, which answers the phone on port 39846 and posts its notice. */
    @Test
    public void invitationAnswersThePhoneAfterAnUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new UpdateInstalled().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(InvitationService.class.getName(), start.getComponent().getClassName());
        ServiceController<InvitationService> service = Robolectric.buildService(InvitationService.class, start).create();
        try {
            // Retries until a connection to the unit's port succeeds, meaning the service is
            // listening.
            Ui.until(() -> {
                try (Socket probe = new Socket(CarWifi.UNIT, PORT)) {
                    return true;
                } catch (Exception notYet) {
                    return false;
                }
            });
            try (Socket phone = new Socket()) {
                // Connects from the phone's address; port 0 lets the system choose a free local
                // port.
                phone.bind(new InetSocketAddress(CarWifi.PHONE, 0));
                phone.connect(new InetSocketAddress(CarWifi.UNIT, PORT), 3000);
                // Request: the 8-byte REQUEST value, then an 8-byte value that the service should
                // echo.
                new DataOutputStream(phone.getOutputStream()).writeLong(REQUEST);
                new DataOutputStream(phone.getOutputStream()).writeLong(4242L);
                // readAllBytes returns once the service closes the connection.
                byte[] reply = new DataInputStream(phone.getInputStream()).readAllBytes();
                // 17 bytes = 8 for REPLY + 8 for the echoed 4242 + 1 for a boolean that is true
                // here.
                assertEquals(17, reply.length);
                DataInputStream answer = new DataInputStream(new java.io.ByteArrayInputStream(reply));
                assertEquals(REPLY, answer.readLong());
                assertEquals(4242L, answer.readLong());
                assertTrue(answer.readBoolean());
            }
            Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1742);
            assertEquals("Открыть загрузчик Geely Custom", notice.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Запрос с телефона. Нажмите, чтобы открыть.", notice.extras.getString(Notification.EXTRA_TEXT));
        } finally {
            // Destroying the service in finally stops it listening even when an assertion fails.
            service.destroy();
        }

        // Once "opened" is set, a later update starts no invitation service.
        app.getSharedPreferences("loaderSetup", 0).edit().putBoolean("opened", true).apply();
        new UpdateInstalled().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
