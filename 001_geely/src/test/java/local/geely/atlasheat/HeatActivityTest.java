/*
 * Drives the heat screen under Robolectric against a fake car whose sensors the test sets, and
 * checks the per-driver seat and wheel thresholds, the auto-heat switch and the parked check. The
 * screen only sends intents to HeatService. deliver() forwards each started-service intent to one
 * service built in setup, so that service, the fake car and the shared "atlas" preferences hold
 * all the state. Each check goes through confirm(), which ends by delivering, and only then does
 * the test wait on the events text stored in the preferences.
 */
package local.geely.atlasheat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.ecarx.xui.adaptapi.car.Car;

import local.geely.start.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HeatActivityTest {
    private Car car;
    private Activity screen;
    private SharedPreferences prefs;
    private ServiceController<HeatService> service;
    /**
     * Start id for startCommand. It is pre-incremented for each delivered intent, so ids run 1, 2,
     * 3… across the whole test.
     */
    private int commands;

    @Before
    public void heatScreen() {
        // An outside temperature of 3 lies below the seat threshold of 6 set later and above the
        // wheel's −1, so a parked check should heat only the seat.
        car = Car.reset().sensor(Car.OUTSIDE, 3f);
        prefs = preferences();
        // Per-driver settings are stored under keys that begin with this driver name, as in АSEAT
        // and АautoHeat below.
        prefs.edit().putString("driver", "А").apply();
        screen = Robolectric.buildActivity(HeatActivity.class,
                new Intent().putExtra("profileLocked", true)).setup().get();
        // The service is created but never started here; commands reach it only through deliver().
        service = Robolectric.buildService(HeatService.class).create();
    }

    private SharedPreferences preferences() {
        return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("atlas", 0);
    }

    /** Hands what the screen asked of HeatService to the running service, as Android would. */
    private void deliver() {
        // Drains every queued start, not just the latest, so several requests from one action all
        // reach the service in the order they were sent.
        for (Intent sent; (sent = shadowOf(screen).getNextStartedService()) != null; )
            service.withIntent(sent).startCommand(0, ++commands);
    }

    private void confirm(String button) {
        Ui.click(screen, button);
        Ui.positive();
        deliver();
    }

    private void waitForEvent(String text) {
        Ui.until(() -> prefs.getString("events", "").contains(text));
    }

    private void plus(String label, int which) {
        ((ViewGroup) Ui.find(screen, label).getParent()).getChildAt(which).performClick();
        // Runs the posted click work so the preferences are written before they are read.
        ShadowLooper.idleMainLooper();
    }

    /** C5: thresholds, auto-heat, the parked check, manual off held until a new trip. */
    @Test
    public void armedCheckHeatsTheSeatOnlyWhenParkedBelowItsThreshold() {
        plus("Кресло · ниже 5 °C", 2);
        plus("Руль · ниже 0 °C", 1);
        assertEquals(6, prefs.getInt("АSEAT", 0));
        assertEquals(-1, prefs.getInt("АWHEEL", 0));
        confirm("Автоподогрев при выборе водителя · выкл.");
        assertTrue(prefs.getBoolean("АautoHeat", false));

        // At speed 30 the check must pause and leave the seat heat at 0.
        car.sensor(Car.SPEED, 30f);
        confirm("Проверить подогревы на стоянке");
        waitForEvent("Автоподогрев на паузе");
        assertEquals(0, car.value(Car.SEAT_HEAT, 1));

        // At speed 0 the seat gets SEAT_HEAT + 2. The wheel stays 0 because 3 °C is not below −1.
        car.sensor(Car.SPEED, 0f);
        confirm("Проверить подогревы на стоянке");
        waitForEvent("Кресло · запрос принят");
        assertEquals(Car.SEAT_HEAT + 2, car.value(Car.SEAT_HEAT, 1));
        assertEquals(0, car.value(Car.WHEEL_HEAT, Integer.MIN_VALUE));
        Ui.until(() -> Ui.containing(screen, "Кресло · запрос принят") != null);

        // A manual off must outlast later checks in the same trip, so the next check logs but
        // leaves the seat at 0.
        confirm("Выключить · Кресло");
        waitForEvent("Кресло · ручное выключение запрошено");
        assertEquals(0, car.value(Car.SEAT_HEAT, 1));
        confirm("Проверить подогревы на стоянке");
        waitForEvent("Проверка включена для водителя А");
        assertEquals(0, car.value(Car.SEAT_HEAT, 1));

        // Ignition off, then on, starts a new trip. The test waits for sawOff before switching
        // back on, so the off is recorded before the next check re-heats the seat.
        car.sensor(Car.IGNITION, Car.IGNITION_OFF);
        confirm("Проверить подогревы на стоянке");
        Ui.until(() -> prefs.getBoolean("sawOff", false));
        car.sensor(Car.IGNITION, Car.IGNITION_ON);
        confirm("Проверить подогревы на стоянке");
        waitForEvent("Началась новая поездка");
        Ui.until(() -> car.value(Car.SEAT_HEAT, 1) == Car.SEAT_HEAT + 2);
    }
}
