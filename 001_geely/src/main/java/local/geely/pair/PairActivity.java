/*
 * Opens two apps as a pair: a first app in full view, then PlayerWindow beside it, which starts
 * the second app. onCreate turns the demo, cinema and musicFirst extras into two stored intents,
 * navigation and playerWindow. onWindowFocusChanged starts the first app and clears navigation,
 * and onStop then launches PlayerWindow adjacent once this activity is covered. In legacy mode the
 * first launch is handed to SplitService, which opens PlayerWindow itself after splitting the
 * screen. A missing app or a refused launch ends in a dialog that finishes the activity.
 */
package local.geely.pair;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

/** Opens navigation first, then the configured player in a second window. */
public class PairActivity extends Activity {
    /**
     * navigation stays non-null only until the first launch, and onStop reads null as "first app
     * already started"; a null playerWindow means nothing is left for this activity to launch.
     */
    private Intent navigation, playerWindow;
    private boolean legacy;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Legacy mode applies only below API level S_V2 and only when the caller asks for it.
        legacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.S_V2 && getIntent().getBooleanExtra("useSplitService", false);
        boolean demo = getIntent().getBooleanExtra("demo", false);
        // Demo takes priority, so demo with cinema behaves as plain demo.
        boolean cinema = !demo && getIntent().getBooleanExtra("cinema", false);
        // Cinema mode refuses to run when restored from saved state or reopened from recents, so a
        // movie pair only starts from a fresh request.
        if (cinema && (state != null || (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)) { finish(); return; }
        String navigationPackage = demo ? "local.geely.route" : "ru.yandex.yandexnavi";
        String playerPackage = demo ? "local.geely.testmusic" : cinema ? "ru.kinopoisk" : "ru.yandex.music";
        Intent nextNavigation = getPackageManager().getLaunchIntentForPackage(navigationPackage);
        Intent nextPlayer = getPackageManager().getLaunchIntentForPackage(playerPackage);
        if (nextNavigation == null || nextPlayer == null) {
            // If both apps are missing this yields "navigation, player"; if only the player is
            // missing it yields just the player name with no leading comma.
            String missing = (nextNavigation == null ? (demo ? "Маршруты · стенд" : "Яндекс Навигатор") : "") + (nextPlayer == null ? ((nextNavigation == null ? ", " : "") + (demo ? "Плеер · стенд" : cinema ? "Кинопоиск" : "Яндекс Музыка")) : "");
            explain("Не удалось найти приложения для запуска: " + missing); return;
        }
        boolean musicFirst = !cinema && getIntent().getBooleanExtra("musicFirst", false);
        // With musicFirst the player opens first and navigation becomes the second-window app;
        // cinema disables the swap.
        navigation = musicFirst ? nextPlayer : nextNavigation; playerWindow = new Intent(this, PlayerWindow.class);
        if (cinema) playerWindow.putExtra("requireSplit", true).putExtra("driver", getIntent().getStringExtra("driver"));
        // Only the package name is passed, and PlayerWindow resolves its own launch intent from
        // it.
        playerWindow.putExtra("playerPackage", (musicFirst ? nextNavigation : nextPlayer).getComponent().getPackageName());
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        // The null check makes this run once, ignoring later focus changes after the launch or
        // after an error.
        super.onWindowFocusChanged(focused); if (!focused || navigation == null) return;
        if (legacy && !isInMultiWindowMode()) {
            if (!SplitService.ready()) {
                // Clearing both makes later focus events and onStop do nothing while the dialog
                // decides how to finish.
                navigation = null; playerWindow = null;
                new AlertDialog.Builder(this).setTitle("Два окна на Android 11")
                    .setMessage("В специальных возможностях включите «Geely Custom · Два окна», затем снова выберите пару. Служба вызывает только команду разделения экрана.")
                    .setPositiveButton("Открыть настройки", (dialog, button) -> {
                        try { startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); }
                        catch (RuntimeException ignored) { Toast.makeText(this, "ГУ не открыло настройки специальных возможностей", Toast.LENGTH_LONG).show(); }
                        finish(); })
                    .setNegativeButton("Отмена", (dialog, button) -> finish())
                    .setOnCancelListener(dialog -> finish()).show();
                return;
            }
            // The service waits for the first app's window, splits the screen, then starts
            // PlayerWindow itself.
            SplitService.expect(navigation.getComponent().getPackageName(), playerWindow);
            playerWindow = null; // PlayerWindow is launched by the service at the correct moment.
        }
        Intent intent = navigation; navigation = null;
        try {
            startActivity(intent);
            // In legacy mode nothing is pending so the activity finishes now; otherwise it stays
            // alive so onStop fires when the first app covers it.
            if (playerWindow == null) finish();
        } catch (ActivityNotFoundException | SecurityException exception) {
            // Cancelling drops the service's pending expectation so it does not split for a launch
            // that never happened.
            if (legacy) SplitService.cancel(); playerWindow = null; explain("Android отклонил запуск первого окна.");
        }
    }

    @Override public void onStop() {
        // PlayerWindow launches only after the first app has started and only on a real stop, not
        // on finishing or a configuration change.
        super.onStop(); if (playerWindow == null || navigation != null || isFinishing() || isChangingConfigurations()) return;
        Intent intent = playerWindow; playerWindow = null;
        // LAUNCH_ADJACENT asks the system to place the window beside the current task, and it
        // takes effect with NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try { startActivity(intent); } catch (ActivityNotFoundException | SecurityException exception) { Toast.makeText(this, "Android отклонил запуск второго окна.", Toast.LENGTH_LONG).show(); }
        finish();
    }

    /**
     * Both OK and cancel finish the activity, so every error path ends it.
     */
    private void explain(String message) { new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, (dialog, button) -> finish()).setOnCancelListener(dialog -> finish()).show(); }
}
