/*
 * Builds a plain-text report of what this head unit offers and shows it on one screen with a share
 * action. The report covers the OS release and model, whether a vendor climate class can be
 * loaded, the HVAC permission, the user-settings screen, speech recognition services and activity,
 * the Camera2 camera count, a system CarPlay launcher entry, notification-listener access and
 * presentation displays. onCreate calls report() once and uses the same string for the label and
 * for the shared text, so what is shared matches what is shown. Each probe appends its own line to
 * one StringBuilder.
 */
package local.geely.atlasheat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.view.Display;
import android.widget.LinearLayout;

public final class CapabilitiesActivity extends Activity {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        LinearLayout root = CabinUi.screen(this);
        CabinUi.label(root, "Возможности ГУ", 30);
        // The text is built once, before the share lambda captures it; the lambda needs an
        // effectively final local.
        String text = report();
        CabinUi.label(root, text, 18);

        // The chooser wraps the send intent, so the user picks a target each time instead of a
        // remembered default.
        CabinUi.action(root, "Поделиться результатом", () -> startActivity(
            Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text), "Отправить результат")));
    }

    private String report() {
        StringBuilder report = new StringBuilder()
            .append("Возможности ГУ\n")
            .append("Android ")
            .append(Build.VERSION.RELEASE)
            .append(" · ")
            .append(Build.MODEL);

        try {
            // Passing false only checks that this app's class loader can find the class, without
            // running its static initializers. LinkageError is caught too, because a class can be
            // found and still fail to link.
            Class.forName("com.ecarx.xui.adaptapi.car.Car", false, getClassLoader());
            report.append("\nБиблиотека климата ECARX видна");
        } catch (ClassNotFoundException | LinkageError err) {
            report.append("\nБиблиотека климата ECARX недоступна");
        }

        // checkSelfPermission reports GRANTED only when this app itself holds the permission.
        boolean hvac = checkSelfPermission("ecarx.car.permission.CAR_HVAC")
            == PackageManager.PERMISSION_GRANTED;
        report.append("\nРазрешение CAR_HVAC: ")
            .append(hvac ? "выдано" : "не выдано");

        // resolveActivity returns null when no activity handles the intent, so this line only says
        // whether a settings screen exists.
        boolean systemUser = new Intent(Settings.ACTION_USER_SETTINGS)
            .resolveActivity(getPackageManager()) != null;
        report.append("\nВыбор пользователя Android: ")
            .append(systemUser ? "есть системный экран" : "экран недоступен");

        // Counts every installed service that declares the recognition interface; zero means none
        // is installed.
        int recognizers = getPackageManager().queryIntentServices(
            new Intent(RecognitionService.SERVICE_INTERFACE), 0).size();
        report.append("\nСлужбы распознавания речи: ").append(recognizers);

        // A failed camera query or a runtime error, such as a missing service giving a null
        // manager, changes only this line of the report.
        try {
            CameraManager manager =
                (CameraManager) getSystemService(CAMERA_SERVICE);
            report.append("\nКамеры, видимые через Android Camera2: ")
                .append(manager.getCameraIdList().length);
        } catch (CameraAccessException | RuntimeException error) {
            report.append("\nСписок камер Android недоступен");
        }

        ComponentName car = CarPlay.find(this);
        report.append("\nШтатный CarPlay · ")
            .append(car == null ? "ярлык не найден" : "найден");

        ComponentName voice = new Intent(
            RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .resolveActivity(getPackageManager());
        report.append("\nОкно голосового ввода · ")
            .append(voice == null ? "недоступно" : "доступно");

        // isNotificationListenerAccessGranted exists only from API 27, so on older releases this
        // line is left out entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            NotificationManager notifications =
                getSystemService(NotificationManager.class);
            // Access is checked for this app's NaviHints listener component, not for the app as a
            // whole.
            ComponentName navi = new ComponentName(this, NaviHints.class);
            report.append("\nДоступ к уведомлениям · ")
                .append(notifications.isNotificationListenerAccessGranted(navi)
                    ? "есть" : "нет");
        }

        DisplayManager displays = getSystemService(DisplayManager.class);
        // Only displays the system marks as suitable for presentations are counted.
        Display[] presentations = displays.getDisplays(
            DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        report.append("\nВнешние экраны для приложений: ")
            .append(presentations.length);

        return report.append("\n\nШтатные камеры 360° и HUD могут использовать ")
            .append("отдельные интерфейсы Geely.")
            .toString();
    }
}
