/*
 * Robolectric tests of CabinSettingsActivity against a reset Car. A temperature extra opens one
 * confirmation; after it the write is confirmed, saved under the driver letter and zone, and the
 * value it replaced is offered back. The helpers wait for text with Ui.until and confirm a button
 * through the dialog's positive button. Pausing then resuming the controller is how the tests make
 * the screen pick up car changes made from outside and new intent extras.
 */
package local.geely.atlasheat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.NumberPicker;

import com.ecarx.xui.adaptapi.car.Car;

import local.geely.start.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CabinSettingsActivityTest {
    private Activity screen;

    private void shows(String text) {
        Ui.until(() -> Ui.containing(screen, text) != null);
    }

    private void confirm(String button) {
        Ui.click(screen, button);
        Ui.positive();
    }

    /** C6: a voice temperature asks once, then remember, choose, restore and return the original. */
    @Test
    public void climateZonesAreReadWrittenRememberedAndReturned() {
        Car car = Car.reset();
        ActivityController<CabinSettingsActivity> controller = Robolectric.buildActivity(
                CabinSettingsActivity.class, new Intent().putExtra("temperature", 24)).setup();
        screen = controller.get();
        SharedPreferences prefs = screen.getSharedPreferences("atlas", 0);
        // The reset car reads 22.0 °C in zone 1 before the requested 24 is written.
        shows("Установлено 22.0 °C");
        Ui.positive();
        shows("ГУ подтвердило 24.0 °C");
        assertEquals(24f, car.getCustomizeFunctionValue(Car.CABIN_TEMP, 1), 0f);
        // The confirmed value is saved as "Аtemp1": the driver letter, then temp, then the zone.
        assertEquals(24f, prefs.getFloat("Аtemp1", 0f), 0f);
        shows("Установлено 24.0 °C");
        int asked = 0;
        // Every AlertDialog ever shown is counted, which proves the voice request asked only once.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) asked += dialog instanceof AlertDialog ? 1 : 0;
        assertEquals(1, asked);

        // Zone 4 of the reset car reads 21.5 °C, and remembering it saves "Аtemp4".
        Ui.click(screen, "Запомнить 21.5 °C");
        shows("Температура сохранена");
        assertEquals(21.5f, prefs.getFloat("Аtemp4", 0f), 0f);

        // Zone 4 is changed to 26 on the car, so after the resume the saved 21.5 differs and a
        // restore is offered.
        car.climate(4, 26f);
        controller.pause().resume();
        shows("Восстановить 21.5 °C");
        confirm("Восстановить 21.5 °C");
        shows("ГУ подтвердило 21.5 °C");
        assertEquals(21.5f, car.getCustomizeFunctionValue(Car.CABIN_TEMP, 4), 0f);

        shows("Вернуть исходные 22.0 °C");
        confirm("Вернуть исходные 22.0 °C");
        shows("ГУ подтвердило 22.0 °C");
        assertEquals(22f, car.getCustomizeFunctionValue(Car.CABIN_TEMP, 1), 0f);
        // After returning, the saved original for zone 1 is cleared.
        assertFalse(prefs.contains("beforeTemp1"));

        shows("Установлено 22.0 °C");
        Ui.click(screen, "Выбрать температуру");
        ((NumberPicker) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setValue(5);
        Ui.positive();
        shows("ГУ подтвердило 18.5 °C");
        assertEquals(18.5f, car.getCustomizeFunctionValue(Car.CABIN_TEMP, 1), 0f);
    }

    /** Chained writes keep the first original; a change made elsewhere is not returned. */
    @Test
    public void originalTemperatureSurvivesChainedWritesButNotAChangeElsewhere() {
        Car car = Car.reset();
        ActivityController<CabinSettingsActivity> controller = Robolectric.buildActivity(
                CabinSettingsActivity.class).setup();
        screen = controller.get();
        // Two requests are chained by changing the intent extra and resuming, first 24 and then
        // 25.
        for (int value : new int[]{24, 25}) {
            shows("Установлено");
            controller.get().getIntent().putExtra("temperature", value);
            controller.pause().resume();
            shows("Установлено");
            Ui.positive();
            shows("ГУ подтвердило " + value + ".0 °C");
        }
        // The offer to return still names 22.0, the value before the first write.
        shows("Вернуть исходные 22.0 °C");

        // A change made on the car directly replaces the kept original, so the offer to return
        // disappears.
        car.climate(1, 27f);
        controller.pause().resume();
        shows("Установлено 27.0 °C");
        assertEquals(null, Ui.containing(screen, "Вернуть исходные"));
    }
}
