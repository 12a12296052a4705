/*
 * Exercises the profile screen's seat comparison and its JSON export and import through
 * Robolectric's content-resolver and activity-result shadows. pick() takes the document request
 * the screen started and returns the given URI as its result; open() first registers the JSON
 * bytes as that URI's input stream. Profile values live in the "atlas" preferences under keys
 * prefixed with the driver name. Every refused import must leave them unchanged.
 */
package local.geely.atlasheat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ecarx.xui.adaptapi.car.Car;

import org.json.JSONObject;
import local.geely.start.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    private Activity screen;

    private void toast(String text) {
        // Only the latest toast is compared, so an earlier toast with the same text does not
        // satisfy a later wait.
        Ui.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The document picker hands back a document, as Android's picker would. */
    private Intent pick(String button, Uri document) {
        Ui.click(screen, button);
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The result is sent against the very request intent, so the screen's result handler runs
        // with this URI.
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(document));
        return asked;
    }

    private void open(Uri document, String json) {
        // The stream is registered before the picker result is delivered, so the screen finds the
        // bytes when it reads the URI.
        shadowOf(screen.getContentResolver()).registerInputStream(document,
                new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
        pick("Загрузить настройки из файла", document);
    }

    /** C9: the seat position is compared and saved, the profile exported and imported after confirmation. */
    @Test
    public void profileSeatExportAndImport() throws Exception {
        Car.reset();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("atlas", 0);
        // Seeds driver А with seat 3, the third mode and a first-zone temperature of 23.5, which
        // the export must carry.
        prefs.edit().putString("driver", "А").putInt("АSEAT", 3).putInt("Аmode", AtlasCar.MODES[2])
                .putFloat("Аtemp1", 23.5f).apply();
        screen = Robolectric.setupActivity(ProfileActivity.class);

        Ui.click(screen, "Сравнить положение кресла");
        Ui.until(() -> ShadowDialog.getLatestDialog() != null);
        Ui.positive();
        toast("Показания сохранены для водителя А");
        // Only the first two lines are checked: fore-aft 120.0 and height 35.0 as read from the
        // fake car. More lines may follow.
        assertTrue(prefs.getString("АseatPosition", "").startsWith("Вперёд-назад · 120.0\nВысота · 35.0"));

        Uri exported = Uri.parse("content://documents/profile.json");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(screen.getContentResolver()).registerOutputStream(exported, file);
        Intent asked = pick("Сохранить профиль в файл", exported);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.getAction());
        // The suggested file name is built from the driver name.
        assertEquals("Geely-Custom-А.json", asked.getStringExtra(Intent.EXTRA_TITLE));
        toast("Профиль сохранён");
        JSONObject json = new JSONObject(file.toString("UTF-8"));
        assertEquals(3, json.getInt("seat"));
        assertEquals(AtlasCar.MODES[2], json.getInt("mode"));
        assertEquals(23.5, json.getDouble("temp1"), 0);

        // The edited profile sets seat 7, the first mode and restoreMode, and drops temp1. The
        // asserts below show that import removes a key the file omits.
        json.put("seat", 7).put("mode", AtlasCar.MODES[0]).put("restoreMode", true).remove("temp1");
        open(Uri.parse("content://documents/new.json"), json.toString());
        // Nothing is applied until the confirmation dialog is accepted.
        Ui.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        Ui.positive();
        assertEquals(7, prefs.getInt("АSEAT", 0));
        assertEquals(AtlasCar.MODES[0], prefs.getInt("Аmode", 0));
        assertTrue(prefs.getBoolean("АrestoreMode", false));
        assertFalse(prefs.contains("Аtemp1"));
        // The screen's label follows the imported seat threshold at once.
        assertTrue(Ui.find(screen, "Подогрев кресла ниже 7 °C") != null);

        // A seat given as the string "8" makes the file unsupported, and the stored seat stays 7.
        open(Uri.parse("content://documents/bad.json"), json.put("seat", "8").toString());
        toast("Файл не содержит поддерживаемый профиль");
        assertEquals(7, prefs.getInt("АSEAT", 0));
    }

    /** Each malformed profile is refused with the message and leaves the profile as it was. */
    @Test
    public void importRefusesMalformedProfiles() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("atlas", 0);
        prefs.edit().putString("driver", "А").putInt("АSEAT", 3).apply();
        screen = Robolectric.setupActivity(ProfileActivity.class);
        // good lacks its closing brace. Each case below appends one, except the eighth, which is
        // left unclosed.
        String good = "{\"format\":\"GeelyCustomProfile\",\"version\":1,\"seat\":4,\"wheel\":0";
        // Cases in order: another format name, version 2, seat 4.5, seat 41, mode 12345, temp1 31,
        // autoHeat as a string, unclosed JSON, and a 17000-character padding field.
        String[] files = {good.replace("GeelyCustomProfile", "Other") + "}", good.replace(":1,", ":2,") + "}",
                good.replace(":4,", ":4.5,") + "}", good.replace(":4,", ":41,") + "}", good + ",\"mode\":12345}",
                good + ",\"temp1\":31}", good + ",\"autoHeat\":\"true\"}", good, good + ",\"pad\":\""
                + "x".repeat(17000) + "\"}"};
        for (int index = 0; index < files.length; index++) {
            // Reset so each file's refusal toast is checked on its own.
            ShadowToast.reset();
            open(Uri.parse("content://documents/" + index + ".json"), files[index]);
            toast("Файл не содержит поддерживаемый профиль");
        }
        // After all nine refusals, the seat is still the seeded 3.
        assertEquals(3, prefs.getInt("АSEAT", 0));
    }
}
