/*
 * Builds the drawer settings screen anew on each resume from the "atlas" preferences, and closes
 * at once while the maintenance flag is set. It shows whether overlay and usage access are granted
 * and opens the matching system settings page through permission. While the homeDrawer flag is on,
 * it calls DrawerService.restore and reports the outcome. The toggle writes the flipped flag and
 * recreates the activity, so the screen is rebuilt from the new value.
 */
package local.geely.atlasheat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.Toast;

/** Settings screen for the home-screen drawer, its permissions and its autostart. */
public final class DrawerSettings extends Activity {
    /**
     * Building in onResume rather than onCreate keeps the permission labels current after the user
     * returns from a system settings page.
     */
    @Override protected void onResume() {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences("atlas", MODE_PRIVATE);
        if (prefs.getBoolean("maintenance", false)) {
            finish();
            return;
        }
        LinearLayout root = CabinUi.screen(this);
        CabinUi.label(root, "Шторка и автозапуск", 28);
        CabinUi.label(root, "Нажмите на язычок слева на домашнем экране или потяните его вправо. Приложения откроются в своих окнах.", 18);
        // These three values are read once per build, and the button lambdas below capture them;
        // recreate is what brings them up to date.
        boolean enabled = prefs.getBoolean("homeDrawer", false);
        boolean canDraw = Settings.canDrawOverlays(this);
        boolean canSeeProgram = MediaPanelService.hasUsage(this);
        CabinUi.action(root, "Открыть список приложений", () -> startActivity(AppDrawer.intent(this)));
        CabinUi.label(root, "В системных настройках выберите Geely Custom. Доступ к статистике нужен, чтобы показывать язычок только на домашнем экране.", 17);
        CabinUi.action(root, canDraw ? "Поверх окон · разрешено" : "Разрешить показ поверх окон",
                () -> permission(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        CabinUi.action(root, canSeeProgram ? "Статистика использования · разрешено" : "Разрешить доступ к статистике",
                () -> permission(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        // restore is called on every resume while the flag is on; a false result shows the
        // rejection label, otherwise the message depends on having both permissions.
        if (enabled) {
            if (!DrawerService.restore(this))
                CabinUi.label(root, "Android отклонил запуск. Попробуйте открыть настройки шторки снова.", 17);
            else if (canDraw && canSeeProgram)
                CabinUi.label(root, "Автозапуск включён. Вернитесь на домашний экран.", 18);
            else
                CabinUi.label(root, "Автозапуск включён. Пока нет обоих разрешений, список доступен из уведомления Geely Custom.", 17);
        }
        CabinUi.action(root, enabled ? "Отключить шторку и автозапуск" : "Включить шторку и автозапуск", () -> {
            // apply updates the in-memory preferences at once, so the onResume that follows
            // recreate already reads the new value.
            prefs.edit().putBoolean("homeDrawer", !enabled).apply();
            // Only switching off calls restore here, after the flag is already false; switching on
            // relies on the call in the next onResume.
            if (enabled) DrawerService.restore(this);
            recreate();
        });
        CabinUi.action(root, "Назад", this::finish);
    }

    private void permission(String action) {
        Intent next = new Intent(action, Uri.parse("package:" + getPackageName()));
        // A RuntimeException from startActivity, such as ActivityNotFoundException, becomes a
        // toast instead of closing the screen.
        try {
            if (next.resolveActivity(getPackageManager()) == null) next.setData(null); // Settings opens on its own list
            startActivity(next);
        } catch (RuntimeException e) {
            Toast.makeText(this, "ГУ не открыло системную настройку. Список можно открыть из уведомления Geely Custom.", Toast.LENGTH_LONG).show();
        }
    }
}
