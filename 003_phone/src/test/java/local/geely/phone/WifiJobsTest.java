/*
 * Drives four Wi-Fi jobs of the setup screen end to end under Robolectric, over real sockets.
 * phoneOnTheCarWifi runs before each test: it clears WifiUpdate's static instance, gives the app
 * the car Wi-Fi, opens SetupActivity and reads the bundled atlas.apk as the bytes every transfer
 * must match. closeDialogs runs after each test. Tests click buttons by their label through Ui,
 * read the newest dialog's view, and wait with Ui.until for a status, a dialog text or a toast.
 * The head unit's side runs in this process as InvitationService and LoaderEnd.
 */
package local.geely.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import local.geely.atlasheat.setup.InvitationService;
import local.geely.loader.LoaderEnd;
import local.geely.start.CarWifi;
import local.geely.start.Ui;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The phone's jobs over the car's Wi-Fi (P6–P9), in the test network: phone 10.77.0.3, head unit 10.77.0.2. */
@RunWith(RobolectricTestRunner.class)
public class WifiJobsTest {
    /**
     * The pairing code as it should be stored: 24 lowercase characters without spaces. P8 types it
     * in groups of four with capitals and expects exactly this string in preferences afterwards.
     */
    private static final String KEY = "0123456789abcdef01234567";
    /**
     * P6 passes this network to every callback's onLost to cut the Wi-Fi.
     */
    private Network wifi;
    private Activity screen;
    /**
     * The asset's bytes, compared with what is served, received or saved.
     */
    private byte[] atlas;

    @Before
    public void phoneOnTheCarWifi() throws Exception {
        // Each test is a new app process, so the per-process updater starts afresh.
        java.lang.reflect.Field updater = WifiUpdate.class.getDeclaredField("instance");
        // The field is not public, so access is opened first; because the field is static, null
        // serves as the target.
        updater.setAccessible(true);
        updater.set(null, null);
        wifi = CarWifi.give(RuntimeEnvironment.getApplication());
        screen = Robolectric.setupActivity(SetupActivity.class);
        try (InputStream bundled = screen.getAssets().open("atlas.apk")) {
            atlas = bundled.readAllBytes();
        }
    }

    @After
    public void closeDialogs() {
        // Dismisses every dialog still shown, then idles the main looper so the dismiss work has
        // run before the next test.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog dialog() {
        // Each job opens its dialog last, so the latest dialog is the one the click just opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void waitForStatus(String text) {
        // Ui.until repeats the check, because the status is set only after work off the main
        // thread finishes.
        Ui.until(() -> Ui.containing(screen, text) != null);
    }

    private static String fetch(String host, int port, String request) throws Exception {
        try (Socket socket = new Socket()) {
            // 3 s to connect and 10 s per read, so a silent server fails the test instead of
            // hanging it.
            socket.connect(new InetSocketAddress(host, port), 3000);
            socket.setSoTimeout(10_000);
            socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
            // Reads until the server closes. ISO-8859-1 turns each byte into one char, so the body
            // can be turned back into the exact bytes.
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    private Matcher link() {
        Matcher url = Pattern.compile("http://(10\\.77\\.0\\.3):(\\d+)(/[0-9a-f]{8}\\.apk)")
                .matcher(((TextView) shadowOf(dialog()).getView()).getText());
        // find, not matches, because the link sits inside longer text.
        assertTrue(url.find());
        return url;
    }

    /**
     * Whether the link serves nothing: the connection is refused, or, when it comes while the closed
     * server's thread is still leaving accept(), reset or closed without an answer.
     */
    private static boolean refused(Matcher url) throws Exception {
        try {
            return fetch(url.group(1), Integer.parseInt(url.group(2)), "GET " + url.group(3) + " HTTP/1.1\r\n\r\n").isEmpty();
        } catch (SocketException closed) {
            return true;
        }
    }

    /** P6: the browser link serves atlas.apk with its headers; it closes on the button, on Wi-Fi loss, after 10 minutes. */
    @Test
    public void browserLinkServesTheApkAndCloses() throws Exception {
        Ui.click(screen, "Первая установка через браузер ГУ");
        Matcher url = link();
        String host = url.group(1), path = url.group(3);
        int port = Integer.parseInt(url.group(2));
        String got = fetch(host, port, "GET " + path + " HTTP/1.1\r\nHost: x\r\n\r\n");
        // The body starts just after the first blank line, which is 4 characters past the start of
        // CRLF CRLF.
        int body = got.indexOf("\r\n\r\n") + 4;
        assertTrue(got.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(got.contains("Content-Length: " + atlas.length + "\r\n"));
        assertTrue(got.contains("filename=\"Geely-Custom-Atlas.apk\""));
        // Encoding with ISO-8859-1 restores the original bytes, so the body is checked byte for
        // byte.
        assertArrayEquals(atlas, got.substring(body).getBytes(StandardCharsets.ISO_8859_1));
        String head = fetch(host, port, "HEAD " + path + " HTTP/1.1\r\n\r\n");
        // HEAD gets the same status line, but the answer must stop right after the headers, with
        // no body.
        assertTrue(head.startsWith("HTTP/1.1 200 OK") && head.endsWith("\r\n\r\n"));
        // A wrong path, and POST on the right path, both get 404.
        assertTrue(fetch(host, port, "GET /other.apk HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 Not Found"));
        assertTrue(fetch(host, port, "POST " + path + " HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 Not Found"));
        // The served GET must also be reported: the dialog text changes to the transfer report.
        Ui.until(() -> ((TextView) shadowOf(dialog()).getView()).getText().toString().startsWith("Телефон передал APK"));

        // The positive button closes the link; idling runs the click's work before the port is
        // tried.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(refused(url));

        Ui.click(screen, "Первая установка через браузер ГУ");
        url = link();
        ConnectivityManager networks = screen.getSystemService(ConnectivityManager.class);
        // Each registered callback is told the Wi-Fi is lost, as the system would tell it.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(networks).getNetworkCallbacks()) callback.onLost(wifi);
        ShadowLooper.idleMainLooper();
        waitForStatus("Соединение Wi-Fi закрыто");
        assertTrue(refused(url));

        Ui.click(screen, "Первая установка через браузер ГУ");
        url = link();
        // Moves the main looper's clock ten minutes ahead, running every task due by then.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        waitForStatus("Срок ссылки истёк");
        assertTrue(refused(url));
    }

    /** P7: the request on port 39846 reaches the head unit's InvitationService, which answers and posts its notification. */
    @Test
    public void firstLaunchRequestIsAnsweredByTheHeadUnit() {
        // The unit's InvitationService runs in this same process; the test then waits for port
        // 39846 to open.
        ServiceController<InvitationService> unit = Robolectric.buildService(InvitationService.class).create();
        try {
            // Polls until a connection to port 39846 succeeds, so the click does not reach a port
            // with nothing listening.
            Ui.until(() -> {
                try (Socket probe = new Socket(CarWifi.UNIT, 39846)) {
                    return true;
                } catch (Exception notYet) {
                    return false;
                }
            });
            Ui.click(screen, "Первый запуск на ГУ по Wi-Fi");
            // The dialog's address field comes filled with the unit's address.
            assertEquals(CarWifi.UNIT, ((EditText) shadowOf(dialog()).getView()).getText().toString());
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitForStatus("На ГУ нажмите уведомление «Открыть загрузчик Geely Custom».");
            NotificationManager notices = screen.getSystemService(NotificationManager.class);
            // The notification text is read from its extras under android.text, the key of
            // Notification.EXTRA_TEXT.
            assertTrue(shadowOf(notices).getAllNotifications().stream().anyMatch(notice ->
                    "Запрос с телефона. Нажмите, чтобы открыть.".equals(notice.extras.getString("android.text"))));
        } finally {
            // Destroyed in finally so the service stops even if an assertion fails; the attempt
            // below must then report that the unit did not answer.
            unit.destroy();
        }
        Ui.click(screen, "Первый запуск на ГУ по Wi-Fi");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForStatus("ГУ не ответило.");
    }

    /**
     * Child 1 of the form is the address field and child 2 the code field.
     */
    private void update(String code) {
        Ui.click(screen, "Обновить и открыть по Wi-Fi");
        LinearLayout form = (LinearLayout) shadowOf(dialog()).getView();
        assertEquals(CarWifi.UNIT, ((EditText) form.getChildAt(1)).getText().toString());
        ((EditText) form.getChildAt(2)).setText(code);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** P8: atlas.apk goes to the loader and its answer is shown; a wrong code is refused; the code is kept only when proven. */
    @Test
    public void updateGoesToTheLoaderAndItsAnswerIsShown() throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // LoaderEnd plays the loader on the unit's address with KEY as its code. The lambda gets
        // each APK it receives, and the string it returns is what the phone must show. Closing
        // ends the listener.
        try (AutoCloseable loader = LoaderEnd.listen(CarWifi.UNIT, KEY, screen.getCacheDir(), apk -> {
            received.writeBytes(apk);
            return "Установлена версия 0.17. Geely Custom открыт на ГУ.";
        })) {
            // Four characters fail in the form itself with a field error, before any connection is
            // made.
            update("0123");
            assertEquals("Введите все 24 знака кода",
                    ((EditText) ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(2)).getError().toString());
            dialog().dismiss();

            // Twenty-four characters but the wrong code: the loader rejects it and nothing is
            // stored under key.
            update("ffff ffff ffff ffff ffff ffff");
            waitForStatus("Обновление по Wi-Fi. ГУ отклонило подключение. Проверьте код сопряжения.");
            assertNull(screen.getSharedPreferences("wifi-loader", 0).getString("key", null));

            // The right code in groups and capitals; once it is proven, it is stored as KEY
            // together with the host.
            update("0123 4567 89AB CDEF 0123 4567");
            waitForStatus("Установлена версия 0.17. Geely Custom открыт на ГУ.");
            assertArrayEquals(atlas, received.toByteArray());
            assertEquals(KEY, screen.getSharedPreferences("wifi-loader", 0).getString("key", null));
            assertEquals(CarWifi.UNIT, screen.getSharedPreferences("wifi-loader", 0).getString("host", null));
        }
    }

    /** P9: atlas.apk is written byte for byte to the chosen document. */
    @Test
    public void apkIsSavedToTheChosenDocument() {
        Ui.click(screen, "Сохранить APK для ГУ");
        // The button asks the system to create a document; the picker's result is fed back by hand
        // below.
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction());
        Uri document = Uri.parse("content://documents/Geely-Custom-Atlas.apk");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Whatever is written to this URI goes into file.
        shadowOf(screen.getContentResolver()).registerOutputStream(document, file);
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(document));
        // The activity only asks for SaveApkService to start, so the test builds and runs it with
        // that intent.
        Intent save = shadowOf(screen).getNextStartedService();
        assertNotNull(save);
        // No flags and start id 1.
        Robolectric.buildService(SaveApkService.class, save).create().startCommand(0, 1);
        Ui.until(() -> "Автомобильный APK сохранён".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(atlas, file.toByteArray());
        // An empty asset would make the byte comparison pass with nothing saved.
        assertFalse(atlas.length == 0);
    }
}
