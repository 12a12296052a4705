/*
 * Shows a diagnostics screen and lets the user arm ReportProvider with its text for two minutes.
 * The report is rebuilt on each onResume from the "atlas" preferences, the overlay permission and
 * MediaPanelService.hasUsage. Leaving the screen disarms the provider, and the maintenance flag
 * closes the screen.
 */
package local.geely.atlasheat;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.Toast;

public final class ReportActivity extends Activity {

    private static String flag(boolean value) { return value ? "да" : "нет"; }

    @Override protected void onResume() {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences("atlas", MODE_PRIVATE);
        if (prefs.getBoolean("maintenance", false)) {
            finish();
            return;
        }
        String report = "Geely Custom · Android " + Build.VERSION.RELEASE
                + " · API " + Build.VERSION.SDK_INT + "\n"
                + "Шторка включена · " + flag(prefs.getBoolean("homeDrawer", false)) + "\n"
                + "Поверх окон · " + flag(Settings.canDrawOverlays(this)) + "\n"
                + "Статистика · " + flag(MediaPanelService.hasUsage(this))
                + "\n\nПоследние события подогрева\n"
                + prefs.getString("events", "Событий пока нет");

        LinearLayout root = CabinUi.screen(this);
        CabinUi.label(root, "Диагностика", 30);
        CabinUi.label(root, "На телефоне выберите «Приложения на автомобиле» → "
                + "«Получить журнал». Оставьте этот экран открытым. Доступно "
                + "одно чтение в течение двух минут.", 18);
        CabinUi.action(root, "Разрешить передачу на 2 минуты",
                () -> {
                    // Arms the snapshot built at resume and restarts the two-minute window; the
                    // text is not re-read at tap time.
                    ReportProvider.prepare(report);
                    Toast.makeText(this, "Журнал готов к передаче", Toast.LENGTH_LONG).show();
                });
        CabinUi.action(root, "Закрыть доступ", () -> {
            ReportProvider.prepare(null);
            finish();
        });
        CabinUi.label(root, report, 19);
    }

    /**
     * Disarming on pause means a transfer works only while this screen stays in front, as the
     * on-screen instruction says.
     */
    @Override protected void onPause() {
        ReportProvider.prepare(null);
        super.onPause();
    }
}
