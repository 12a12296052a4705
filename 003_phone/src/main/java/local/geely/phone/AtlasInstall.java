/*
 * Drives an ADB session over an AtlasLink to a head unit. It performs the CNXN/AUTH handshake,
 * then runs shell services to identify the unit, hash and install the bundled atlas.apk, launch
 * it, read its report, and list, size, open, remove or install third-party packages. Every remote
 * command goes through exchange, which opens one stream, optionally pushes data in writes of up to
 * 4096 bytes, and collects the reply until the unit closes the stream. The calls must run in
 * order: authorize, then identify (sets identity and user), then checkInstalled (sets
 * expectedDigest and apkSize) before install. Many operations re-read the current Android user and
 * fail if it differs from the one identify recorded.
 */
package local.geely.phone;

import android.content.res.AssetManager;
import android.util.Base64;

import com.tananaev.adblib.AdbCrypto;
import com.tananaev.adblib.AdbProtocol;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance holds the state of a single connection: the stream counter, the direct flag, the
 * identified user and the bundled APK's digest and size.
 */
final class AtlasInstall {
    interface Status { void show(String text); }
    /**
     * CURRENT means the installed base.apk hashes to the bundled asset's digest. PREVIOUS means it
     * matches one of the listed digests. UNKNOWN covers everything else, including a missing
     * package or an unexpected path.
     */
    enum Installed { CURRENT, PREVIOUS, UNKNOWN }
    /**
     * SHA-256 digests of builds that installedVersion reports as PREVIOUS rather than UNKNOWN.
     */
    private static final String ATLAS_12_DIGEST = "1e06263b4e9aa966a8d62e60118a3962df9086a7759b279b1d6ae6e6263988a2";
    private static final String ATLAS_11_DIGEST = "1b288e3b85955376dee9cd4e9b320c3b3c9a994930d4c2c9ca154b58aed483f2";
    private static final String ATLAS_10_DIGEST = "2bee924bb40eccf640f5aba049ff3196320bd2d4abc10bdf4763a666a3fb88af";
    private static final String ATLAS_09_DIGEST = "9827722e72fd98996b5aa0ac8fe10b9f64017c3cdeb32a90ea3e67b6846d5a60";
    private static final String ATLAS_08_DIGEST = "454e3235875a87a7b65142d5e7e6fa5479d13a2f2ca67267bba1bb4231e4c7cd";
    private static final String ATLAS_07_DIGEST = "f0ef13e72e269ad6f8a42274f92f4cc05df97c0188933f8c66b468bcb2a5013c";
    private static final String PREVIOUS_DIGEST = "8b20a5ab7610e77c3bb7510b3064429016f801ff0eca298fd87d06a9ece88165";
    private static final String PREVIEW_4_DIGEST = "1ee12ae7f94be5cab05be163a10416af9688a5de7795aad8b2fee74f3e6a62e7";
    private static final String PREVIEW_5_DIGEST = "96231da4bfca9b782fd2016e306700aab27009372e7aa4fd900824ec4dfc01ca";
    private static final String PKG = "local.geely.atlasheat";
    /**
     * Matches a code only when it is bounded by string ends or non-alphanumerics, ignoring case:
     * "G636 ecarx" matches, "xG636" does not.
     */
    private static final Pattern ATLAS = Pattern.compile("(?i)(?:^|[^a-z0-9])(?:G636|DHU617G|FX11)(?:$|[^a-z0-9])");
    /**
     * Serves three purposes: the largest frame body receive accepts, the chunk size for outgoing
     * writes, and the minimum max-payload the unit must advertise in CNXN arg1.
     */
    private static final int LIMIT = 4096;
    // ADB command words (little-endian ASCII) and argument values
    private static final int CMD_AUTH = 0x48545541;
    private static final int CMD_CNXN = 0x4e584e43;
    private static final int CMD_OKAY = 0x59414b4f;
    private static final int CMD_WRTE = 0x45545257;
    private static final int CMD_CLSE = 0x45534c43;
    private static final int AUTH_TYPE_TOKEN = 1;
    private static final int AUTH_TYPE_SIGNATURE = 2;
    private static final int AUTH_TYPE_RSA_PUBLIC = 3;
    /**
     * In direct mode only these two CNXN version values are accepted.
     */
    private static final int CONNECT_VERSION = 0x01000000;
    private static final int CONNECT_VERSION_SKIP_CHECKSUM = 0x01000001;
    private final AtlasLink link;
    /**
     * Pre-incremented for every opened stream, so local ids start at 1 and are never 0.
     */
    private int streamId;
    private String identity;
    private String user;
    private String expectedDigest;
    private long apkSize;
    /**
     * Set only by acceptDirect, when the unit answered CNXN without asking for a key; identify
     * then applies stricter checks.
     */
    private boolean direct;
    AtlasInstall(AtlasLink link) { this.link = link; }
    /**
     * Reads a 24-byte header of six little-endian ints: command, arg0, arg1, body length, checksum
     * and a magic value that must equal ~command. The length must be 0..4096. The checksum is the
     * sum of the body bytes taken as unsigned, so the body {0x01, 0xFF} must carry 256.
     */
    private Frame receive() throws IOException {
        byte[] header = new byte[24];
        link.readBlock(header);
        ByteBuffer bb = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        Frame f = new Frame();
        f.command = bb.getInt();
        f.arg0 = bb.getInt();
        f.arg1 = bb.getInt();
        int length = bb.getInt();
        int checksum = bb.getInt();
        if (bb.getInt() != ~f.command) throw new IOException("Некорректный заголовок ADB");
        if (length < 0 || length > LIMIT) throw new IOException("Недопустимая длина ответа " + commandName(f.command));
        f.body = new byte[length];
        link.readBlock(f.body);
        int sum = 0;
        // The & 0xff makes bytes above 127 count as positive values rather than negative ones.
        for (byte b : f.body) sum += b & 0xff;
        if (sum != checksum) throw new IOException("Ошибка контрольной суммы ответа " + commandName(f.command));
        return f;
    }
    private void send(byte[] packet) throws IOException {
        link.send(packet);
    }
    /**
     * AUTH replies add their type and body length so error messages show which AUTH variant
     * arrived.
     */
    private static String replyName(Frame f) {
        return f.command == CMD_AUTH
                ? "AUTH (тип " + f.arg0 + ", длина " + f.body.length + " байт)" : commandName(f.command);
    }
    /**
     * Reads the command's four bytes lowest first as letters, so 0x4e584e43 becomes "CNXN". If any
     * byte falls outside A–Z, the result is the hex form instead, for example 0x00000001.
     */
    private static String commandName(int command) {
        StringBuilder sb = new StringBuilder(4);
        for (int i = 0; i < 4; i++) {
            int b = (command >>> (i * 8)) & 0xff;
            if (b < 'A' || b > 'Z') return String.format(Locale.ROOT, "0x%08X", command);
            sb.append((char) b);
        }
        return sb.toString();
    }
    /**
     * Prefixes a send failure with the handshake step it belongs to and keeps the cause.
     */
    private void sendHandshake(String action, byte[] packet) throws IOException {
        try {
            send(packet);
        } catch (IOException e) {
            throw new IOException(action + " — не удалось отправить сообщение ГУ.", e);
        }
    }
    /**
     * The timeout and EOF catches must come before the general IOException catch because they are
     * its subclasses. Each case yields its own message, prefixed with the step name.
     */
    private Frame handshakeReply(String action) throws IOException {
        try {
            return receive();
        } catch (SocketTimeoutException e) {
            throw new IOException(action + " — время ожидания ответа истекло.", e);
        } catch (EOFException e) {
            throw new IOException(action + " — соединение закрылось до получения полного ответа.", e);
        } catch (IOException e) {
            throw new IOException(action + " — " + e.getMessage(), e);
        }
    }

    /**
     * Returns the value of a "name=" field only if exactly one such field exists and its trimmed
     * value starts with a letter or digit and is at most 64 characters from the allowed set. A
     * duplicate field or a malformed value gives null, as does an absent field.
     */
    private static String bannerValue(String[] fields, String name) {
        String prefix = name + "=";
        String result = null;
        for (String field : fields) {
            if (!field.startsWith(prefix)) continue;
            String value = field.substring(prefix.length()).trim();
            if (result != null || !value.matches("[\\p{L}\\p{N}][\\p{L}\\p{N} ._()/-]{0,63}"))
                return null;
            result = value;
        }
        return result;
    }

    /**
     * The banner is the body up to its first NUL, split at ':' into at most three parts.
     * Properties are taken from the third part only when the first is "device". For example,
     * "device::ro.product.model=G636;ro.product.device=ecarx;" yields model G636 and codename
     * ecarx. Any failed condition throws, with detail based on whatever model and codename could
     * be read.
     */
    private void acceptDirect(Frame r, boolean allowDirect) throws IOException {
        int end = 0;
        while (end < r.body.length && r.body[end] != 0) end++;
        String banner = new String(r.body, 0, end, StandardCharsets.UTF_8);
        String[] parts = banner.split(":", 3);
        String[] properties = parts.length == 3 && parts[0].equals("device")
                ? parts[2].split(";") : new String[0];
        String model = bannerValue(properties, "ro.product.model");
        String codename = bannerValue(properties, "ro.product.device");
        boolean ecarx = "G636".equals(model) && "ecarx".equals(codename);
        boolean pinned = r.arg0 == CONNECT_VERSION
                || r.arg0 == CONNECT_VERSION_SKIP_CHECKSUM;
        if (allowDirect && ecarx && pinned && r.arg1 >= LIMIT
                && (end == r.body.length || end == r.body.length - 1)) {
            direct = true;
            // Direct mode skips authorize's key steps, so it restores the same 12 s working
            // timeout here.
            link.timeout(12_000);
            return;
        }
        String detail = model == null ? "Модель определить не удалось."
                : "Модель по данным ГУ — " + model + ".";
        if (codename != null) detail += "\nКод устройства — " + codename + ".";
        String hint = allowDirect
                ? "ГУ не запросило ключ телефона. Для прямой установки нужен G636 (ecarx)."
                : "Для прямого подключения используйте адрес шлюза Wi-Fi автомобиля.";
        throw new IOException("Ответ CNXN. " + detail + "\n" + hint);
    }

    /**
     * A valid token request is AUTH of type 1 with exactly a 20-byte body. Anything else stops the
     * handshake.
     */
    private static void requireToken(Frame r, String action) throws IOException {
        if (r.command != CMD_AUTH || r.arg0 != AUTH_TYPE_TOKEN || r.body.length != 20)
            throw new IOException(action + " — ответ " + replyName(r) + ". Ожидался запрос RSA. Установка остановлена.");
    }

    boolean isDirect() { return direct; }

    /**
     * If the first reply is CNXN, control goes to acceptDirect. Otherwise the token is signed with
     * a key pair made on this call. If the unit accepts the signature, it answers CNXN. If it
     * sends another token, the public key is sent and the user must approve it on the unit. Either
     * path must end in CNXN advertising at least 4096 bytes.
     */
    void authorize(Status status, boolean allowDirect) throws Exception {
        status.show("Ожидание первого ответа ГУ");
        sendHandshake("Отправка запроса подключения (CNXN)", AdbProtocol.generateConnect());
        Frame response = handshakeReply("Первый ответ ГУ");
        if (response.command == CMD_CNXN) {
            acceptDirect(response, allowDirect);
            return;
        }
        requireToken(response, "Первый ответ ГУ");

        // The key pair is generated on each call and is not stored by this class.
        AdbCrypto crypto = AdbCrypto.generateAdbKeyPair(key -> Base64.encodeToString(key, Base64.NO_WRAP));
        status.show("Проверка подписи запроса RSA");
        sendHandshake("Отправка подписи RSA (AUTH)",
                AdbProtocol.generateAuth(AUTH_TYPE_SIGNATURE,
                        crypto.signAdbTokenPayload(response.body)));
        // Records which step the final reply came from, so the CNXN checks below name the right
        // stage.
        String stage = "После подписи запроса RSA";
        response = handshakeReply("После подписи запроса RSA");
        if (response.command == CMD_AUTH) {
            requireToken(response, "После подписи запроса RSA");
            byte[] publicKey = crypto.getAdbPublicKeyPayload();
            // The key payload is "base64 comment". The first token is decoded to raw key bytes,
            // hashed with MD5, and shown as uppercase colon-separated pairs: hex "ab12cd" becomes
            // "AB:12:CD", because the regex adds a colon after every pair except the last.
            String base64 = new String(publicKey, StandardCharsets.US_ASCII).split(" ")[0];
            byte[] key = Base64.decode(base64, Base64.DEFAULT);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            String fingerprint = hex(md5.digest(key)).replaceAll("..(?!$)", "$0:")
                    .toUpperCase(Locale.ROOT);
            status.show("На ГУ разрешите подключение один раз. Отпечаток ключа телефона\n" + fingerprint);
            sendHandshake("Отправка открытого ключа (AUTH)",
                    AdbProtocol.generateAuth(AUTH_TYPE_RSA_PUBLIC,
                            (base64 + " GeelyCustom@phone\0").getBytes(StandardCharsets.US_ASCII)));
            // Allows up to 75 s for a person to confirm the key on the unit before the reply times
            // out.
            link.timeout(75_000);
            stage = "После отправки открытого ключа";
            response = handshakeReply("После отправки открытого ключа");
        }
        if (response.command != CMD_CNXN)
            throw new IOException(stage + " — ответ " + replyName(response)
                    + ". ГУ не подтвердило подключение.");
        if (response.arg1 < LIMIT)
            throw new IOException(stage + " — ответ CNXN. Размер пакета " + response.arg1
                    + " меньше поддерживаемого.");
        // Returns to the 12 s timeout used for normal commands after the long approval wait.
        link.timeout(12_000);
    }

    /**
     * Reads the model and device code. In direct mode they must be G636/ecarx with SDK "30", and a
     * fixed build label replaces getprop. The joined "model codename build" string must then match
     * ATLAS. Only on success are user and identity set, which checkUser later requires.
     */
    String identify() throws Exception {
        String model = read("getprop ro.product.model");
        String codename = read("getprop ro.product.device");
        if (direct && (!"G636".equals(model) || !"ecarx".equals(codename)
                || !"30".equals(read("getprop ro.build.version.sdk"))))
            throw new IOException("Проверка ГУ не пройдена. Нужен G636 (ecarx) с Android 11.");
        String build = direct ? "ecarx · Android 11" : read("getprop ro.build.display.id");
        if (!ATLAS.matcher(model + " " + codename + " " + build).find())
            throw new IOException("Устройство не распознано как Atlas G636: " + model);
        user = currentUser();
        return identity = model + " · " + build;
    }

    /**
     * The user id must be 1 to 5 digits; any other text, including an empty reply, fails.
     */
    private String currentUser() throws IOException {
        String value = read("am get-current-user");
        if (!value.matches("[0-9]{1,5}"))
            throw new IOException("ГУ не сообщило пользователя Android");
        return value;
    }

    /**
     * Runs a shell command with no input and returns its trimmed output.
     */
    private String read(String command) throws IOException {
        return exchange("exec:" + command, null, 0).trim();
    }

    /**
     * Produces two lowercase hex digits per byte, the same form sha256sum prints, so digests
     * compare as strings.
     */
    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value));
        return builder.toString();
    }

    /**
     * Streams the bundled asset through SHA-256 in 4096-byte reads, stores the hex digest and byte
     * count for install, then classifies what is on the unit.
     */
    Installed checkInstalled(AssetManager assets) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[4096];
        long total = 0;
        try (InputStream input = assets.open("atlas.apk")) {
            int count;
            while ((count = input.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
                total += count;
            }
        }
        expectedDigest = hex(digest.digest());
        apkSize = total;
        return installedVersion();
    }

    private void checkUser() throws IOException {
        if (identity == null || !user.equals(currentUser()))
            throw new IOException("Пользователь ГУ изменился. Подключитесь заново.");
    }

    /**
     * A single-line path under /data/app ending in base.apk is required; multi-line output cannot
     * match the regex and gives UNKNOWN. sha256sum prints "hash  path", so checking the hash
     * followed by a space compares the full digest and not a prefix.
     */
    private Installed installedVersion() throws IOException {
        checkUser();
        String path = read("pm path --user " + user + " " + PKG);
        if (!path.matches("package:/data/app/[A-Za-z0-9_./=+~\\-]+/base\\.apk")) return Installed.UNKNOWN;
        // substring(8) drops "package:". The path regex admits no quote, so the single-quoted
        // argument stays one word.
        String hash = read("toybox sha256sum '" + path.substring(8) + "'");
        if (hash.startsWith(expectedDigest + " ")) return Installed.CURRENT;
        if (hash.startsWith(ATLAS_12_DIGEST + " ") || hash.startsWith(ATLAS_11_DIGEST + " ")
                || hash.startsWith(ATLAS_10_DIGEST + " ") || hash.startsWith(ATLAS_09_DIGEST + " ")
                || hash.startsWith(ATLAS_08_DIGEST + " ") || hash.startsWith(ATLAS_07_DIGEST + " ")
                || hash.startsWith(PREVIOUS_DIGEST + " ")
                || hash.startsWith(PREVIEW_4_DIGEST + " ")
                || hash.startsWith(PREVIEW_5_DIGEST + " "))
            return Installed.PREVIOUS;
        return Installed.UNKNOWN;
    }

    /**
     * Reads the report only when the installed APK is CURRENT, and re-checks the user after the
     * read. The reply must be at most 8192 chars, framed by "GC1\n" and "\nEND-GC1". For example,
     * "GC1\nGeely Custom · X\nEND-GC1" returns "Geely Custom · X", with the 4-char header and
     * 8-char trailer removed.
     */
    String report() throws IOException {
        if (installedVersion() != Installed.CURRENT) return null;
        String value = read("content read --user " + user
                + " --uri content://local.geely.atlasheat.report/current");
        checkUser();
        return value.length() <= 8192 && value.startsWith("GC1\nGeely Custom · ")
                && value.endsWith("\nEND-GC1") ? value.substring(4, value.length() - 8) : null;
    }

    /**
     * Requires checkInstalled first for the digest and size. The asset is reopened and streamed as
     * the installer's stdin. Success is reported only after the installed file re-hashes to the
     * same digest.
     */
    String install(AssetManager assets) throws Exception {
        checkUser();
        if (expectedDigest == null) throw new IOException("Сначала проверьте ГУ");
        try (InputStream apk = assets.open("atlas.apk")) {
            // -S tells the installer how many bytes to read from stdin. It must equal the count
            // checkInstalled measured, or the transfer and the install disagree.
            String command = "exec:cmd package install -r --user " + user + " -S " + apkSize;
            String result = exchange(command, apk, apkSize).trim();
            if (!result.equals("Success")) throw new IOException("Установщик Android: " + result);
        }
        if (installedVersion() != Installed.CURRENT)
            throw new IOException("Не удалось подтвердить содержимое установленного APK");
        return "Geely Custom установлен. APK на ГУ совпал с файлом телефона.";
    }

    /**
     * Accepts CURRENT or PREVIOUS. am start -W waits for the launch, and only an exact "Status:
     * ok" line counts as success.
     */
    void launch() throws IOException {
        if (installedVersion() == Installed.UNKNOWN)
            throw new IOException("Установленный APK изменился. Подключитесь заново.");
        String result = read("am start -W --user " + user + " -n " + PKG + "/.AtlasActivity");
        if (!Arrays.asList(result.split("\\r?\\n")).contains("Status: ok"))
            throw new IOException("Android не подтвердил запуск: " + result);
    }

    /**
     * Requires at least two dot-separated segments, each starting with a letter, at most 255
     * chars, and none of the three excluded names. "com.example" passes, "example" does not.
     */
    static boolean manageable(String pkg) {
        return pkg != null && pkg.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")
                && pkg.length() <= 255 && !PKG.equals(pkg) && !"local.geely.loader".equals(pkg)
                && !"local.geely.phone".equals(pkg);
    }

    /**
     * -3 restricts the list to third-party packages. Each line must be "package:NAME
     * versionCode:N", and one malformed line fails the whole list. Unmanageable names are skipped,
     * and TreeMap keeps the result sorted by name. Empty output gives an empty map.
     */
    Map<String, Long> listApps() throws IOException {
        checkUser();
        Map<String, Long> apps = new TreeMap<>();
        String output = read("pm list packages -3 --show-versioncode --user " + user);
        if (output.isEmpty()) return apps;
        for (String line : output.split("\\r?\\n")) {
            String[] parts = line.split(" versionCode:");
            if (parts.length != 2 || !parts[0].startsWith("package:") || !parts[1].matches("[0-9]{1,19}"))
                throw new IOException("ГУ вернуло неполный список приложений.");
            String pkg = parts[0].substring(8);
            if (manageable(pkg)) apps.put(pkg, Long.parseLong(parts[1]));
        }
        return apps;
    }

    /**
     * Fails unless the package is still listed with the exact version the caller saw. A package
     * missing from the list yields null and fails too.
     */
    private void requireApp(String pkg, long versionCode) throws IOException {
        if (!manageable(pkg) || !Long.valueOf(versionCode).equals(listApps().get(pkg)))
            throw new IOException("Состав приложений изменился. Обновите список.");
    }

    /**
     * Sums the sizes of every APK file pm path lists (base and splits) with "stat -c %s". Paths
     * are batched so each command stays near 3900 chars; three paths in one batch give three size
     * lines that are added. Any line that fails the path checks gives -1.
     */
    long appBytes(String pkg) throws IOException {
        if (!manageable(pkg)) throw new IOException("Некорректный пакет");
        String output = read("pm path --user " + user + " " + pkg);
        StringBuilder command = new StringBuilder("toybox stat -c %s");
        long total = 0;
        for (String line : output.split("\\r?\\n")) {
            if (line.length() > 3800 || !line.matches("package:/data/app/[A-Za-z0-9_./=+~\\-]+\\.apk") || line.contains(".."))
                return -1;
            String next = " '" + line.substring(8) + "'";
            if (command.length() + line.length() > 3900) {
                long size = batchSize(command);
                if (size < 0) return -1;
                total += size;
                // Truncates back to the bare stat prefix, so the next batch starts with no paths.
                command.setLength("toybox stat -c %s".length());
            }
            command.append(next);
        }
        long size = batchSize(command);
        return size < 0 ? -1 : total + size;
    }
    /**
     * Every output line must be 1–13 digits, otherwise the result is -1. Empty output splits into
     * one empty string and so also gives -1.
     */
    private long batchSize(StringBuilder command) throws IOException {
        long total = 0;
        String[] sizes = read(command.toString()).split("\\r?\\n");
        for (String size : sizes) {
            if (!size.matches("[0-9]{1,13}")) return -1;
            total += Long.parseLong(size);
        }
        return total;
    }

    /**
     * Takes the first launcher activity reported for the package. It must be "pkg/Name" with a
     * plain class name before it is single-quoted into am start. Only a "Status: ok" line confirms
     * the launch.
     */
    void openApp(String pkg, long versionCode) throws IOException {
        requireApp(pkg, versionCode);
        String probe = "pm query-activities --components --user " + user
                + " -a android.intent.action.MAIN -c android.intent.category.LAUNCHER -p " + pkg;
        String activity = read(probe).split("\\r?\\n")[0];
        if (!activity.startsWith(pkg + "/") || !activity.substring(pkg.length() + 1).matches("[A-Za-z0-9_.$]+"))
            throw new IOException("У приложения нет доступного ярлыка на ГУ.");
        String result = read("am start -W --user " + user
                + " -a android.intent.action.MAIN -c android.intent.category.LAUNCHER -f 0x10200000 -n '"
                + activity + "'");
        if (!Arrays.asList(result.split("\\r?\\n")).contains("Status: ok"))
            throw new IOException("Android не подтвердил запуск. Проверьте ярлык приложения на ГУ.");
    }

    /**
     * Passing --versionCode limits the uninstall to the version the caller saw. Success needs both
     * the "Success" reply and the package's absence from a fresh list.
     */
    void removeApp(String pkg, long versionCode) throws IOException {
        requireApp(pkg, versionCode);
        String command = "cmd package uninstall --user " + user + " --versionCode " + versionCode + " " + pkg;
        if (!"Success".equals(read(command)) || listApps().containsKey(pkg))
            throw new IOException("Удаление не подтверждено. Проверьте список на ГУ.");
    }

    /**
     * A null destinationVersion means the package must not be listed yet; Objects.equals treats
     * two nulls as equal. System packages are refused. The flow creates a session for the total
     * size, writes each file, then commits. Any failure before the commit succeeds abandons the
     * session.
     */
    void installApp(AppSource source, Long destinationVersion, Status status, BooleanSupplier cancelled)
            throws IOException {
        if (!manageable(source.id) || !Objects.equals(destinationVersion, listApps().get(source.id)))
            throw new IOException("Состав приложений изменился. Проверьте список на ГУ.");
        String system = read("pm list packages -s --user " + user + " " + source.id);
        if (Arrays.asList(system.split("\\r?\\n")).contains("package:" + source.id))
            throw new IOException("Обновление системных приложений недоступно.");
        link.timeout(90_000);
        String session = null;
        boolean complete = false;
        try {
            String create = read("cmd package install-create -r --user " + user + " -S " + source.size);
            Matcher matcher = Pattern.compile("Success: created install session \\[([0-9]+)\\]").matcher(create);
            if (!matcher.matches()) throw new IOException("Android отклонил установку. " + create);
            session = matcher.group(1);
            // Gives each file a distinct name in the session: part0.apk, part1.apk, and so on.
            int index = 0;
            long written = 0;
            for (File part : source.files) {
                if (cancelled.getAsBoolean()) throw new IOException("Установка отменена.");
                long size = part.length();
                String command = "exec:cmd package install-write -S " + size + " " + session
                        + " part" + index++ + ".apk -";
                try (InputStream input = new BufferedInputStream(new FileInputStream(part))) {
                    // Passing the running written offset and source.size makes the percentage
                    // cover all files, not just this one.
                    String result = exchange(command, input, size, status, written, source.size).trim();
                    if (!result.startsWith("Success")) throw new IOException("Ошибка передачи APK. " + result);
                }
                written += size;
            }
            checkUser();
            if (cancelled.getAsBoolean()) throw new IOException("Установка отменена.");
            status.show("Android устанавливает приложение…");
            String commit = read("cmd package install-commit " + session);
            if (!"Success".equals(commit)) throw new IOException("Android отклонил приложение. " + commit);
            // Marked complete before the final check, so a mismatch after a successful commit does
            // not try to abandon an already committed session.
            complete = true;
            requireApp(source.id, source.version);
        } finally {
            if (!complete && session != null) {
                // Errors while abandoning are swallowed so the exception that caused the abandon
                // propagates.
                try { read("cmd package install-abandon " + session); } catch (IOException ignored) {}
            }
            // Restores the normal timeout whether the install succeeded or failed.
            link.timeout(12_000);
        }
    }
    private String exchange(String destination, InputStream data, long dataLength) throws IOException {
        return exchange(destination, data, dataLength, null, 0, 0);
    }

    /**
     * Sends OPEN and expects OKAY addressed to localId with a nonzero remote id. Each chunk is
     * sent as a WRTE and must be answered by OKAY before the next goes out. Incoming WRTE bodies
     * are collected and acknowledged. On CLSE, a CLSE is sent back; this fails if input remains,
     * otherwise it returns the UTF-8 text.
     */
    private String exchange(String destination, InputStream data, long dataLength, Status status,
                            long dataOffset, long dataTotal) throws IOException {
        int localId = ++streamId;
        send(AdbProtocol.generateOpen(localId, destination));
        Frame opened = receive();
        if (opened.command != CMD_OKAY || opened.arg1 != localId || opened.arg0 == 0)
            throw new IOException("Система отклонила запрос");
        int remoteId = opened.arg0;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[LIMIT];
        boolean pending = false;
        int lastPercent = -1;
        while (true) {
            // Keeps at most one outgoing write unacknowledged at a time.
            if (dataLength > 0 && !pending) {
                // The min with the 4096-byte chunk keeps the int cast in range even when
                // dataLength is large.
                int read = data.read(chunk, 0, (int) Math.min(chunk.length, dataLength));
                if (read <= 0) throw new IOException("Не удалось прочитать APK");
                send(AdbProtocol.generateWrite(localId, remoteId, Arrays.copyOf(chunk, read)));
                dataLength -= read;
                dataOffset += read;
                if (status != null) {
                    // For example, 1,500,000 bytes of 3,000,000 gives 50. A status update is shown
                    // only when the value changes within this call.
                    long percent = dataOffset * 100 / dataTotal;
                    if (percent != lastPercent) {
                        status.show("Передано на ГУ " + (lastPercent = (int) percent) + " %");
                    }
                }
                pending = true;
            }
            Frame response = receive();
            if (response.arg1 != localId || response.arg0 != remoteId)
                throw new IOException("ГУ вернуло ответ на другой запрос");
            if (response.command == CMD_WRTE) {
                // Caps collected output at 64 × 4096 = 262,144 bytes.
                if (output.size() + response.body.length > 64 * LIMIT)
                    throw new IOException("Слишком длинный ответ ГУ");
                output.write(response.body);
                send(AdbProtocol.generateReady(localId, remoteId));
            } else if (response.command == CMD_OKAY && pending) {
                pending = false;
            } else if (response.command == CMD_CLSE) {
                send(AdbProtocol.generateClose(localId, remoteId));
                if (dataLength > 0) throw new IOException("ГУ прервало приём APK.");
                return output.toString("UTF-8");
            } else {
                throw new IOException("Неожиданный ответ ГУ");
            }
        }
    }
    /**
     * One decoded message. receive bounds its body length and verifies its checksum.
     */
    private static final class Frame {
        int command;
        int arg0;
        int arg1;
        byte[] body;
    }
}
