/*
 * Robolectric tests drive SetupActivity against a HeadUnit that AdbDevice serves on the car Wi-Fi
 * address and port 5555, with the USB and package manager shadows from the config. Setup gives the
 * app the car Wi-Fi before the activity is built, then records every status text through a watcher
 * and reads the bundled atlas.apk for byte comparison. connect() and waitFor() wait on that
 * record, while choose() and confirm() wait for dialogs by title. The tests cover address checks
 * and the key fingerprint, install and open, the direct path, USB permission, downloads and
 * instructions, and managing apps on the unit.
 */
package local.geely.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import local.geely.headunit.AdbDevice;
import local.geely.headunit.HeadUnit;
import local.geely.start.CarWifi;
import local.geely.start.Ui;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The phone's install jobs against the head unit's adbd stand-in (P1–P3, P5, P10). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbHost.Manager.class, UsbHost.Connection.class, SigningPackageManager.class})
public class SetupActivityTest {
    // Package of the app that the tests install and launch on the unit.
    static final String ATLAS = "local.geely.atlasheat";
    private HeadUnit unit;
    private ServerSocket adbd;
    private ActivityController<SetupActivity> controller;
    private Activity screen;
    /** Every text the status line showed, in order. */
    private final List<String> shown = new CopyOnWriteArrayList<>();
    // Bytes of the APK bundled in the app's assets; the unit's copy must equal them.
    private byte[] atlas;

    @Before
    public void phoneBesideTheUnit() throws Exception {
        // This must come before the activity is built, because the address field is later found by
        // the CarWifi.UNIT text it holds.
        CarWifi.give(RuntimeEnvironment.getApplication());
        unit = new HeadUnit(Files.createTempDirectory("unit").toFile());
        // Listens on the address and port that the screen starts with, so connect() works without
        // typing anything.
        adbd = new AdbDevice(unit).listen(CarWifi.UNIT, 5555);
        controller = Robolectric.buildActivity(SetupActivity.class).setup();
        screen = controller.get();
        // The status line is found by its first text. The watcher is attached only after setup, so
        // earlier texts are not recorded.
        TextView status = Ui.containing(screen, "На стоянке подключите телефон");
        status.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable text) { shown.add(text.toString()); }
        });
        try (InputStream bundled = screen.getAssets().open("atlas.apk")) {
            atlas = bundled.readAllBytes();
        }
    }

    @After
    public void unplug() throws Exception {
        adbd.close();
        controller.pause().stop().destroy();
    }

    private void waitFor(String text) {
        try {
            // Ui.until polls until a recorded line contains the text; on timeout, the error is
            // replaced by one that lists every line shown.
            Ui.until(() -> shown.stream().anyMatch(line -> line.contains(text)));
        } catch (AssertionError missing) {
            throw new AssertionError(text + " не показано; было: " + shown);
        }
    }

    private EditText field(String text) {
        return (EditText) Ui.find(screen, text);
    }

    private void connect(String expected) {
        // Clearing first stops a line from an earlier attempt from satisfying this wait.
        shown.clear();
        Ui.click(screen, "Проверить подключение");
        waitFor(expected);
    }

    /** P1: the gateway fills the address, bad input is named, the RSA path shows the fingerprint, the app state is told. */
    @Test
    public void wifiConnectionAuthorizesAndTellsTheAppState() throws Exception {
        EditText address = field(CarWifi.UNIT), port = field("5555");
        // Before any connection, all four unit actions are disabled.
        for (String action : new String[]{"Установить на это ГУ", "Открыть на экране Atlas", "Приложения на автомобиле", "Отсоединиться"})
            assertFalse(action, Ui.find(screen, action).isEnabled());
        // Each row holds an address, a port and the expected message. The rows cover a three-part
        // address, a public address, the phone's own address, an address outside the phone's Wi-Fi
        // network, and a port above 65535.
        String[][] refused = {{"10.77.0", "5555", "Введите IPv4-адрес ГУ"}, {"8.8.8.8", "5555", "Нужен локальный адрес в Wi-Fi машины"},
                {CarWifi.PHONE, "5555", "Это адрес самого телефона"}, {"10.77.1.9", "5555", "Указанный адрес вне сети Wi-Fi телефона"},
                {CarWifi.UNIT, "70000", "Порт должен быть от 1 до 65535"}};
        for (String[] input : refused) {
            address.setText(input[0]);
            port.setText(input[1]);
            Ui.click(screen, "Проверить подключение");
            // Each message is checked with Ui.find right after the click, without waiting.
            assertTrue(input[2], Ui.find(screen, input[2]) != null);
        }
        address.setText(CarWifi.UNIT);
        port.setText("5555");
        connect("Чтобы установить версию с телефона, нажмите «Установить на это ГУ».");
        // On the key path the unit asks for approval once, and the status shows the phone key's
        // fingerprint as 16 colon-separated pairs of uppercase hex digits.
        assertTrue(shown.stream().anyMatch(line -> line.matches(
                "(?s)На ГУ разрешите подключение один раз\\. Отпечаток ключа телефона\n([0-9A-F]{2}:){15}[0-9A-F]{2}")));
        assertTrue(Ui.containing(screen, "Подключено ГУ G636 · G636_ecarx_11.0") != null);

        Ui.click(screen, "Отсоединиться");
        assertTrue(Ui.find(screen, "Соединение закрыто") != null);
        File current = File.createTempFile("atlas", ".apk");
        Files.write(current.toPath(), atlas);
        // With the bundled APK now on the unit, the next check reports the app as already
        // installed and ready to open.
        unit.install(current, false);
        connect("Geely Custom уже установлен. Можно открыть его на экране Atlas.");
    }

    /** P3: the app is streamed and re-hashed, then opened; the unit asked for nothing it didn't run. */
    @Test
    public void installThenOpenOnTheUnit() throws Exception {
        connect("Чтобы установить версию с телефона");
        shown.clear();
        Ui.click(screen, "Установить на это ГУ");
        // The unit's stored APK must then equal the bundled bytes.
        waitFor("Geely Custom установлен. APK на ГУ совпал с файлом телефона.");
        assertTrue(java.util.Arrays.equals(atlas, unit.apk(ATLAS)));
        Ui.click(screen, "Открыть на экране Atlas");
        waitFor("Geely Custom установлен. Android подтвердил запуск на ГУ.");
        // The unit's start log must hold exactly this one component.
        assertEquals(List.of(ATLAS + "/" + ATLAS + ".AtlasActivity"), unit.started);
    }

    /** P1 and P3 on the direct path: a G636 ecarx unit answers without a key; install and open go in one step. */
    @Test
    public void directUnitInstallsAndOpensInOneGo() {
        // The unit accepts the connection without asking for the phone's key, and the screen
        // offers a single install-and-open action.
        unit.direct = true;
        connect("ГУ приняло соединение без запроса ключа.");
        assertTrue(Ui.containing(screen, "Подключено ГУ G636 · ecarx · Android 11 · " + CarWifi.UNIT) != null);
        Ui.click(screen, "Установить и открыть");
        waitFor("Geely Custom установлен. Android подтвердил запуск на ГУ.");
        assertEquals(List.of(ATLAS + "/" + ATLAS + ".AtlasActivity"), unit.started);
    }

    /** P2: the one debug interface, Android's permission asked and given, the same session over USB; two units are refused. */
    @Test
    public void usbConnectionAfterPermission() throws Exception {
        UsbHost.unit = unit;
        shadowOf(screen.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        UsbManager usb = screen.getSystemService(UsbManager.class);
        // Two devices are attached without permission, one made with 0x01 and this one with 0x42;
        // the first click only asks for permission.
        UsbDevice atlasUnit = UsbHost.device("/dev/bus/usb/001/002", 0x42);
        shadowOf(usb).addOrUpdateUsbDevice(UsbHost.device("/dev/bus/usb/001/003", 0x01), false);
        shadowOf(usb).addOrUpdateUsbDevice(atlasUnit, false);
        Ui.click(screen, "Подключить ГУ по USB");
        assertTrue(Ui.containing(screen, "Разрешите установщику использовать подключённое USB-устройство") != null);
        shadowOf(usb).addOrUpdateUsbDevice(atlasUnit, true);
        // Granting the device and sending UsbHost.asked with EXTRA_PERMISSION_GRANTED true
        // completes the request, after which the same session runs over USB.
        UsbHost.asked.send(screen, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        waitFor("Подключено ГУ G636 · G636_ecarx_11.0");

        Ui.click(screen, "Отсоединиться");
        // A second device made with 0x42 and granted permission makes the next USB attempt fail
        // with a request to connect only one unit.
        shadowOf(usb).addOrUpdateUsbDevice(UsbHost.device("/dev/bus/usb/001/004", 0x42), true);
        Ui.click(screen, "Подключить ГУ по USB");
        assertTrue(Ui.find(screen, "Подключите только одно ГУ") != null);
    }

    /** P5 and P10: no internet here, so the download says so; the hotspot and PTP instructions. */
    @Test
    public void storeDownloadAndInstructions() {
        shown.clear();
        Ui.click(screen, "Скачать RuStore заранее");
        // The test has no internet, so the download must end with the check-your-internet message.
        waitFor("Загрузка RuStore прервана. Проверьте интернет телефона.");
        Ui.click(screen, "Интернет с телефона");
        AlertDialog hotspot = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(hotspot).getMessage().toString().startsWith("Сначала установите Geely Custom"));
        // Accepting the hotspot dialog opens the system tethering settings.
        Ui.positive();
        assertEquals("android.settings.TETHER_SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());
        Ui.click(screen, "Копирование файла и запуск по PTP");
        assertEquals("Телефон и ГУ по USB", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    private static File fixture(String name) {
        return new File("../002_geely/target/fixtures/" + name + ".apk");
    }

    /** Waits for a menu or dialog with this title and taps the item that starts with the text. */
    private static void choose(String title, String item) {
        // Waits for a showing AlertDialog whose title equals the given one exactly; String.valueOf
        // turns a missing title into "null", which never matches.
        Ui.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence[] items = shadowOf(menu).getItems();
        // Taps the first item that starts with the text, so a label with extra lines still matches
        // by its prefix. If no item matches, the test fails with the item list.
        for (int index = 0; index < items.length; index++)
            if (items[index].toString().startsWith(item)) {
                shadowOf(menu).clickOnItem(index);
                return;
            }
        throw new AssertionError(item + " нет в " + java.util.Arrays.toString(items));
    }

    private static void confirm(String title) {
        Ui.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        Ui.positive();
    }

    // Opens the unit-apps menu and picks one entry from it.
    private void apps(String item) {
        Ui.click(screen, "Приложения на автомобиле");
        choose("Приложения на автомобиле", item);
    }

    /** P4: install from the phone's apps, open, update from a picked APK, list with sizes, remove, the journal; RuStore's signer check. */
    @Test
    public void appsOnTheCar() throws Exception {
        // A phone package for notes, pointing at the notes-3 fixture, labelled and at version 3,
        // with a launcher activity so it can be listed and later started on the unit.
        android.content.pm.PackageInfo notes = new android.content.pm.PackageInfo();
        notes.packageName = "ru.example.notes";
        notes.applicationInfo = new android.content.pm.ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.sourceDir = fixture("notes-3").getAbsolutePath();
        notes.applicationInfo.nonLocalizedLabel = "Заметки";
        notes.setLongVersionCode(3);
        shadowOf(screen.getPackageManager()).installPackage(notes);
        android.content.ComponentName main = new android.content.ComponentName(notes.packageName, "ru.example.notes.Main");
        shadowOf(screen.getPackageManager()).addActivityIfNotPresent(main);
        android.content.IntentFilter launcher = new android.content.IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(screen.getPackageManager()).addIntentFilterForActivity(main, launcher);
        File current = File.createTempFile("atlas", ".apk");
        Files.write(current.toPath(), atlas);
        // The bundled APK is installed on the unit first, so connect() reports it as present.
        unit.install(current, false);
        connect("Geely Custom уже установлен.");

        apps("Установить с телефона");
        // Items show the label, a newline, then the package name.
        choose("Выберите приложение телефона", "Заметки\nru.example.notes");
        confirm("Установить на ГУ?");
        // After the install the package menu opens, and opening the app is confirmed through the
        // unit's start log.
        choose("Установлено на ГУ\nru.example.notes", "Открыть на ГУ");
        waitFor("Android подтвердил запуск ru.example.notes");
        assertEquals(Long.valueOf(3), unit.version("ru.example.notes"));
        assertTrue(unit.started.contains("ru.example.notes/ru.example.notes.Main"));

        apps("Приложения на ГУ");
        // The unit list shows the version code and the notes-3 file's length as Android formats
        // file sizes for this screen.
        String size = android.text.format.Formatter.formatFileSize(screen, fixture("notes-3").length());
        choose("Приложения на ГУ", "ru.example.notes\nКод 3 · APK " + size);
        choose("ru.example.notes\nКод 3 · APK " + size, "Обновить");
        choose("Обновить ru.example.notes", "Из файла APK");
        // Choosing an APK file starts the system document picker for a result; the test answers
        // with a content URI that serves notes-4.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        android.net.Uri picked = android.net.Uri.parse("content://downloads/notes-4.apk");
        shadowOf(screen.getContentResolver()).registerInputStream(picked,
                new java.io.ByteArrayInputStream(Files.readAllBytes(fixture("notes-4").toPath())));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        confirm("Обновить на ГУ?");
        // The package menu returns only after the update, so the version can be read as 4 right
        // after choosing from it.
        choose("Установлено на ГУ\nru.example.notes", "Удалить с ГУ");
        assertEquals(Long.valueOf(4), unit.version("ru.example.notes"));
        confirm("Удалить с ГУ?");
        waitFor("Удалено с ГУ · ru.example.notes");
        assertEquals(null, unit.version("ru.example.notes"));

        // The report holds its body between a GC1 line and an END-GC1 line; only the line in
        // between reaches the clipboard.
        unit.content.put("content://local.geely.atlasheat.report/current", "GC1\nGeely Custom · Android 11\nEND-GC1");
        apps("Получить журнал");
        confirm("Журнал с ГУ");
        assertEquals("Geely Custom · Android 11", screen.getSystemService(android.content.ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
        waitFor("Журнал скопирован");

        // The store fixture, copied into the cache as the store APK file, is refused because its
        // signer differs from the checked one.
        Files.copy(fixture("store").toPath(), new File(screen.getCacheDir(), "RuStore.apk").toPath());
        apps("Установить RuStore");
        waitFor("Подпись RuStore отличается от проверенной.");
    }
}
