/*
 * Builds the home activity with native graphics and passes it with target/start.png to
 * Screen.show. It asserts nothing and runs as a JUnit test only to get the Robolectric
 * environment.
 */
package local.geely.atlasheat;

import local.geely.start.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The app's start for the README (tools/start.sh), not a test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Screen.show(Robolectric.setupActivity(AtlasActivity.class), "target/start.png");
    }
}
