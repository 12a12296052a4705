/*
 * Robolectric tests that drive LoaderActivity the way a paired phone would. Setup allows package
 * installs, signs the loader's own package info with the atlas-18 fixture's signer, builds and
 * resumes the activity, and reads the listening address from its status text. offer() runs
 * Phone.send on a one-thread executor. Meanwhile the test thread watches the files directory for
 * the received "update-" file, registers archive info for it and runs the paused main looper so
 * the loader can act on it. The tests cover the pairing code, the install-permission screen,
 * opening the app, a full install, refusals and moving the server.
 */
package local.geely.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import local.geely.start.Host;
import local.geely.start.Ui;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class LoaderActivityTest {
    /**
     * A single worker thread plays the phone, so a blocking send never holds the test thread that
     * has to run the main looper.
     */
    private final ExecutorService phone = Executors.newSingleThreadExecutor();
    private ActivityController<LoaderActivity> controller;
    private Activity screen;
    private PackageManager packages;
    /** The address the loader listens on, as its screen shows it. */
    private String target;

    @Before
    public void openLoader() throws Exception {
        packages = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
        // Makes the shadow package manager report that this app may request package installs.
        shadowOf(packages).setCanRequestPackageInstalls(true);
        // The loader itself is signed with the build key, as the atlas fixtures are.
        Host.sign(shadowOf(packages).getInternalMutablePackageInfo("local.geely.loader"), Host.signer(fixture("atlas-18")));
        // setup() takes the activity through create, start and resume, so its status text exists
        // before address() reads it.
        controller = Robolectric.buildActivity(LoaderActivity.class).setup();
        screen = controller.get();
        target = address();
    }

    @After
    public void closeLoader() {
        // shutdownNow afterwards interrupts a send that is still in flight.
        controller.pause().stop().destroy();
        phone.shutdownNow();
    }

    private static File fixture(String name) {
        return new File("target/fixtures/" + name + ".apk");
    }

    private String status() {
        // Walks a fixed layout path: the content frame, its first child, that child's first child,
        // then the second view of that panel. Any change to the screen's nesting breaks status().
        ViewGroup panel = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        return ((TextView) panel.getChildAt(1)).getText().toString();
    }

    private String address() {
        Matcher found = Pattern.compile("Адрес ГУ (10\\.77\\.0\\.\\d)").matcher(status());
        assertTrue(status(), found.find());
        return found.group(1);
    }

    private String key() {
        // Reads the pairing key from the private "pair" preferences; it is null if nothing was
        // stored.
        return screen.getSharedPreferences("pair", 0).getString("key", null);
    }

    /** Sends an APK as the phone; the received file gets its package info from the host. */
    private Future<String> offer(String name, String key) throws Exception {
        byte[] apk = Files.readAllBytes(fixture(name).toPath());
        Future<String> answer = phone.submit(() -> Phone.send(target, key, apk));
        // Polls at most 500 times, 10 ms apart, and stops early once the answer is done, for
        // example when the code is refused before any file arrives.
        for (int tries = 0; tries < 500 && !answer.isDone(); tries++) {
            File[] received = screen.getFilesDir().listFiles((dir, file) -> file.startsWith("update-"));
            // Acts only when exactly one received file exists and the main looper has queued work,
            // that is, once the loader has posted the step that reads the file.
            if (received != null && received.length == 1 && !ShadowLooper.shadowMainLooper().isIdle()) {
                // The package info for the received path is registered from Host.archive before
                // the looper runs, so the loader's archive lookup finds it.
                shadowOf(packages).setPackageArchiveInfo(received[0].getPath(), Host.archive(screen, received[0]));
                // Runs the queued main-thread work once; the loop then ends.
                ShadowLooper.idleMainLooper();
                break;
            }
            Thread.sleep(10);
        }
        return answer;
    }

    /** L1: the code in groups of four; a new code shuts out the old one. */
    @Test
    public void codeIsShownInFoursAndANewCodeShutsOutTheOld() throws Exception {
        // The key stored before any click, to be compared with what the dialog shows.
        String old = key();
        Ui.click(screen, "Показать код для телефона");
        String shown = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // Six groups of four lowercase hex digits separated by single spaces, 24 digits in all,
        // for example "0a1b 2c3d 4e5f 6071 8293 a4b5".
        assertTrue(shown, shown.matches("([0-9a-f]{4} ){5}[0-9a-f]{4}"));
        // Removing the spaces must give back the stored key exactly.
        assertEquals(old, shown.replace(" ", ""));

        Ui.click(screen, "Сменить код");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirm handler's work is queued on the paused main looper, so it has to run before
        // the new key is read.
        ShadowLooper.idleMainLooper();
        assertNotEquals(old, key());
        try {
            // With the old key the proofs no longer match, so the send must fail rather than
            // return an answer.
            offer("atlas-18", old).get(20, TimeUnit.SECONDS);
            fail("старый код принят");
        } catch (java.util.concurrent.ExecutionException refused) {
            // The future wraps the IOException from Phone.send in an ExecutionException.
            assertTrue(refused.getCause() instanceof IOException);
        }
    }

    /** L2: Android's install permission screen for the loader; opening the app or saying it is missing. */
    @Test
    public void permissionScreenAndOpeningTheApp() {
        Ui.click(screen, "Разрешить установку обновлений");
        // The button opens the unknown-sources settings scoped to the loader's own package URI.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:local.geely.loader", settings.getDataString());

        Ui.click(screen, "Открыть Geely Custom");
        // No activity of the app is known to the package manager yet, so the button only reports
        // it as missing or hidden.
        assertEquals("Geely Custom отсутствует или скрыт системой.", status());
        ComponentName atlas = new ComponentName("local.geely.atlasheat", "local.geely.atlasheat.AtlasActivity");
        shadowOf(packages).addActivityIfNotPresent(atlas);
        // A MAIN plus LAUNCHER filter makes the registered activity a launch target; after that
        // the same button reports success and starts that component.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packages).addIntentFilterForActivity(atlas, launcher);
        Ui.click(screen, "Открыть Geely Custom");
        assertEquals("Geely Custom открыт на ГУ.", status());
        assertEquals(atlas, shadowOf(screen).getNextStartedActivity().getComponent());
    }

    /** L3: the update is proven, checked, handed to Android's installer through UpdateFile and answered. */
    @Test
    public void updateIsInstalledAndAnswered() throws Exception {
        Future<String> answer = offer("atlas-18", key());
        // After processing the received file, the loader starts the system installer for a result
        // and points it at UpdateFile.URI.
        Intent install = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals(UpdateFile.URI, install.getData());
        // The content URI must serve exactly the fixture's bytes as the phone sent them.
        try (InputStream served = screen.getContentResolver().openInputStream(UpdateFile.URI)) {
            assertTrue(java.util.Arrays.equals(Files.readAllBytes(fixture("atlas-18").toPath()), served.readAllBytes()));
        }

        PackageInfo installed = Host.archive(screen, fixture("atlas-18"));
        // Installing the package info in the shadow manager and returning RESULT_OK plays the
        // installer's part; the loader then answers the waiting phone.
        shadowOf(packages).installPackage(installed);
        shadowOf(screen).receiveResult(install, Activity.RESULT_OK, null);
        // The answer names the installed version. Because no launch activity is registered in this
        // test, it also reports the app as missing or hidden.
        assertEquals("Установлена версия 0.18. Geely Custom отсутствует или скрыт системой.",
                answer.get(20, TimeUnit.SECONDS));
    }

    /** Another package, another signer and an older version are refused, and the phone is told. */
    @Test
    public void refusedUpdatesAreAnsweredToThePhone() throws Exception {
        PackageInfo current = Host.archive(screen, fixture("atlas-18"));
        // With atlas-18 installed, the older atlas-1 is refused for its version, while other and
        // foreign are refused for their package or signer.
        shadowOf(packages).installPackage(current);
        assertEquals("Установка остановлена. Отклонён пакет или подпись APK.", offer("other", key()).get(20, TimeUnit.SECONDS));
        assertEquals("Установка остановлена. Отклонён пакет или подпись APK.", offer("foreign", key()).get(20, TimeUnit.SECONDS));
        assertEquals("Установка остановлена. На ГУ уже более новая версия.", offer("atlas-1", key()).get(20, TimeUnit.SECONDS));
        // None of the refused APKs may reach the installer.
        assertEquals(null, shadowOf(screen).getNextStartedActivityForResult());
    }

    /** «Другой сетевой адрес» moves the server to the chosen address. */
    @Test
    public void anotherAddressMovesTheServer() throws Exception {
        String first = target;
        Ui.click(screen, "Другой сетевой адрес");
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first item may be the current address; the test picks whichever of the first two
        // items differs from it.
        int other = shadowOf(choice).getItems()[0].toString().equals(first) ? 1 : 0;
        shadowOf(choice).clickOnItem(other);
        ShadowLooper.idleMainLooper();
        // The status line now shows the new listening address, read the same way as in setup.
        target = address();
        assertNotEquals(first, target);
        // A proven answer from the new address shows that the server now listens there.
        assertEquals("Установка остановлена. Отклонён пакет или подпись APK.", offer("other", key()).get(20, TimeUnit.SECONDS));
    }
}
