package local.geely.atlasheat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import local.geely.start.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SystemScreensTest {
    private static final Uri REPORT = Uri.parse("content://local.geely.atlasheat.report/current");

    /**
     * The shell's `content read` of the report: its text, or null when nothing is served. Under
     * Robolectric the pipe is a file that the provider's writer thread fills, so an early read finds
     * it short: reading goes on until the text ends with END-GC1, for ten seconds at most.
     */
    private static String shellRead(Activity screen) throws Exception {
        ShadowBinder.setCallingUid(2000);
        try (InputStream report = screen.getContentResolver().openInputStream(REPORT)) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            while (!text.toString(StandardCharsets.UTF_8).endsWith("END-GC1") && System.nanoTime() < deadline) {
                int count = report.read(chunk);
                if (count > 0) text.write(chunk, 0, count);
                else Thread.sleep(10);
            }
            return text.toString(StandardCharsets.UTF_8);
        } catch (FileNotFoundException nothing) {
            return null;
        } finally {
            ShadowBinder.reset();
        }
    }

    /** C20: one GC1-framed read for the shell within two minutes; a second read, another uid or «Закрыть доступ» gets nothing. */
    @Test
    public void diagnosticsAreServedOnceToTheShell() throws Exception {
        ActivityController<ReportActivity> controller = Robolectric.buildActivity(ReportActivity.class).setup();
        Activity screen = controller.get();
        Ui.click(screen, "Разрешить передачу на 2 минуты");
        ShadowBinder.setCallingUid(10123);
        try (InputStream denied = screen.getContentResolver().openInputStream(REPORT)) {
            fail("другое приложение прочитало журнал");
        } catch (FileNotFoundException expected) {
            ShadowBinder.reset();
        }
        String report = shellRead(screen);
        assertTrue(report, report.startsWith("GC1\nGeely Custom · Android ") && report.endsWith("\nСобытий пока нет\nEND-GC1"));
        assertEquals(null, shellRead(screen));

        Ui.click(screen, "Разрешить передачу на 2 минуты");
        Ui.click(screen, "Закрыть доступ");
        assertEquals(null, shellRead(screen));
        assertTrue(screen.isFinishing());
    }

    /** C21: the capabilities report is shown and shared as it is on screen. */
    @Test
    public void capabilitiesAreReportedAndShared() {
        Activity screen = Robolectric.setupActivity(CapabilitiesActivity.class);
        String text = Ui.containing(screen, "Библиотека климата ECARX видна").getText().toString();
        assertTrue(text, text.contains("\nРазрешение CAR_HVAC: ") && text.contains("\nШтатный CarPlay · ярлык не найден"));
        Ui.click(screen, "Поделиться результатом");
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** C23: the phone attached over USB offers to open Geely Custom, which brings AtlasActivity to the front. */
    @Test
    public void usbAttachOpensTheApp() {
        Activity offer = Robolectric.buildActivity(UsbOpenActivity.class,
                new Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED")).setup().get();
        assertEquals("Открыть Geely Custom?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        Ui.positive();
        Intent open = shadowOf(offer).getNextStartedActivity();
        assertEquals(AtlasActivity.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && (open.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        assertTrue(offer.isFinishing());
    }
}
