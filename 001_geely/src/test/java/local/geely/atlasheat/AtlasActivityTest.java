package local.geely.atlasheat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;

import com.ecarx.xui.adaptapi.car.Car;

import local.geely.start.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AtlasActivityTest {
    private Car car;

    @Before
    public void parkedCar() {
        car = Car.reset().sensor(Car.OUTSIDE, -7.4f).function(Car.SEAT_HEAT, 1, Car.SEAT_HEAT + 2,
                0, Car.SEAT_HEAT + 1, Car.SEAT_HEAT + 2, Car.SEAT_HEAT + 3);
        car.function(Car.DRIVE_MODE, Car.GLOBAL, AtlasCar.MODES[2], AtlasCar.MODES[0], AtlasCar.MODES[1],
                AtlasCar.MODES[2], AtlasCar.MODES[4]);
    }

    /** C1: the driver is picked, the dashboard reads the car, a mode opens DriveActivity. */
    @Test
    public void pickedDriverSeesTheCarOnTheDashboard() {
        Activity home = Robolectric.setupActivity(AtlasActivity.class);
        SharedPreferences prefs = home.getSharedPreferences("atlas", 0);
        assertNotNull(Ui.find(home, "Кто за рулём?"));
        shadowOf(home).clearStartedServices();

        Ui.click(home, "Водитель Б");
        assertEquals("Б", prefs.getString("driver", null));
        assertEquals("observeOnly", shadowOf(home).getNextStartedService().getAction());
        Ui.until(() -> Ui.find(home, "-7 °C") != null);

        Button sport = (Button) Ui.find(home, "Sport");
        assertTrue(sport.isEnabled() && sport.isSelected());
        assertTrue(Ui.find(home, "Eco").isEnabled());
        assertFalse(Ui.find(home, "Offroad").isEnabled());
        assertNotNull(Ui.find(home, "Приглушённые режимы недоступны на этом ГУ"));
        assertEquals("Уровень 2 из 3", ((android.view.View) Ui.find(home, "Кресло").getParent())
                .findViewWithTag(2).getContentDescription());
        assertNotNull(Ui.find(home, "Руль"));

        Ui.click(home, "Eco");
        Intent drive = shadowOf(home).getNextStartedActivity();
        assertEquals(DriveActivity.class.getName(), drive.getComponent().getClassName());
        assertEquals(AtlasCar.MODES[0], drive.getIntExtra("requestedMode", 0));

        Ui.click(home, "Водитель Б");
        assertNull(prefs.getString("driver", null));
        assertNotNull(Ui.find(home, "Кто за рулём?"));
    }
}
