/*
 * Robolectric tests of DriveActivity against a reset Car, whose current mode reads as Comfort. A
 * mode passed in the requestedMode extra is written only after a confirmation, and only while the
 * car is parked. The screen keeps the mode from before the first change so it can offer to return
 * to it. The second test checks that chained changes keep that first original and that a change
 * made elsewhere drops the offer. The helpers wait for text, then click a button and the dialog's
 * positive button.
 */
package local.geely.atlasheat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ecarx.xui.adaptapi.car.Car;

import local.geely.start.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriveActivityTest {
    /**
     * MODES[1] and MODES[2] appear on screen as Comfort and Sport.
     */
    private static final int COMFORT = AtlasCar.MODES[1], SPORT = AtlasCar.MODES[2];
    private Activity screen;

    private void shows(String text) {
        Ui.until(() -> Ui.containing(screen, text) != null);
    }

    private void confirm(String button) {
        shows(button);
        Ui.click(screen, button);
        Ui.positive();
    }

    /** C7: a requested mode after confirmation, only parked; remember, restore on pick, return. */
    @Test
    public void modeChangesOnlyParkedAndComesBack() {
        Car car = Car.reset();
        SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("atlas", 0);
        prefs.edit().putString("driver", "А").apply();
        screen = Robolectric.buildActivity(DriveActivity.class, new Intent()
                .putExtra("driver", "А").putExtra("requestedMode", SPORT)).setup().get();
        shows("На машине сейчас Comfort");
        Ui.positive();
        shows("ГУ подтвердило Sport");
        assertEquals(SPORT, car.getFunctionValue(Car.DRIVE_MODE));
        // The confirmed mode is saved as "Аmode", under the driver letter.
        assertEquals(SPORT, prefs.getInt("Аmode", 0));

        // At 12 km/h the car is not parked, so the Eco request is refused and Sport stays.
        car.sensor(Car.SPEED, 12f);
        confirm("Eco");
        shows("Нет подтверждения режима или условий стоянки");
        assertEquals(SPORT, car.getFunctionValue(Car.DRIVE_MODE));
        car.sensor(Car.SPEED, 0f);

        Ui.click(screen, "Запомнить текущий режим");
        shows("Режим сохранён в профиле");
        // The button shows the saved mode and that restoring is off; confirming it sets
        // "АrestoreMode".
        confirm("При выборе водителя восстанавливать Sport · выкл.");
        assertTrue(prefs.getBoolean("АrestoreMode", false));
        confirm("Вернуть исходный Comfort");
        shows("ГУ подтвердило Comfort");
        assertEquals(COMFORT, car.getFunctionValue(Car.DRIVE_MODE));

        // With no driver stored, the home screen asks who is driving again.
        prefs.edit().remove("driver").apply();
        Activity home = Robolectric.setupActivity(AtlasActivity.class);
        Ui.click(home, "Водитель А");
        // With restoring on, picking А starts DriveActivity for a result, with restoreOnSelection
        // set.
        Intent restore = shadowOf(home).getNextStartedActivityForResult().intent;
        assertTrue(restore.getBooleanExtra("restoreOnSelection", false));
        screen = Robolectric.buildActivity(DriveActivity.class, restore).setup().get();
        // Opened from that intent, the screen writes the saved Sport without a confirmation click.
        shows("ГУ подтвердило Sport");
        assertEquals(SPORT, car.getFunctionValue(Car.DRIVE_MODE));
    }

    /** The journal keeps the first original through chained changes and forgets it after a change elsewhere. */
    @Test
    public void originalSurvivesChainedChangesButNotAChangeElsewhere() {
        Car car = Car.reset();
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("atlas", 0).edit()
                .putString("driver", "А").apply();
        org.robolectric.android.controller.ActivityController<DriveActivity> controller =
                Robolectric.buildActivity(DriveActivity.class).setup();
        screen = controller.get();
        confirm("Sport");
        shows("ГУ подтвердило Sport");
        confirm("Eco");
        shows("ГУ подтвердило Eco");
        shows("Вернуть исходный Comfort");

        // The car now reports MODES[4] (Snow) as current, with every mode accepted, which stands
        // for a change made outside the screen.
        car.function(Car.DRIVE_MODE, Car.GLOBAL, AtlasCar.MODES[4], AtlasCar.MODES);
        controller.pause().resume();
        shows("На машине сейчас Snow");
        assertEquals(null, Ui.containing(screen, "Вернуть исходный"));
    }
}
