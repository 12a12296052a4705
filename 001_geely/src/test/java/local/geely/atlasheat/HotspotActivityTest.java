/*
 * Checks the hotspot screen's network line, its Wi-Fi settings button, and the save form that
 * turns a name and password into a WPA2 network suggestion. The expected status text comes from
 * the same ConnectivityManager the screen reads, so the test holds whether or not Robolectric
 * reports Wi-Fi. Inputs are found by hint through field(). Invalid input must set an error, a
 * valid pair starts the add-networks settings screen, and each result code fed back must show its
 * own message.
 */
package local.geely.atlasheat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiNetworkSuggestion;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import local.geely.start.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HotspotActivityTest {
    /**
     * Depth-first search for the first EditText whose hint matches. It returns null when none
     * does, so a changed hint fails later as a NullPointerException on setText.
     */
    private static EditText field(View view, String hint) {
        // getHint returns a CharSequence, so contentEquals compares its characters, which equals
        // on a String would not do.
        if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                EditText found = field(((ViewGroup) view).getChildAt(index), hint);
                if (found != null) return found;
            }
        return null;
    }

    /** C19: the network state, Wi-Fi settings, the WPA2 suggestion with its checks and each result text. */
    @Test
    public void phoneNetworkIsSuggestedWithItsChecks() {
        Activity screen = Robolectric.setupActivity(HotspotActivity.class);
        ConnectivityManager networks = screen.getSystemService(ConnectivityManager.class);
        // Only the part before the first " · " is compared, since the rest of the line may vary.
        assertEquals(networks.getNetworkCapabilities(networks.getActiveNetwork()) != null
                && networks.getNetworkCapabilities(networks.getActiveNetwork()).hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                ? "Wi-Fi подключён" : "Wi-Fi не выбран для интернета",
                Ui.containing(screen, " · ").getText().toString().split(" · ")[0]);
        Ui.click(screen, "Выбрать сеть Wi-Fi");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

        View root = screen.getWindow().getDecorView();
        EditText name = field(root, "Имя точки доступа"), password = field(root, "Пароль");
        // This name has 25 Cyrillic letters at two UTF-8 bytes each, plus 5 spaces, which makes 55
        // bytes and is over the 32-byte limit. "Телефон Б" below is 8×2+1 = 17 bytes.
        name.setText("Телефон Водителя Б и его точка");
        password.setText("secret12");
        Ui.click(screen, "Сохранить для автоподключения");
        assertEquals("Укажите имя сети до 32 байт", name.getError().toString());
        name.setText("Телефон Б");
        // A Cyrillic password is refused; only the presence of the error is checked, not its text.
        password.setText("кириллица123");
        Ui.click(screen, "Сохранить для автоподключения");
        assertNotNull(password.getError());
        password.setText("secret12");
        Ui.click(screen, "Сохранить для автоподключения");
        // The request is started for a result, which is how the codes below are handed back.
        Intent add = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIFI_ADD_NETWORKS, add.getAction());
        WifiNetworkSuggestion suggestion = add.<WifiNetworkSuggestion>getParcelableArrayListExtra(
                Settings.EXTRA_WIFI_NETWORK_LIST).get(0);
        // The SSID is stored with surrounding quotes, the usual form for a text SSID in
        // WifiConfiguration.
        assertEquals("\"Телефон Б\"", suggestion.getWifiConfiguration().SSID);
        // After the intent is sent, the password field must be emptied.
        assertEquals("", password.getText().toString());

        String[] texts = {"Сеть сохранена. Android подключится, когда точка доступа будет доступна.",
                "Сеть уже сохранена. Проверьте пароль и автоподключение в настройках Wi-Fi.",
                "Сохранение сети не подтверждено. Выберите её в настройках Wi-Fi."};
        int[] codes = {Settings.ADD_WIFI_RESULT_SUCCESS, Settings.ADD_WIFI_RESULT_ALREADY_EXISTS,
                Settings.ADD_WIFI_RESULT_ADD_OR_UPDATE_FAILED};
        for (int index = 0; index < texts.length; index++) {
            // Each pass returns a one-element result list against the same request intent, so the
            // screen pairs it with its pending request.
            List<Integer> results = new ArrayList<>(List.of(codes[index]));
            shadowOf(screen).receiveResult(add, Activity.RESULT_OK,
                    new Intent().putIntegerArrayListExtra(Settings.EXTRA_WIFI_NETWORK_RESULT_LIST, new ArrayList<>(results)));
            // The expected text doubles as the failure message, so a failing pass names the result
            // it was on.
            assertNotNull(texts[index], Ui.find(screen, texts[index]));
        }
    }
}
