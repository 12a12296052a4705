/*
 * Robolectric tests of the per-driver trip scenario. The first test walks the settings menu
 * through dialogs and checks the values stored in the shared "atlas" preferences under keys that
 * begin with the driver's name, such as "Аstartup" and "АmusicFirst". It then runs the trip at
 * once, and finally fires the boot broadcast to show that the drawer service launches the same
 * pair activity. The second test calls Trips.bootDriver directly with stored values that meet or
 * break each of its conditions.
 */
package local.geely.atlasheat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ecarx.xui.adaptapi.car.Car;

import local.geely.start.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TripsTest {
    /**
     * Screen that item clicks on; each test sets it before calling item.
     */
    private Activity home;

    /**
     * Opens the trip-scenario menu on home and picks the entry at index; home must already hold
     * the started activity.
     */
    private void item(int index) {
        Ui.click(home, "Сценарий поездки");
        choose(index);
    }

    /**
     * Clicks an entry of the newest dialog, then runs the main looper so the next dialog,
     * preference writes and activity starts exist before the test asserts on them.
     */
    private static void choose(int index) {
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    /** C11: start choice, first window, run now, boot start with its prerequisites, the boot driver's trip. */
    @Test
    public void tripScenarioRunsNowAndAfterBoot() {
        Car.reset();
        Apps.install(Apps.NAVIGATOR);
        Apps.install(Apps.MUSIC);
        // Makes driver А the stored owner, matching the "Водитель А" button clicked below.
        Apps.owner("А");
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("atlas", 0);
        home = Robolectric.setupActivity(AtlasActivity.class);
        Ui.click(home, "Водитель А");
        Ui.click(home, "Настройки");

        // Menu indices as used here: 0 start choice, 1 first window, 2 run now, 3 boot start. The
        // menu shows again after each choice, so choose(3) stores start option 3, and the bare
        // choose calls that follow pick from the menu and its sub-dialogs.
        item(0);
        choose(3);
        assertEquals(3, prefs.getInt("Аstartup", 0));
        choose(1);
        choose(1);
        assertTrue(prefs.getBoolean("АmusicFirst", false));
        choose(2);
        // Running now launches the pair activity and carries the stored music-first choice as an
        // extra.
        Intent pair = shadowOf(home).getNextStartedActivity();
        assertEquals("local.geely.pair.PairActivity", pair.getComponent().getClassName());
        assertTrue(pair.getBooleanExtra("musicFirst", false));

        // With the panel permissions denied, boot start is refused even though the home drawer is
        // on: a toast, DrawerSettings opens and the flag stays false.
        Apps.panelPermissions(false);
        prefs.edit().putBoolean("homeDrawer", true).apply();
        item(3);
        assertEquals("Включите шторку и оба разрешения", ShadowToast.getTextOfLatestToast());
        assertEquals(DrawerSettings.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs.getBoolean("АstartOnBoot", false));
        Apps.panelPermissions(true);
        item(3);
        // Boot start asks for confirmation; only accepting it writes АstartOnBoot.
        Ui.positive();
        assertTrue(prefs.getBoolean("АstartOnBoot", false));

        // The head unit reboots: the receiver starts the drawer, which runs the trip on the home screen.
        Apps.front(Apps.launcher());
        // Drops earlier service starts so the next read returns the one made by the boot receiver.
        shadowOf(app).clearStartedServices();
        new BootStart().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent drawer = shadowOf(app).getNextStartedService();
        assertEquals(DrawerService.class.getName(), drawer.getComponent().getClassName());
        // Clears launches recorded so far, so the two reads below see only what the drawer
        // started: exactly one pair activity.
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildService(DrawerService.class, drawer).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        Intent trip = shadowOf(app).getNextStartedActivity();
        assertEquals("local.geely.pair.PairActivity", trip.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The boot trip belongs only to the stored owner with a chosen trip, boot start on and no maintenance. */
    @Test
    public void bootDriverNeedsTheOwnerATripAndBootStart() {
        // Same preference file the app reads, so each edit below changes what bootDriver sees.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("atlas", 0);
        Apps.owner("Б");
        // Baseline that passes every check: owner Б, trip 1 chosen and boot start on, so the
        // result is "Б".
        prefs.edit().putInt("Бstartup", 1).putBoolean("БstartOnBoot", true).apply();
        assertEquals("Б", Trips.bootDriver(prefs));
        prefs.edit().putBoolean("maintenance", true).apply();
        assertNull(Trips.bootDriver(prefs));
        // Maintenance cleared, but the owner is now А while the trip keys belong to Б, so the
        // result is null.
        prefs.edit().remove("maintenance").putString("mediaOwner", "А").apply();
        assertNull(Trips.bootDriver(prefs));
        // Owner back to Б, but trip 0 counts as no trip chosen.
        prefs.edit().putString("mediaOwner", "Б").putInt("Бstartup", 0).apply();
        assertNull(Trips.bootDriver(prefs));
        // Trip 2 is chosen but boot start is off, so the result is still null.
        prefs.edit().putInt("Бstartup", 2).putBoolean("БstartOnBoot", false).apply();
        assertNull(Trips.bootDriver(prefs));
    }
}
