/*
 * Accessibility service that splits the screen for PairActivity on older Android. expect stores
 * the first app's package and the second-window intent, subscribes to window-state events and arms
 * a 7 s failure timer. When the first app's window appears, split runs 1.8 s later, toggles split
 * screen, and 750 ms after that starts the second intent adjacent. An unrelated window change, a
 * locked or dark screen, or the timeout resets everything. The static connected field lets
 * activities reach the live instance.
 */
package local.geely.pair;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

/** Waits for the first window, performs the split-screen global action once and then opens the second window. */
public final class SplitService extends AccessibilityService {
    /**
     * Set on connect and cleared on unbind or destroy only if it still points to this instance.
     */
    private static SplitService connected;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private String first; private Intent second; private boolean dividing, settling;

    @Override protected void onServiceConnected() { connected = this; reset(); }
    @Override public boolean onUnbind(Intent intent) { release(); return super.onUnbind(intent); }
    @Override public void onDestroy() { release(); super.onDestroy(); }
    private void release() { ui.removeCallbacksAndMessages(null); if (connected == this) connected = null; }
    static boolean ready() { return connected != null; }
    static void cancel() { SplitService service = connected; if (service != null) service.reset(); }
    static void expect(String packageName, Intent secondIntent) {
        // Callers must check ready() first; reset drops earlier timers so only this 7 s timeout
        // stays armed.
        connected.reset(); connected.first = packageName; connected.second = secondIntent; connected.listen(true);
        connected.ui.postDelayed(connected::failed, 7000L);
    }
    private void listen(boolean enabled) {
        // Events are subscribed only while a pair is pending; zero event types stop delivery
        // otherwise, and null packageNames means all packages.
        AccessibilityServiceInfo info = getServiceInfo(); info.eventTypes = enabled ? AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED : 0;
        info.packageNames = null; setServiceInfo(info);
    }
    private void reset() {
        first = null; dividing = settling = false; second = null; ui.removeCallbacksAndMessages(null); listen(false);
    }
    private void failed() { reset(); Toast.makeText(this, "Не удалось открыть два окна на этом ГУ", Toast.LENGTH_LONG).show(); }

    @Override public void onInterrupt() { reset(); }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        if (first == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        String packageName = String.valueOf(event.getPackageName());
        boolean navigation = first.equals(packageName);
        if (!settling) {
            if (!navigation) return;
            // Removing callbacks cancels the 7 s timeout, replacing it with the split delay.
            settling = true; ui.removeCallbacksAndMessages(null); ui.postDelayed(this::split, 1800L); return;
        }
        // While dividing, a system UI FrameLayout window and this app's own windows are tolerated
        // as part of the split.
        boolean ecarxDialog = dividing && "com.android.systemui".equals(packageName) && "android.widget.FrameLayout".contentEquals(String.valueOf(event.getClassName()));
        // Any other window change after the first app appeared, such as the user switching apps,
        // abandons the pair.
        if (!navigation && !ecarxDialog && !(dividing && getPackageName().equals(packageName))) reset();
    }

    private boolean interactive() {
        KeyguardManager keyguard = getSystemService(KeyguardManager.class);
        // A missing KeyguardManager counts as not interactive, so the split is skipped.
        return keyguard != null && !keyguard.isKeyguardLocked() && getSystemService(PowerManager.class).isInteractive();
    }

    private void split() {
        if (!interactive()) { reset(); return; }
        dividing = true;
        if (!performGlobalAction(AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN)) { failed(); return; }
        ui.postDelayed(() -> {
            // The intent is read before reset clears it, and nothing opens if the screen locked
            // during the 750 ms wait.
            Intent next = second; reset(); if (!interactive()) return;
            try {
                // requireSplit makes PlayerWindow abort outside multi-window, and legacyHelper
                // makes it end its task after starting the player.
                startActivity(next.putExtra("requireSplit", true).putExtra("legacyHelper", true)
                    .addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            } catch (RuntimeException exception) { failed(); }
        }, 750L);
    }
}
