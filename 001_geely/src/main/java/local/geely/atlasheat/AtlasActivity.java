/*
 * Runs the home screen of a head unit shared by two drivers, "А" and "Б". Every change of state
 * (which driver is selected, whether the menu is open, the maintenance flag) rebuilds the whole
 * screen through render(). Shared state lives in the "atlas" preferences: "driver", "mediaOwner"
 * and "maintenance", plus per-driver keys made of the driver name followed by a suffix such as
 * "autoHeat" or "hints". The home view shows a Dashboard that gets the single-thread executor, and
 * onPause stops it. Starting, stopping and sending actions to HeatService and MediaPanelService
 * follow the driver and maintenance state.
 */
package local.geely.atlasheat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import local.geely.atlasheat.setup.FirstOpenActivity;

public final class AtlasActivity extends Activity {
    /**
     * Holds the "atlas" preferences, which are read on every render, so a value written here shows
     * up on the next rebuild.
     */
    private SharedPreferences prefs;
    /**
     * Holds the driver on screen, or null while the driver picker is shown. It can differ from the
     * stored "driver" key, and onResume brings the two back in line.
     */
    private String selected;
    /**
     * Holds the Dashboard only while the home view is built. closeDashboard stops it and clears
     * the field, so at most one Dashboard runs at a time.
     */
    private Dashboard home;
    private boolean menu;
    /**
     * Holds the container that label, button and tile append to. Each render replaces it, and the
     * driver picker points it at a padded child layout.
     */
    private LinearLayout panel;
    /**
     * Holds the current two-tile row used on wide screens. Setting it to null forces the next tile
     * to start a new row, which keeps tile groups from sharing a row across labels.
     */
    private LinearLayout row;
    /**
     * Runs with one thread and is handed to each Dashboard. onDestroy shuts it down for good, so
     * no Dashboard may be built after that.
     */
    private final ExecutorService reads = Executors.newSingleThreadExecutor();

    @Override
    protected void onPause() {
        // Stops the dashboard while the activity is in the background. onResume calls render,
        // which builds a fresh one.
        closeDashboard();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Calls shutdownNow, which also interrupts any task still running on the executor.
        reads.shutdownNow();
        super.onDestroy();
    }

    private void closeDashboard() {
        if (home != null) {
            home.stop();
            home = null;
        }
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = getSharedPreferences("atlas", MODE_PRIVATE);
        // Restores the menu flag and the driver only from the saved bundle. A fresh launch always
        // starts at the driver picker.
        menu = b != null && b.getBoolean("menu");
        selected = b == null ? null : b.getString("selected");
        DrawerService.restore(this);
        // With no driver restored, clears the NaviHints panel and stops the media panel service,
        // the same teardown that switchDriver and maintenance perform.
        if (selected == null) {
            NaviHints.panel(null);
            stopService(new Intent(this, MediaPanelService.class));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        b.putString("selected", selected);
        b.putBoolean("menu", menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops back to the picker when the stored driver no longer matches. For example, if
        // selected is "А" and "driver" is now "Б" or missing, selected becomes null and the menu
        // closes.
        if (selected != null && !selected.equals(prefs.getString("driver", null))) {
            selected = null;
            menu = false;
        }
        // True when maintenance is on or the selected driver has "autoHeat" set. Only when it is
        // false is HeatService started with the "observeOnly" action.
        boolean keepHeatState = prefs.getBoolean("maintenance", false)
                || selected != null && prefs.getBoolean(selected + "autoHeat", false);
        if (!keepHeatState) observeOnly();
        render();
    }

    private void observeOnly() {
        startForegroundService(new Intent(this, HeatService.class).setAction("observeOnly"));
    }

    private void label(String t, int sp) {
        CabinUi.label(panel, t, sp);
    }

    private void button(String t, Runnable a) {
        CabinUi.action(panel, t, a);
    }

    private void tile(int iconResource, String t, Runnable a) {
        // Below 520dp width each tile is a full-width button added straight to panel, and row is
        // left untouched.
        if (getResources().getConfiguration().screenWidthDp < 520) {
            CabinUi.icon(CabinUi.action(panel, t, a), Dashboard.iconFor(this, t, iconResource));
            return;
        }
        // On wide screens tiles pair up two per row. A third tile finds the row holding 2 children
        // and opens a new one.
        if (row == null || row.getChildCount() == 2) {
            row = new LinearLayout(this);
            row.setBaselineAligned(false);
            panel.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        Button b = CabinUi.action(row, t, a);
        CabinUi.icon(b, Dashboard.iconFor(this, t, iconResource));
        b.setMinHeight(CabinUi.dp(this, 76));
        // Width 0 with weight 1 makes the two tiles in a row split the width equally.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        lp.bottomMargin = CabinUi.dp(this, 10);
        // The count is read after the button was added, so 2 means this is the second tile, and
        // only that tile gets the start margin.
        if (row.getChildCount() == 2) lp.setMarginStart(CabinUi.dp(this, 10));
        b.setLayoutParams(lp);
    }

    private void appearance() {
        // The chosen index into names is stored as the "appearance" int. The preselected item
        // defaults to 0.
        String[] names = {"Как на ГУ", "Светлая", "Тёмная"};
        new AlertDialog.Builder(this).setTitle("Тема оформления")
                .setSingleChoiceItems(names, prefs.getInt("appearance", 0),
                        (dialog, mode) -> {
                            prefs.edit().putInt("appearance", mode).apply();
                            dialog.dismiss();
                            render();
                        })
                .show();
    }

    private void dashboard() {
        // Builds a new Dashboard on each home render. render has already stopped the previous one.
        home = new Dashboard(this, selected, prefs, reads);
        home.show(panel);
    }

    void menu() {
        menu = true;
        render();
    }

    @Override
    public void onBackPressed() {
        // Back closes the menu first and leaves the activity only from the home or picker view.
        if (menu) {
            menu = false;
            render();
        } else {
            super.onBackPressed();
        }
    }

    void switchDriver() {
        // Removes "driver" only if it still names this driver, so a driver stored in the meantime
        // is kept.
        if (selected != null && selected.equals(prefs.getString("driver", null)))
            prefs.edit().remove("driver").apply();
        observeOnly();
        stopService(new Intent(this, MediaPanelService.class));
        NaviHints.panel(null);
        selected = null;
        menu = false;
        render();
    }

    private void render() {
        // Stops the old dashboard before its panel is discarded. Clearing row keeps new tiles from
        // joining a row on the previous screen.
        closeDashboard();
        row = null;
        panel = CabinUi.screen(this);
        boolean maintenance = prefs.getBoolean("maintenance", false);

        if (!maintenance) {
            // The menu view replaces the dashboard with a button back to the home view.
            if (menu) button("На главный экран", () -> {
                menu = false;
                render();
            });
            else dashboard();
            // The media owner's home screen shows only the dashboard.
            if (!menu && selected != null && selected.equals(prefs.getString("mediaOwner", null))) {
                return;
            }
            // Offers binding only when no media owner exists at all. Confirming stores the
            // selected driver as "mediaOwner" and renders again, and the owner's home view is then
            // the dashboard alone.
            if (!menu && selected != null && !prefs.contains("mediaOwner")) {
                button("Подключить приложения водителя", () ->
                        new AlertDialog.Builder(this).setMessage("Использовать приложения текущего пользователя Android для водителя " + selected + "? Для отдельных аккаунтов второго водителя нужен другой пользователь Android.")
                                .setPositiveButton("Привязать", (d, w) -> {
                                    prefs.edit().putString("mediaOwner", selected).apply();
                                    render();
                                }).setNegativeButton("Отмена", null).show());
            }
        } else {
            label("Geely Custom", 32);
        }

        // Maintenance shows only its own buttons and returns, so none of the driver or system
        // sections are built.
        if (prefs.getBoolean("maintenance", false)) {
            label("Режим ТО включён", 20);
            button("Обновить по Wi-Fi", () -> section(FirstOpenActivity.class));
            button("Интернет с телефона", () -> section(HotspotActivity.class));
            button("Возобновить работу", () -> maintenance(false));
            return;
        }

        // Nests a padded vertical layout and redirects panel into it, so the picker and the shared
        // sections after it all land inside this layout.
        if (selected == null) {
            int p = CabinUi.dp(this, 16);
            LinearLayout padded = new LinearLayout(this);
            padded.setOrientation(LinearLayout.VERTICAL);
            padded.setPadding(p, 0, p, p);
            panel.addView(padded);
            panel = padded;
            label("Кто за рулём?", 20);
            // On pick: sends the observe action, stores the driver, selects them and renders, and
            // then arms heating if "autoHeat" is set. It then handles any saved drive mode.
            for (String name : new String[]{"А", "Б"}) tile(android.R.drawable.ic_menu_myplaces, "Водитель " + name, () -> {
                observeOnly();
                prefs.edit().putString("driver", name).apply();
                menu = false;
                selected = name;
                render();
                if (prefs.getBoolean(name + "autoHeat", false)) startForegroundService(HeatService.armFor(this, name, prefs));
                // With a saved mode and "restoreMode" on, DriveActivity opens with request 9.
                // Without "restoreMode" a dialog asks first, and its "Позже" button runs Trips
                // directly. With no saved mode, Trips runs at once. Request 9 itself ends in
                // Trips.run in onActivityResult.
                String mode = AtlasCar.modeName(prefs.getInt(name + "mode", 0));
                if (mode != null && prefs.getBoolean(name + "restoreMode", false))
                    startActivityForResult(new Intent(this, DriveActivity.class).putExtra("restoreOnSelection", true), 9);
                else if (mode != null)
                    new AlertDialog.Builder(this)
                            .setTitle("В профиле сохранён " + mode)
                            .setMessage("Открыть режимы движения для восстановления на стоянке?")
                            .setPositiveButton("Режимы движения", (d, w) ->
                                    startActivityForResult(new Intent(this, DriveActivity.class), 9))
                            .setNegativeButton("Позже", (d, w) -> Trips.run(this, prefs, name)).show();
                else Trips.run(this, prefs, name);
            });
        } else {
            // Here a driver is selected and the home view is open, and the media owner's view
            // already returned earlier. A stored "mediaOwner" therefore belongs to the other
            // driver, and the user is pointed to Android user settings.
            if (!menu) {
                if (prefs.contains("mediaOwner")) {
                    label("Приложения привязаны к другому водителю", 18);
                    button("Открыть пользователей Android", () -> open(new Intent(Settings.ACTION_USER_SETTINGS), "На этом ГУ недоступен системный выбор пользователя"));
                }
                return;
            }

            label("Водитель " + selected, 20);
            tile(android.R.drawable.ic_menu_day, "Подогревы кресла и руля", () -> startActivity(new Intent(this, HeatActivity.class).putExtra("profileLocked", true)));
            tile(android.R.drawable.ic_menu_compass, "Климат", () -> section(CabinSettingsActivity.class));
            tile(android.R.drawable.ic_menu_directions, "Режим движения", () -> section(DriveActivity.class));
            tile(android.R.drawable.ic_menu_camera, "Видеорегистратор", () -> section(VideoActivity.class));
            tile(android.R.drawable.ic_menu_preferences, "Настройки профиля", () -> section(ProfileActivity.class));
            tile(android.R.drawable.ic_menu_rotate, "Сменить водителя", this::switchDriver);
            // Resets row so the voice button and the apps tiles after it do not attach to the last
            // profile row.
            row = null;
            Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // Shows the voice button only if some activity can handle speech recognition.
            if (speech.resolveActivity(getPackageManager()) != null) button("Голосовая команда", this::listen);
            String mediaOwner = prefs.getString("mediaOwner", null);
            // The apps section exists only for the driver bound as media owner. The other driver
            // just sees who owns the accounts.
            if (selected.equals(mediaOwner)) {
                label("Приложения", 20);
                if (prefs.getBoolean(selected + "nowPlaying", false))
                    button("Отключить карточку плеера", () -> {
                        prefs.edit().remove(selected + "nowPlaying").apply();
                        render();
                    });
                row = null;
                tile(android.R.drawable.ic_menu_recent_history, "Сценарий поездки", () -> Trips.settings(this, prefs, selected));
                tile(android.R.drawable.ic_menu_mylocation, "Навигатор", () -> openPackage("ru.yandex.yandexnavi", "Навигатор"));
                tile(android.R.drawable.ic_media_play, "Музыка", () -> openPackage("ru.yandex.music", "Музыка"));
                tile(android.R.drawable.ic_menu_slideshow, "Кинопоиск", () -> openPackage("ru.kinopoisk", "Кинопоиск"));
                tile(android.R.drawable.ic_menu_view, "Панель климата над Яндексом", this::overlayMenu);
            } else if (mediaOwner != null) {
                label("В этом пользователе Android хранятся аккаунты водителя " + mediaOwner + ".", 16);
                button("Открыть пользователей Android", () -> open(new Intent(Settings.ACTION_USER_SETTINGS), "На этом ГУ недоступен системный выбор пользователя"));
            }
            // Shows CarPlay only when CarPlay.find returns a component, which is then launched as
            // a main activity.
            ComponentName carPlay = CarPlay.find(this);
            if (carPlay != null)
                button("Apple CarPlay", () -> open(Intent.makeMainActivity(carPlay),
                        "Android отклонил запуск CarPlay"));
        }
        // Picker and menu views both reach this shared section. The home view returned earlier.
        row = null;
        if (!maintenance) {
            label("Geely Custom", 22);
            tile(android.R.drawable.ic_dialog_dialer, "Все приложения", () -> startActivity(AppDrawer.intent(this)));
            tile(android.R.drawable.ic_menu_sort_by_size, "Шторка и автозапуск", () -> section(DrawerSettings.class));
        }
        tile(android.R.drawable.ic_menu_share, "Интернет с телефона", () -> section(HotspotActivity.class));
        tile(android.R.drawable.ic_menu_upload, "Обновить по Wi-Fi", () -> section(FirstOpenActivity.class));
        row = null;
        label("Система", 20);
        tile(android.R.drawable.ic_menu_manage, "Тема оформления", this::appearance);
        tile(android.R.drawable.ic_menu_send, "Диагностика", () -> section(ReportActivity.class));
        tile(android.R.drawable.ic_menu_info_details, "Возможности ГУ",
                () -> startActivity(new Intent(this, CapabilitiesActivity.class)));
        tile(android.R.drawable.ic_menu_set_as, "Включить режим ТО", () -> maintenance(true));
    }

    private void maintenance(boolean enable) {
        // Uses commit for a synchronous write. If the write fails, only a toast is shown and the
        // services and selection stay as they were.
        if (!prefs.edit().putBoolean("maintenance", enable).commit()) {
            Toast.makeText(this, "Не удалось сохранить режим ТО", Toast.LENGTH_LONG).show();
            return;
        }
        // Stops the heat, recorder and media panel services, clears the hints panel and returns to
        // the picker, whichever way the flag was switched.
        stopService(new Intent(this, HeatService.class));
        stopService(new Intent(this, RecorderService.class));
        DrawerService.restore(this);
        stopService(new Intent(this, MediaPanelService.class));
        NaviHints.panel(null);
        selected = null;
        menu = false;
        render();
    }

    void overlayMenu() {
        // When true, hints are currently on, so item 4 offers to turn them off.
        boolean hintsOn = NaviHints.enabled(prefs);
        boolean carPlay = prefs.getBoolean(selected + "carplay", false);
        String[] options = {"Разрешить показ поверх окон",
                "Разрешить распознавание активного приложения",
                "Включить панель",
                "Остановить панель",
                hintsOn ? "Отключить подсказки Навигатора"
                        : "Подсказки Навигатора на главном экране и над Музыкой",
                "Доступ к уведомлениям Android",
                carPlay ? "Скрыть панель в CarPlay" : "Показывать панель в CarPlay"};
        new AlertDialog.Builder(this).setTitle("Панель над Навигатором и Музыкой")
                .setItems(options, (dialog, which) -> {
                    // Items map by index to options. Index 2, "Включить панель", falls to the
                    // final else, which starts the panel only if overlay and usage access are both
                    // granted.
                    if (which == 0)
                        open(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName())), "Настройка разрешения недоступна");
                    else if (which == 1)
                        open(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),
                                "Настройка доступа недоступна");
                    else if (which == 3) stopService(new Intent(this, MediaPanelService.class));
                    else if (which == 4 && hintsOn) {
                        prefs.edit().remove(selected + "hints").apply();
                        NaviHints.clear();
                        Toast.makeText(this, "Подсказки выключены. Доступ к уведомлениям можно отозвать в Android.", Toast.LENGTH_LONG).show();
                    } else if (which == 4) {
                        // Turning hints on first explains notification access. Only "Продолжить"
                        // stores the flag and opens the listener settings.
                        new AlertDialog.Builder(this)
                                .setTitle("Подсказки Навигатора")
                                .setMessage("Android даст доступ ко всем уведомлениям. Приложение читает текст только у Навигатора, не сохраняет его и не отправляет в сеть. Для главного экрана разрешите доступ. Для показа поверх Музыки включите панель. Подсказка исчезнет через 15 секунд без обновлений.")
                                .setNegativeButton("Отмена", null)
                                .setPositiveButton("Продолжить", (d, w) -> {
                                    prefs.edit().putBoolean(selected + "hints", true).apply();
                                    notificationAccess();
                                }).show();
                    } else if (which == 5) notificationAccess();
                    else if (which == 6) {
                        // Enabling the CarPlay panel requires a CarPlay component. Disabling is
                        // always allowed, and either way the per-driver "carplay" flag is flipped.
                        if (!carPlay && CarPlay.find(this) == null)
                            Toast.makeText(this, "Штатный CarPlay не найден", Toast.LENGTH_LONG).show();
                        else {
                            prefs.edit().putBoolean(selected + "carplay", !carPlay).apply();
                            Toast.makeText(this, carPlay ? "Панель в CarPlay отключена" : "Включите панель и откройте CarPlay", Toast.LENGTH_LONG).show();
                        }
                    } else if (Settings.canDrawOverlays(this) && MediaPanelService.hasUsage(this))
                        startForegroundService(new Intent(this, MediaPanelService.class).setAction("start"));
                    else Toast.makeText(this, "Сначала дайте оба разрешения для панели", Toast.LENGTH_LONG).show();
                }).show();
    }

    void notificationAccess() {
        open(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
                "Настройка доступа недоступна");
    }

    private void section(Class<?> target) {
        startActivity(new Intent(this, target));
    }

    private void listen() {
        // Asks for Russian free-form recognition, preferring offline. The result comes back under
        // request 8.
        Intent voice = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                .putExtra(RecognizerIntent.EXTRA_PROMPT,
                        "Например, «Открой Навигатор и Музыку» или «Поставь 22 градуса»");
        try {
            startActivityForResult(voice, 8);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            Toast.makeText(this, "Распознавание речи недоступно", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 9 comes back from DriveActivity, and Trips.run follows whatever the result code.
        if (requestCode == 9) {
            Trips.run(this, prefs, selected);
            return;
        }
        // Voice results are ignored unless recognition succeeded, a driver is selected and
        // maintenance is off.
        if (requestCode != 8 || resultCode != RESULT_OK || data == null || selected == null
                || prefs.getBoolean("maintenance", false))
            return;
        List<String> values = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (values == null || values.isEmpty() || values.get(0) == null) return;
        // Ignores the result if the stored driver changed while recognition was open.
        if (!selected.equals(prefs.getString("driver", null))) return;
        String action = CabinCommand.parse(values.get(0));
        switch (action) {
            // "seat" and "wheel" open heating with a manual-off hint of "SEAT" or "WHEEL".
            case "wheel", "seat" -> startActivity(new Intent(this, HeatActivity.class).putExtra("profileLocked", true)
                    .putExtra("manualOff", action.equals("seat") ? "SEAT" : "WHEEL"));
            case "heat" -> startActivity(new Intent(this, HeatActivity.class).putExtra("profileLocked", true));
            case "climate" -> section(CabinSettingsActivity.class);
            case "video" -> section(VideoActivity.class);
            case "drive" -> section(DriveActivity.class);
            case "nav", "music", "pair" -> {
                // Apps and pairing require this driver to be the media owner.
                if (!selected.equals(prefs.getString("mediaOwner", null))) {
                    Toast.makeText(this, "Приложения не привязаны к этому водителю", Toast.LENGTH_LONG).show();
                } else if (action.equals("pair")) Trips.openPair(this, prefs);
                else openPackage(action.equals("nav") ? "ru.yandex.yandexnavi" : "ru.yandex.music",
                        action.equals("nav") ? "Навигатор" : "Музыка");
            }
            default -> {
                // Temperature commands carry the value after a four-character "temp" prefix. For
                // example, "temp22" opens climate settings with temperature 22.
                if (action.startsWith("temp"))
                    startActivity(new Intent(this, CabinSettingsActivity.class)
                            .putExtra("temperature", Integer.parseInt(action.substring(4))));
                else Toast.makeText(this, "Команда не распознана", Toast.LENGTH_LONG).show();
            }
        }
    }

    void openPackage(String packageName, String title) {
        // Kinopoisk is handed to Trips.movie together with its launch intent instead of being
        // started here.
        if ("ru.kinopoisk".equals(packageName)) {
            Trips.movie(this, prefs, getPackageManager().getLaunchIntentForPackage(packageName));
            return;
        }
        open(getPackageManager().getLaunchIntentForPackage(packageName),
                title + " недоступен в этом пользователе Android");
    }

    /**
     * Shows missingMessage when the intent is null or the start throws ActivityNotFoundException
     * or SecurityException.
     */
    private void open(Intent intent, String missingMessage) {
        try {
            if (intent != null) {
                startActivity(intent);
                return;
            }
        } catch (ActivityNotFoundException | SecurityException ignored) {}
        Toast.makeText(this, missingMessage, Toast.LENGTH_LONG).show();
    }
}
