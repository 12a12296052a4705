/*
 * Robolectric tests of AtlasCar against the Car that Car.reset() returns. Each test starts with a
 * fresh car and a connected AtlasCar. The tests cover when the car counts as parked with ignition,
 * and how AppApp.parked also depends on which driver owns the apps. They check how a heater
 * reading picks its zone, falls back or throws, and which cabin temperature and drive mode writes
 * are refused. The last test shows that writing and gear listening work without an earlier read,
 * including after a reconnect.
 */
package local.geely.atlasheat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;

import com.ecarx.xui.adaptapi.car.Car;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AtlasCarTest {
    private Car car;
    private AtlasCar atlas;

    @Before
    public void connect() throws Exception {
        car = Car.reset();
        atlas = new AtlasCar(RuntimeEnvironment.getApplication());
        atlas.connect();
    }

    @Test
    public void parkingNeedsPZeroSpeedIgnitionAndTheMediaOwner() throws Exception {
        // The reset car already counts as parked with ignition.
        assertTrue(atlas.parkedWithIgnition());
        car.sensor(Car.IGNITION, AtlasCar.DRIVING);
        // DRIVING ignition still counts as parked; OFF does not.
        assertTrue(atlas.parkedWithIgnition());
        car.sensor(Car.IGNITION, AtlasCar.OFF);
        assertFalse(atlas.parkedWithIgnition());
        // Any speed above zero fails, even 0.5.
        car.sensor(Car.IGNITION, AtlasCar.ON).sensor(Car.SPEED, 0.5f);
        assertFalse(atlas.parkedWithIgnition());
        // A gear value other than Car.PARK fails.
        car.sensor(Car.SPEED, 0f).sensor(Car.GEAR, 0x00200220);
        assertFalse(atlas.parkedWithIgnition());
        car.sensor(Car.GEAR, Car.PARK);

        // Robolectric creates the app's own Application class, so the cast to AtlasApp holds.
        AtlasApp app = (AtlasApp) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("atlas", 0);
        prefs.edit().putString("driver", "А").putString("mediaOwner", "Б").apply();
        // Driver А is current but Б owns the apps, so А does not count as parked.
        assertFalse(app.parked("А"));
        prefs.edit().putString("mediaOwner", "А").apply();
        assertTrue(app.parked("А"));
        assertFalse(app.parked("Б"));
        // With the owner set, speed alone still makes parked false.
        car.sensor(Car.SPEED, 20f);
        assertFalse(app.parked("А"));
    }

    @Test
    public void heaterReadTakesTheZoneThatSupportsTheTargetLevel() throws Exception {
        // On the reset car the seat reads zone 1 and supports the target level.
        AtlasCar.Reading seat = atlas.read(AtlasCar.Heater.SEAT);
        assertEquals(1, seat.zone);
        assertTrue(seat.targetSupported);
        assertTrue(atlas.startHeat(AtlasCar.Heater.SEAT, seat));
        // Starting writes SEAT_HEAT + 2 to the seat's zone 1.
        assertEquals(Car.SEAT_HEAT + 2, car.value(Car.SEAT_HEAT, 1));
        assertFalse("only from off", atlas.startHeat(AtlasCar.Heater.SEAT, atlas.read(AtlasCar.Heater.SEAT)));

        // The wheel's first zone cannot take level 1, the second can.
        int wheel = Car.WHEEL_HEAT;
        car.function(wheel, Integer.MIN_VALUE, 0, 0, wheel + 2).function(wheel, 1, 0, 0, wheel + 1);
        // Zone 1 wins even though the Integer.MIN_VALUE zone was set first, because only zone 1
        // lists the target.
        assertEquals(1, atlas.read(AtlasCar.Heater.WHEEL).zone);
        // No zone takes it: the first readable zone, marked unsupported, and no start.
        car.function(wheel, 1, 0, 0, wheel + 3);
        AtlasCar.Reading fallback = atlas.read(AtlasCar.Heater.WHEEL);
        // The fallback is the Integer.MIN_VALUE zone, the first readable one.
        assertEquals(Integer.MIN_VALUE, fallback.zone);
        assertFalse(fallback.targetSupported);
        assertFalse(atlas.startHeat(AtlasCar.Heater.WHEEL, fallback));
        // An unknown raw value and a missing zone are reasons, not readings.
        car.function(wheel, Integer.MIN_VALUE, wheel + 7, 0).remove(wheel, 1);
        try {
            atlas.read(AtlasCar.Heater.WHEEL);
            fail();
        } catch (IllegalStateException expected) {
            // The message starts with "код", the raw value and " / ".
            assertTrue(expected.getMessage().startsWith("код " + (wheel + 7) + " / "));
        }

        assertFalse("outside 16–30", atlas.setCabinTemp(1, 31f));
        assertFalse("only zones 1 and 4", atlas.setCabinTemp(2, 20f));
        // Once the gear leaves P, both the temperature write and the mode request are refused.
        car.sensor(Car.GEAR, 0x00200220);
        assertFalse("not while out of P", atlas.setCabinTemp(1, 20f));
        assertFalse(atlas.requestMode(AtlasCar.MODES[0]));
        // Back in P, the car lists only MODES[1] as accepted, so MODES[0] is refused.
        car.sensor(Car.GEAR, Car.PARK).function(Car.DRIVE_MODE, Car.GLOBAL, AtlasCar.MODES[1], AtlasCar.MODES[1]);
        assertFalse("unsupported mode", atlas.requestMode(AtlasCar.MODES[0]));
    }

    @Test
    public void climateWriteAndGearListenerNeedNoEarlierRead() throws Exception {
        // The temperature write works right after connect, with no heater read first.
        assertTrue(atlas.setCabinTemp(1, 20f));
        assertEquals(20f, car.getCustomizeFunctionValue(Car.CABIN_TEMP, 1), 0f);
        // After a reconnect and a fresh connect, a listener gets exactly one call for one gear
        // change, with the raw gear value.
        atlas.reconnect();
        atlas.connect();
        List<Integer> gears = new ArrayList<>();
        assertNotNull(atlas.onGearChange(gears::add));
        car.sensor(Car.GEAR, 0x00200220);
        assertEquals(Collections.singletonList(0x00200220), gears);
    }
}
