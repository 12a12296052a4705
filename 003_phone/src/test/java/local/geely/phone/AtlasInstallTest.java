/*
 * Tests AtlasInstall and its links, either against a HeadUnit served by AdbDevice on a local port
 * or against canned byte replies. session() opens a socket link, authorizes with the direct path
 * allowed and identifies, so each check starts from a ready session. refusal() runs only authorize
 * over a fixed reply and returns its error message, or null. Frames are built byte for byte to
 * test header checks, banner parsing, identity and user checks, the app list, install sessions and
 * USB packet splitting.
 */
package local.geely.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import local.geely.headunit.AdbDevice;
import local.geely.headunit.HeadUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The rules the install jobs rest on: framing, banner and user checks, the app list, sessions, USB packets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SigningPackageManager.class)
public class AtlasInstallTest {
    private HeadUnit unit;
    private ServerSocket adbd;
    private Socket socket;

    @Before
    public void unit() throws Exception {
        unit = new HeadUnit(Files.createTempDirectory("unit").toFile());
        // Port 0 lets the system choose a free port; session() reads it back through getLocalPort.
        adbd = new AdbDevice(unit).listen("127.0.0.1", 0);
    }

    @After
    public void close() throws Exception {
        // socket is set only when a test opened a session.
        if (socket != null) socket.close();
        adbd.close();
    }

    private AtlasInstall session() throws Exception {
        socket = new Socket("127.0.0.1", adbd.getLocalPort());
        // A 10-second read timeout keeps a silent unit from hanging a test.
        socket.setSoTimeout(10_000);
        // authorize runs before identify; the later calls in these tests happen only on a session
        // that has passed both.
        AtlasInstall install = new AtlasInstall(AtlasLink.network(socket));
        install.authorize(text -> {}, true);
        install.identify();
        return install;
    }

    private static File fixture(String name) {
        return new File("../002_geely/target/fixtures/" + name + ".apk");
    }

    /** A link that answers with the given bytes and swallows what is sent. */
    private static AtlasLink replying(byte[] reply) {
        // Reading past the end of reply makes readFully throw EOFException, which refusal()
        // reports as the connection closing early.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(reply));
        return new AtlasLink() {
            @Override public void send(byte[] bytes) {}
            @Override public void readBlock(byte[] into) throws IOException { in.readFully(into); }
            @Override public void timeout(int milliseconds) {}
        };
    }

    private static byte[] frame(int command, int arg0, int arg1, byte[] body, int checksum, int magic) {
        // A 24-byte header of six little-endian ints (command, arg0, arg1, body length, checksum,
        // magic) followed by the body; the length field always equals the body's size.
        ByteBuffer frame = ByteBuffer.allocate(24 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(command).putInt(arg0).putInt(arg1).putInt(body.length).putInt(checksum).putInt(magic).put(body);
        return frame.array();
    }

    private static String refusal(byte[] reply, boolean allowDirect) {
        try {
            // Returns null when authorize accepts the reply and otherwise the exception's message,
            // so each case compares a single string.
            new AtlasInstall(replying(reply)).authorize(text -> {}, allowDirect);
            return null;
        } catch (Exception refused) {
            return refused.getMessage();
        }
    }

    @Test
    public void framesNeedTheirMagicChecksumAndSize() {
        int cnxn = 0x4e584e43;
        byte[] banner = "device::ro.product.model=G636;ro.product.device=ecarx;\0".getBytes(StandardCharsets.UTF_8);
        int sum = 0;
        // The checksum sums the body bytes read as unsigned values, so a byte 0xC3 adds 195, not
        // -61.
        for (byte value : banner) sum += value & 0xff;
        // A magic equal to the command itself is refused as a bad header; the accepted frame at
        // the end carries the bitwise complement of the command.
        assertEquals("Первый ответ ГУ — Некорректный заголовок ADB", refusal(frame(cnxn, 0x01000000, 4096, banner, sum, cnxn), true));
        // Correct magic with a checksum one too high is refused for the checksum.
        assertEquals("Первый ответ ГУ — Ошибка контрольной суммы ответа CNXN", refusal(frame(cnxn, 0x01000000, 4096, banner, sum + 1, ~cnxn), true));
        // A 4097-byte body is refused for its length.
        assertEquals("Первый ответ ГУ — Недопустимая длина ответа CNXN", refusal(frame(cnxn, 0x01000000, 4096, new byte[4097], 0, ~cnxn), true));
        // Ten bytes cannot fill the 24-byte header, so the reply ends early.
        assertEquals("Первый ответ ГУ — соединение закрылось до получения полного ответа.", refusal(new byte[10], true));
        assertEquals(null, refusal(frame(cnxn, 0x01000000, 4096, banner, sum, ~cnxn), true));
    }

    @Test
    public void directPathNeedsTheEcarxBannerAndTheGateway() {
        int cnxn = 0x4e584e43;
        // Each case is a banner, allowDirect, and the expected refusal. With allowDirect false,
        // even a matching model and device are refused with a hint to use the car Wi-Fi gateway
        // address. With it true, three banners are refused: another model, a repeated model key
        // with no device, and a quote inside the model value. The message shows only what could be
        // read.
        String[][] cases = {
                {"device::ro.product.model=G636;ro.product.device=ecarx;", "false",
                        "Ответ CNXN. Модель по данным ГУ — G636.\nКод устройства — ecarx.\nДля прямого подключения используйте адрес шлюза Wi-Fi автомобиля."},
                {"device::ro.product.model=DHU617G;ro.product.device=ecarx;", "true",
                        "Ответ CNXN. Модель по данным ГУ — DHU617G.\nКод устройства — ecarx.\nГУ не запросило ключ телефона. Для прямой установки нужен G636 (ecarx)."},
                {"device::ro.product.model=G636;ro.product.model=G636;", "true",
                        "Ответ CNXN. Модель определить не удалось.\nГУ не запросило ключ телефона. Для прямой установки нужен G636 (ecarx)."},
                {"device::ro.product.model=G6\"36;ro.product.device=ecarx;", "true",
                        "Ответ CNXN. Модель определить не удалось.\nКод устройства — ecarx.\nГУ не запросило ключ телефона. Для прямой установки нужен G636 (ecarx)."}};
        for (String[] item : cases) {
            byte[] body = item[0].getBytes(StandardCharsets.UTF_8);
            int sum = 0;
            for (byte value : body) sum += value & 0xff;
            // Every banner gets a correct checksum and magic, so only its content decides the
            // outcome.
            assertEquals(item[2], refusal(frame(cnxn, 0x01000000, 4096, body, sum, ~cnxn), Boolean.parseBoolean(item[1])));
        }
    }

    @Test
    public void identityAndUserAreChecked() throws Exception {
        // A model and device other than the expected ones make session() fail at identify, and the
        // error names the reported model.
        unit.properties.put("ro.product.model", "XG636");
        unit.properties.put("ro.product.device", "generic");
        unit.properties.put("ro.build.display.id", "sdk_phone");
        try {
            session();
            fail();
        } catch (IOException refused) {
            assertEquals("Устройство не распознано как Atlas G636: XG636", refused.getMessage());
        }
        unit.properties.put("ro.product.model", "G636");
        unit.properties.put("ro.product.device", "ecarx");
        // A session identified under user 10 refuses listApps once the unit reports user 0.
        unit.user = "10";
        AtlasInstall install = session();
        unit.user = "0";
        try {
            install.listApps();
            fail();
        } catch (IOException changed) {
            assertEquals("Пользователь ГУ изменился. Подключитесь заново.", changed.getMessage());
        }
        // The user value "guest" is refused as if the unit reported no Android user at all.
        unit.user = "guest";
        try {
            session();
            fail();
        } catch (IOException refused) {
            assertEquals("ГУ не сообщило пользователя Android", refused.getMessage());
        }
        unit.user = "0";
        // On the direct path the SDK level is checked as well, and level 29 is refused with the
        // Android 11 requirement.
        unit.direct = true;
        unit.properties.put("ro.build.version.sdk", "29");
        try {
            session();
            fail();
        } catch (IOException refused) {
            assertEquals("Проверка ГУ не пройдена. Нужен G636 (ecarx) с Android 11.", refused.getMessage());
        }
    }

    @Test
    public void appListSkipsOwnAndSystemPackagesAndSizesSumEveryFile() throws Exception {
        // Three fixtures are installed with false and the store fixture with true. The list keeps
        // only the notes and other packages, mapped to 3 and 18.
        unit.install(fixture("notes-3"), false);
        unit.install(fixture("other"), false);
        unit.install(fixture("atlas-18"), false);
        unit.install(fixture("store"), true);
        AtlasInstall install = session();
        Map<String, Long> apps = install.listApps();
        assertEquals(Map.of("ru.example.notes", 3L, "local.geely.other", 18L), apps);
        // appBytes for notes equals the length of its single fixture file.
        assertEquals(fixture("notes-3").length(), install.appBytes("ru.example.notes"));
        // The phone app's own package and a bare name are refused, and a dotted third-party name
        // is accepted.
        assertFalse(AtlasInstall.manageable("local.geely.phone"));
        assertFalse(AtlasInstall.manageable("notes"));
        assertTrue(AtlasInstall.manageable("ru.example.notes"));
    }

    @Test
    public void uninstalledSessionIsAbandonedOnFailure() throws Exception {
        AtlasInstall install = session();
        // The picked APK's bytes are registered under a content URI, so AppSource.picked reads
        // them through the content resolver.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.apk");
        Files.copy(fixture("notes-3").toPath(), picked.toPath());
        Uri document = Uri.parse("content://downloads/notes.apk");
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(document, new ByteArrayInputStream(Files.readAllBytes(picked.toPath())));
        AppSource source = AppSource.picked(RuntimeEnvironment.getApplication(), document);
        List<String> progress = new ArrayList<>();
        try {
            // A cancel check that always returns true stops the install, and afterwards the unit
            // must hold no open session.
            install.installApp(source, null, progress::add, () -> true);
            fail();
        } catch (IOException cancelled) {
            assertEquals("Установка отменена.", cancelled.getMessage());
        }
        assertEquals(0, unit.openSessions());
        // With cancel false the install completes and leaves notes at version 3; the next-to-last
        // progress line reports 100 % transferred.
        install.installApp(source, null, progress::add, () -> false);
        assertEquals(Long.valueOf(3), unit.version("ru.example.notes"));
        assertEquals("Передано на ГУ 100 %", progress.get(progress.size() - 2));
        try {
            // Repeating the same call now that notes is on the unit is refused because the set of
            // apps has changed.
            install.installApp(source, null, progress::add, () -> false);
            fail();
        } catch (IOException changed) {
            assertEquals("Состав приложений изменился. Проверьте список на ГУ.", changed.getMessage());
        }
    }

    @Test
    public void usbBodiesFillingWholePacketsEndWithAZeroLengthPacket() throws Exception {
        List<Integer> writes = new ArrayList<>();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        UsbAtlasLink link = new UsbAtlasLink(new UsbAtlasLink.Bulk() {
            // Every read returns one byte short, so readBlock has to report an incomplete reply.
            @Override public int read(byte[] buffer, int timeoutMs) { return buffer.length - 1; }
            @Override public int write(byte[] buffer, int offset, int length, int timeoutMs) {
                writes.add(length);
                sent.write(buffer, offset, length);
                return length;
            }
            @Override public void close() {}
        }, 512);
        // Traced: 24 + 1024 is written as 24, then 1024 (two full packets), then 0. 24 + 1000 is
        // written as 24 and 1000 with no zero write, since 1000 is not a multiple of 512. A bare
        // header is written as 24 alone.
        link.send(new byte[24 + 1024]);
        link.send(new byte[24 + 1000]);
        link.send(new byte[24]);
        assertEquals(List.of(24, 1024, 0, 24, 1000, 24), writes);
        // The zero-length write adds no bytes, so the total is exactly the three frames.
        assertEquals(24 + 1024 + 24 + 1000 + 24, sent.size());
        try {
            link.readBlock(new byte[24]);
            fail();
        } catch (IOException shortRead) {
            assertEquals("Неполный ответ по USB или кабель отключён", shortRead.getMessage());
        }
    }
}
