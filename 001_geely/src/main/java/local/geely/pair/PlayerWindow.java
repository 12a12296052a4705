/*
 * Runs in the adjacent split slot and starts the player app from there. It resolves the player
 * from the playerPackage extra, then opens it when the window gains focus or 800 ms after resume
 * if already in multi-window. Movie mode and requireSplit abort without multi-window, and movie
 * mode also checks parking on a background thread before launching. Once the player has launched,
 * stopping this window removes its task.
 */
package local.geely.pair;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class PlayerWindow extends Activity {
    /**
     * parked is called off the main thread and currentDriver on it, each with the driver extra.
     */
    public interface Parking { boolean parked(String driver); boolean currentDriver(String driver); }
    /**
     * A fallback for when focus never arrives; it acts only while split, not finishing and not
     * destroyed.
     */
    private final Runnable openAdjacent = () -> { if (isInMultiWindowMode() && !isFinishing() && !isDestroyed()) openPlayer(); };
    /**
     * player is cleared once taken, so openPlayer launches at most once; launched tells onStop to
     * remove the task.
     */
    private Intent player; private boolean launched, movie, resumed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String playerPackage = getIntent().getStringExtra("playerPackage");
        movie = "ru.kinopoisk".equals(playerPackage);
        if (movie && (savedInstanceState != null || (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)) { finishAndRemoveTask(); return; }
        if (playerPackage != null) player = getPackageManager().getLaunchIntentForPackage(playerPackage);
        if (player == null) { Toast.makeText(this, "Плеер недоступен в этом профиле.", Toast.LENGTH_LONG).show(); finishAndRemoveTask(); }
    }

    @Override protected void onResume() { super.onResume(); resumed = true; getWindow().getDecorView().postDelayed(openAdjacent, 800L); }
    @Override protected void onPause() { getWindow().getDecorView().removeCallbacks(openAdjacent); resumed = false; super.onPause(); }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused); if (focused) openPlayer();
    }

    private void openPlayer() {
        if (player == null) return;
        if ((movie || getIntent().getBooleanExtra("requireSplit", false)) && !isInMultiWindowMode()) {
            player = null; Toast.makeText(this, "ГУ не поддержало разделение экрана", Toast.LENGTH_LONG).show(); finishAndRemoveTask(); return;
        }
        // Cancelling the runnable and clearing player first makes a later focus event or delayed
        // run return at once.
        getWindow().getDecorView().removeCallbacks(openAdjacent); Intent nextPlayer = player; player = null;
        if (!movie) { startPlayer(nextPlayer); return; }
        String driver = getIntent().getStringExtra("driver");
        Parking parking = getApplication() instanceof Parking ? (Parking) getApplication() : null;
        // Parking check runs off the main thread.
        new Thread(() -> {
            boolean allowed = parking != null && parking.parked(driver); // fails closed without a Parking application
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                // State is checked again after the background check, because the window may have
                // paused, left split or changed driver meanwhile.
                if (allowed && resumed && isInMultiWindowMode() && parking.currentDriver(driver)) startPlayer(nextPlayer);
                else { Toast.makeText(this, "Запуск отменён. Проверьте профиль, два окна и стоянку в P.", Toast.LENGTH_LONG).show(); finishAndRemoveTask(); }
            });
        }, "movie-parking").start();
    }

    private void startPlayer(Intent nextPlayer) {
        // legacyHelper is set only by SplitService; then this helper task ends right after the
        // player starts.
        try { launched = true; startActivity(nextPlayer); if (getIntent().getBooleanExtra("legacyHelper", false)) finishAndRemoveTask(); }
        catch (ActivityNotFoundException | SecurityException exception) {
            finishAndRemoveTask(); Toast.makeText(this, "Android отклонил запуск плеера.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * After the launch, hiding this window removes its task; configuration changes are excluded so
     * a rotation does not close it.
     */
    @Override public void onStop() { super.onStop(); if (launched && !isChangingConfigurations()) finishAndRemoveTask(); }
}
