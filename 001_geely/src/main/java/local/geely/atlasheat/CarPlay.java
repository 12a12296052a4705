/*
 * Looks for a launcher activity that is exported, belongs to a system app and matches a known
 * package name or a CarPlay label, and returns the first match or null.
 */
package local.geely.atlasheat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

final class CarPlay {
    static ComponentName find(Context context) {
        PackageManager packages = context.getPackageManager();
        Intent query = new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = packages.queryIntentActivities(query, 0);
        // The order returned by queryIntentActivities decides which entry wins when several
        // qualify.
        for (ResolveInfo app : apps) {
            ActivityInfo activity = app.activityInfo;
            // Системное приложение, в том числе обновлённое.
            boolean system =
                (activity.applicationInfo.flags
                    & (ApplicationInfo.FLAG_SYSTEM
                    | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
            // Skipping entries that are not exported or not from a system app keeps user-installed
            // apps with the same label from matching.
            if (!activity.exported || !system) {
                continue;
            }

            // String.valueOf guards against a null label, and trim plus the case-insensitive
            // compare let " carplay " match.
            String label = String.valueOf(app.loadLabel(packages)).trim();
            boolean known =
                "com.autolink.carplay.app".equals(activity.packageName)
                    || "Apple CarPlay".equalsIgnoreCase(label)
                    || "CarPlay".equalsIgnoreCase(label);
            if (known) {
                return new ComponentName(activity.packageName, activity.name);
            }
        }
        return null;
    }
}
