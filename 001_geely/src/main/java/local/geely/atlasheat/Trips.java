/*
 * Holds a per-driver trip scenario: what opens when the driver is picked, which app shows first in
 * the pair, and whether that opens after the head unit boots. Every entry point and every dialog
 * callback checks active() again, because the selected driver or media owner can change while a
 * dialog is open. Settings live in shared prefs under keys that start with the driver string.
 * Movie actions run AtlasApp.parked on a worker thread, then launch on the UI thread. launch turns
 * a missing or failing intent into a toast.
 */
package local.geely.atlasheat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.Toast;

import local.geely.pair.PairActivity;

final class Trips {
    /**
     * The position in this array is what is stored as driver+"startup": 0 keeps this app, 1
     * navigator, 2 music, 3 the pair. run and bootDriver depend on this order.
     */
    private static final String[] START = {
            "Оставить Geely Custom", "Навигатор", "Музыка",
            "Навигатор + Музыка"};

    /**
     * The null check comes first, so equals is never called on null. Missing driver or mediaOwner
     * prefs default to null and never match.
     */
    static boolean active(SharedPreferences prefs, String driver) {
        return driver != null && !prefs.getBoolean("maintenance", false)
                && driver.equals(prefs.getString("driver", null))
                && driver.equals(prefs.getString("mediaOwner", null));
    }

    static void settings(Activity activity, SharedPreferences prefs, String driver) {
        if (!active(prefs, driver)) return;
        // choice indexes START directly, so it relies on the pickers below only ever storing 0 to
        // 3.
        int choice = prefs.getInt(driver + "startup", 0);
        boolean musicFirst = prefs.getBoolean(driver + "musicFirst", false);
        boolean auto = prefs.getBoolean(driver + "startOnBoot", false);
        // The label positions match the click indexes handled below: 0 is the startup picker, 1
        // the first-window picker, 2 run now, 3 the boot toggle.
        String[] labels = {"При выборе водителя · " + START[choice],
                "Первое окно · " + (musicFirst ? "Музыка" : "Навигатор"),
                "Запустить сейчас", "После загрузки ГУ · " + (auto ? "вкл." : "выкл.")};
        new AlertDialog.Builder(activity).setTitle("Сценарий поездки · водитель " + driver)
                .setItems(labels, (dialog, index) -> {
                    if (!active(prefs, driver)) return;
                    // Turning boot start off is unconditional. Turning it on needs a non-zero
                    // startup choice, the homeDrawer pref, overlay permission and usage access,
                    // and then a second confirmation.
                    if (index == 3) {
                        if (auto) {
                            prefs.edit().putBoolean(driver + "startOnBoot", false).apply();
                            // choice, auto and musicFirst were captured when this dialog was
                            // built, so the dialog is reopened to show fresh labels.
                            settings(activity, prefs, driver);
                        } else if (choice == 0) {
                            Toast.makeText(activity, "Сначала выберите приложение или пару", Toast.LENGTH_LONG).show();
                            settings(activity, prefs, driver);
                        } else if (!prefs.getBoolean("homeDrawer", false)
                                || !Settings.canDrawOverlays(activity)
                                || !MediaPanelService.hasUsage(activity)) {
                            Toast.makeText(activity, "Включите шторку и оба разрешения", Toast.LENGTH_LONG).show();
                            activity.startActivity(new Intent(activity, DrawerSettings.class));
                        } else {
                            String trip = START[choice];
                            new AlertDialog.Builder(activity).setTitle("Запускать после перезагрузки ГУ?")
                                    .setMessage("Если последним был выбран водитель "
                                            + driver + ", при появлении домашнего экрана откроется "
                                            + trip
                                            + ". Другой водитель сможет увидеть ваши приложения.")
                                    .setPositiveButton("Включить", (done, clicked) -> {
                                        if (active(prefs, driver))
                                            prefs.edit().putBoolean(driver + "startOnBoot", true).apply();
                                    }).setNegativeButton("Отмена", null).show();
                        }
                    } else if (index == 2) {
                        run(activity, prefs, driver);
                    } else {
                        // The first-window picker offers 0 for navigator and 1 for music; it is
                        // stored as musicFirst = selected == 1.
                        String[] items = index == 0 ? START : new String[]{"Навигатор", "Музыка"};
                        AlertDialog.Builder build = new AlertDialog.Builder(activity).setTitle(
                                index == 0 ? "При выборе водителя" : "Первое окно пары");
                        build.setSingleChoiceItems(items, index == 0 ? choice : (musicFirst ? 1 : 0),
                                (picker, selected) -> {
                                    picker.dismiss();
                                    if (!active(prefs, driver)) return;
                                    if (index == 0) {
                                        // Picking 0 also clears the boot flag. For example, with
                                        // auto on, selecting 2 keeps startOnBoot true and
                                        // selecting 0 stores false.
                                        prefs.edit().putInt(driver + "startup", selected)
                                                .putBoolean(driver + "startOnBoot", auto
                                                        && selected != 0).apply();
                                    } else prefs.edit().putBoolean(driver + "musicFirst", selected == 1).apply();
                                    settings(activity, prefs, driver);
                                }).show();
                    }
                }).setNegativeButton("Готово", null).show();
    }

    /**
     * Returns the selected driver only when it is active, has boot start on and has a non-zero
     * startup choice; otherwise it returns null. A leftover boot flag with startup 0 gives null.
     */
    static String bootDriver(SharedPreferences prefs) {
        String driver = prefs.getString("driver", null);
        return active(prefs, driver) && prefs.getBoolean(driver + "startOnBoot", false)
                && prefs.getInt(driver + "startup", 0) != 0 ? driver : null;
    }

    static void movie(Activity activity, SharedPreferences prefs, Intent intent) {
        String driver = prefs.getString("driver", null);
        if (!active(prefs, driver)) return;
        // A null intent is treated as Kinopoisk missing, and the hint is shown instead of the
        // dialog.
        if (intent == null) Toast.makeText(activity,
                "Установите Кинопоиск на ГУ", Toast.LENGTH_LONG).show();
        else confirmMovie(activity, prefs, driver, intent, false);
    }

    static void cinema(Activity activity, SharedPreferences prefs) {
        String driver = prefs.getString("driver", null);
        if (!active(prefs, driver)) return;
        // Both apps must have launch intents, because the cinema mode opens PairActivity with
        // navigator on top and Kinopoisk below.
        if (activity.getPackageManager().getLaunchIntentForPackage("ru.kinopoisk") == null
                || activity.getPackageManager().getLaunchIntentForPackage("ru.yandex.yandexnavi") == null) {
            Toast.makeText(activity,
                    "Установите Навигатор и Кинопоиск на ГУ", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(activity, PairActivity.class)
                    .putExtra("cinema", true).putExtra("driver", driver)
                    .putExtra("useSplitService", true);
            confirmMovie(activity, prefs, driver, intent, true);
        }
    }

    private static void confirmMovie(Activity activity, SharedPreferences prefs, String driver,
                                     Intent intent, boolean cinema) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(cinema ? "Навигатор + Кинопоиск" : "Кинопоиск")
                .setMessage((cinema
                        ? "Навигатор сверху, Кинопоиск снизу. "
                        : "") + "Для запуска остановитесь, включите зажигание и "
                        + "переведите селектор в P.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton(cinema ? "Развернуть два окна" : "Открыть Кинопоиск", null)
                .show();
        // The listener is replaced after show() so a click no longer closes the dialog at once.
        // Disabling the button stops repeated parking checks while one is running.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!active(prefs, driver)) {
                dialog.dismiss();
                return;
            }
            view.setEnabled(false);
            new Thread(() -> {
                // parked runs off the UI thread, and its result is handed back through
                // runOnUiThread.
                boolean parked = ((AtlasApp) activity.getApplication()).parked(driver);
                activity.runOnUiThread(() -> {
                    // The result is dropped if the dialog was closed or the activity is ending
                    // while the check ran.
                    if (!dialog.isShowing() || activity.isFinishing() || activity.isDestroyed()) return;
                    // Focus is read before dismiss. If another window took focus during the check,
                    // nothing is launched.
                    boolean focused = dialog.getWindow().getDecorView().hasWindowFocus();
                    dialog.dismiss();
                    if (!focused || !active(prefs, driver)) return;
                    if (!parked) Toast.makeText(activity,
                            "ГУ не подтвердило стоянку в P с включённым зажиганием", Toast.LENGTH_LONG).show();
                    else launch(activity, intent);
                });
            }, "check-parking").start();
        });
    }

    static void openPair(Context c, SharedPreferences prefs) {
        String driver = prefs.getString("driver", null);
        if (!active(prefs, driver)) return;
        // NEW_TASK lets c be a non-Activity context, and musicFirst tells PairActivity which
        // window to open first.
        launch(c, new Intent(c, PairActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("useSplitService", true)
                .putExtra("musicFirst", prefs.getBoolean(driver + "musicFirst", false)));
    }

    static void run(Context c, SharedPreferences prefs, String driver) {
        if (!active(prefs, driver)) return;
        int choice = prefs.getInt(driver + "startup", 0);
        // Choice 0 falls through every branch and opens nothing.
        if (choice == 1) launch(c, c.getPackageManager()
                .getLaunchIntentForPackage("ru.yandex.yandexnavi"));
        else if (choice == 2) launch(c, c.getPackageManager()
                .getLaunchIntentForPackage("ru.yandex.music"));
        else if (choice == 3) openPair(c, prefs);
    }

    private static void launch(Context c, Intent i) {
        try {
            // A null intent and a failed start both show the same install hint.
            if (i != null) c.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            else Toast.makeText(c, "Проверьте установку приложения на ГУ",
                    Toast.LENGTH_LONG).show();
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(c, "Проверьте установку приложения на ГУ",
                    Toast.LENGTH_LONG).show();
        }
    }
}
