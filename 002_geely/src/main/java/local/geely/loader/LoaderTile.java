/*
 * Quick Settings tile that opens the loader screen in a new task and collapses the panel.
 */
package local.geely.loader;

import android.content.Intent;
import android.service.quicksettings.TileService;

public final class LoaderTile extends TileService {

@Override public void onClick() {
	startActivityAndCollapse(new Intent(this, LoaderActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
}
}
