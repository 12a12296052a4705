/*
 * Builds a screen that shows the active network's Wi-Fi and validation state, opens the system
 * Wi-Fi list, and on API 30 and later offers a form that saves a WPA2 network. The refresh
 * runnable starts in onResume, re-posts itself on the main handler and is removed in onPause. save
 * checks the input and starts the system add-networks dialog with request code 1. onActivityResult
 * reads the first per-network result code from that dialog and shows a matching message in the
 * result label.
 */
package local.geely.atlasheat;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Helps the head unit use a phone hotspot: shows the current network state,
 * opens the Wi-Fi settings and, on Android 11+, saves a WPA2 network
 * suggestion with automatic joining.
 */
public final class HotspotActivity extends Activity {
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView status;
    private TextView result;
    private EditText name;
    private EditText password;
    /**
     * A null capabilities object, for example when there is no active network, makes both flags
     * false. The task re-posts itself every 2500 ms, so only onPause removing it stops the cycle.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            ConnectivityManager manager = getSystemService(ConnectivityManager.class);
            Network network = manager.getActiveNetwork();
            NetworkCapabilities caps = manager.getNetworkCapabilities(network);
            boolean wifi = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            boolean validated = caps != null && caps.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            status.setText((wifi ? "Wi-Fi подключён" : "Wi-Fi не выбран для интернета")
                    + (validated ? " · Android подтвердил интернет"
                    : " · Интернет пока не подтверждён"));
            ui.postDelayed(this, 2500);
        }
    };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps the typed password out of screenshots and the recent-apps thumbnail.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        LinearLayout root = CabinUi.screen(this);
        CabinUi.label(root, "Интернет с телефона", 28);
        status = CabinUi.label(root, "Проверяю сеть…", 18);
        CabinUi.label(root, "Завершите установку приложений. Включите раздачу "
                + "интернета на телефоне. На ГУ выберите сеть телефона и оставьте "
                + "автоподключение включённым. Связь с установщиком по сети Geely "
                + "может прерваться.", 18);
        // The click runs only after onCreate has returned, so result is assigned by then. The full
        // Wi-Fi settings are tried first and the Wi-Fi panel second. If both throw, the message
        // points to the manual form.
        CabinUi.action(root, "Выбрать сеть Wi-Fi", () -> {
            try { startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)); }
            catch (RuntimeException first) {
                try { startActivity(new Intent(Settings.Panel.ACTION_WIFI)); }
                catch (RuntimeException second) {
                    result.setText("Список сетей недоступен. Укажите сеть ниже.");
                }
            }
        });
        result = CabinUi.label(root, "", 17);
        // Network suggestions and ACTION_WIFI_ADD_NETWORKS exist only from API 30 (R). Below that,
        // name and password stay null and save is never wired to a button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            CabinUi.label(root, "Добавить сеть WPA2 вручную", 22);
            name = field(root, "Имя точки доступа", InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            password = field(root, "Пароль", InputType.TYPE_TEXT_VARIATION_PASSWORD);
            password.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            CabinUi.action(root, "Сохранить для автоподключения",
                    this::save);
        }
        CabinUi.action(root, "Назад", this::finish);
    }

    private EditText field(LinearLayout root, String hint, int type) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setTextColor(CabinUi.light(this)
                ? 0xff102744 : 0xfff0f6ff);
        field.setHintTextColor(CabinUi.light(this)
                ? 0xff405c76 : 0xffbfd0e4);
        field.setBackgroundTintList(ColorStateList.valueOf(
                CabinUi.accent(this)));
        field.setSingleLine(true);
        // Disabling state saving keeps the field text, including the password, out of the saved
        // instance state.
        field.setSaveEnabled(false);
        // TYPE_CLASS_TEXT is OR-ed with the given variation or flag. For the password field, this
        // gives masked text input.
        field.setInputType(type | InputType.TYPE_CLASS_TEXT);
        root.addView(field);
        return field;
    }

    private void save() {
        String ssid = name.getText().toString();
        String pass = password.getText().toString();
        // The 32 limit counts UTF-8 bytes, not characters. For example, 16 Cyrillic letters at 2
        // bytes each make 32 bytes and pass, while 17 letters make 34 bytes and are rejected.
        if (ssid.isEmpty() || ssid.getBytes(StandardCharsets.UTF_8).length > 32) {
            name.setError("Укажите имя сети до 32 байт");
            return;
        }
        // The character class runs from space to tilde, which is printable ASCII only. The length
        // must be 8 to 63, so a 64-character hex key is rejected.
        if (!pass.matches("[ -~]{8,63}")) {
            password.setError("Для WPA2 укажите от 8 до 63 латинских букв, "
                    + "цифр или символов");
            return;
        }
        // Building the suggestion or starting the dialog can throw a RuntimeException on some head
        // units. The catch turns that into a message instead of a crash.
        try {
            ArrayList<WifiNetworkSuggestion> suggestions = new ArrayList<>();
            suggestions.add(new WifiNetworkSuggestion.Builder()
                    .setSsid(ssid)
                    .setWpa2Passphrase(pass)
                    .setIsInitialAutojoinEnabled(true)
                    .build());
            startActivityForResult(new Intent(Settings.ACTION_WIFI_ADD_NETWORKS)
                    .putParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST,
                            suggestions), 1);
            // The password is cleared as soon as the dialog starts, before its outcome is known.
            password.setText("");
        } catch (RuntimeException oem) {
            result.setText("ГУ отклонило добавление сети. Откройте "
                    + "«Выбрать сеть Wi-Fi».");
        }
    }

    /**
     * Only one suggestion is sent, so only the first entry of the result list matters. Missing
     * data or an empty list gives -1. That value, like any code other than RESULT_OK, falls
     * through to the "not confirmed" message.
     */
    @Override protected void onActivityResult(int request, int code, Intent data) {
        super.onActivityResult(request, code, data);
        ArrayList<Integer> results = data == null ? null
                : data.getIntegerArrayListExtra(
                        Settings.EXTRA_WIFI_NETWORK_RESULT_LIST);
        int suggestion = results != null && !results.isEmpty()
                ? results.get(0) : -1;
        if (code == RESULT_OK && suggestion
                == Settings.ADD_WIFI_RESULT_SUCCESS) {
            result.setText("Сеть сохранена. Android подключится, когда точка "
                    + "доступа будет доступна.");
        } else if (code == RESULT_OK && suggestion
                == Settings.ADD_WIFI_RESULT_ALREADY_EXISTS) {
            result.setText("Сеть уже сохранена. Проверьте пароль и автоподключение "
                    + "в настройках Wi-Fi.");
        } else {
            result.setText("Сохранение сети не подтверждено. Выберите её в "
                    + "настройках Wi-Fi.");
        }
    }

    /**
     * onResume runs refresh at once, and that run schedules the 2500 ms cycle.
     */
    @Override protected void onResume() { super.onResume(); refresh.run(); }
    @Override protected void onPause() { ui.removeCallbacks(refresh); super.onPause(); }
}
