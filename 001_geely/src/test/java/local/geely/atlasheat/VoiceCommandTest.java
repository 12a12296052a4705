/*
 * Robolectric test of voice commands. A recognizer activity is registered so the voice button can
 * start a speech request, and say returns a phrase as that request's result, reporting what the
 * home screen started next. Each phrase is checked for the section, extras, app or pair it opens,
 * or for the toast shown when the app is missing, the phrase is unknown or the media owner is
 * another driver.
 */
package local.geely.atlasheat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;

import local.geely.start.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceCommandTest {
    private Activity home;
    /**
     * Speech request started by the voice button; every result is delivered back to it.
     */
    private Intent listening;

    /**
     * Delivers one recognised phrase and returns the next started activity, or null when the
     * phrase only produced a toast.
     */
    private Intent say(String phrase) {
        ArrayList<String> heard = new ArrayList<>(List.of(phrase));
        shadowOf(home).receiveResult(listening, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        return shadowOf(home).getNextStartedActivity();
    }

    private static String target(Intent started) {
        return started.getComponent().getClassName();
    }

    /** C10: each recognised phrase reaches its section, app or pair; anything else is not recognised. */
    @Test
    public void voiceCommandsReachTheirActions() {
        // Without a resolvable recognizer the voice button has nothing to start; this one makes
        // the speech request possible.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new android.content.pm.ActivityInfo();
        recognizer.activityInfo.packageName = "com.google.android.googlequicksearchbox";
        recognizer.activityInfo.name = "Recognizer";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        Apps.install(Apps.NAVIGATOR);
        Apps.owner("А");
        home = Robolectric.setupActivity(AtlasActivity.class);
        Ui.click(home, "Водитель А");
        Ui.click(home, "Настройки");
        Ui.click(home, "Голосовая команда");
        listening = shadowOf(home).getNextStartedActivityForResult().intent;
        // Requests recognition in Russian.
        assertEquals("ru-RU", listening.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        Intent heat = say("Выключи подогрев руля");
        assertEquals(HeatActivity.class.getName(), target(heat));
        // "Turn off wheel heating" opens the heat screen with WHEEL as the manualOff extra.
        assertEquals("WHEEL", heat.getStringExtra("manualOff"));
        assertEquals(HeatActivity.class.getName(), target(say("подогревы")));
        Intent climate = say("Поставь температуру на двадцать два градуса");
        assertEquals(CabinSettingsActivity.class.getName(), target(climate));
        // The temperature spoken in words ("twenty-two") arrives as the integer 22.
        assertEquals(22, climate.getIntExtra("temperature", 0));
        assertEquals(CabinSettingsActivity.class.getName(), target(say("климат")));
        assertEquals(DriveActivity.class.getName(), target(say("режим движения")));
        assertEquals(VideoActivity.class.getName(), target(say("видеорегистратор")));
        assertEquals(Apps.NAVIGATOR + ".Main", target(say("открой навигатор")));
        assertEquals("local.geely.pair.PairActivity", target(say("Открой навигатор и музыку")));
        // Only the navigator is installed here, so asking for music gives a not-available toast
        // instead of a launch.
        say("открой музыку");
        assertEquals("Музыка недоступен в этом пользователе Android", ShadowToast.getTextOfLatestToast());
        say("спой песню");
        assertEquals("Команда не распознана", ShadowToast.getTextOfLatestToast());

        // Once the media owner is driver Б, driver А's app commands are refused.
        home.getSharedPreferences("atlas", 0).edit().putString("mediaOwner", "Б").apply();
        say("навигатор");
        assertEquals("Приложения не привязаны к этому водителю", ShadowToast.getTextOfLatestToast());
    }
}
