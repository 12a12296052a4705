/*
 * Opens the setup screen once under Robolectric with native graphics and writes what it draws to
 * target/start.png; JUnit only hosts the run.
 */
package local.geely.phone;

import local.geely.start.CarWifi;
import local.geely.start.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The app's start for the README (tools/start.sh), not a test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // The car Wi-Fi is given first, so the activity is set up with that network already
        // present.
        CarWifi.give(RuntimeEnvironment.getApplication());
        Screen.show(Robolectric.setupActivity(SetupActivity.class), "target/start.png");
    }
}
