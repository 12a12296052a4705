/*
 * Builds a code-only screen for per-driver seat and steering-wheel heat thresholds, and turns each
 * user choice into a foreground-service intent for HeatService with the action "observeOnly",
 * "arm" or "manualOff". Settings live in the "atlas" SharedPreferences, keyed by driver name plus
 * heater name or "autoHeat". Each change writes the preference and then calls render again so the
 * labels show the new value. Service status comes back through the same preferences and is polled
 * every 750 ms while the activity is resumed. The "profileLocked" extra hides driver switching and
 * adds the auto-heat and per-zone off buttons.
 */
package local.geely.atlasheat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class HeatActivity extends Activity {
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The stopped flag is set only by the finish button and cleared by every service call. While
     * it is set, the live line shows the stopped message even if fresh data exists.
     */
    private LinearLayout panel; private TextView mode, live, journal; private SharedPreferences prefs; private boolean stopped;
    /**
     * The default Long.MIN_VALUE / 2 makes the age huge without overflowing, so a missing
     * timestamp never counts as fresh. Data written 3000 ms ago is fresh, but data written 9000 ms
     * ago shows the waiting text. A negative age, where the stored time is later than now, is also
     * treated as stale.
     */
    private final Runnable refresh = new Runnable() { @Override public void run() {long age = SystemClock.elapsedRealtime() - prefs.getLong("updated", Long.MIN_VALUE / 2);boolean fresh = !stopped && age >= 0 && age < 8000;update(live, fresh ? prefs.getString("live", "Ожидаю ГУ…") : stopped ? "Наблюдение остановлено" : "Жду свежие данные от ГУ…");update(mode, fresh && prefs.getBoolean("armedNow", false) ? "Проверка автоподогрева на стоянке включена" : "Наблюдение");update(journal, prefs.getString("events", "Пока нет событий"));ui.postDelayed(this, 750);}};
    /**
     * Text is set only when it changes, so the 750 ms poll does not trigger a relayout each time.
     */
    private static void update(TextView view, String value) { if (!TextUtils.equals(view.getText(), value)) view.setText(value); }
    @Override public void onCreate(Bundle state) { super.onCreate(state); prefs = getSharedPreferences("atlas", MODE_PRIVATE); render(); }
    private void label(String text, int size) { CabinUi.label(panel, text, size); }
    private TextView output(int size) { return CabinUi.label(panel, "", size); }
    /**
     * Buttons inside a heater row get a fixed 62 dp width with margins. Buttons placed directly on
     * the panel keep the CabinUi defaults.
     */
    private void button(LinearLayout parent, String text, Runnable action) { if (parent == panel) { CabinUi.action(parent, text, action); return; } Button view = CabinUi.action(parent, text, action); view.setGravity(Gravity.CENTER); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(CabinUi.dp(this, 62), ViewGroup.LayoutParams.WRAP_CONTENT);
 p.setMarginStart(CabinUi.dp(this, 8)); p.bottomMargin = CabinUi.dp(this, 6); view.setLayoutParams(p); }
    /**
     * The "arm" action uses the intent from HeatService.armFor, built for the current driver.
     * Every other action sends the plain intent.
     */
    private void service(String action) { stopped = false; Intent i = new Intent(this, HeatService.class).setAction(action); startForegroundService("arm".equals(action) ? HeatService.armFor(this, prefs.getString("driver", "А"), prefs) : i); }
    private void render() {
        panel = CabinUi.screen(this); label("Подогревы", 30);
        mode = output(18); live = output(18);
        String owner = prefs.getString("driver", "А");
        if (getIntent().getBooleanExtra("profileLocked", false)) label("Водитель " + owner, 18);
        else button(panel, "Водитель " + owner + " · сменить", () -> {
            // The owner value is captured at render time. "А" becomes "Б", and any other value
            // becomes "А".
            service("observeOnly"); prefs.edit().putString("driver", owner.equals("А") ? "Б" : "А").apply(); render();
        });
        if (getIntent().getBooleanExtra("profileLocked", false)) {
            boolean auto = prefs.getBoolean(owner + "autoHeat", false);
            CabinUi.action(panel, "Автоподогрев при выборе водителя · " + (auto ? "вкл." : "выкл."), () -> {
                // Turning auto-heat off acts at once and also sends observeOnly. Turning it on
                // needs confirmation and makes no service call.
                if (auto) {service("observeOnly");prefs.edit().putBoolean(owner + "autoHeat", false).apply();render();return;}
                new AlertDialog.Builder(this).setTitle("Включать подогрев при выборе водителя " + owner + "?").setMessage("При следующем выборе профиля машина должна стоять в P с включённым зажиганием. Кресло и руль включатся каждый при своей температуре. Ручное выключение действует до следующей поездки.").setNegativeButton("Отмена", null).setPositiveButton("Включить", (d, w) -> { prefs.edit().putBoolean(owner + "autoHeat", true).apply(); render(); }).show();
            });
        }
        for (AtlasCar.Heater heater : AtlasCar.Heater.values()) {
            String key = owner + heater.name();
            // When no threshold is stored, the seat defaults to 5 °C and the other heaters default
            // to 0 °C.
            int outside = prefs.getInt(key, heater == AtlasCar.Heater.SEAT ? 5 : 0);
            LinearLayout line = new LinearLayout(this); line.setGravity(Gravity.CENTER_VERTICAL); panel.addView(line);
            CabinUi.label(line, heater.label + " · ниже " + outside + " °C", 18).setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The new value is the captured value plus delta, clamped to -40..40. For example,
            // pressing + at 40 stores 40 again.
            for (int delta : new int[]{-1, 1}) button(line, delta < 0 ? "−" : "+", () -> { service("observeOnly"); prefs.edit().putInt(key, Math.max(-40, Math.min(40, outside + delta))).apply(); render(); });
        }
        if (getIntent().getBooleanExtra("profileLocked", false)) {
            for (AtlasCar.Heater h : AtlasCar.Heater.values()) CabinUi.action(panel, "Выключить · " + h.label, () -> confirmOff(owner, h));
            // The extra is removed after it is read, so a later render triggered by a setting
            // change does not reopen the dialog.
            String requested = getIntent().getStringExtra("manualOff"); getIntent().removeExtra("manualOff");
            for (AtlasCar.Heater h : AtlasCar.Heater.values()) if (h.name().equals(requested)) panel.post(() -> confirmOff(owner, h));
        }
        button(panel, "Проверить подогревы на стоянке", () -> new AlertDialog.Builder(this).setTitle("Включить по порогам для водителя " + owner + "?")
 .setMessage("Если снаружи холоднее выбранного порога, кресло может включиться на уровень 2, руль — на уровень 1. Для проверки нужны P, нулевая скорость и включённое зажигание. Выключить подогрев можно в штатном климате.")
 .setPositiveButton("Включить проверку", (d, w) -> service("arm")).setNegativeButton("Отмена", null).show());
        button(panel, "Только наблюдать", () -> service("observeOnly"));
        button(panel, "Завершить проверку", () -> { stopped = true; stopService(new Intent(this, HeatService.class)); });
        // The request button appears only when the permission is declared, has dangerous
        // protection and is not yet granted. If the permission is not declared, no button appears.
        try { android.content.pm.PermissionInfo info = getPackageManager().getPermissionInfo("ecarx.car.permission.CAR_HVAC", 0);
            if ((info.protectionLevel & android.content.pm.PermissionInfo.PROTECTION_MASK_BASE) == android.content.pm.PermissionInfo.PROTECTION_DANGEROUS && checkSelfPermission("ecarx.car.permission.CAR_HVAC") != android.content.pm.PackageManager.PERMISSION_GRANTED)
                button(panel, "Запросить доступ к климату", () -> requestPermissions(new String[]{"ecarx.car.permission.CAR_HVAC"}, 1));
        } catch (PackageManager.NameNotFoundException ignored) {}
        // The journal view is created last. The refresh runnable reads this field, and it first
        // runs in onResume, after render has finished.
        label("Последние события", 18); journal = output(15);
    }
    private void confirmOff(String driver, AtlasCar.Heater heater) { new AlertDialog.Builder(this).setTitle("Выключить подогрев · " + heater.label + "?").setMessage("Автоподогрев этой зоны останется на паузе до следующей поездки.").setPositiveButton("Выключить", (d, w) -> startForegroundService(new Intent(this, HeatService.class).setAction("manualOff").putExtra("driver", driver).putExtra("zone", heater.name()))).setNegativeButton("Отмена", null).show(); }
    /**
     * Observation is restarted unless the screen is profile-locked and the current driver has
     * auto-heat enabled. Removing pending callbacks before calling run keeps only one polling loop
     * alive.
     */
    @Override public void onResume() { super.onResume(); if (prefs.getBoolean("maintenance", false)) { finish(); return; } if (!getIntent().getBooleanExtra("profileLocked", false) || !prefs.getBoolean(prefs.getString("driver", "А") + "autoHeat", false)) service("observeOnly"); ui.removeCallbacks(refresh); refresh.run(); }
    /**
     * Polling stops while the screen is not in the foreground.
     */
    @Override public void onPause() { ui.removeCallbacks(refresh); super.onPause(); }
}
