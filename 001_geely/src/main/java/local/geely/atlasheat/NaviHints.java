/*
 * Keeps a short-lived turn hint taken from the ongoing notifications of one navigation package,
 * for the current driver only. Posted notifications pass through owner, preference and shape
 * checks, and `extract` then pulls a distance string from the title and text. The hint, its
 * sub-text summary and the notification key are stored in static fields. `dashboard` and `panel`
 * set the two driver identities that the listener reads. The hint is dropped after 15 seconds by
 * the main-looper timer or by the `expires` check, whichever runs first, and also on removal,
 * driver change or listener shutdown.
 */
package local.geely.atlasheat;

import android.app.Notification;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public final class NaviHints extends NotificationListenerService {
    private static final Handler timer = new Handler(Looper.getMainLooper());
    private static final Runnable forget = NaviHints::clear;
    /**
     * Static state shared by the listener instance and the static callers; `key` is the
     * notification key whose content produced `hint`.
     */
    private static String panelDriver, homeDriver, key, hint, summary;
    /**
     * Deadline on the `elapsedRealtime` clock; it starts at 0, so `current()` returns null until a
     * hint is stored.
     */
    private static long expires;
    /**
     * Calls `current()` first, so an expired hint is cleared and its summary is never returned on
     * its own.
     */
    static String details() { return current() == null ? null : summary; }

    /** Records the Home identity; a missing or different panel identity drops the current hint. */
    static void dashboard(String identity) { homeDriver = identity;
        // A null Home identity clears only when no panel identity exists. With panel "A",
        // `dashboard(null)` keeps the hint while `dashboard("B")` drops it.
        if (panelDriver == null || identity != null && !identity.equals(panelDriver)) clear();
    }

    /**
     * Clears before switching, so a hint captured for the previous panel identity never carries
     * over.
     */
    static void panel(String identity) { clear(); panelDriver = identity; }

    /** Hints require the active driver to own media, to have hints on, and maintenance to be off. */
    static boolean enabled(SharedPreferences prefs) {
        String identity = prefs.getString("driver", null);
        // Per-driver flags use the identity as a key prefix; driver "B" is read from "Bhints".
        return identity != null && identity.equals(prefs.getString("mediaOwner", null))
                && prefs.getBoolean(identity + "hints", false)
                && !prefs.getBoolean("maintenance", false);
    }

    /**
     * Cancels every pending `forget` as well, so a newly stored hint always gets its own full
     * 15-second window.
     */
    static void clear() { timer.removeCallbacks(forget); key = hint = summary = null; }
    /** An expired hint is dropped even if no removal callback arrived. */
    static String current() {
        if (SystemClock.elapsedRealtime() >= expires) clear();
        return hint;
    }

    static String extract(String title, String text) {
        String value = clean(title), detail = clean(text);
        // A distance is 1–4 digits, an optional `.` or `,` with 1–2 more digits, optional spaces,
        // a unit, and an optional space-led tail; for example "1,5 км" or "300 м налево".
        boolean titleDistance = value.matches("^\\d{1,4}([.,]\\d{1,2})? *(км|м)( .*)?$");
        boolean textDistance = detail.matches("^\\d{1,4}([.,]\\d{1,2})? *(км|м)( .*)?$");
        if (!titleDistance && !textDistance) return null;
        // Title "" with text "300 м" yields "300 м"; a title equal to the text also yields the
        // text alone.
        if (value.isEmpty() || value.equals(detail)) return detail;
        // The distance side comes first: title "300 м" with text "Main St" gives "300 м · Main
        // St", and title "Main St" with text "1,5 км" gives "1,5 км · Main St".
        return titleDistance ? (detail.isEmpty() ? value : value + " · " + detail) : detail + " · " + value;
    }

    private static String clean(String value) {
        // Over-long input is treated as empty rather than truncated, so it can neither match nor
        // show.
        if (value == null || value.length() > 160) return "";
        // Runs of control and separator characters, such as non-breaking spaces and line breaks,
        // collapse into one plain space.
        return value.replaceAll("[\\p{C}\\p{Z}]+", " ").trim();
    }

    @Override public void onNotificationPosted(StatusBarNotification notification) {
        if (!"ru.yandex.yandexnavi".equals(notification.getPackageName())) return;
        // Only notifications of this user count.
        if (!Process.myUserHandle().equals(notification.getUser())) return;
        // The Home identity takes precedence; the panel identity is used only when Home has none.
        String owner = homeDriver != null ? homeDriver : panelDriver;
        if (owner == null) return;
        SharedPreferences prefs = getSharedPreferences("atlas", MODE_PRIVATE);
        // A mismatch with the stored driver or disabled hints drops any existing hint rather than
        // just ignoring the update.
        if (!owner.equals(prefs.getString("driver", null)) || !enabled(prefs)) { clear(); return; }
        // An update to the tracked notification first drops the old hint, so an update without a
        // distance leaves no stale value.
        if (notification.getKey().equals(key)) clear();
        Notification value = notification.getNotification();
        // Only ongoing, non-summary notifications with extras are parsed.
        if (value == null || value.extras == null || !notification.isOngoing()
                || (value.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;
        // Malformed extras drop the hint instead of crashing the listener.
        try {
            String distance = extract(value.extras.getCharSequence(Notification.EXTRA_TITLE, "").toString(),
                    value.extras.getCharSequence(Notification.EXTRA_TEXT, "").toString());
            if (distance == null) return;
            // `clear()` here also cancels the previous timer before the new one is posted.
            clear(); summary = clean(value.extras.getCharSequence(Notification.EXTRA_SUB_TEXT, "").toString());
            hint = distance;
            // The same 15-second span is used for both the deadline and the timer.
            key = notification.getKey(); expires = SystemClock.elapsedRealtime() + 15000L;
            timer.postDelayed(forget, 15000L);
        } catch (RuntimeException error) { clear(); }
    }

    @Override public void onNotificationRemoved(StatusBarNotification notification) {
        // Only the removal of the notification that produced the hint clears it.
        if (notification.getKey().equals(key)) clear();
    }

    /**
     * The state is static and outlives this instance, so disconnecting or destroying the listener
     * must reset it.
     */
    @Override public void onListenerDisconnected() { clear(); }
    @Override public void onDestroy() { clear(); super.onDestroy(); }
}
