/*
 * Guides the first launch of the bundled loader from a status line and one button: each pass
 * through proceed either opens the installed loader or takes the user one step nearer to
 * installing it. If the package is present and signed with this app's key, its LoaderActivity is
 * started, the "opened" flag is saved, InvitationService is stopped and its notifications are
 * cleared. If the package is absent, the user is sent either to the unknown-sources setting or to
 * the system installer, which reads the APK through LoaderAsset.URI. onActivityResult calls
 * proceed again after either screen succeeds.
 */
package local.geely.atlasheat.setup;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * @brief Проверяет/устанавливает вложенный загрузчик и открывает его.
 */
public final class FirstOpenActivity extends Activity {
    /**
     * The launched activity's class name is built by appending ".LoaderActivity" to this package
     * name.
     */
    private static final String LOADER = "local.geely.loader";

    /**
     * Request codes that tell onActivityResult which system screen returned.
     */
    private static final int SOURCE = 1;
    private static final int INSTALL = 2;

    private TextView status;
    private Button next;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp to pixels, so a density of 1.5 gives 36 px.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        status = new TextView(this);
        status.setTextSize(22);
        root.addView(status);

        next = new Button(this);
        next.setText("Продолжить");
        next.setOnClickListener(v -> proceed());
        root.addView(next);

        setContentView(root);
        status.setText("Первый запуск загрузчика Geely Custom");

        // Runs only on a fresh start, so recreating the activity does not reopen the installer or
        // the loader; after that the button drives proceed.
        if (state == null) {
            proceed();
        }
    }

    private void proceed() {
        // Re-enabled on each pass; only the install branch below disables it again while a system
        // screen is open.
        next.setEnabled(true);
        PackageManager packages = getPackageManager();

        try {
            // A NameNotFoundException here means the loader is absent and selects the install
            // branch.
            packages.getPackageInfo(LOADER, 0);

            // A package with the same name but another signing key is never launched.
            if (packages.checkSignatures(getPackageName(), LOADER)
                    != PackageManager.SIGNATURE_MATCH) {
                status.setText("Подпись установленного загрузчика не совпадает. "
                        + "Запуск остановлен.");
                return;
            }

            startActivity(new Intent(Intent.ACTION_MAIN)
                    .setClassName(LOADER, LOADER + ".LoaderActivity"));
            // UpdateInstalled reads this flag to decide whether to offer the invitation again
            // after an update.
            getSharedPreferences("loaderSetup", MODE_PRIVATE).edit()
                    .putBoolean("opened", true)
                    .apply();
            // Stopping the service closes its listener, and dismiss also clears SHORTCUT, which
            // the service no longer owns once it has timed out.
            stopService(new Intent(this, InvitationService.class));
            InvitationService.dismiss(this);
            finish();
        } catch (PackageManager.NameNotFoundException absent) {
            try {
                next.setEnabled(false);

                // Without the per-app install permission, the user is first sent to this app's
                // setting; the SOURCE result is checked again on return.
                if (!packages.canRequestPackageInstalls()) {
                    status.setText("Разрешите Geely Custom установить вложенный загрузчик и вернитесь.");
                    startActivityForResult(new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName())), SOURCE);
                } else {
                    status.setText("Подтвердите установку загрузчика в окне Android.");
                    // The read grant lets the installer open the provider URI, and
                    // EXTRA_RETURN_RESULT makes it report RESULT_OK when the install finishes.
                    startActivityForResult(new Intent(Intent.ACTION_INSTALL_PACKAGE, LoaderAsset.URI)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .putExtra(Intent.EXTRA_RETURN_RESULT, true), INSTALL);
                }
            } catch (RuntimeException systemFailure) {
                fail("ГУ не открыло системный установщик. Проверьте настройки установки приложений.");
            }
        } catch (RuntimeException failure) {
            fail("Android не разрешил открыть загрузчик.");
        }
    }

    private void fail(String message) {
        status.setText(message);
        next.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);

        // Because && binds tighter than ||, SOURCE retries whenever the permission is now granted,
        // whatever the result code, while INSTALL retries only on RESULT_OK.
        boolean retry = request == SOURCE && getPackageManager().canRequestPackageInstalls()
                || request == INSTALL && result == RESULT_OK;

        if (retry) {
            proceed();
        } else if (request == SOURCE || request == INSTALL) {
            fail("Для первого запуска нужно подтвердить установку загрузчика.");
        }
    }
}
