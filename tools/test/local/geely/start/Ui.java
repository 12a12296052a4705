/*
 * Drives Robolectric screens from tests. A depth-first search over the view tree returns the first
 * TextView whose text equals, or with the part flag contains, a given string. click and positive
 * tap a view and then idle the main looper, so work the tap posts has run before the next check.
 * until polls a condition; each try advances the looper clock 20 ms and sleeps 20 ms of real time,
 * so work from other threads can arrive.
 */
package local.geely.start;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test helper: finds and taps views by their text, waits for work that other threads post (the
 * main looper's clock moves 20 ms a try).
 */
public final class Ui {
    private Ui() {}

    public static TextView find(View root, String text) {
        return find(root, text, false);
    }

    private static TextView find(View root, String text, boolean part) {
        // Exact mode compares the whole text. Part mode tests String.contains, so an empty
        // fragment matches the first TextView reached.
        if (root instanceof TextView && (part ? ((TextView) root).getText().toString().contains(text)
                : text.contentEquals(((TextView) root).getText()))) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // The view itself is tested before its children, and children are searched in index
            // order. The first hit wins, so a duplicate text in an earlier child shadows later
            // ones.
            for (int index = 0; index < group.getChildCount(); index++) {
                TextView found = find(group.getChildAt(index), text, part);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** The first text view whose text holds the fragment. */
    public static TextView containing(Activity activity, String fragment) {
        return find(activity.getWindow().getDecorView(), fragment, true);
    }

    public static void click(Activity activity, String text) {
        TextView view = find(activity, text);
        assertNotNull("нет на экране: " + text, view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the positive button of the dialog on screen. */
    public static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static void until(BooleanSupplier condition) {
        // 500 tries at 20 ms each give about ten seconds, on both the looper clock and the wall
        // clock, before the test fails.
        for (int tries = 0; tries < 500; tries++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
        fail("не дождались");
    }
}
