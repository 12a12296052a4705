/*
 * Shows a cabin temperature screen for the saved driver profile, with one section per seat. Each
 * seat's current value is read on a single background thread, and its buttons are built on the UI
 * thread once that read returns. Any change goes through write(), which checks the conditions
 * again, records the prior value in preferences, calls setCabinTemp, polls for confirmation and
 * then redraws through show(). The visible flag and the revision counter are shared with the
 * background callbacks so that results for a replaced or paused screen are dropped. The per-seat
 * keys beforeTemp, writtenTemp and pendingTemp let a later screen offer to bring back the value
 * seen before this app changed it.
 */
package local.geely.atlasheat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CabinSettingsActivity extends Activity {
    /**
     * One worker thread runs every car read and write in queue order, so a write never overlaps a
     * screen's reads; onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Volatile because write() calls allowed() on the worker thread.
     */
    private volatile boolean visible;
    /**
     * Raised by show(), onPause() and write(); a read callback whose captured token no longer
     * matches was started for a screen that is gone.
     */
    private int revision;
    private SharedPreferences prefs;
    private String driver;
    private AtlasCar car;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("atlas", MODE_PRIVATE);
        // The profile is captured once here; allowed() compares it with the stored value, so
        // callbacks stop acting if the profile changes while this activity is open.
        driver = prefs.getString("driver", "А");
        car = new AtlasCar(this);
    }

    @Override public void onResume() { super.onResume(); visible = true; show(""); }
    /**
     * Raising the revision makes callbacks still in flight return without touching views.
     */
    @Override public void onPause() { visible = false; revision++; super.onPause(); }
    @Override public void onDestroy() { worker.shutdownNow(); super.onDestroy(); }

    /**
     * True only while resumed, with the maintenance flag unset and the stored driver equal to the
     * one captured in onCreate.
     */
    private boolean allowed() {
        return visible && !prefs.getBoolean("maintenance", false) &&
            driver.equals(prefs.getString("driver", "А"));
    }

    /**
     * Uses the default locale, so the decimal separator can differ, e.g. 21.5 may be shown as
     * "21,5 °C".
     */
    private static String degrees(float value) {
        return String.format(Locale.getDefault(), "%.1f °C", value);
    }

    private void show(String alert) {
        // Each redraw gets a new token; callbacks check it against revision before they use views
        // from this tree.
        final int token = ++revision;
        LinearLayout root = CabinUi.screen(this);
        CabinUi.label(root, "Климат · водитель " + driver, 30);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Offers a shortcut to the first exported system launcher activity with one of two titles;
        // the break keeps it to one button.
        for (ResolveInfo item : getPackageManager().queryIntentActivities(launcher, 0)) {
            String title = item.loadLabel(getPackageManager()).toString().trim();
            if (item.activityInfo.exported &&
                (item.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 &&
                (title.equals("Кондиционер") || title.equals("Климат-контроль"))) {
                CabinUi.action(root, "Обдув и вентиляция · штатный климат", () -> {
                    try {
                        startActivity(new Intent(launcher).setClassName(
                            item.activityInfo.packageName, item.activityInfo.name));
                    } catch (RuntimeException e) {
                        Toast.makeText(this, "ГУ отклонило открытие климата", Toast.LENGTH_LONG).show();
                    }
                });
                break;
            }
        }
        if (!alert.isEmpty()) CabinUi.label(root, alert, 18);

        // The section labels below name position 1 as the driver seat and position 4 as the front
        // passenger.
        for (int position : new int[] { 1, 4 }) {
            LinearLayout zone = new LinearLayout(this);
            zone.setOrientation(LinearLayout.VERTICAL);
            root.addView(zone);
            CabinUi.label(zone, position == 1
                ? "Водительское место" : "Передний пассажир", 22);
            // Saved temperatures are scoped per driver profile, e.g. profile "А" and position 1
            // give "Аtemp1".
            String key = driver + "temp" + position;
            TextView status = CabinUi.label(zone, "Читаю температуру…", 20);
            worker.execute(() -> {
                try {
                    car.connect();
                    float current = car.cabinTemp(position);
                    runOnUiThread(() -> {
                        // A stale or disallowed callback leaves the screen as it is.
                        if (!allowed() || token != revision) return;
                        status.setText("Установлено " + degrees(current));
                        // A requested value from the intent is offered only for the driver seat
                        // and only from 16 to 30; the default of 0 fails the range. The extra is
                        // removed so a redraw does not ask again.
                        int requested = getIntent().getIntExtra("temperature", 0);
                        if (position == 1 && requested >= 16 && requested <= 30) {
                            getIntent().removeExtra("temperature");
                            new AlertDialog.Builder(this)
                                .setTitle("Установить " + degrees(requested) + " для водителя?")
                                .setPositiveButton("Подтвердить на стоянке", (dialog, id) ->
                                    write(position, requested, current, false))
                                .setNegativeButton("Отмена", null)
                                .show();
                        }
                        CabinUi.action(zone, "Запомнить " + degrees(current), () -> {
                            prefs.edit().putFloat(key, current).apply();
                            show("Температура сохранена");
                        });
                        CabinUi.action(zone, "Выбрать температуру", () -> {
                            NumberPicker wheel = new NumberPicker(this);
                            // 29 entries from 16.0 to 30.0 in 0.5 steps; index i stands for 16 + i
                            // / 2.
                            String[] labels = new String[29];
                            for (int i = 0; i < labels.length; i++) labels[i] = degrees(16 + i * 0.5f);
                            wheel.setMinValue(0);
                            wheel.setMaxValue(labels.length - 1);
                            wheel.setDisplayedValues(labels);
                            // Picks the nearest step, clamped to 0..28, e.g. current 21.3 gives
                            // round(10.6) = 11, which is 21.5.
                            wheel.setValue(Math.max(0, Math.min(labels.length - 1,
                                Math.round((current - 16) * 2))));
                            new AlertDialog.Builder(this)
                                .setTitle("Температура на стоянке")
                                .setView(wheel)
                                .setNegativeButton("Отмена", null)
                                .setPositiveButton("Применить", (dialog, id) ->
                                    write(position, 16 + wheel.getValue() / 2f, current, false))
                                .show();
                        });
                        // Restoring the profile value is offered only when it differs from what
                        // the car reports.
                        if (prefs.contains(key)) {
                            float stored = prefs.getFloat(key, current);
                            if (stored != current) confirmAction(zone, "Восстановить " +
                                degrees(stored), () -> write(position, stored, current, false));
                        }
                        // The pre-change value is offered only if the car still holds a value this
                        // app wrote or was writing, so a change made elsewhere is not undone.
                        if (prefs.contains("beforeTemp" + position) && matchesJournal(position, current)) {
                            float original = prefs.getFloat("beforeTemp" + position, current);
                            if (original != current) confirmAction(zone, "Вернуть исходные " +
                                degrees(original), () -> write(position, original, current, true));
                        }
                    });
                } catch (Exception | LinkageError failure) {
                    runOnUiThread(() -> status.setText("Недоступно · " + AtlasCar.reason(failure)));
                }
            });
        }
    }

    // True when the current value is the one this app last wrote or was about to write.
    private boolean matchesJournal(int position, float current) {
        return prefs.getFloat("writtenTemp" + position, -1f) == current
            || prefs.getFloat("pendingTemp" + position, -1f) == current;
    }

    /**
     * Puts a second confirmation dialog between the button and the action.
     */
    private void confirmAction(LinearLayout zone, String title, Runnable action) {
        CabinUi.action(zone, title, () -> new AlertDialog.Builder(this)
            .setTitle(title + "?")
            .setPositiveButton("Подтвердить на стоянке", (dialog, id) -> action.run())
            .setNegativeButton("Отмена", null)
            .show());
    }

    private void write(int position, float target, float current, boolean restore) {
        // Invalidates pending read callbacks before the screen is replaced with a progress
        // message.
        revision++;
        LinearLayout root = CabinUi.screen(this);
        CabinUi.label(root, "Проверяю установку температуры…", 24);
        worker.execute(() -> {
            String result;
            try {
                // Conditions are checked again on the worker thread: still allowed, value
                // unchanged since the screen read it, and parkedWithIgnition() true. A restore
                // also needs the journal to still match and the target to equal the stored
                // original.
                if (!allowed() || car.cabinTemp(position) != current ||
                    !car.parkedWithIgnition() ||
                    (restore && (!matchesJournal(position, current) ||
                    prefs.getFloat("beforeTemp" + position, -1f) != target)))
                    throw new IllegalStateException("Изменились условия или штатная температура");
                // The journal is written with commit(), not apply(), so it is on disk before the
                // car is asked to change.
                if (!restore) {
                    SharedPreferences.Editor editor = prefs.edit()
                        .putFloat("pendingTemp" + position, target)
                        .putFloat("writtenTemp" + position, current);
                    // If the current value is not one this app wrote, it was changed elsewhere and
                    // becomes the new original to restore to.
                    if (!matchesJournal(position, current) || !prefs.contains("beforeTemp" + position))
                        editor.putFloat("beforeTemp" + position, current);
                    if (!editor.commit()) throw new IllegalStateException(
                        "Не удалось сохранить исходную температуру");
                }
                boolean ready;
                try {
                    // A second read, after the journal is saved, catches a change made while it
                    // was being written.
                    ready = allowed() && car.cabinTemp(position) == current;
                } catch (Exception | LinkageError failure) {
                    // pendingTemp is cleared so that matchesJournal does not accept a target that
                    // was never sent.
                    if (!restore) prefs.edit().remove("pendingTemp" + position).commit();
                    throw failure;
                }
                if (!ready || !car.setCabinTemp(position, target)) {
                    if (!restore) prefs.edit().remove("pendingTemp" + position).commit();
                    throw new IllegalStateException("ГУ отклонило запрос");
                }
                boolean confirmed = false;
                // Up to five reads with a 250 ms sleep after each miss, so about 1.25 s before
                // giving up.
                for (int attempt = 0; attempt < 5 && !confirmed; attempt++) {
                    confirmed = car.cabinTemp(position) == target;
                    if (!confirmed) Thread.sleep(250);
                }
                if (!confirmed) throw new IllegalStateException(
                    "ГУ не подтвердило изменение температуры");
                // On success a restore removes the journal, while a normal write saves the target
                // to the profile and marks it as written.
                SharedPreferences.Editor applied = prefs.edit()
                    .remove("pendingTemp" + position);
                if (restore) applied.remove("beforeTemp" + position)
                    .remove("writtenTemp" + position);
                else applied.putFloat(driver + "temp" + position, target)
                    .putFloat("writtenTemp" + position, target);
                if (!applied.commit()) throw new IllegalStateException(
                    "Настройка профиля не сохранена");
                result = "ГУ подтвердило " + degrees(target);
            } catch (Exception | LinkageError failure) {
                result = AtlasCar.reason(failure);
            }
            String outcome = result;
            // The result is shown only if the screen is still allowed; otherwise it is dropped.
            runOnUiThread(() -> { if (allowed()) show(outcome); });
        });
    }
}
