/*
 * Checks that the home tiles and the route card open installed apps, show a toast naming a missing
 * one, and gate the Apps.KINOPOISK app behind a confirmation dialog and the fake car's parked
 * state. opened() consumes one started intent per call, so it must follow exactly one launch.
 */
package local.geely.atlasheat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.ecarx.xui.adaptapi.car.Car;

import local.geely.start.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

@RunWith(RobolectricTestRunner.class)
public class OpenAppsTest {
    private Activity home;

    private String opened() {
        return shadowOf(home).getNextStartedActivity().getComponent().getPackageName();
    }

    private void openKinopoisk() {
        // Cleared so the toast read afterwards comes from this attempt only.
        ShadowToast.reset();
        Ui.click(home, "Кинопоиск");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Кинопоиск", shadowOf(confirm).getTitle().toString());
        // The dialog on screen holds the window focus (the host's part).
        ((ShadowViewRootImpl) Shadow.extract(confirm.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.until(() -> !confirm.isShowing());
    }

    /** C25 and C18: the owner's tiles and the route card open the apps, say which is missing; Kinopoisk checks parking first. */
    @Test
    public void appsOpenOrSayTheyAreMissing() {
        Car car = Car.reset();
        // Only the navigator is installed, so the music and Apps.KINOPOISK tiles must report what
        // is missing.
        Apps.install(Apps.NAVIGATOR);
        Apps.owner("А");
        home = Robolectric.setupActivity(AtlasActivity.class);
        Ui.click(home, "Водитель А");
        ((View) Ui.find(home, "Открыть карту").getParent()).performClick();
        assertEquals(Apps.NAVIGATOR, opened());
        Ui.click(home, "Настройки");
        Ui.click(home, "Навигатор");
        assertEquals(Apps.NAVIGATOR, opened());
        Ui.click(home, "Музыка");
        // The music app is not installed, so a toast is shown instead of a launch and opened() is
        // not called.
        assertEquals("Музыка недоступен в этом пользователе Android", ShadowToast.getTextOfLatestToast());
        Ui.click(home, "Кинопоиск");
        assertEquals("Установите Кинопоиск на ГУ", ShadowToast.getTextOfLatestToast());

        Apps.install(Apps.KINOPOISK);
        // At speed 30 the confirmed launch is refused with the parking toast; at speed 0 it opens
        // the app.
        car.sensor(Car.SPEED, 30f);
        openKinopoisk();
        assertEquals("ГУ не подтвердило стоянку в P с включённым зажиганием", ShadowToast.getTextOfLatestToast());
        car.sensor(Car.SPEED, 0f);
        openKinopoisk();
        assertEquals(Apps.KINOPOISK, opened());
    }
}
