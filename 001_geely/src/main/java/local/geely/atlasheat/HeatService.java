/*
 * A foreground Android service polls car sensors and heater zones every two seconds on one
 * background handler thread and publishes a status text to shared preferences. When a driver arms
 * it while the car is parked with ignition on and a valid outside temperature below that driver's
 * threshold, it asks the car once per trip to start each heater zone that is off. Start intents
 * (arm, stop, manual off) are handed to the worker thread, and a generation counter lets it drop
 * work that a newer arm or stop has replaced. Per-zone state lives in preferences and is cleared
 * when ignition returns to on after off or lock.
 */
package local.geely.atlasheat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

public final class HeatService extends Service {
    static final String ARM = "arm";
    static final String STOP = "observeOnly";
    static final String STORE = "atlas";
    static final String MANUAL_OFF = "manualOff";

    /**
     * Rolling log of at most twelve timestamped lines. It is restored from preferences in onCreate
     * and rewritten on every note.
     */
    private final ArrayDeque<String> events = new ArrayDeque<>();
    private AtlasCar car; private HandlerThread thread; private Handler worker;
    private SharedPreferences prefs; private int failures, seatThreshold;
    /**
     * closed is set on the main thread in onDestroy and read by the worker, hence volatile. armed,
     * requested, failures and the thresholds are touched only on the worker thread.
     */
    private boolean armed, requested; private volatile boolean closed; private int wheelThreshold; private String driver;
    private String previousLinkError = "";
    /**
     * Incremented only by onStartCommand for ARM and STOP on the main thread. Queued worker tasks
     * compare their captured value with it to detect that they are stale.
     */
    private volatile long generation;
    /**
     * Generation of the last ARM the worker applied. When it differs from generation, sample and
     * zoneSample refuse to arm or start heat.
     */
    private long activeGeneration;

    /**
     * Thresholds come from keys formed by the driver name plus "SEAT" (default 5) or "WHEEL"
     * (default 0), so each driver has separate limits.
     */
    static Intent armFor(Context context, String driver, SharedPreferences preferences) {
        return new Intent(context, HeatService.class).setAction(ARM)
            .putExtra("driver", driver)
            .putExtra("seatThreshold", preferences.getInt(driver + "SEAT", 5))
            .putExtra("wheelThreshold", preferences.getInt(driver + "WHEEL", 0));
    }

    @Override public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences(STORE, Context.MODE_PRIVATE);
        // Drops the previous process's timestamp and armed flag, so the UI shows no stale live
        // state before the first publish.
        prefs.edit().remove("updated").putBoolean("armedNow", false).apply();
        car = new AtlasCar(getApplicationContext());
        getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel("live", "Проверка подогревов", NotificationManager.IMPORTANCE_LOW));
        Intent ui = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Falls back to an explicit HeatActivity intent when the package has no launch intent.
        PendingIntent open = PendingIntent.getActivity(this, 0, ui == null ? new Intent(this, HeatActivity.class) : ui,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        startForeground(1, new Notification.Builder(this, "live").setSmallIcon(android.R.drawable.ic_menu_view)
            .setContentTitle("Atlas · Подогревы").setContentText("Наблюдение за штатным климатом")
            .setContentIntent(open).build());
        // All car calls and polling run on this single thread, so its fields need no locking.
        thread = new HandlerThread("atlas-climate"); thread.start();
        worker = new Handler(thread.getLooper());
        String saved = prefs.getString("events", "");
        // An empty saved log is skipped because splitting it would yield one blank entry.
        if (!saved.isEmpty()) for (String event : saved.split("\n")) events.add(event);
    }

    @Override public IBinder onBind(Intent ignored) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int start) {
        // Maintenance mode stops the service before any intent is processed.
        if (prefs.getBoolean("maintenance", false)) { stopSelf(); return START_NOT_STICKY; }
        String action = intent == null ? null : intent.getAction();
        long current = generation;
        // MANUAL_OFF and unknown actions reuse the current generation, so a later ARM or STOP
        // invalidates a queued manual off.
        if (ARM.equals(action) || STOP.equals(action)) current = ++generation;
        final long gen = current;
        worker.post(() -> {
            // A superseded ARM is ignored. For example, ARM takes generation 3, then STOP takes 4
            // before the worker runs, so the ARM task sees 4 and skips.
            if (ARM.equals(action) && gen == generation) {
                driver = intent.getStringExtra("driver");
                seatThreshold = intent.getIntExtra("seatThreshold", 5);
                wheelThreshold = intent.getIntExtra("wheelThreshold", 0);
                activeGeneration = gen;
                requested = true;
            }
            // Manual off applies only when the intent's driver matches the stored driver, which
            // defaults to "А".
            if (MANUAL_OFF.equals(action) && gen == generation && !closed && !prefs.getBoolean("maintenance", false)
                && prefs.getString("driver", "А").equals(intent.getStringExtra("driver"))) {
                String zoneName = intent.getStringExtra("zone");
                for (AtlasCar.Heater heater : AtlasCar.Heater.values())
                    if (heater.name().equals(zoneName)) manualOff(heater, gen, intent.getStringExtra("driver"));
            }
            if (STOP.equals(action)) { requested = false; armed = false; }
            // Cancels the pending poll and runs one now, so the new state applies at once and only
            // one 2-second loop stays scheduled.
            worker.removeCallbacks(poll);
            poll.run();
        });
        return START_NOT_STICKY;
    }

    /**
     * The hold flag is committed before any stop command, so the zone is never auto-started again
     * this trip, even if the command fails. The condition passed to stopHeat stays true only while
     * this request's generation is current and the driver and maintenance state are unchanged.
     */
    private void manualOff(AtlasCar.Heater heater, long gen, String textDriver) {
        try {
            car.connect();
            if (!car.parkedWithIgnition()) {
                note("Для ручного выключения из приложения нужна стоянка");
                return;
            }
            AtlasCar.Reading now = car.read(heater);
            if (!prefs.edit().putBoolean(heater.name() + "hold", true).commit()) throw new IllegalStateException("Не удалось сохранить паузу");
            if (now.level == 0) { note(heater.label + " · выключено, установлена ручная пауза"); return; }
            boolean accepted;
            accepted = car.stopHeat(heater, now, () -> gen == generation && !closed && !prefs.getBoolean("maintenance", false)
                && textDriver.equals(prefs.getString("driver", "А")));
            note(heater.label + (accepted ? " · ручное выключение запрошено" : " · ГУ не подтвердило команду выключения"));
        } catch (Exception | LinkageError e) {
            note(heater.label + " · " + AtlasCar.reason(e));
        }
    }

    /**
     * Any failure in sample disarms and clears a pending arm request, reconnects, and publishes
     * the reason. An identical reason on consecutive failures is logged only once.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (closed) return; try { sample(); } catch (Exception | LinkageError e) {
                String reason = AtlasCar.reason(e);
                // sample resets previousLinkError after a successful connect, so the same error
                // recurring after a recovery is logged again.
                if (!reason.equals(previousLinkError)) note(reason);
                previousLinkError = reason; armed = false; requested = false; car.reconnect(); publish("ECARX · " + reason);
            }
            if (!closed) worker.postDelayed(this, 2_000);
        }
    };

    /**
     * Timestamps use the device's local time. apply writes asynchronously.
     */
    private void note(String event) {
        String time = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date());
        events.add(time + "  " + event);
        while (events.size() > 12) events.remove();
        prefs.edit().putString("events", String.join("\n", events)).apply();
    }

    private void publish(String live) {
        // updated uses elapsedRealtime, which is monotonic since boot and unaffected by clock
        // changes, so readers can judge how fresh the status is.
        if (closed) return; prefs.edit().putString("live", live).putBoolean("armedNow", armed)
            .putLong("updated", SystemClock.elapsedRealtime()).apply();
    }

    /**
     * Returns null for a failed read, a null value or a non-finite value such as NaN, appending
     * the failure reason to diagnostics. One bad sensor therefore does not abort the whole sample.
     */
    private Number sensor(int key, boolean integer, StringBuilder diagnostics) {
        try {
            Number value = car.readSensor(key, integer);
            if (value != null && Double.isFinite(value.doubleValue())) return value;
        } catch (Exception | LinkageError e) { diagnostics.append(" · ").append(AtlasCar.reason(e)); }
        return null;
    }

    /**
     * Requires all three values: gear PARK, speed exactly zero, and ignition ON or DRIVING.
     */
    private boolean parked(Number gear, Number speed, Number ignition) {
        return gear != null && gear.intValue() == AtlasCar.PARK && speed != null && speed.doubleValue() == 0d
            && ignition != null && (ignition.intValue() == AtlasCar.ON || ignition.intValue() == AtlasCar.DRIVING);
    }

    private void tripBoundary(Number ignition) {
        if (ignition == null) return;
        int mode = ignition.intValue();
        if (mode == AtlasCar.OFF || mode == AtlasCar.LOCK) {
            // Written only when not already set, which avoids a synchronous commit on every poll
            // while the car is off.
            if (!prefs.getBoolean("sawOff", false)) prefs.edit().putBoolean("sawOff", true).commit();
        } else if ((mode == AtlasCar.ON || mode == AtlasCar.DRIVING) && prefs.getBoolean("sawOff", false)) {
            // The next ON or DRIVING after off or lock starts a new trip. It clears last, zone,
            // hold, sent and confirmed for every heater, which lifts pauses and allows one new
            // start.
            SharedPreferences.Editor reset = prefs.edit().remove("sawOff");
            for (AtlasCar.Heater heater : AtlasCar.Heater.values())
                for (String name : new String[]{"last", "zone", "hold", "sent", "confirmed"})
                    reset.remove(heater.name() + name);
            if (reset.commit()) note("Началась новая поездка: ограничения подогрева сняты.");
        }
    }

    private void sample() throws ReflectiveOperationException {
        car.connect(); previousLinkError = ""; StringBuilder diagnostics = new StringBuilder();
        Number outside = sensor(AtlasCar.AMBIENT, false, diagnostics);
        Number gear = sensor(AtlasCar.GEAR, true, diagnostics);
        Number speed = sensor(AtlasCar.SPEED, false, diagnostics);
        Number ignition = sensor(AtlasCar.IGNITION, true, diagnostics);
        // Readings outside -60 to 65 inclusive count as unknown. For example, 70.0 is shown as no
        // data and blocks arming.
        boolean outsideKnown = outside != null && outside.doubleValue() >= -60d && outside.doubleValue() <= 65d;
        boolean allowed = parked(gear, speed, ignition);
        // After a STOP, generation moves past activeGeneration, so the service disarms here even
        // if the car is still parked.
        if (activeGeneration != generation) { armed = false; requested = false; }
        tripBoundary(ignition);
        // requested is one-shot. If conditions fail on the first sample after ARM, the request is
        // cleared below and the driver must arm again. armed itself persists while conditions
        // hold.
        if (allowed && outsideKnown) {
            if (requested) { armed = true; note("Проверка включена для водителя " + driver); }
        } else {
            if (armed || requested) note("Автоподогрев на паузе: нужны P, нулевая скорость, зажигание и температура.");
            armed = false;
        }
        requested = false;
        StringBuilder text = new StringBuilder("Снаружи: ").append(outsideKnown ? outside + " °C" : "нет данных")
            .append("\nПередача: ").append(gear == null ? "нет данных" : gear.intValue() == AtlasCar.PARK ? "P" : gear)
            .append(" · Скорость: ").append(speed == null ? "нет данных" : speed)
            .append("\nЗажигание: ").append(ignition == null ? "нет данных" : ignition).append(diagnostics);
        int reads = 0;
        for (AtlasCar.Heater heater : AtlasCar.Heater.values()) {
            text.append("\n").append(heater.label).append(": ");
            try {
                AtlasCar.Reading reading = car.read(heater); reads++;
                // A null outside temperature is passed unless the service is armed, which keeps
                // zoneSample from sending a start.
                zoneSample(heater, reading, armed && outsideKnown ? outside.doubleValue() : null, text);
            } catch (Exception | LinkageError e) { text.append(AtlasCar.reason(e)); }
        }
        // Three consecutive samples with no readable zone force a reconnect. Any successful read
        // resets the count.
        if (reads == 0 && ++failures >= 3) { car.reconnect(); failures = 0; }
        if (reads != 0) failures = 0; publish(text.toString());
    }

    private void zoneSample(AtlasCar.Heater heater, AtlasCar.Reading reading, Double outside,
                            StringBuilder text) throws ReflectiveOperationException {
        String prefix = heater.name();
        int previousZone = prefs.getInt(prefix + "zone", reading.zone);
        // A zone change resets previousLevel to -1, so the reading is recorded as new rather than
        // treated as a shutdown. For example, stored zone 1 at level 2 followed by a reading of
        // zone 2 at level 0 sets no hold.
        int previousLevel = previousZone == reading.zone ? prefs.getInt(prefix + "last", -1) : -1;
        boolean heldByShutdown = prefs.getBoolean(prefix + "hold", false);
        if (reading.level != previousLevel) {
            SharedPreferences.Editor edit = prefs.edit().putInt(prefix + "last", reading.level)
                .putInt(prefix + "zone", reading.zone);
            // Only a fall from a positive level to 0 that this service did not request sets the
            // trip-long hold.
            if (previousLevel > 0 && reading.level == 0) {
                edit.putBoolean(prefix + "hold", true); heldByShutdown = true;
                note(heater.label + " выключен штатной системой. Причина неизвестна.");
            } else note(heater.label + " · уровень " + reading.level);
            if (!edit.commit()) throw new IllegalStateException("уровень не сохранён");
        }
        boolean wasSent = prefs.contains(prefix + "sent");
        // A sent zone counts as confirmed once its read level equals the heater's desired level.
        // This is logged once.
        if (wasSent && reading.level == heater.desired && !prefs.getBoolean(prefix + "confirmed", false)) {
            prefs.edit().putBoolean(prefix + "confirmed", true).apply();
            note(heater.label + " · уровень " + reading.level + " подтверждён чтением.");
        }
        text.append(reading.level);
        if (heldByShutdown) { text.append(" · пауза до новой поездки"); return; }
        if (!reading.targetSupported) { text.append(" · включение не подтверждено интерфейсом"); return; }
        if (wasSent) {
            text.append(prefs.getBoolean(prefix + "confirmed", false)
                ? " · уровень был подтверждён" : " · команда уже отправлялась, подтверждения нет");
            return;
        }
        int threshold = heater == AtlasCar.Heater.SEAT ? seatThreshold : wheelThreshold;
        // Starts only strictly below the threshold. For example, with seatThreshold 5, an outside
        // reading of 3.0 proceeds and 5.0 returns.
        if (outside == null || outside >= threshold || reading.level != 0 || closed || activeGeneration != generation) return;
        // Re-reads the zone to make sure it is still off and unchanged before committing to a
        // send.
        AtlasCar.Reading current = car.read(heater);
        if (current.level != 0 || !current.targetSupported || current.zone != reading.zone || closed || generation != activeGeneration) return;
        // sent is committed synchronously before the command, so a crash or failure during the
        // send does not lead to a second attempt this trip.
        if (!prefs.edit().putBoolean(prefix + "sent", true).commit()) throw new IllegalStateException("попытка не сохранена");
        boolean sent; boolean outsideStillKnown; try {
            Number finalOutside = car.readSensor(AtlasCar.AMBIENT, false);
            // Re-checks temperature, parking, closure, generation and maintenance right before
            // sending. If this check fails or throws, sent is rolled back and the service disarms.
            outsideStillKnown = finalOutside != null && Double.isFinite(finalOutside.doubleValue())
                && finalOutside.doubleValue() >= -60d && finalOutside.doubleValue() < threshold
                && parked(car.readSensor(AtlasCar.GEAR, true),
                car.readSensor(AtlasCar.SPEED, false), car.readSensor(AtlasCar.IGNITION, true))
                && !closed && generation == activeGeneration && !prefs.getBoolean("maintenance", false);
        } catch (Throwable e) { prefs.edit().remove(prefix + "sent").commit(); armed = false; note("Проверка остановлена до отправки команды."); throw e; }
        if (!outsideStillKnown) { prefs.edit().remove(prefix + "sent").commit(); armed = false; note("Проверка остановлена до отправки команды."); return; }
        // If startHeat throws, sent stays set and the exception reaches poll, which disarms and
        // reconnects.
        try { sent = car.startHeat(heater, current); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            note(heater.label + " · результат запроса неизвестен: " + AtlasCar.reason(e));
            throw e;
        }
        note(heater.label + (sent ? " · запрос принят. Ожидаю показание." : " · система отклонила запрос."));
    }

    @Override public void onDestroy() {
        // closed is set first, so a worker task already running stops publishing and rescheduling.
        // quitSafely lets that task finish.
        closed = true; worker.removeCallbacksAndMessages(null); thread.quitSafely();
        prefs.edit().putBoolean("armedNow", false).apply(); super.onDestroy();
    }
}
