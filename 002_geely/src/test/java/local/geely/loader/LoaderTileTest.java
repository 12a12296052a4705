/*
 * Builds LoaderTile as a service, clicks it, and checks that the next activity started on the
 * application is LoaderActivity.
 */
package local.geely.loader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoaderTileTest {
    @Test
    public void tileOpensLoader() {
        LoaderTile tile = Robolectric.setupService(LoaderTile.class);
        tile.onClick();
        Application app = RuntimeEnvironment.getApplication();
        // The start is recorded on the application, because the tile is a service and not an
        // activity.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LoaderActivity.class.getName(), started.getComponent().getClassName());
    }
}
