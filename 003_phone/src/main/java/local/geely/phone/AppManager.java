/*
 * Runs the phone-side menus for managing apps on the car unit (ГУ): installing from phone
 * packages, a picked file or the store download, listing installed apps, reading the unit's log,
 * and opening, updating or removing an app. Each remote step goes through host.runManager, whose
 * lambda gets an install handle and returns an action that shows the outcome in a dialog. The
 * fields updateId and pickerSession carry state between menus: the first restricts an update to
 * one package, and the second ties a file-picker result to the connection that started it. At most
 * one dialog is tracked at a time, and menu() dismisses it before opening the next.
 */
package local.geely.phone;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.IntConsumer;

final class AppManager {
    /**
     * Defers loading an AppSource into the runManager lambda, so loading errors are reported the
     * same way as the checks that follow.
     */
    private interface Source {
        AppSource load() throws Exception;
    }

    private final SetupActivity host;
    /**
     * The dialog last opened here. close() dismisses it and menu() replaces it.
     */
    private AlertDialog dialog;
    /**
     * Non-null only in update mode. It limits installed() to that package and makes prepare()
     * reject any other package id.
     */
    private String updateId;
    /**
     * Connection id captured when the file picker opens, or -1 when no pick is pending.
     */
    private long pickerSession = -1;

    AppManager(SetupActivity host) {
        this.host = host;
    }

    void close() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
    }

    private void menu(String title, String[] items, IntConsumer action) {
        close();
        dialog = new AlertDialog.Builder(host)
                .setTitle(title)
                .setItems(items, (d, i) -> action.accept(i))
                .setNegativeButton("Закрыть", null)
                .show();
    }

    void show() {
        // Leaving update mode here lets the main menu's install paths accept any package.
        updateId = null;
        menu("Приложения на автомобиле", new String[] {
                "Установить с телефона",
                "Выбрать файл APK",
                "Установить RuStore",
                "Приложения на ГУ",
                "Получить журнал"
        }, item -> {
            switch (item) {
                case 0: installed(); break;
                case 1: pick(); break;
                case 2:
                    // Passing false reuses the cached store APK when one exists and downloads it
                    // only when it is missing.
                    prepare(() -> AppSource.store(host, false));
                    break;
                case 3: list(); break;
                case 4: receiveReport(); break;
            }
        });
    }

    private void receiveReport() {
        host.runManager("Получаю журнал…", install -> {
            String report = install.report();
            return () -> {
                // A null report means the unit sent none, so the user gets instructions instead of
                // an empty log dialog.
                if (report == null) {
                    host.report("Откройте «Диагностика» в актуальной версии Geely Custom на ГУ, разрешите передачу и оставьте экран открытым.");
                    return;
                }
                dialog = new AlertDialog.Builder(host)
                        .setTitle("Журнал с ГУ")
                        .setMessage(report)
                        .setPositiveButton("Скопировать", (d, i) -> {
                            host.getSystemService(ClipboardManager.class).setPrimaryClip(
                                    ClipData.newPlainText("Geely Custom", report));
                            host.report("Журнал скопирован");
                        })
                        .setNegativeButton("Закрыть", null)
                        .show();
            };
        });
    }

    private void pick() {
        // Records the connection so that a picker result arriving after a reconnect is ignored in
        // picked().
        pickerSession = host.connectionId();
        try {
            // Any MIME type is accepted. archive() later rejects files that are not signed APKs.
            host.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_LOCAL_ONLY, true), SetupActivity.PICK_APP);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(host, "Нет системного выбора файлов",
                    Toast.LENGTH_LONG).show();
        }
    }

    void picked(Uri uri) {
        // For example, if the picker opened under connection 5 and the link is now 6, the URI is
        // dropped. Only content URIs are loaded.
        if (pickerSession == host.connectionId() &&
                "content".equals(uri.getScheme())) {
            prepare(() -> AppSource.picked(host, uri));
        }
        // Cleared on every result, so a pick cannot be reused once it has been handled.
        pickerSession = -1;
    }

    private void installed() {
        PackageManager packages = host.getPackageManager();
        Map<String, String> applications = new TreeMap<>();
        Intent query = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo resolved : packages.queryIntentActivities(query, 0)) {
            ApplicationInfo info = resolved.activityInfo.applicationInfo;
            // Skips system apps and packages that AtlasInstall.manageable refuses. In update mode
            // it also skips every package except updateId.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0 &&
                    AtlasInstall.manageable(info.packageName) &&
                    (updateId == null || updateId.equals(info.packageName))) {
                applications.put(info.packageName,
                        info.loadLabel(packages).toString());
            }
        }
        // In update mode, an empty map means the package being updated is not installed on the
        // phone.
        if (applications.isEmpty()) {
            Toast.makeText(host,
                    "Приложение отсутствует на телефоне. Выберите APK.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The TreeMap orders ids by package name. This stable sort then orders them by label, so
        // equal labels keep package order. For example, b.pkg "Audio" and a.pkg "Maps" list as
        // Audio first.
        List<String> ids = new ArrayList<>(applications.keySet());
        ids.sort(Comparator.comparing(applications::get));
        String[] names = new String[ids.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = applications.get(ids.get(i)) + '\n' + ids.get(i);
        }
        menu("Выберите приложение телефона", names,
                index -> prepare(() -> AppSource.installed(host,
                        ids.get(index))));
    }

    private void prepare(Source source) {
        // updateId is copied now because show() or actions() may change it before the lambda runs.
        String target = updateId;
        host.runManager("Проверяю APK и версию на ГУ…", install -> {
            // If loading throws, no AppSource exists and there is nothing to discard.
            AppSource app = source.load();
            try {
                // For example, updating com.a with a picked APK of com.b fails here.
                if (target != null && !target.equals(app.id)) {
                    throw new IOException("Выбрано другое приложение.");
                }
                Long old = install.listApps().get(app.id);
                // A strictly higher version on the unit blocks installation. For example, unit 120
                // against APK 118 is rejected, while equal codes pass as a reinstall.
                if (old != null && old > app.version) {
                    throw new IOException(
                            "На ГУ установлена более новая версия.");
                }
                return new SetupActivity.ManagerResult() {
                    @Override
                    public void run() {
                        confirm(app, old);
                    }

                    @Override
                    public void discard() {
                        // Lets the result drop a picked temporary copy through AppSource.discard.
                        app.discard(host);
                    }
                };
            } catch (Exception e) {
                // A failed check deletes the picked temporary copy before the error propagates.
                app.discard(host);
                throw e;
            }
        });
    }

    private void confirm(AppSource app, Long old) {
        // The one-element array gives both dialog lambdas a mutable flag.
        boolean[] accepted = {false};
        String action = old == null ? "Установить" : "Обновить";
        dialog = new AlertDialog.Builder(host)
                .setTitle(action + " на ГУ?")
                .setMessage(app.id + "\nКод версии "
                        + (old == null ? "" : old + " → ") + app.version
                        + "\n" + android.text.format.Formatter
                        .formatFileSize(host, app.size) + " · файлов "
                        + app.files.size()
                        + "\nПередаются только файлы приложения. На ГУ может "
                        + "потребоваться вход в аккаунт.")
                .setNegativeButton("Отмена", null)
                .setPositiveButton(action, (d, i) -> {
                    accepted[0] = true;
                    // After the transfer finishes, the action menu opens for the newly installed
                    // package and version.
                    host.transferApp(app, old, () -> actions(app.id,
                            app.version, "Установлено на ГУ\n" + app.id));
                })
                .setOnDismissListener(d -> {
                    // The dismiss listener also fires after the positive button. The flag keeps
                    // the files being transferred from being deleted, so only Cancel or back
                    // discards them.
                    if (!accepted[0]) {
                        app.discard(host);
                    }
                })
                .show();
    }

    private void list() {
        host.runManager("Читаю список сторонних приложений…", install -> {
            Map<String, Long> apps = install.listApps();
            List<String> ids = new ArrayList<>(apps.keySet());
            String[] labels = new String[ids.size()];
            for (int i = 0; i < labels.length; i++) {
                String id = ids.get(i);
                // Queried once per app. A negative size is shown as unknown.
                long size = install.appBytes(id);
                String file = size < 0 ? "размер неизвестен"
                        : android.text.format.Formatter
                        .formatFileSize(host, size);
                labels[i] = id + "\nКод " + apps.get(id)
                        + " · APK " + file;
            }
            return () -> {
                // With no apps, an empty menu still opens, and its title says that none are
                // installed.
                menu(labels.length == 0
                        ? "Сторонних приложений пока нет"
                        : "Приложения на ГУ", labels, index -> actions(
                                ids.get(index), apps.get(ids.get(index)),
                                labels[index]));
            };
        });
    }

    private void actions(String packageName, long version, String label) {
        menu(label, new String[] {
                "Открыть на ГУ", "Обновить", "Удалить с ГУ"
        }, item -> {
            if (item == 0) {
                host.runManager("Запускаю " + packageName, install -> {
                    install.openApp(packageName, version);
                    return () -> host.report(
                            "Android подтвердил запуск " + packageName);
                });
            }
            if (item == 1) {
                // Enters update mode. Both source choices then flow into prepare(), which requires
                // the same package id.
                updateId = packageName;
                String[] sources = {"С телефона", "Из файла APK"};
                menu("Обновить " + packageName, sources, source -> {
                    if (source == 0) {
                        installed();
                    } else {
                        pick();
                    }
                });
            }
            if (item == 2) {
                dialog = new AlertDialog.Builder(host)
                        .setTitle("Удалить с ГУ?")
                        .setMessage(packageName
                                + "\nAndroid удалит приложение и его "
                                + "данные у текущего пользователя ГУ.")
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Удалить", (d, i) ->
                                host.runManager("Удаляю " + packageName,
                                        install -> {
                                            install.removeApp(packageName,
                                                    version);
                                            return () -> host.report(
                                                    "Удалено с ГУ · "
                                                    + packageName);
                                        }))
                        .show();
            }
        });
    }
}
