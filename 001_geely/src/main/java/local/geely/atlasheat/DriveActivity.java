/*
 * Shows the drive mode the car reports and lets the current driver profile change it, remember it
 * or restore it. refresh rebuilds the screen on the UI thread, reads the car on a single worker
 * thread, then adds buttons only if that screen is still current. confirm asks the user and queues
 * applyMode on the same worker. applyMode keeps a journal in the "atlas" preferences (pendingMode,
 * writtenMode, originalMode), so a mode the app changed can later be returned to the value found
 * before the first change. Every UI result is gated by allowed and a revision counter.
 */
package local.geely.atlasheat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Reads the car's actual drive mode and writes one selected mode after confirmation. */
public final class DriveActivity extends Activity {
    /**
     * One thread, so car reads and writes run one at a time in the order they were queued; it is
     * shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs;
    private AtlasCar car;
    /**
     * Profile letter captured at creation; allowed compares it with the stored driver, so
     * switching driver while this screen is open stops further actions.
     */
    private String driver;
    /**
     * Mode asked for by the starting intent; it is used once and then reset to zero during the
     * first successful read.
     */
    private int requested;
    private boolean restoreOnSelection;
    private LinearLayout panel;
    /**
     * Counter raised by each refresh and each onPause, touched only on the UI thread; a read whose
     * captured number no longer matches is dropped.
     */
    private int revision;
    /**
     * Volatile because applyMode reads it through allowed on the worker thread.
     */
    private volatile boolean visible;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("atlas", MODE_PRIVATE);
        driver = prefs.getString("driver", "А");
        car = new AtlasCar(this);
        // For example, an intent with driver "Б" while the stored driver is "А" leaves requested
        // at 0, so no confirmation opens.
        if (saved == null && driver.equals(getIntent().getStringExtra("driver")))
            requested = getIntent().getIntExtra("requestedMode", 0);
        restoreOnSelection = saved == null && getIntent().getBooleanExtra("restoreOnSelection", false);
    }

    @Override public void onResume() {
        super.onResume();
        visible = true;
        refresh("");
    }

    @Override public void onPause() {
        visible = false;
        // Bumping the revision makes a car read still in flight at pause discard its result
        // instead of adding buttons.
        revision++;
        super.onPause();
    }

    @Override public void onDestroy() {
        // shutdownNow interrupts a running applyMode, whose Thread.sleep then throws
        // InterruptedException, which its own catch turns into a message.
        worker.shutdownNow();
        super.onDestroy();
    }

    private boolean allowed() {
        // A null stored driver never equals the captured letter, so allowed is false.
        return visible && !prefs.getBoolean("maintenance", false) && driver.equals(prefs.getString("driver", null));
    }

    private void refresh(String message) {
        int mine = ++revision;
        panel = CabinUi.screen(this);
        CabinUi.label(panel, "Режим движения", 30);
        // Saved mode lives under the driver letter plus "mode", for example "Аmode"; when modeName
        // gives null, the saved part is left off the header.
        int saved = prefs.getInt(driver + "mode", 0);
        String savedName = AtlasCar.modeName(saved);
        CabinUi.label(panel, "Водитель " + driver + (savedName == null ? "" : " · сохранён " + savedName), 20);
        if (!message.isEmpty()) CabinUi.label(panel, message, 18);
        TextView status = CabinUi.label(panel, "Читаю режим автомобиля…", 20);
        worker.execute(() -> {
            try {
                car.connect();
                int actual = car.driveMode();
                int[] supported = car.supportedModes();
                runOnUiThread(() -> {
                    // Drops the result if the screen was paused, the driver changed, maintenance
                    // began or a newer refresh started.
                    if (!allowed() || mine != revision) return;
                    String actualName = AtlasCar.modeName(actual);
                    status.setText(actualName == null ? "ГУ сообщило неизвестный режим" : "На машине сейчас " + actualName);
                    if (actualName != null) CabinUi.action(panel, "Запомнить текущий режим", () -> {
                        prefs.edit().putInt(driver + "mode", actual).apply();
                        refresh("Режим сохранён в профиле");
                    });
                    // With an unrecognised mode, only the status line and no mode buttons are
                    // shown.
                    if (actualName == null) return;

                    // requested is cleared before acting, so a later refresh never reopens the
                    // dialog; for example, a requested mode equal to actual does nothing, and an
                    // unsupported one only changes the status text.
                    int wanted = requested;
                    if (wanted != 0) {
                        requested = 0;
                        if (AtlasCar.modeName(wanted) != null && wanted != actual && contains(supported, wanted))
                            confirm(wanted, false);
                        else if (wanted != actual)
                            status.setText("ГУ не подтвердило поддержку режима");
                    }

                    if (savedName != null) {
                        // Turning the option on goes through a dialog and a synchronous commit so
                        // a failed write can be reported; turning it off uses apply.
                        boolean enabled = prefs.getBoolean(driver + "restoreMode", false);
                        CabinUi.action(panel, "При выборе водителя восстанавливать "
                                + savedName + " · " + (enabled ? "вкл." : "выкл."), () -> {
                            if (enabled) {
                                prefs.edit().putBoolean(driver + "restoreMode", false).apply();
                                refresh("");
                            } else {
                                new AlertDialog.Builder(this)
                                        .setTitle("Восстанавливать сохранённый режим?")
                                        .setMessage("При следующем выборе этого водителя приложение запросит сохранённый режим, если машина стоит в P с включённым зажиганием.")
                                        .setNegativeButton("Отмена", null)
                                        .setPositiveButton("Включить", (dialog, which) -> {
                                            boolean stored = prefs.edit()
                                                    .putBoolean(driver + "restoreMode", true).commit();
                                            refresh(stored ? "" : "Не удалось сохранить выбор");
                                        }).show();
                            }
                        });
                        // One-shot: the flag is cleared first. When the restore applies, applyMode
                        // runs without a dialog, and return skips the other buttons because
                        // applyMode refreshes the screen itself.
                        if (restoreOnSelection) {
                            restoreOnSelection = false;
                            if (enabled && saved != actual && contains(supported, saved)) {
                                worker.execute(() -> applyMode(saved, false));
                                return;
                            }
                        }
                    }

                    if (saved != actual && contains(supported, saved) && savedName != null)
                        CabinUi.action(panel, "Восстановить " + savedName, () -> confirm(saved, false));
                    // MODES and MODE_NAMES are read by the same index; every supported mode except
                    // the current one gets a button.
                    for (int i = 0; i < AtlasCar.MODES.length; i++) {
                        int mode = AtlasCar.MODES[i];
                        if (mode != actual && contains(supported, mode))
                            CabinUi.action(panel, AtlasCar.MODE_NAMES[i],
                                    () -> confirm(mode, false));
                    }
                    int original = prefs.getInt("originalMode", 0);
                    // Offered only while the actual mode matches writtenMode or pendingMode, so a
                    // change made outside the app hides it.
                    if (AtlasCar.modeName(original) != null && original != actual
                            && matchesJournal(actual) && contains(supported, original))
                        CabinUi.action(panel, "Вернуть исходный "
                                + AtlasCar.modeName(original), () -> confirm(original, true));
                });
            } catch (Exception | LinkageError e) {
                runOnUiThread(() -> status.setText("Режим автомобиля недоступен · " + AtlasCar.reason(e)));
            }
        });
    }

    private static boolean contains(int[] modes, int requested) {
        // Linear scan; an empty array gives false.
        for (int value : modes) if (value == requested) return true; return false;
    }

    private boolean matchesJournal(int actual) {
        return actual == prefs.getInt("writtenMode", 0)
                || actual == prefs.getInt("pendingMode", 0);
    }

    private void confirm(int modeId, boolean restoreOriginal) {
        new AlertDialog.Builder(this)
                .setTitle("Включить " + AtlasCar.modeName(modeId) + "?")
                .setMessage("Для изменения режима нужны стоянка, передача P и включённое зажигание.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Подтвердить на стоянке", (dialog, which) -> {
                    // The panel is cleared before the worker starts, so no mode button can be
                    // pressed again while the write is in progress.
                    panel.removeAllViews();
                    CabinUi.label(panel, "Проверяю режим автомобиля…", 22);
                    worker.execute(() -> applyMode(modeId, restoreOriginal));
                }).show();
    }

    /**
     * Runs on the worker thread and re-reads the car before writing, since conditions may have
     * changed since the buttons were drawn.
     */
    private void applyMode(int modeId, boolean restoreOriginal) {
        String finalMessage;
        try {
            int actual = car.driveMode();
            if (!allowed() || AtlasCar.modeName(actual) == null || !car.parkedWithIgnition() || !car.supportsMode(modeId))
                throw new IllegalStateException("Нет подтверждения режима или условий стоянки");
            // Restoring requires both a journal match and that the requested mode is exactly the
            // stored original.
            if (restoreOriginal && (!matchesJournal(actual)
                    || modeId != prefs.getInt("originalMode", 0)))
                throw new IllegalStateException("Режим изменён вне приложения");
            // If the car already shows the mode, nothing is sent, and only the result write below
            // runs.
            if (actual != modeId) {
                if (!restoreOriginal) {
                    // The journal is committed before any request. The original is kept across
                    // chained changes: with original 1 and the app having set 2 (writtenMode 2),
                    // choosing 3 finds actual 2 matching the journal, so originalMode stays 1.
                    SharedPreferences.Editor journal = prefs.edit().putInt("pendingMode", modeId);
                    if (!matchesJournal(actual) || !prefs.contains("originalMode")) {
                        journal.putInt("originalMode", actual);
                    }
                    journal.putInt("writtenMode", actual);
                    if (!journal.commit()) throw new IllegalStateException("Не удалось сохранить исходное значение");
                }
                boolean accepted;
                try {
                    // The mode is read once more just before sending; a read error removes
                    // pendingMode and rethrows.
                    accepted = allowed() && car.driveMode() == actual;
                } catch (Exception | LinkageError e) {
                    if (!restoreOriginal) prefs.edit().remove("pendingMode").commit();
                    throw e;
                }
                if (!accepted || !car.requestMode(modeId)) {
                    if (!restoreOriginal) prefs.edit().remove("pendingMode").commit();
                    throw new IllegalStateException("ГУ отклонило запрос");
                }
                boolean changed = false;
                // Polls up to five times with a 250 ms sleep after each read, so at most about
                // 1.25 s passes before giving up; pendingMode is then left in place.
                for (int attempt = 0; attempt < 5; attempt++) {
                    if (car.driveMode() == modeId) { changed = true; break; }
                    Thread.sleep(250);
                }
                if (!changed) throw new IllegalStateException("ГУ не подтвердило новый режим");
            }
            // On success, a restore clears the whole journal, while a normal change records the
            // new mode as writtenMode and in the driver's profile.
            SharedPreferences.Editor result = prefs.edit().remove("pendingMode");
            if (restoreOriginal) result.remove("originalMode").remove("writtenMode");
            else result.putInt("writtenMode", modeId).putInt(driver + "mode", modeId);
            if (!result.commit()) throw new IllegalStateException("Не удалось записать результат в профиль");
            finalMessage = "ГУ подтвердило " + AtlasCar.modeName(modeId);
        } catch (Exception | LinkageError e) {
            finalMessage = AtlasCar.reason(e);
        }
        String shown = finalMessage;
        // When the screen is no longer allowed, nothing is redrawn; the next onResume refreshes
        // instead.
        runOnUiThread(() -> { if (allowed()) refresh(shown); });
    }
}
