/*
 * Walks the home music card from its unconnected state, through the notification-listener
 * permission, to mirroring a playing media session and driving it with the card's buttons. The
 * session is a dynamic proxy implementing ISessionController. MediaController calls land in its
 * handler, which records the transport command names and returns zero-like defaults for everything
 * else. Robolectric's MediaSessionManager shadow then exposes a controller over it, with the music
 * package, metadata and playback state set. The test checks the card's title, artist and the order
 * of the commands.
 */
package local.geely.atlasheat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.view.View;

import com.ecarx.xui.adaptapi.car.Car;

import local.geely.start.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MusicCardTest {
    /** C16: once connected, the card mirrors Yandex Music's session and its buttons drive it. */
    @Test
    public void musicCardMirrorsTheSessionAndControlsIt() {
        Car.reset();
        Application app = RuntimeEnvironment.getApplication();
        Apps.owner("А");
        Activity home = Robolectric.setupActivity(AtlasActivity.class);
        Ui.click(home, "Водитель А");
        assertNotNull(Ui.find(home, "Открыть плеер"));
        Ui.click(home, "Подключить плеер");
        Ui.positive();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(home).getNextStartedActivity().getAction());
        // Access is granted only after the settings screen was requested, as the system would do
        // once the user allows it.
        shadowOf(app.getSystemService(NotificationManager.class))
                .setNotificationListenerAccessGranted(new ComponentName(app, NaviHints.class), true);
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        // With access but no session, the card asks for a track to be started.
        assertNotNull(Ui.find(home, "Включите трек в Яндекс Музыке"));

        // Yandex Music's session as the system hands it to a controller: the commands it receives.
        List<String> pressed = new ArrayList<>();
        ISessionController session = (ISessionController) Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
                new Class<?>[]{ISessionController.class}, (proxy, method, args) -> {
                    // Only the four transport calls are recorded; getters and other calls pass
                    // through unrecorded.
                    if (List.of("next", "previous", "pause", "play").contains(method.getName())) pressed.add(method.getName());
                    Class<?> type = method.getReturnType();
                    // Primitive return types need non-null values, or unboxing the handler's
                    // result throws NullPointerException; object types get null.
                    if (type == boolean.class) return Boolean.FALSE;
                    if (type == long.class) return 0L;
                    return type == int.class ? (Object) 0 : null;
                });
        MediaController controller = new MediaController(app, new MediaSession.Token(10079, session));
        // The controller must report the Apps.MUSIC package, the one the card is tested against.
        shadowOf(controller).setPackageName(Apps.MUSIC);
        shadowOf(controller).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Кукушка")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Кино").putLong(MediaMetadata.METADATA_KEY_DURATION, 240_000).build());
        // Playing at 60 s of 240 s, with play/pause, next and previous allowed, so all three
        // buttons should be enabled.
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 60_000, 1f)
                .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS).build());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        assertNotNull(Ui.find(home, "Кукушка"));
        assertNotNull(Ui.find(home, "Кино"));

        View root = home.getWindow().getDecorView();
        // In the playing state the middle button is labelled "Пауза" and sends pause, so the
        // expected order is next, pause, previous.
        for (String button : new String[]{"Следующий трек", "Пауза", "Предыдущий трек"}) {
            ArrayList<View> found = new ArrayList<>();
            // Buttons are found by content description, since they carry no visible text.
            root.findViewsWithText(found, button, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            assertTrue(button, found.get(0).isEnabled());
            found.get(0).performClick();
        }
        // Drains any work posted by the clicks before the recorded calls are compared.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("next", "pause", "previous"), pressed);
    }
}
