/*
 * Robolectric tests of opening two apps side by side. The pair helper drives PairActivity the way
 * the system would: focus starts the first window, and being covered starts the second as an
 * adjacent PlayerWindow. The player helper then runs that window and reports which package it
 * launched or which toast it showed. The tests cover app order, the demo pair, the conditions for
 * the cinema pair, and SplitService, whose accessibility connection connect replaces with a proxy.
 */
package local.geely.pair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityInteractionClient;

import com.ecarx.xui.adaptapi.car.Car;

import local.geely.atlasheat.Apps;
import local.geely.start.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PairTest {
    private Application app;

    /**
     * Before each test: reset car state and install the navigator, music and cinema apps.
     */
    @Before
    public void unit() {
        Car.reset();
        app = RuntimeEnvironment.getApplication();
        for (String name : new String[]{Apps.NAVIGATOR, Apps.MUSIC, Apps.KINOPOISK}) Apps.install(name);
    }

    /** Opens the pair as Android does: focus starts the first window, being covered starts the second. */
    private Intent[] pair(Intent request) {
        ActivityController<PairActivity> pair = Robolectric.buildActivity(PairActivity.class, request).setup();
        pair.get().onWindowFocusChanged(true);
        Intent first = shadowOf(pair.get()).getNextStartedActivity();
        // Pausing and stopping the activity counts as being covered, which starts the second
        // window; the pair activity then finishes.
        pair.pause().stop();
        assertTrue(pair.get().isFinishing());
        return new Intent[]{first, shadowOf(pair.get()).getNextStartedActivity()};
    }

    /**
     * Sets split mode before focus, then waits for a launch, a toast or finishing. Returns the
     * launched package, otherwise the latest toast text, which is null if there was none.
     */
    private String player(Intent second, boolean split) {
        ActivityController<PlayerWindow> window = Robolectric.buildActivity(PlayerWindow.class, second).setup();
        shadowOf(window.get()).setInMultiWindowMode(split);
        window.get().onWindowFocusChanged(true);
        Ui.until(() -> shadowOf(window.get()).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null
                || window.get().isFinishing());
        Intent started = shadowOf(window.get()).getNextStartedActivity();
        return started != null ? started.getComponent().getPackageName() : ShadowToast.getTextOfLatestToast();
    }

    /** C17: Navigator then Music beside it; musicFirst swaps them; the bench pair names what is missing. */
    @Test
    public void navigatorAndMusicOpenSideBySide() {
        Intent[] windows = pair(new Intent().putExtra("useSplitService", true));
        assertEquals("ru.yandex.yandexnavi", windows[0].getComponent().getPackageName());
        assertEquals(PlayerWindow.class.getName(), windows[1].getComponent().getClassName());
        // The second window is started adjacent to the first, and the player package is passed as
        // an extra.
        assertTrue((windows[1].getFlags() & Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT) != 0);
        assertEquals("ru.yandex.music", windows[1].getStringExtra("playerPackage"));
        ActivityController<PlayerWindow> window = Robolectric.buildActivity(PlayerWindow.class, windows[1]).setup();
        window.get().onWindowFocusChanged(true);
        // On focus, PlayerWindow launches the package named in playerPackage.
        assertEquals("ru.yandex.music", shadowOf(window.get()).getNextStartedActivity().getComponent().getPackageName());

        windows = pair(new Intent().putExtra("musicFirst", true));
        assertEquals("ru.yandex.music", windows[0].getComponent().getPackageName());
        assertEquals("ru.yandex.yandexnavi", windows[1].getStringExtra("playerPackage"));

        Robolectric.buildActivity(PairActivity.class, new Intent().putExtra("demo", true)).setup();
        // The demo pair without its apps shows a dialog that names both missing ones.
        assertEquals("Не удалось найти приложения для запуска: Маршруты · стенд, Плеер · стенд",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        Apps.install("local.geely.route");
        Apps.install("local.geely.testmusic");
        windows = pair(new Intent().putExtra("demo", true).putExtra("cinema", true));
        assertEquals("local.geely.route", windows[0].getComponent().getPackageName());
        // In the demo pair, cinema does not change the player: it stays the test music app.
        assertEquals("local.geely.testmusic", windows[1].getStringExtra("playerPackage"));
    }

    /** C17: the cinema pair opens Kinopoisk only in split screen, for the owner parked in P with ignition. */
    @Test
    public void cinemaNeedsSplitScreenAndParking() {
        // Driver А is both the current driver and the media owner, and the request also names А.
        app.getSharedPreferences("atlas", 0).edit().putString("driver", "А").putString("mediaOwner", "А").apply();
        Intent[] windows = pair(new Intent().putExtra("cinema", true).putExtra("driver", "А").putExtra("musicFirst", true));
        // For the cinema pair the navigator still opens first although musicFirst is set.
        assertEquals("ru.yandex.yandexnavi", windows[0].getComponent().getPackageName());
        assertEquals("ru.kinopoisk", windows[1].getStringExtra("playerPackage"));
        assertEquals("ГУ не поддержало разделение экрана", player(windows[1], false));
        // Clears the old toast so the next player call waits for a real result and is not stopped
        // early by the previous message.
        ShadowToast.reset();
        assertEquals("ru.kinopoisk", player(windows[1], true));
        // A non-zero speed means the car is not parked, so the launch is cancelled with a toast.
        Car.bench().sensor(Car.SPEED, 8f);
        assertEquals("Запуск отменён. Проверьте профиль, два окна и стоянку в P.", player(windows[1], true));
    }

    /** The host's part: Android binds the accessibility service and keeps its service info. */
    private static void connect(AccessibilityService service) throws Exception {
        // Holds the service info set through the proxy so that getServiceInfo returns it.
        AccessibilityServiceInfo[] info = {new AccessibilityServiceInfo()};
        IAccessibilityServiceConnection connection = (IAccessibilityServiceConnection) Proxy.newProxyInstance(
                IAccessibilityServiceConnection.class.getClassLoader(), new Class<?>[]{IAccessibilityServiceConnection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("setServiceInfo")) info[0] = (AccessibilityServiceInfo) args[0];
                    if (method.getName().equals("getServiceInfo")) return info[0];
                    // Any other call returns false for boolean methods and null otherwise.
                    return method.getReturnType() == boolean.class ? (Object) false : null;
                });
        Field id = AccessibilityService.class.getDeclaredField("mConnectionId");
        id.setAccessible(true);
        // Gives the service connection id 77 and registers the proxy under the same id, so the
        // service's info calls reach the proxy.
        id.setInt(service, 77);
        AccessibilityInteractionClient.addConnection(77, connection, false);
    }

    /** C17 on Android 11: SplitService waits for Navigator's window, splits the screen, then opens the second window. */
    @Test
    public void splitServiceSplitsThenOpensTheSecondWindow() throws Exception {
        SplitService service = Robolectric.buildService(SplitService.class).create().get();
        connect(service);
        // Connecting marks the service as ready.
        service.onServiceConnected();
        assertTrue(SplitService.ready());
        Intent second = new Intent(app, PlayerWindow.class).putExtra("playerPackage", "ru.yandex.music");
        SplitService.expect("ru.yandex.yandexnavi", second);
        // While it waits, the service listens only for window-state changes.
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, service.getServiceInfo().eventTypes);
        AccessibilityEvent shown = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        shown.setPackageName("ru.yandex.yandexnavi");
        service.onAccessibilityEvent(shown);
        // Within 1800 ms of the navigator's window appearing, the service toggles split screen.
        ShadowLooper.idleMainLooper(1800, TimeUnit.MILLISECONDS);
        assertEquals(AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN,
                (int) shadowOf(service).getGlobalActionsPerformed().get(0));
        ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
        // Within a further 750 ms it opens the second window with requireSplit and legacyHelper
        // set. It then stops listening (eventTypes 0), and it opens nothing more.
        Intent opened = shadowOf(service).getNextStartedActivity();
        assertEquals(PlayerWindow.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("requireSplit", false) && opened.getBooleanExtra("legacyHelper", false));
        assertEquals(0, service.getServiceInfo().eventTypes);
        assertNull(shadowOf(service).getNextStartedActivity());
    }
}
