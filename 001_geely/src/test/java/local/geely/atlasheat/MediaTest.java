/*
 * Checks the two places navigator notifications surface: a timed hint on the home route card, and
 * a floating climate panel shown over media apps. navigatorPosts() builds an ongoing notification
 * and hands it straight to a fresh NaviHints instance. resumed() puts an app in front and lets 400
 * ms of main-looper time pass, and panel() reads the overlay's visible texts from Robolectric's
 * window manager. Each test starts with the car reset, owner А and that owner's hints flag on in
 * the shared preferences.
 */
package local.geely.atlasheat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.ecarx.xui.adaptapi.car.Car;

import local.geely.start.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private Application app;

    @Before
    public void ownerWithHints() {
        Car.reset();
        app = RuntimeEnvironment.getApplication();
        Apps.owner("А");
        // The flag key is the driver name followed by "hints", like the other per-driver keys.
        app.getSharedPreferences("atlas", 0).edit().putBoolean("Аhints", true).apply();
    }

    /** Yandex Navigator posts its ongoing route notification. */
    private void navigatorPosts(String title, String text, String sub) {
        Notification route = new Notification.Builder(app, "route").setContentTitle(title).setContentText(text)
                .setSubText(sub).setOngoing(true).build();
        // A new service instance takes each post, yet the card still shows the hint later, so the
        // hint outlives this instance.
        Robolectric.buildService(NaviHints.class).create().get().onNotificationPosted(new StatusBarNotification(
                Apps.NAVIGATOR, Apps.NAVIGATOR, 7, null, 10077, 0, route, Process.myUserHandle(), null,
                System.currentTimeMillis()));
    }

    private static void resumed(String packageName) {
        Apps.front(new ComponentName(packageName, packageName + ".Main"));
        // The 400 ms gives delayed reactions to the front-app change time to run before panel()
        // reads the windows.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    /** The panel's texts, or null while no panel is shown. */
    private String panel() {
        // Takes the first added window that shows either the collapsed label or the expanded
        // "Подогревы" label. If none does, the method returns null.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews())
            if (Ui.find(view, "Климат  ⌃") != null || Ui.find(view, "Подогревы") != null) {
                StringBuilder texts = new StringBuilder();
                ViewGroup group = (ViewGroup) view;
                for (int index = 0; index < group.getChildCount(); index++)
                    if (group.getChildAt(index).getVisibility() == View.VISIBLE)
                        texts.append(((TextView) group.getChildAt(index)).getText()).append('|');
                return texts.toString();
            }
        return null;
    }

    private View panelButton(String text) {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews())
            if (Ui.find(view, text) != null) return Ui.find(view, text);
        // Fails with the missing text itself, so the assertion names the button that was not
        // found.
        throw new AssertionError(text);
    }

    /** C15: a Navigator notification becomes a distance-first hint on the route card, forgotten after 15 s. */
    @Test
    public void navigatorHintOnTheRouteCardForFifteenSeconds() {
        Activity home = Robolectric.setupActivity(AtlasActivity.class);
        Ui.click(home, "Водитель А");
        navigatorPosts("Поверните направо", "300 м", "12:40 · 5 км");
        // The hint reaches the card only after this 1300 ms wait.
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        assertNotNull(Ui.find(home, "300 м"));
        assertNotNull(Ui.find(home, "Поверните направо"));
        assertNotNull(Ui.find(home, "12:40 · 5 км"));
        // Once 15 s pass, the hint is dropped and the card falls back to its open-map text.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertNull(Ui.find(home, "300 м"));
        assertNotNull(Ui.find(home, "Открыть карту"));
    }

    /** C14 and C22: the panel over Music (with the hint), Navigator and, when allowed, CarPlay; it expands and collapses. */
    @Test
    public void climatePanelOverMediaApps() {
        Apps.panelPermissions(true);
        Apps.carPlay();
        Activity home = Robolectric.setupActivity(AtlasActivity.class);
        Ui.click(home, "Водитель А");
        Ui.click(home, "Настройки");
        Ui.click(home, "Apple CarPlay");
        assertEquals("com.autolink.carplay.app", shadowOf(home).getNextStartedActivity().getComponent().getPackageName());
        Ui.click(home, "Панель климата над Яндексом");
        // After item 2 is picked, other services may have started too. The loop skips them until
        // MediaPanelService's intent, and it throws NullPointerException if that intent never
        // comes.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        Intent start = shadowOf(home).getNextStartedService();
        while (!MediaPanelService.class.getName().equals(start.getComponent().getClassName()))
            start = shadowOf(home).getNextStartedService();
        // Robolectric does not run started services, so the panel service is built and given its
        // start command by hand.
        Robolectric.buildService(MediaPanelService.class, start).create().startCommand(0, 1);

        resumed(Apps.MUSIC);
        assertEquals("Климат  ⌃|", panel());
        navigatorPosts("1,5 км", "налево", "");
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // The hint row reads distance and turn joined by " · ", placed above the collapsed button.
        assertEquals("1,5 км · налево|Климат  ⌃|", panel());
        panelButton("Климат  ⌃").performClick();
        // Expanding replaces the rows with three buttons, and no hint is listed.
        assertEquals("Климат|Подогревы|Закрыть|", panel());
        panelButton("Закрыть").performClick();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // Only the end is checked, since the hint row may still be showing after the collapse.
        assertTrue(panel().endsWith("Климат  ⌃|"));

        resumed(Apps.NAVIGATOR);
        assertEquals("Климат  ⌃|", panel());
        panelButton("Климат  ⌃").performClick();
        panelButton("Климат").performClick();
        // The climate button starts CabinSettingsActivity through the application, not the home
        // activity.
        assertEquals(CabinSettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        resumed("com.autolink.carplay.app");
        // Over this package no panel is shown until the per-driver option is enabled.
        assertNull(panel());
        Ui.click(home, "Панель климата над Яндексом");
        // Item 6 stores the Аcarplay flag, after which the panel appears over the same package.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(6);
        assertTrue(app.getSharedPreferences("atlas", 0).getBoolean("Аcarplay", false));
        resumed("com.autolink.carplay.app");
        assertEquals("Климат  ⌃|", panel());
        // Once this gear reading is set, the panel is removed within the next 400 ms.
        Car.bench().sensor(Car.GEAR, 0x00200240);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertNull(panel());
    }
}
