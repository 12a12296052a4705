/*
 * Robolectric test of the home-screen handle. DrawerSettings sends the user to the overlay and
 * usage-access screens and turns the handle on, which starts DrawerService. The service then adds
 * or removes the handle window as the gear and the front app change. overlays() picks the handle
 * windows out of every view the window manager holds by their content description. Apps.front adds
 * the usage events that decide which app is in front, and the main looper is advanced by set
 * amounts of virtual time so delayed work runs.
 */
package local.geely.atlasheat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.ecarx.xui.adaptapi.car.Car;

import local.geely.start.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /** The handle windows on screen. */
    private static List<View> overlays(Application app) {
        List<View> handles = new java.util.ArrayList<>();
        // The content description may be null, so it goes through String.valueOf before the
        // comparison.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews())
            if ("Открыть приложения Geely Custom".contentEquals(String.valueOf(view.getContentDescription()))) handles.add(view);
        return handles;
    }

    /** C13: settings enable the handle and open both permissions; the handle shows on the home screen in P or N; a tap opens AppDrawer. */
    @Test
    public void handleShowsOnTheHomeScreenWhenParked() {
        Car car = Car.reset();
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are withheld first, so the settings screen offers its two buttons to
        // grant them.
        Apps.panelPermissions(false);
        ActivityController<DrawerSettings> settings = Robolectric.buildActivity(DrawerSettings.class).setup();
        Ui.click(settings.get(), "Разрешить показ поверх окон");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(settings.get()).getNextStartedActivity().getAction());
        Ui.click(settings.get(), "Разрешить доступ к статистике");
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(settings.get()).getNextStartedActivity().getAction());
        Ui.click(settings.get(), "Включить шторку и автозапуск");
        assertTrue(app.getSharedPreferences("atlas", 0).getBoolean("homeDrawer", false));
        // A fresh settings screen with the handle on starts DrawerService; that intent is reused
        // to start the service below.
        Activity enabled = Robolectric.setupActivity(DrawerSettings.class);
        assertTrue(Ui.containing(enabled, "Автозапуск включён") != null);
        Intent start = shadowOf(enabled).getNextStartedService();
        assertEquals(DrawerService.class.getName(), start.getComponent().getClassName());

        // The permissions are granted and the launcher is put in front before the service starts.
        Apps.panelPermissions(true);
        ComponentName home = Apps.launcher();
        Apps.front(home);
        Robolectric.buildService(DrawerService.class, start).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        // Exactly one handle shows while the home screen is in front and the gear is the one the
        // reset car reads.
        assertEquals(1, overlays(app).size());

        // This gear value removes the handle within a second, and the next one brings it back.
        car.sensor(Car.GEAR, 0x00200240);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, overlays(app).size());
        car.sensor(Car.GEAR, 0x00200220);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, overlays(app).size());
        Apps.front(Apps.install(Apps.MUSIC));
        // With music in front, the handle is gone within four seconds.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(0, overlays(app).size());

        Apps.front(home);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Activities started earlier are cleared, so the next one is the one the tap opened.
        shadowOf(app).clearNextStartedActivities();
        overlays(app).get(0).performClick();
        assertEquals(AppDrawer.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The tap both opens AppDrawer and removes the handle.
        assertEquals(0, overlays(app).size());
    }
}
