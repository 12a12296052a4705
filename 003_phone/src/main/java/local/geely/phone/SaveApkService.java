/*
 * Copies the bundled asset into the content URI carried by the intent. This runs on the
 * IntentService worker thread, and the result is reported as a toast posted to the main thread.
 */
package local.geely.phone;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the bundled head-unit APK to the document given as the intent's data URI.
 */
public final class SaveApkService extends IntentService {
    public SaveApkService() {
        super("SaveAtlasApk");
    }

    @Override protected void onHandleIntent(Intent intent) {
        // Without a target URI there is nothing to write, so the intent is ignored and no toast is
        // shown.
        if (intent == null || intent.getData() == null) return;
        try (InputStream apk = getAssets().open("atlas.apk");
             OutputStream destination = getContentResolver().openOutputStream(intent.getData(), "wt")) {
            if (destination == null) throw new IOException("Недоступен выбранный файл");
            byte[] chunk = new byte[8192];
            for (int read; (read = apk.read(chunk)) != -1; ) destination.write(chunk, 0, read);
        } catch (IOException | RuntimeException e) {
            show("Не удалось сохранить полный APK. Выберите папку «Загрузки» и повторите.");
            return;
        }
        show("Автомобильный APK сохранён");
    }

    private void show(String message) {
        // Posted to the main looper because onHandleIntent runs on a background worker thread.
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }
}
