/*
 * Robolectric test of AppDrawer that installs three launchable apps, sets the current driver to Б,
 * and checks binding, per-driver favorites, the pair entry and launching. The helpers work as a
 * pair: list() walks the decor view depth-first and collects every TextView's text, and favorite()
 * long-presses an app's row, clicks the named item in the menu that pops up, drains the main
 * looper and recreates the activity. Favorites are read back from a comma-separated string of
 * package/class entries stored under the driver letter followed by "favorites".
 */
package local.geely.atlasheat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import local.geely.start.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppDrawerTest {
    /**
     * Set in the test and replaced in place by recreate, so screen() returns whichever activity
     * instance is current.
     */
    private ActivityController<AppDrawer> drawer;

    private Activity screen() {
        return drawer.get();
    }

    /** The texts of the list, top to bottom. */
    private List<String> list() {
        List<String> texts = new ArrayList<>();
        // Children are visited in index order, which the test treats as top-to-bottom when it
        // compares positions.
        collect(screen().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                collect(((ViewGroup) view).getChildAt(index), texts);
    }

    private void favorite(String app, String action) {
        // Apps.install sets each app's label to its package name, so the package finds its row.
        Ui.find(screen(), app).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence[] items = shadowOf(menu).getItems();
        for (int index = 0; index < items.length; index++)
            if (action.contentEquals(items[index])) shadowOf(menu).clickOnItem(index);
        ShadowLooper.idleMainLooper();
        // Recreating makes the next find or list run against a fresh activity rather than the one
        // that showed the menu.
        drawer.recreate();
    }

    /** C12: bind while nobody owns the apps, then the list, launch, favorites per driver, the pair entry. */
    @Test
    public void drawerListsLaunchesAndKeepsFavorites() {
        // The third, non-Yandex package gives the favorites a second movable entry besides music.
        for (String app : new String[]{Apps.NAVIGATOR, Apps.MUSIC, "ru.other.app"}) Apps.install(app);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("atlas", 0);
        // Driver Б is picked but no mediaOwner is stored, so nobody owns the apps when the drawer
        // opens.
        prefs.edit().putString("driver", "Б").apply();
        drawer = Robolectric.buildActivity(AppDrawer.class).setup();
        // Only the current driver is offered as the owner, so there is no button for А.
        assertNull(Ui.find(screen(), "Привязать к водителю А"));
        Ui.click(screen(), "Привязать к водителю Б");
        assertEquals("Б", prefs.getString("mediaOwner", null));
        // This entry names an app that is not installed; the assertions below show it keeps its
        // first place while new favorites are appended after it.
        prefs.edit().putString("Бfavorites", "gone.app/gone.app.Main").apply();
        drawer.recreate();
        assertNotNull(Ui.find(screen(), "Навигатор + Музыка"));

        favorite("ru.other.app", "Добавить в избранное");
        favorite(Apps.MUSIC, "Добавить в избранное");
        // Adding appends at the end in click order: gone, other, music.
        assertEquals("gone.app/gone.app.Main,ru.other.app/ru.other.app.Main,ru.yandex.music/ru.yandex.music.Main", prefs.getString("Бfavorites", ""));
        favorite(Apps.MUSIC, "Выше");
        // Выше swaps music with the entry just before it: gone, other, music becomes gone, music,
        // other.
        assertEquals("gone.app/gone.app.Main,ru.yandex.music/ru.yandex.music.Main,ru.other.app/ru.other.app.Main", prefs.getString("Бfavorites", ""));
        List<String> shown = list();
        // Favorites are shown under their header in stored order, and all of them come before the
        // all-apps header.
        assertTrue(shown.toString(), shown.indexOf("Избранное") < shown.indexOf(Apps.MUSIC)
                && shown.indexOf(Apps.MUSIC) < shown.indexOf("ru.other.app")
                && shown.indexOf("ru.other.app") < shown.indexOf("Все приложения"));
        // Ниже swaps it back (gone, other, music), and removing it then leaves gone, other.
        favorite(Apps.MUSIC, "Ниже");
        favorite(Apps.MUSIC, "Убрать из избранного");
        assertEquals("gone.app/gone.app.Main,ru.other.app/ru.other.app.Main", prefs.getString("Бfavorites", ""));
        // Driver А's list stays empty because every change went under Б's key.
        assertEquals("", prefs.getString("Аfavorites", ""));

        Ui.click(screen(), Apps.NAVIGATOR);
        Intent launched = shadowOf(screen()).getNextStartedActivity();
        // Tapping a row starts that app's launcher activity, and the drawer finishes itself.
        assertEquals(Apps.NAVIGATOR + ".Main", launched.getComponent().getClassName());
        assertTrue(screen().isFinishing());
    }
}
