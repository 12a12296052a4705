/*
 * Shows the selected driver's stored profile from the "atlas" preferences, where every per-driver
 * key is prefixed with the driver identity. It can read the current seat position from the car on
 * a worker thread, either to compare it with a stored reading or to store it. It also exports the
 * profile to a JSON document and imports one through the system document picker. Import parses and
 * validates on a worker thread and builds an editor there, but commits only after a confirmation
 * dialog. Each asynchronous step rechecks that the activity is still alive, maintenance is off and
 * the stored driver has not changed before it touches the UI or preferences.
 */
package local.geely.atlasheat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileActivity extends Activity {
    /**
     * Request codes passed to the document picker and matched again in `onActivityResult`.
     */
    private static final int EXPORT = 1, IMPORT = 2;
    private String driver; private SharedPreferences prefs; private LinearLayout panel;
    /**
     * `readingSeat` stops overlapping seat reads; `resumed` lets seat results open a dialog only
     * while the activity is in the foreground.
     */
    private boolean readingSeat, resumed;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("atlas", MODE_PRIVATE);
        driver = prefs.getString("driver", "А");
        render();
    }

    private void render() {
        // Rebuilds the whole screen, so calling it again after a save or import shows the updated
        // preferences.
        panel = CabinUi.screen(this);
        CabinUi.label(panel, "Профиль водителя " + driver, 30);
        // These defaults (5 and 0) are the same ones `snapshot` exports when nothing is stored.
        CabinUi.label(panel, "Подогрев кресла ниже " + prefs.getInt(driver + "SEAT", 5) + " °C", 20);
        CabinUi.label(panel, "Подогрев руля ниже " + prefs.getInt(driver + "WHEEL", 0) + " °C", 20);
        String mode = AtlasCar.modeName(prefs.getInt(driver + "mode", 0));
        if (mode != null) CabinUi.label(panel, "Режим движения · " + mode, 20);
        // Zone 1 is labelled as the driver and zone 4 as the passenger; each line appears only
        // when that zone's temperature is stored.
        for (int zone : new int[]{1, 4}) if (prefs.contains(driver + "temp" + zone))
            CabinUi.label(panel, (zone == 1 ? "Климат водителя · " : "Климат пассажира · ") + prefs.getFloat(driver + "temp" + zone, 0f) + " °C", 20);
        CabinUi.action(panel, "Сравнить положение кресла", () -> readSeat(false));
        // The stored seat reading is absent from `snapshot`, so it never leaves this device
        // through export.
        if (prefs.contains(driver + "seatPosition")) CabinUi.label(panel, "Показания кресла сохранены только на этом ГУ", 17);
        CabinUi.action(panel, "Сохранить профиль в файл", () -> pick(EXPORT));
        CabinUi.action(panel, "Загрузить настройки из файла", () -> pick(IMPORT));
    }

    @Override public void onResume() { super.onResume(); resumed = true; }
    @Override public void onPause() { resumed = false; super.onPause(); }

    private void readSeat(boolean save) {
        // Refuses to start while a read is running, during maintenance or after the stored driver
        // has changed.
        if (readingSeat || isFinishing() || isDestroyed() || prefs.getBoolean("maintenance", false)
                || !driver.equals(prefs.getString("driver", null))) return;
        readingSeat = true;
        new Thread(() -> {
            // Any exception or linkage error from the car connection becomes null, which is
            // reported as a failed read.
            String value; try { AtlasCar car = new AtlasCar(getApplicationContext()); car.connect(); value = car.seatPosition(); }
            catch (Exception | LinkageError ignored) { value = null; }
            final String seat = value;
            runOnUiThread(() -> {
                // Cleared before the activity check, so a result dropped while paused still allows
                // a later read.
                readingSeat = false;
                if (!activeDriver()) return;
                if (seat == null) {
                    message("Проверьте зажигание и положение P. ГУ не подтвердило все четыре показания.");
                    return;
                }
                if (save) {
                    // Saving stores a fresh reading taken by `readSeat(true)`, not the value shown
                    // in the earlier dialog.
                    prefs.edit().putString(driver + "seatPosition", seat).apply();
                    render(); message("Показания сохранены для водителя " + driver); return;
                }
                new AlertDialog.Builder(this)
                        .setTitle("Кресло водителя " + driver)
                        .setMessage("Сейчас в единицах ГУ\n" + seat + "\n\nСохранено на этом ГУ\n"
                                + prefs.getString(driver + "seatPosition", "Пока нет показаний")
                                + "\n\nКресло остаётся на месте. При сохранении показания считываются повторно.")
                        .setPositiveButton("Запомнить текущее", (dialog, which) -> readSeat(true))
                        .setNegativeButton("Закрыть", null).show();
            });
        }).start();
    }

    /**
     * Unlike `current()`, this also requires the activity to be resumed, and it treats a missing
     * stored driver as a mismatch instead of defaulting it to "А".
     */
    private boolean activeDriver() { return !isFinishing() && !isDestroyed() && resumed
            && !prefs.getBoolean("maintenance", false) && driver.equals(prefs.getString("driver", null)); }

    private void pick(int request) {
        // Export creates a new document and import opens an existing one; both are limited to
        // openable JSON.
        Intent intent = new Intent(request == EXPORT ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT)
                .setType("application/json").addCategory(Intent.CATEGORY_OPENABLE);
        if (request == EXPORT) intent.putExtra(Intent.EXTRA_TITLE, "Geely-Custom-" + driver + ".json");
        try { startActivityForResult(intent, request); }
        catch (ActivityNotFoundException e) { message("Выбор файла недоступен"); }
    }

    private void message(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }

    /**
     * The format marker and version are what import checks first. Mode and zone temperatures are
     * written only when stored, so a file without them makes import remove those keys.
     */
    private JSONObject snapshot() throws JSONException {
        JSONObject json = new JSONObject().put("format", "GeelyCustomProfile").put("version", 1)
                .put("seat", prefs.getInt(driver + "SEAT", 5)).put("wheel", prefs.getInt(driver + "WHEEL", 0))
                .put("autoHeat", prefs.getBoolean(driver + "autoHeat", false))
                .put("restoreMode", prefs.getBoolean(driver + "restoreMode", false));
        if (prefs.contains(driver + "mode")) json.put("mode", prefs.getInt(driver + "mode", 0));
        for (int zone : new int[]{1, 4}) if (prefs.contains(driver + "temp" + zone))
            json.put("temp" + zone, prefs.getFloat(driver + "temp" + zone, 0f));
        return json;
    }

    private static double number(JSONObject json, String name, double low, double high, boolean whole)
            throws JSONException {
        Object value = json.get(name);
        // Only real JSON numbers are accepted; strings are not coerced.
        if (!(value instanceof Number)) throw new JSONException(name);
        double result = ((Number) value).doubleValue();
        // The negated range test also rejects NaN, because every comparison with NaN is false.
        // With `whole`, a seat of 12.5 fails `rint`, while a temperature of 21.5 passes.
        if (!(result >= low && result <= high) || (whole && Math.rint(result) != result)) throw new JSONException(name);
        return result;
    }

    private boolean current() { return !isFinishing() && !isDestroyed() && !prefs.getBoolean("maintenance", false)
            && driver.equals(prefs.getString("driver", "А")); }

    @Override public void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
        // The activity may have changed while the picker was open, so the driver and maintenance
        // checks run again here.
        if (result != RESULT_OK || intent == null || intent.getData() == null || !current()) return;
        Uri uri = intent.getData();
        // Only content URIs are read or written.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || (request != EXPORT && request != IMPORT)) return;
        new Thread(() -> {
            try {
                if (request == EXPORT) {
                    // "wt" truncates the document, so a shorter profile leaves no bytes from a
                    // longer earlier one.
                    try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                        if (output == null) throw new IOException();
                        // Two-space indented JSON, encoded as UTF-8.
                        output.write(snapshot().toString(2).getBytes(StandardCharsets.UTF_8));
                    }
                    runOnUiThread(() -> message("Профиль сохранён")); return;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    if (input == null) throw new IOException();
                    byte[] buffer = new byte[2048]; for (int count; (count = input.read(buffer)) != -1; ) {
                        // The size is checked before each 2048-byte chunk is appended, so no more
                        // than 16384 bytes are buffered; a larger file fails as unsupported.
                        if (bytes.size() + count > 16384) throw new IOException();
                        bytes.write(buffer, 0, count);
                    }
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                if (!"GeelyCustomProfile".equals(json.getString("format"))
                        || number(json, "version", 1, 1, true) != 1) throw new JSONException("format");
                // Seat and wheel thresholds must be whole numbers from −40 to 40.
                int seat = (int) number(json, "seat", -40, 40, true);
                int wheel = (int) number(json, "wheel", -40, 40, true);
                // A missing mode counts as 0, which means no mode. A present mode must be a
                // non-negative whole number that `AtlasCar.modeName` can name.
                int mode = json.has("mode")
                        ? (int) number(json, "mode", 0, Integer.MAX_VALUE, true) : 0;
                if (json.has("mode") && AtlasCar.modeName(mode) == null)
                    throw new JSONException("mode");
                // Changes are staged in an editor built on the worker thread and written only by
                // the dialog's confirm button.
                SharedPreferences.Editor edit = prefs.edit().putInt(driver + "SEAT", seat)
                        .putInt(driver + "WHEEL", wheel);
                for (String key : new String[]{"autoHeat", "restoreMode"}) {
                    // optBoolean would coerce strings such as "true"; only real booleans are accepted.
                    if (json.has(key) && !(json.get(key) instanceof Boolean))
                        throw new JSONException(key);
                    // Restoring the mode is stored as true only with a nonzero mode:
                    // `{"restoreMode": true}` without "mode" is saved as false.
                    edit.putBoolean(driver + key, json.optBoolean(key, false)
                            && (!key.equals("restoreMode") || mode != 0));
                }
                // A mode of 0 removes the key, so the screen and a later export show no mode.
                if (mode == 0) edit.remove(driver + "mode"); else edit.putInt(driver + "mode", mode);
                // Temperatures may be fractional but must lie from 16 to 30. A zone missing from
                // the file is removed from the profile.
                for (int zone : new int[]{1, 4}) if (json.has("temp" + zone))
                    edit.putFloat(driver + "temp" + zone, (float) number(json, "temp" + zone, 16, 30, false));
                else edit.remove(driver + "temp" + zone);
                runOnUiThread(() -> {
                    // The worker may finish after the driver changed or the activity closed, so
                    // the state is checked before showing the dialog.
                    if (!current()) return;
                    new AlertDialog.Builder(this)
                            .setTitle("Заменить настройки водителя " + driver + "?")
                            .setMessage("Пороги из файла: кресло " + seat + " °C, руль " + wheel
                                    + " °C. При следующем выборе водителя автоподогрев "
                                    + (json.optBoolean("autoHeat") ? "включён" : "выключен")
                                    + ", восстановление режима " + (json.optBoolean("restoreMode")
                                    && mode != 0 ? "включено (" + AtlasCar.modeName(mode) + ")" : "выключено") + ".")
                            .setNegativeButton("Отмена", null).setPositiveButton("Загрузить", (dialog, which) -> {
                                // Checked once more at the tap, since the dialog can stay open
                                // while the state changes.
                                if (!current()) return;
                                startForegroundService(new Intent(this, HeatService.class).setAction("observeOnly"));
                                // `commit` writes synchronously and reports failure, so the screen
                                // is rebuilt only when the values were saved.
                                if (edit.commit()) render(); else message("Настройки не сохранились");
                            }).show();
                });
            } catch (Exception error) { runOnUiThread(() -> message(request == EXPORT
                    ? "Не удалось записать профиль" : "Файл не содержит поддерживаемый профиль")); }
        }, "profile-file").start();
    }
}
