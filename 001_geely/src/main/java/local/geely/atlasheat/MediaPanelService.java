/*
 * A foreground service that polls every 350 ms on the main thread. It rebuilds the foreground app
 * from usage events and shows an overlay window only when all of these hold: a listed app is in
 * front, the current driver owns the media panel, the screen is interactive and unlocked, and the
 * gear reading matches. Only an intent with action "start" runs it; any other intent, including
 * the notification's "stop" action, stops it. The check also stops the service when maintenance is
 * on, the stored driver changes, or overlay or usage access is lost. The overlay switches between
 * a collapsed button with a maneuver label and an open menu.
 */
package local.geely.atlasheat;

import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The climate overlay above media apps. It is shown while Yandex Music or
 * Yandex Navigator is in the foreground, or the CarPlay app when the driver
 * has allowed it, and only for the driver who owns the media panel.
 */
public final class MediaPanelService extends Service {
    private final Handler ui = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private WindowManager windows;
    private LinearLayout panel;
    private WindowManager.LayoutParams layout;
    private TextView maneuver;
    private AtlasCar car;
    private String driver;
    private String carPlayPackage;
    /**
     * foreground holds the last resumed package, or null when it is unknown. cursor holds the
     * start time for the next usage-event query.
     */
    private String foreground;
    private long cursor;
    private final Runnable check = new Runnable() { @Override public void run() {
        // The driver is read once per start. If the stored driver changes, this instance stops,
        // and only a new "start" intent picks up the new driver.
        if (prefs.getBoolean("maintenance", false) || !driver.equals(prefs.getString("driver", "А"))
                || !Settings.canDrawOverlays(MediaPanelService.this) || !hasUsage(MediaPanelService.this)) {
            stopSelf();
            return;
        }
        try {
            long now = System.currentTimeMillis();
            // A backward clock jump, or a gap over 3 s, makes the replayed history unreliable, so
            // the tracked app is reset and only the last second is queried. For example, with
            // cursor at 10000 and now at 10350 the query covers 10000 to 10351; with now at 20000
            // it covers 19000 to 20001.
            if (now < cursor || now - cursor > 3000) { foreground = null; cursor = now - 1000; }
            UsageEvents events = getSystemService(UsageStatsManager.class).queryEvents(cursor, now + 1);
            cursor = now;
            UsageEvents.Event event = new UsageEvents.Event();
            while (events != null && events.hasNextEvent()) {
                events.getNextEvent(event);
                // Events are replayed in order. A pause clears the tracked app only when it is the
                // tracked package, so another app pausing after a resume leaves it set.
                if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) foreground = event.getPackageName();
                else if (event.getEventType() == UsageEvents.Event.ACTIVITY_PAUSED
                        && event.getPackageName().equals(foreground)) foreground = null;
            }
            boolean music = "ru.yandex.music".equals(foreground);
            // The phone-projection package counts only if CarPlay.find returned one and the
            // per-driver key (driver plus "carplay") is true.
            boolean phonePlay = (carPlayPackage != null
                    && carPlayPackage.equals(foreground)
                    && prefs.getBoolean(driver + "carplay", false));
            boolean navigator = "ru.yandex.yandexnavi".equals(foreground);
            boolean media = music || phonePlay;
            // A missing mediaOwner key yields null, which never equals the driver, so the panel
            // stays hidden.
            if ((media || navigator) && driver.equals(prefs.getString("mediaOwner", null))
                    && getSystemService(PowerManager.class).isInteractive()
                    && !getSystemService(KeyguardManager.class).isKeyguardLocked()) {
                car.connect();
                // The panel is shown only for these two gear readings.
                Number gear = car.readSensor(AtlasCar.GEAR, true);
                // A null gear reading hides the panel, just like any other gear value.
                if (gear != null && (gear.intValue() == AtlasCar.PARK || gear.intValue() == 2097696)) {
                    // A new collapsed panel is drawn only when none exists, so an open menu
                    // survives later polls.
                    if (panel == null) draw(false);
                    if (maneuver != null) {
                        // Maneuver text is shown only over the music app with hints enabled. Over
                        // the navigator, the label is hidden.
                        String text = music && NaviHints.enabled(prefs)
                                ? NaviHints.current() : null;
                        if (text == null) text = "";
                        // setText is skipped when the text is unchanged, so the label is not reset
                        // on every 350 ms poll.
                        if (!TextUtils.equals(text, maneuver.getText())) maneuver.setText(text);
                        maneuver.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                } else hide();
            } else hide();
        } catch (Exception | LinkageError failed) { hide(); }
        ui.postDelayed(this, 350);
    } };

    /**
     * Only MODE_ALLOWED counts as granted; MODE_DEFAULT and MODE_IGNORED return false.
     */
    static boolean hasUsage(Context context) {
        return context.getSystemService(AppOpsManager.class).checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Runs before the first onStartCommand. It enters the foreground with notification 24, whose
     * action sends the "stop" action back to this service.
     */
    @Override public void onCreate() {
        super.onCreate(); prefs = getSharedPreferences("atlas", MODE_PRIVATE);
        ComponentName play = CarPlay.find(this);
        if (play != null) carPlayPackage = play.getPackageName();
        windows = getSystemService(WindowManager.class);
        car = new AtlasCar(this);
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("mediaPanel", "Панель климата", NotificationManager.IMPORTANCE_LOW));
        PendingIntent stop = PendingIntent.getService(this, 0,
                new Intent(this, MediaPanelService.class).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE);
        startForeground(24, new Notification.Builder(this, "mediaPanel")
                .setSmallIcon(android.R.drawable.ic_menu_manage)
                .setContentTitle("Панель климата над медиаприложениями")
                .addAction(0, "Закрыть", stop).build());
    }
    @Override public int onStartCommand(Intent intent, int flags, int start) {
        // A null intent, as on a system restart, or any other action stops the service.
        // START_NOT_STICKY means it is not recreated after being killed.
        if (intent == null || !"start".equals(intent.getAction())) stopSelf();
        else {
            driver = prefs.getString("driver", "А");
            cursor = System.currentTimeMillis() - 1000; foreground = null;
            NaviHints.panel(driver);
            // Removing the pending check first keeps repeated start intents from running parallel
            // loops.
            ui.removeCallbacks(check); check.run();
        }
        return START_NOT_STICKY;
    }
    private void hide() { if (panel != null) {
        // removeViewImmediate throws IllegalArgumentException if the view is not attached. The
        // references are cleared either way, so the next poll can draw afresh.
        try { windows.removeViewImmediate(panel); } catch (IllegalArgumentException ignored) { }
        panel = null;
        maneuver = null;
    } }
    private void draw(boolean open) {
        // Hiding first keeps at most one overlay attached. The open menu has a fixed 270 dp width;
        // the collapsed form wraps its content. Not-focusable and not-touch-modal flags pass
        // touches outside the panel to the app underneath.
        hide();
        panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(CabinUi.background(this));
        layout = new WindowManager.LayoutParams(
                open ? CabinUi.dp(this, 270) : WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        layout.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layout.y = CabinUi.dp(this, 72);
        if (open) {
            CabinUi.action(panel, "Климат", () -> launch(CabinSettingsActivity.class));
            CabinUi.action(panel, "Подогревы", () -> launch(HeatActivity.class));
            CabinUi.action(panel, "Закрыть", () -> draw(false));
        } else {
            maneuver = CabinUi.label(panel, "", 16);
            maneuver.setMaxWidth(CabinUi.dp(this, 260));
            maneuver.setMaxLines(2);
            maneuver.setEllipsize(TextUtils.TruncateAt.END);
            maneuver.setGravity(Gravity.CENTER);
            maneuver.setVisibility(View.GONE);
            Button button = new Button(this);
            button.setAllCaps(false); button.setText("Климат  ⌃");
            panel.addView(button);
            button.setOnClickListener(view -> draw(true));
            // Every event is consumed. On release, a finger that moved down more than 8 dp since
            // the press counts as a swipe and does not click. For example, at 2 px per dp, a press
            // at y 500 and a release at 520 give no click.
            button.setOnTouchListener(new View.OnTouchListener() {
                float down;
                @Override public boolean onTouch(View view, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        down = event.getRawY(); return true;
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_UP
                            && event.getRawY() > down + CabinUi.dp(MediaPanelService.this, 8)) return true;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) view.performClick();
                    return true;
                }
            });
        }
        // If adding the window fails, for example because overlay access was revoked, the service
        // stops.
        try { windows.addView(panel, layout); } catch (RuntimeException denied) { hide(); stopSelf(); }
    }
    private void launch(Class<?> screen) {
        // With foreground null, the next poll hides the panel until a new resume event names a
        // listed app again. NEW_TASK is required to start an activity from a service.
        hide(); foreground = null;
        try { startActivity(new Intent(this, screen).putExtra("profileLocked", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch (RuntimeException oem) { Toast.makeText(this, "ГУ отклонило открытие климата",
                Toast.LENGTH_LONG).show(); }
    }
    /**
     * Clears the NaviHints panel owner and stops the poll loop before removing the overlay.
     */
    @Override public void onDestroy() {
        NaviHints.panel(null);
        ui.removeCallbacks(check); hide(); super.onDestroy();
    }
}
