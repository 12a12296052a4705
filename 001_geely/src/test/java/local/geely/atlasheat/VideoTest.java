/*
 * Robolectric tests of camera recording and the clip archive. The clip helper writes sized files
 * with back-dated modification times into Clips.folder, so tests control both size and age order.
 * The record helper starts RecorderService and reports camera "0" as available again, and item
 * picks a dialog entry by its text. The first test follows one path from camera permission through
 * start, stop and a gear-change stop to protecting, playing and exporting a clip. The other two
 * call Clips.makeRoom and Clips.recover directly on prepared files.
 */
package local.geely.atlasheat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Size;
import android.widget.VideoView;

import com.ecarx.xui.adaptapi.car.Car;

import local.geely.start.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * Creates the folder if needed and writes `bytes` zero bytes, then sets the modified time to
     * now minus age ms; 60_000 makes a clip one minute old.
     */
    private static File clip(Application app, String name, long age, int bytes) throws IOException {
        File file = new File(Clips.folder(app), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    /**
     * Picks by label rather than index because the clip menu changes, for example between protect
     * and unprotect. It clicks every entry that matches, does nothing if none does, and then runs
     * the looper once.
     */
    private static void item(String text) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence[] items = shadowOf(menu).getItems();
        for (int index = 0; index < items.length; index++)
            if (text.contentEquals(items[index])) shadowOf(menu).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    private static ServiceController<RecorderService> record(Application app,
            Intent record, CameraCharacteristics camera) {
        // Returns the controller so the caller can later send the stop action to the same service.
        ServiceController<RecorderService> service =
                Robolectric.buildService(RecorderService.class, record).create().startCommand(0, 1);
        // Android reports the free camera to the new availability callback (the host's part).
        shadowOf(app.getSystemService(CameraManager.class)).removeCamera("0");
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", camera);
        ShadowLooper.idleMainLooper();
        return service;
    }

    /** C8: camera permission and list, recording started and stopped with the gear watch, the archive's play, protect and export. */
    @Test
    public void recorderAndArchive() throws Exception {
        Car car = Car.reset();
        Application app = RuntimeEnvironment.getApplication();
        // A non-zero byte at index 7 lets the export check tell a real copy from an all-zero file
        // of the same length.
        byte[] content = new byte[3000];
        content[7] = 42;
        File older = clip(app, "atlas-1.mp4", 60_000, 500);
        File newer = clip(app, "atlas-2.mp4", 1_000, 3000);
        // Rewriting the newer clip gives it the 3000 bytes of known content that the export copy
        // is compared against.
        Files.write(newer.toPath(), content);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Camera "0" offers two output sizes, 1920x1080 and 1280x720.
        shadowOf(front).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1920, 1080)).addOutputSize(new Size(1280, 720)).build());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", front);

        Activity screen = Robolectric.setupActivity(VideoActivity.class);
        Ui.click(screen, "Разрешить доступ к камерам");
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric does not deliver permission results itself, so the test grants CAMERA and
        // passes the result to the screen.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(asked.requestCode, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Ui.click(screen, "Запись с камеры 0");
        // Confirms the recording dialog, after which the screen starts the service with the chosen
        // camera id as an extra.
        Ui.positive();
        Intent record = shadowOf(screen).getNextStartedService();
        assertEquals("0", record.getStringExtra("camera"));
        SharedPreferences prefs = app.getSharedPreferences("atlas", 0);
        ServiceController<RecorderService> recorder = record(app, record, front);
        assertEquals("Идёт запись · камера 0", prefs.getString("videoStatus", ""));
        // Sends the stop action to the running service with start id 2.
        recorder.withIntent(new Intent(app, RecorderService.class).setAction("stop")).startCommand(0, 2);
        assertTrue(prefs.getString("videoStatus", "").startsWith("Запись остановлена"));

        record(app, record, front);
        assertEquals("Идёт запись · камера 0", prefs.getString("videoStatus", ""));
        // A gear value from the car sensor makes the running recording release the camera.
        car.sensor(Car.GEAR, 0x00200240);
        ShadowLooper.idleMainLooper();
        // The stand-in recorder writes no frames, so the clip in progress is not kept.
        assertTrue(prefs.getString("videoStatus", "").startsWith("Камера освобождена при смене передачи"));

        List<File> archive = Clips.saved(app);
        // Saved clips come newest first: age 1 s before age 60 s.
        assertEquals(List.of(newer, older), archive);
        // The 3000-byte clip is listed as " · 2 КБ", which matches 3000 / 1024 with the fraction
        // dropped.
        String newest = Ui.containing(screen, " · 2 КБ").getText().toString();
        Ui.click(screen, newest);
        item("Защитить от перезаписи");
        // Protecting renames the file with a "keep-" prefix, and the list then shows the row with
        // a "★ " prefix; removing protection restores the original name.
        File kept = new File(newer.getParentFile(), "keep-atlas-2.mp4");
        assertTrue(kept.isFile());
        Ui.click(screen, "★ " + newest);
        item("Снять защиту");
        assertTrue(newer.isFile());

        Ui.click(screen, newest);
        item("Воспроизвести");
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView() instanceof VideoView);
        // Closes the player dialog before the next menu is opened.
        ShadowDialog.getLatestDialog().dismiss();

        // Drains the queue of activities started for a result so the next read is the export
        // request.
        while (shadowOf(screen).getNextStartedActivityForResult() != null) {
            // Earlier requests (the camera permission) are not the export.
        }
        Ui.click(screen, newest);
        item("Сохранить копию…");
        // The export request may be started later, so the test polls until it appears.
        Ui.until(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent export = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("atlas-2.mp4", export.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.parse("content://documents/clip.mp4");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Writes to the chosen document go into copy, which the test then compares byte by byte.
        shadowOf(app.getContentResolver()).registerOutputStream(document, copy);
        shadowOf(screen).receiveResult(export, Activity.RESULT_OK, new Intent().setData(document));
        Ui.until(() -> "Копия сохранена".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(content, copy.toByteArray());
        // No temporary "export-" file is left in the cache after the copy.
        assertEquals(0, app.getCacheDir().listFiles((dir, name) -> name.startsWith("export-")).length);
    }

    /** The archive keeps under 20 clips by dropping the oldest unprotected ones, and refuses when all are protected. */
    @Test
    public void makeRoomDropsOldestUnprotectedClips() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One protected clip, older than all the others.
        File oldestKept = clip(app, "keep-atlas-0.mp4", 100_000, 10);
        // 21 unprotected clips aged 99 s down to 79 s, so atlas-1 is the oldest unprotected one;
        // 22 clips in total.
        for (int index = 1; index <= 21; index++) clip(app, "atlas-" + index + ".mp4", 100_000 - index * 1000L, 10);
        // 22 − 3 = 19: makeRoom removes atlas-1 to atlas-3 and keeps the protected clip even
        // though it is older.
        Clips.makeRoom(app);
        List<File> left = Clips.saved(app);
        assertEquals(19, left.size());
        assertTrue(left.contains(oldestKept));
        assertFalse(new File(Clips.folder(app), "atlas-1.mp4").exists());
        assertFalse(new File(Clips.folder(app), "atlas-2.mp4").exists());
        assertFalse(new File(Clips.folder(app), "atlas-3.mp4").exists());
        assertTrue(new File(Clips.folder(app), "atlas-4.mp4").exists());

        // Protects the remaining 19 and adds one more protected clip, so nothing can be removed
        // and makeRoom must throw.
        for (File clip : Clips.saved(app)) if (!Clips.protectedClip(clip)) Clips.toggleProtection(clip);
        clip(app, "keep-atlas-30.mp4", 0, 10);
        try {
            Clips.makeRoom(app);
            fail();
        } catch (IOException expected) {
            assertEquals("Весь архив защищён. Снимите защиту хотя бы с одного клипа.", expected.getMessage());
        }
    }

    /** A playable .part becomes a clip, an unplayable one is dropped; week-old exports are removed. */
    @Test
    public void recoverKeepsPlayablePartsAndDropsStaleExports() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Two 100-byte .part files; only the first gets metadata with a video track and a 60000 ms
        // duration.
        File playable = clip(app, "atlas-5.part", 0, 100), broken = clip(app, "atlas-6.part", 0, 100);
        ShadowMediaMetadataRetriever.addMetadata(playable.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(playable.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        // Export files carry their creation time in the name: one is 8 days old and the other is
        // new, so recover removes only the stale one.
        File stale = new File(app.getCacheDir(), "export-" + (System.currentTimeMillis() - 8L * 24 * 3600 * 1000) + "-a-b.mp4");
        File fresh = new File(app.getCacheDir(), "export-" + System.currentTimeMillis() + "-c-d.mp4");
        Files.write(stale.toPath(), new byte[1]);
        Files.write(fresh.toPath(), new byte[1]);
        Clips.recover(app);
        // The playable part is kept under the same base name with an .mp4 extension.
        assertTrue(new File(Clips.folder(app), "atlas-5.mp4").isFile());
        assertFalse(broken.exists());
        assertFalse(stale.exists());
        assertNotNull(fresh.exists() ? fresh : null);
    }
}
