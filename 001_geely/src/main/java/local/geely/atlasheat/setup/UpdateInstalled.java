/*
 * After this app is updated, restarts InvitationService unless the loader has already been opened,
 * going by the "opened" flag that FirstOpenActivity saves. If Android refuses the foreground start
 * with IllegalStateException, only the shortcut notification is posted.
 */
package local.geely.atlasheat.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * @brief После обновления приложения снова предлагает первый запуск загрузчика, если он ещё не открывался.
 */
public final class UpdateInstalled extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent event) {
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(event.getAction())) {
            return;
        }

        if (context.getSharedPreferences("loaderSetup", Context.MODE_PRIVATE)
                .getBoolean("opened", false)) {
            return;
        }

        try {
            context.startForegroundService(new Intent(context, InvitationService.class));
        } catch (IllegalStateException ignored) {
            InvitationService.postShortcut(context);
        }
    }
}
