package local.geely.atlasheat;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** Test helper: other apps installed on the head unit, with their launcher activity (the host's part). */
public final class Apps {
    public static final String NAVIGATOR = "ru.yandex.yandexnavi", MUSIC = "ru.yandex.music", KINOPOISK = "ru.kinopoisk";

    private Apps() {}

    public static ComponentName install(String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        ActivityInfo activity = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        activity.exported = true;
        activity.nonLocalizedLabel = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
        return main;
    }

    /** The unit's own CarPlay app: a system app with a launcher activity. */
    static ComponentName carPlay() {
        ComponentName main = install("com.autolink.carplay.app");
        ActivityInfo activity = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        activity.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(activity);
        return main;
    }

    /** Overlay and usage access given to Geely Custom in Android's settings, or not (as on a new unit). */
    static void panelPermissions(boolean given) {
        ShadowSettings.setCanDrawOverlays(given);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), "local.geely.atlasheat",
                given ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
    }

    /** The head unit's home screen, and an app coming to the front now (usage events). */
    static ComponentName launcher() {
        ComponentName home = new ComponentName("com.ecarx.launcher", "com.ecarx.launcher.Home");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(home, filter);
        return home;
    }

    /** Usage events carry the wall clock; the pause keeps this one after every earlier scan. */
    static void front(ComponentName activity) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsageStatsManager.class)).addEvent(
                ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(activity.getPackageName())
                        .setClass(activity.getClassName()).setTimeStamp(System.currentTimeMillis())
                        .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        try {
            Thread.sleep(2);
        } catch (InterruptedException stop) {
            throw new AssertionError(stop);
        }
    }

    /** A driver picked on the home screen and bound as the owner of the apps. */
    static void owner(String driver) {
        RuntimeEnvironment.getApplication().getSharedPreferences("atlas", 0).edit()
                .putString("driver", driver).putString("mediaOwner", driver).apply();
    }
}
