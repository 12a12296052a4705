/*
 * Shows a dashcam screen that starts or stops the recording service, asks for camera and
 * notification permissions, and lists saved clips for playback, protection toggling and export.
 * Each resume rebuilds the screen through render and starts tick, which polls every 1.5 seconds
 * and rebuilds when the service state or the clip list changes; onPause cancels the poll. Export
 * is a handoff in two steps: a background thread copies the clip into the cache with Clips.pin,
 * then the UI thread opens the system document picker. onActivityResult streams the cached copy to
 * the chosen URI on another thread and deletes it. The cache file name is kept in the instance
 * state, so a pending export survives activity recreation.
 */
package local.geely.atlasheat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Инструменты видеорегистратора; не создаёт камеру, пока пользователь не запрашивает запись сам. */
public final class VideoActivity extends Activity {
    /**
     * Request codes: 23 for the camera permission and 22 for the document picker. The notification
     * request uses 24, which onRequestPermissionsResult ignores.
     */
    private static final int PERMISSION = 23, EXPORT = 22;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private LinearLayout panel;
    private TextView status;
    /**
     * resumed gates the export handoff. wasRunning is the service state seen by the last render,
     * which tick compares against. preparingExport blocks a second export while a copy is being
     * made.
     */
    private boolean resumed, wasRunning, preparingExport;
    /**
     * Clip list shown by the last render; tick compares a fresh list with it by equals, so both
     * order and file paths matter.
     */
    private List<File> listed = Collections.emptyList();
    /**
     * Name of the cached copy, relative to the cache directory, that waits for the picker result;
     * while it is non-null, no other export can start.
     */
    private String selectedFile;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Restoring the name lets onActivityResult find the cached copy after the activity was
        // recreated while the picker was open.
        if (saved != null) selectedFile = saved.getString("export");
    }
    @Override public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("export", selectedFile);
    }

    @Override public void onResume() { super.onResume(); resumed = true;
        // When the maintenance flag is set, the screen closes before anything is built or polled.
        if (getSharedPreferences("atlas", MODE_PRIVATE).getBoolean("maintenance", false)) {
            finish();
            return;
        }
        // render must run before tick, because tick writes into the status view that render
        // creates.
        render(); tick.run(); }
    /**
     * Removing the callback stops the 1.5 second polling loop until the next resume.
     */
    @Override public void onPause() { resumed = false; ui.removeCallbacks(tick); super.onPause(); }

    private void render() {
        panel = CabinUi.screen(this); CabinUi.label(panel, "Видеорегистратор", 30);
        status = CabinUi.label(panel, "", 18);
        // The assignment records the service state that tick later compares to decide on a
        // rebuild.
        if (wasRunning = RecorderService.active(this)) {
            CabinUi.action(panel, "Остановить запись", () -> stopService(new Intent(this, RecorderService.class)));
        } else if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            CabinUi.action(panel, "Разрешить доступ к камерам", () ->
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION));
        } else showSources();
        // The notification permission is only requested at runtime from API 33 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            CabinUi.action(panel, "Разрешить уведомление с кнопкой остановки", () ->
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 24));
        }
        List<File> clips = Clips.saved(this);
        listed = clips;
        CabinUi.label(panel, "Архив автомобиля", 23);
        if (clips.isEmpty()) CabinUi.label(panel, "Сохранённых записей пока нет", 18);
        for (File file : clips) {
            String date = DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.MEDIUM).format(new Date(file.lastModified()));
            String prefix = Clips.protectedClip(file) ? "★ " : "";
            // Size is whole kilobytes with a floor of one; for example, 500 bytes gives 0, which
            // shows as 1 КБ, and 2048 bytes shows as 2 КБ.
            CabinUi.action(panel, prefix + date + " · " + Math.max(1, file.length() / 1024) + " КБ",
                    () -> clipMenu(file));
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        if (code == PERMISSION) {
            render();
            // An empty results array means the request was interrupted and is treated like a
            // denial; the screen was already rebuilt either way.
            if (results.length == 0 || results[0] != PackageManager.PERMISSION_GRANTED)
                Toast.makeText(this, "Доступ к камерам не выдан", Toast.LENGTH_LONG).show();
        }
    }

    private void showSources() {
        try {
            CameraManager manager = getSystemService(CameraManager.class);
            // A failure to read the camera list is caught below and shown as a label.
            String[] ids = manager.getCameraIdList();
            if (ids.length == 0) CabinUi.label(panel, "Android не предоставил ни одного видеоканала", 18);
            for (String id : ids) {
                CabinUi.action(panel, "Запись с камеры " + id, () -> new AlertDialog.Builder(this)
                        .setTitle("Начать запись с камеры " + id + "?")
                        .setMessage("Видео без звука сохраняется в память ГУ клипами по минуте. " +
                                "Архив общий для водителей. В архиве до 20 клипов. " +
                                "При заполнении удаляются старые клипы без защиты. " +
                                "Важные записи можно сохранить отдельно.")
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Начать запись", (dialog, button) -> {
                            // The chosen camera id travels to the service as the "camera" extra
                            // with action "record"; a runtime exception from the start request
                            // becomes a toast.
                            try { startForegroundService(new Intent(this, RecorderService.class)
                                    .setAction("record").putExtra("camera", id)); }
                            catch (RuntimeException failed) { Toast.makeText(this,
                                    "Android отклонил запуск записи", Toast.LENGTH_LONG).show(); }
                        }).show());
            }
        } catch (Exception failed) {
            CabinUi.label(panel, "Список камер Android недоступен", 18);
        }
    }

    private void clipMenu(File file) {
        new AlertDialog.Builder(this)
                .setItems(new String[]{"Воспроизвести",
                        "Сохранить копию…",
                        Clips.protectedClip(file) ? "Снять защиту" : "Защитить от перезаписи"}, (dialog, item) -> {
                    // Item indices follow the array order: 0 plays, 1 exports, 2 toggles
                    // protection.
                    if (item == 2) {
                        if (!Clips.toggleProtection(file))
                            message("Не удалось изменить защиту клипа");
                        render();
                    } else if (item == 0) {
                        VideoView player = new VideoView(this);
                        player.setMediaController(new MediaController(this));
                        AlertDialog d = new AlertDialog.Builder(this)
                                .setView(player).setNegativeButton("Закрыть", null).create();
                        // Dismissing the dialog by any route also stops playback.
                        d.setOnDismissListener(ignored -> player.stopPlayback());
                        d.show();
                        player.setOnErrorListener((source, what, extra) -> {
                            d.dismiss();
                            Toast.makeText(this, "Клип недоступен для воспроизведения",
                                    Toast.LENGTH_LONG).show();
                            // Returning true marks the error as handled, so VideoView shows no
                            // error dialog of its own.
                            return true;
                        });
                        player.setVideoPath(file.getAbsolutePath());
                        player.start();
                    } else {
                        // Only one export at a time: a copy in progress or a copy waiting for the
                        // picker makes this choice do nothing.
                        if (preparingExport || selectedFile != null) return;
                        preparingExport = true;
                        // The thread uses the application context, which stays valid even if the
                        // activity is destroyed during the copy.
                        Context appContext = getApplicationContext();
                        new Thread(() -> {
                            try {
                                String pinned = Clips.pin(appContext, file);
                                // Flag updates and activity calls are posted to the main thread,
                                // where the rest of the export state is read.
                                ui.post(() -> {
                                preparingExport = false;
                                // Если пользователь уже покинул активность, временная копия клипа
                                // больше не нужна и удаляется из кэша.
                                if (!resumed || isFinishing() || isDestroyed()) {
                                    new File(getCacheDir(), pinned).delete();
                                    return;
                                }
                                // From here until onActivityResult, the cached copy is owned
                                // through selectedFile.
                                selectedFile = pinned;
                                Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                        .addCategory(Intent.CATEGORY_OPENABLE).setType("video/mp4")
                                        .putExtra(Intent.EXTRA_TITLE, file.getName());
                                try { startActivityForResult(save, EXPORT); }
                                catch (ActivityNotFoundException missing) {
                                    // Without a picker app the cached copy is deleted at once, and
                                    // selectedFile is cleared so later exports are unblocked.
                                    discardPin();
                                    message("Выбор папки недоступен");
                                }
                                });
                            } catch (IOException failed) {
                                // On a failed copy only the guard is reset; no name was stored, so
                                // there is nothing to delete.
                                ui.post(() -> { preparingExport = false;
                                    message("Не удалось подготовить копию клипа"); });
                            }
                        }, "prepare-clip-export").start();
                    }
                }).show();
    }

    private void message(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private void discardPin() {
        if (selectedFile != null) new File(getCacheDir(), selectedFile).delete();
        selectedFile = null;
    }

    @Override public void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Results for other requests, or with no pending copy, are ignored.
        if (code != EXPORT || selectedFile == null) return;
        // Cancellation, missing data or a URI whose scheme is not content discards the cached
        // copy.
        if (result != RESULT_OK || data == null || data.getData() == null
                || !"content".equals(data.getData().getScheme())) {
            discardPin();
            return;
        }
        File source = new File(getCacheDir(), selectedFile);
        // Clearing the name before the copy starts lets a new export begin while this one is still
        // being written.
        Uri target = data.getData(); selectedFile = null;
        if (!"content".equals(target.getScheme())) return;
        Context appContext = getApplicationContext();
        new Thread(() -> {
            String text = "Не удалось сохранить полный клип";
            // Mode "wt" truncates the target, so a chosen existing document is fully replaced
            // instead of partly overwritten.
            try (InputStream input = new FileInputStream(source);
                 OutputStream output = appContext.getContentResolver().openOutputStream(target, "wt")) {
                if (output == null) throw new IOException();
                byte[] buffer = new byte[32 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                text = "Копия сохранена";
            } catch (Exception ignored) {}
            // The cached copy is deleted whether or not the write succeeded.
            source.delete();
            // The toast uses the application context because the activity may be gone by now.
            String message = text; ui.post(() -> Toast.makeText(appContext, message, Toast.LENGTH_LONG).show());
        }, "clip-export").start();
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            boolean active = RecorderService.active(VideoActivity.this);
            // A rebuild happens only when the service state flipped or the clip list differs from
            // the one last shown.
            if (active != wasRunning || !Clips.saved(VideoActivity.this).equals(listed)) render();
            String message = getSharedPreferences("atlas", MODE_PRIVATE).getString("videoStatus", "");
            // A stale recording or waiting status while the service is no longer active is shown
            // as an interruption.
            if (!active && (message.startsWith("Идёт запись") || message.startsWith("Ожидание камеры")))
                message = "Запись прервана";
            // The status line is hidden whenever the message is empty.
            status.setText(message); status.setVisibility(status.length() == 0 ? View.GONE : View.VISIBLE);
            // The runnable reschedules itself, and onPause removes it.
            ui.postDelayed(this, 1_500);
        }
    };
}
