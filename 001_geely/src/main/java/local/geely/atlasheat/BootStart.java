package local.geely.atlasheat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * After the head unit boots, starts the drawer handle and with it the boot driver's trip
 * (DrawerService.restore with boot set).
 */
public final class BootStart extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent event) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(event.getAction())) DrawerService.restore(context, true);
    }
}
