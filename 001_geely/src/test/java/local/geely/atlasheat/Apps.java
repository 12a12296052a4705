package local.geely.atlasheat;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;

/** Test helper: other apps installed on the head unit, with their launcher activity (the host's part). */
final class Apps {
    static final String NAVIGATOR = "ru.yandex.yandexnavi", MUSIC = "ru.yandex.music", KINOPOISK = "ru.kinopoisk";

    private Apps() {}

    static ComponentName install(String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
        return main;
    }

    /** A driver picked on the home screen and bound as the owner of the apps. */
    static void owner(String driver) {
        RuntimeEnvironment.getApplication().getSharedPreferences("atlas", 0).edit()
                .putString("driver", driver).putString("mediaOwner", driver).apply();
    }
}
