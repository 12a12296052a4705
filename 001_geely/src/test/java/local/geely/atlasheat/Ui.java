package local.geely.atlasheat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Test helper: finds and taps views by their text, waits for work that the car's thread posts. */
final class Ui {
    private Ui() {}

    static TextView find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) {
                TextView found = find(group.getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    static void click(Activity activity, String text) {
        TextView view = find(activity, text);
        assertNotNull("нет на экране: " + text, view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void until(BooleanSupplier condition) {
        for (int tries = 0; tries < 250; tries++) {
            ShadowLooper.shadowMainLooper().idle();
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
