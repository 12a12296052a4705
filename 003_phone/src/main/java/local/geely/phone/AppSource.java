/*
 * Turns an installed phone package, a user-picked file or a downloaded store APK into a list of
 * APK files plus the package id, version code and total size, which the car-side transfer needs.
 * The private constructor applies every acceptance check. Picked and downloaded files are first
 * copied into the cache directory with a byte limit and parsed with getPackageArchiveInfo. The
 * store package must also match a fixed certificate digest. discard() removes only the temporary
 * copies that picked() made.
 */
package local.geely.phone;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class AppSource {
    static final String STORE = "ru.vk.store";
    /**
     * Lowercase hex SHA-256 of the store package's single signing certificate, checked by
     * verifyStore.
     */
    private static final String SIGNER =
            "661f20828ef780de0b79bc59f26a30864316355f30e4f91cfa14a20791839914";

    final String id;
    final long version;
    final long size;
    /**
     * The base APK is always first, followed by any splits. discard() relies on index 0.
     */
    final List<File> files = new ArrayList<>();

    private AppSource(PackageInfo package_, File base, String[] splits)
            throws IOException {
        id = package_.packageName;
        if (!AtlasInstall.manageable(id)) {
            throw new IOException("Для этого пакета используйте штатное " +
                    "обновление.");
        }
        // Packages whose minSdkVersion is above API 30 (Android 11) are refused.
        if (package_.applicationInfo.minSdkVersion > Build.VERSION_CODES.R) {
            throw new IOException("Приложению требуется Android новее 11.");
        }
        if (STORE.equals(id)) {
            verifyStore(package_);
        }
        // The long version code is used where the API has it. Older releases fall back to the int
        // versionCode.
        version = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? package_.getLongVersionCode()
                : package_.versionCode;
        files.add(base);
        if (splits != null) {
            for (String split : splits) {
                files.add(new File(split));
            }
        }
        long total = 0;
        for (File file : files) {
            // Every file must be a readable, non-empty regular file. For example, a 40 MB base
            // plus two 5 MB splits gives a size of 50 MB.
            if (!file.isFile() || !file.canRead() || file.length() == 0) {
                throw new IOException("Телефон не дал прочитать APK. " +
                        "Выберите файл вручную.");
            }
            total += file.length();
        }
        size = total;
    }

    private static void verifyStore(PackageInfo package_) throws IOException {
        try {
            // Exactly one signature is accepted. None or several fall through to the mismatch
            // error.
            if (package_.signatures != null &&
                    package_.signatures.length == 1) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                StringBuilder hash = new StringBuilder();
                for (byte value : digest.digest(
                        package_.signatures[0].toByteArray())) {
                    // Two lowercase hex digits per byte, so 32 digest bytes make the 64-character
                    // form of SIGNER.
                    hash.append(String.format(Locale.ROOT, "%02x", value));
                }
                if (SIGNER.equals(hash.toString())) {
                    return;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        throw new IOException("Подпись RuStore отличается от проверенной.");
    }

    static AppSource installed(Context context, String packageName)
            throws Exception {
        PackageInfo package_ = context.getPackageManager()
                .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        ApplicationInfo application = package_.applicationInfo;
        return new AppSource(package_, new File(application.sourceDir),
                application.splitSourceDirs);
    }

    private static AppSource archive(Context context, File apk)
            throws IOException {
        PackageInfo package_ = context.getPackageManager().getPackageArchiveInfo(
                apk.getPath(), PackageManager.GET_SIGNATURES);
        // A null result means the file could not be parsed as an APK. Missing signatures are
        // rejected as well.
        if (package_ == null || package_.applicationInfo == null ||
                package_.signatures == null) {
            throw new IOException("Выберите подписанный APK приложения для Android.");
        }
        return new AppSource(package_, apk, null);
    }

    static AppSource picked(Context context, Uri uri) throws IOException {
        File file = File.createTempFile("picked-", ".apk",
                context.getCacheDir());
        try {
            copy(context.getContentResolver().openInputStream(uri), file,
                    1536L * 1024 * 1024);
            return archive(context, file);
        } catch (Exception e) {
            file.delete();
            throw e;
        }
    }

    void discard(Context context) {
        File file = files.get(0);
        // Only temporary copies from picked() match. Installed packages' sourceDir files and
        // RuStore.apk are left in place.
        if (context.getCacheDir().equals(file.getParentFile()) &&
                file.getName().startsWith("picked-")) {
            file.delete();
        }
    }

    static File storeFile(Context context) {
        return new File(context.getCacheDir(), "RuStore.apk");
    }

    static AppSource store(Context context, boolean refresh) throws IOException {
        File cached = storeFile(context);
        if (refresh || !cached.isFile()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    "https://static.rustore.ru/release/RuStore.apk")
                    .openConnection();
            // Redirects are not followed, so a 3xx response counts as a failure like any other
            // non-200 status.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(30000);
            // The download goes to a temporary file, and the cached copy is replaced only after
            // its package id checks out.
            File next = File.createTempFile("store-", ".apk",
                    context.getCacheDir());
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("RuStore не ответил. Проверьте " +
                            "интернет телефона.");
                }
                copy(connection.getInputStream(), next, 256L * 1024 * 1024);
                if (!STORE.equals(archive(context, next).id) ||
                        !next.renameTo(cached)) {
                    throw new IOException("Не удалось сохранить RuStore.");
                }
            } finally {
                // After a successful rename this deletes nothing. After a failure it removes the
                // partial download.
                next.delete();
                connection.disconnect();
            }
        }
        // Parsing the cached file again yields the returned source and also checks a copy left
        // from an earlier run.
        AppSource source = archive(context, cached);
        if (!STORE.equals(source.id)) {
            throw new IOException("Загрузите RuStore заново.");
        }
        return source;
    }

    /**
     * The limit counts down per read. Exceeding it, or an interrupt of the current thread, aborts
     * the copy and leaves the partial file for the caller to delete.
     */
    private static void copy(InputStream input, File file, long limit)
            throws IOException {
        // openInputStream can return null, which is reported here instead of failing inside the
        // loop.
        if (input == null) {
            throw new IOException("Не удалось открыть файл.");
        }
        try (InputStream from = input;
             OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = from.read(buffer)) != -1) {
                limit -= read;
                if (limit < 0 || Thread.currentThread().isInterrupted()) {
                    throw new IOException("Передача прервана или превышен размер файла.");
                }
                output.write(buffer, 0, read);
            }
        }
    }
}
