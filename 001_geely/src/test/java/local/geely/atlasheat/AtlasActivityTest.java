/*
 * Robolectric tests of the home screen, AtlasActivity, run against a Car that is set up before
 * each test with an outside temperature, seat heat and a drive mode. They cover picking and
 * unpicking the driver, the dashboard reading the car, binding the apps to one driver, the
 * settings menu's tiles and theme, and maintenance mode. Each test starts a fresh activity and
 * reads what it launched through Robolectric's shadow. started() names the next activity launched
 * by its short class name, or by its action when the intent has no component.
 */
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
        // The dashboard later shows the -7.4 outside reading as -7 °C.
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
        for (String shown : new String[]{"Кто за рулём?", "Водитель А", "Водитель Б", "Все приложения",
                "Интернет с телефона", "Тема оформления", "Диагностика", "Возможности ГУ", "Включить режим ТО"})
            assertNotNull(shown, Ui.find(home, shown));
        // Services started during setup are cleared, so the next started service is the one the
        // driver click caused.
        shadowOf(home).clearStartedServices();

        Ui.click(home, "Водитель Б");
        assertEquals("Б", prefs.getString("driver", null));
        // Picking a driver starts a service with the observeOnly action.
        assertEquals("observeOnly", shadowOf(home).getNextStartedService().getAction());
        // The dashboard values are polled with Ui.until rather than checked right after the click.
        Ui.until(() -> Ui.find(home, "-7 °C") != null);

        Button sport = (Button) Ui.find(home, "Sport");
        assertTrue(sport.isEnabled() && sport.isSelected());
        assertTrue(Ui.find(home, "Eco").isEnabled());
        assertFalse(Ui.find(home, "Offroad").isEnabled());
        assertNotNull(Ui.find(home, "Приглушённые режимы недоступны на этом ГУ"));
        // The level buttons sit beside the Кресло label in the same parent and are found by their
        // level number tag.
        assertEquals("Уровень 2 из 3", ((android.view.View) Ui.find(home, "Кресло").getParent())
                .findViewWithTag(2).getContentDescription());
        assertNotNull(Ui.find(home, "Руль"));

        Ui.click(home, "Eco");
        Intent drive = shadowOf(home).getNextStartedActivity();
        assertEquals(DriveActivity.class.getName(), drive.getComponent().getClassName());
        // Eco carries MODES[0] to DriveActivity as the requestedMode extra.
        assertEquals(AtlasCar.MODES[0], drive.getIntExtra("requestedMode", 0));

        // Clicking the picked driver again clears the stored driver and brings back the question.
        Ui.click(home, "Водитель Б");
        assertNull(prefs.getString("driver", null));
        assertNotNull(Ui.find(home, "Кто за рулём?"));
    }

    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Intents for Android's settings screens carry an action and no component, so the action
        // is returned for them.
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getShortClassName();
    }

    /** C2: the apps are bound to one driver; the other is told and offered Android's users. */
    @Test
    public void appsAreBoundToOneDriver() {
        Activity home = Robolectric.setupActivity(AtlasActivity.class);
        SharedPreferences prefs = home.getSharedPreferences("atlas", 0);
        Ui.click(home, "Водитель А");
        Ui.click(home, "Подключить приложения водителя");
        // Binding takes effect only after the dialog is confirmed.
        Ui.positive();
        assertEquals("А", prefs.getString("mediaOwner", null));
        // Once the apps are bound, the offer to connect them is gone.
        assertNull(Ui.find(home, "Подключить приложения водителя"));

        Ui.click(home, "Водитель А");
        // А is unpicked first, so Б is picked while А still owns the apps.
        Ui.click(home, "Водитель Б");
        assertNotNull(Ui.find(home, "Приложения привязаны к другому водителю"));
        Ui.click(home, "Открыть пользователей Android");
        assertEquals(android.provider.Settings.ACTION_USER_SETTINGS, started(home));
    }

    /** C3: «Настройки» opens the menu, whose tiles open every section; the theme is stored and recolours. */
    @Test
    public void settingsMenuOpensEverySectionAndTheTheme() {
        Activity home = Robolectric.setupActivity(AtlasActivity.class);
        Ui.click(home, "Водитель А");
        Ui.click(home, "Настройки");
        // Each tile's title is paired with the short class name it must open; the update tile
        // opens a class in a subpackage, so its name keeps the extra segment.
        String[][] tiles = {{"Подогревы кресла и руля", ".HeatActivity"}, {"Климат", ".CabinSettingsActivity"},
                {"Режим движения", ".DriveActivity"}, {"Видеорегистратор", ".VideoActivity"},
                {"Настройки профиля", ".ProfileActivity"}, {"Все приложения", ".AppDrawer"},
                {"Шторка и автозапуск", ".DrawerSettings"}, {"Интернет с телефона", ".HotspotActivity"},
                {"Обновить по Wi-Fi", ".setup.FirstOpenActivity"}, {"Диагностика", ".ReportActivity"},
                {"Возможности ГУ", ".CapabilitiesActivity"}};
        for (String[] tile : tiles) {
            Ui.click(home, tile[0]);
            // The tile title is the assertion message, so a failure names the tile.
            assertEquals(tile[0], tile[1], started(home));
        }
        assertTrue(CabinUi.light(home));
        Ui.click(home, "Тема оформления");
        // Choosing item 2 in the theme list stores appearance 2, and the background then reads
        // 0xFF101925 where it read as light before.
        shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals(2, home.getSharedPreferences("atlas", 0).getInt("appearance", 0));
        assertEquals(0xFF101925, CabinUi.background(home));
        Ui.click(home, "Сменить водителя");
        assertNotNull(Ui.find(home, "Кто за рулём?"));
    }

    /** C4: maintenance stops the services, shows only its buttons and closes other screens. */
    @Test
    public void maintenanceModeOnAndOff() {
        Activity home = Robolectric.setupActivity(AtlasActivity.class);
        SharedPreferences prefs = home.getSharedPreferences("atlas", 0);
        Ui.click(home, "Водитель А");
        Ui.click(home, "Настройки");
        Ui.click(home, "Включить режим ТО");
        assertTrue(prefs.getBoolean("maintenance", false));
        java.util.Set<String> stopped = new java.util.HashSet<>();
        // Every stopped service is drained into a set, so order and repeats do not matter and
        // other services may also be stopped.
        for (Intent stop; (stop = shadowOf(home).getNextStoppedService()) != null; )
            stopped.add(stop.getComponent().getShortClassName());
        assertTrue(stopped.containsAll(java.util.List.of(".HeatService", ".RecorderService", ".MediaPanelService")));
        assertNotNull(Ui.find(home, "Режим ТО включён"));
        assertNull(Ui.find(home, "Все приложения"));
        assertNull(Ui.find(home, "Кто за рулём?"));
        // A screen opened while maintenance is on finishes itself during setup.
        assertTrue(Robolectric.buildActivity(HeatActivity.class).setup().get().isFinishing());

        Ui.click(home, "Возобновить работу");
        assertFalse(prefs.getBoolean("maintenance", false));
        // Resuming clears the flag and returns to the driver question.
        assertNotNull(Ui.find(home, "Кто за рулём?"));
    }
}
