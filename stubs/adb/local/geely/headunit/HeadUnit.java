/* Stand-in for the head unit behind its ADB shell, which is a device and can't be had here: a model
 * of its properties, Android user, installed packages with their APK files, launcher activities
 * and content, answering the shell commands that the phone installer sends. Package facts are read
 * from the APKs by Debian's `aapt dump badging`. On 003_phone's test class path and its start only,
 * never in an APK. */
package local.geely.headunit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HeadUnit {
    /** Properties that getprop reads. */
    public final Map<String, String> properties = new LinkedHashMap<>();
    /** Answers CNXN at once, without asking for the phone's key (a G636 ecarx unit with direct access). */
    public volatile boolean direct;
    public volatile String user = "0";
    /** Activities that `am start` opened, as package/class. */
    public final List<String> started = new CopyOnWriteArrayList<>();
    /** Text that `content read` gives for a URI (the head-unit app's report). */
    public final Map<String, String> content = new LinkedHashMap<>();
    private final Map<String, App> apps = new TreeMap<>();
    private final Map<String, List<File>> sessions = new LinkedHashMap<>();
    private final File storage;
    private int serial;

    private static final class App {
        String name, launcher;
        long version;
        boolean system;
        final List<File> files = new ArrayList<>();
        final List<String> paths = new ArrayList<>();
    }

    /** An Atlas G636 on Android 11 that keeps its APK files under storage. */
    public HeadUnit(File storage) {
        this.storage = storage;
        storage.mkdirs();
        properties.put("ro.product.name", "G636");
        properties.put("ro.product.model", "G636");
        properties.put("ro.product.device", "ecarx");
        properties.put("ro.build.version.sdk", "30");
        properties.put("ro.build.display.id", "G636_ecarx_11.0");
    }

    String banner() {
        return "device::ro.product.name=" + properties.get("ro.product.name") + ";ro.product.model="
                + properties.get("ro.product.model") + ";ro.product.device=" + properties.get("ro.product.device")
                + ";features=shell_v2,cmd";
    }

    /** Installs an APK as the unit's package manager would, as a system app or not. */
    public synchronized String install(File apk, boolean system) throws IOException {
        return add(List.of(Files.readAllBytes(apk.toPath())), system);
    }

    public synchronized Long version(String packageName) {
        App app = apps.get(packageName);
        return app == null ? null : app.version;
    }

    /** The installed APK bytes of a package's base file, or null. */
    public synchronized byte[] apk(String packageName) throws IOException {
        App app = apps.get(packageName);
        return app == null ? null : Files.readAllBytes(app.files.get(0).toPath());
    }

    /** Install sessions created and neither committed nor abandoned. */
    public synchronized int openSessions() {
        return sessions.size();
    }

    /** How many bytes of input a command takes after it is opened. */
    static long takes(String command) {
        Matcher size = Pattern.compile("cmd package install(?:-write)? .*-S ([0-9]+)( .*)?").matcher(command);
        return size.matches() ? Long.parseLong(size.group(1)) : 0;
    }

    /** Runs one shell command; data is what the phone streamed to it. */
    synchronized String shell(String command, byte[] data) throws IOException {
        List<String> words = words(command);
        String line = String.join(" ", words);
        Matcher match;
        if ((match = Pattern.compile("getprop (\\S+)").matcher(line)).matches())
            return properties.getOrDefault(match.group(1), "") + "\n";
        if (line.equals("am get-current-user")) return user + "\n";
        if ((match = Pattern.compile("pm path --user (\\d+) (\\S+)").matcher(line)).matches()) {
            App app = userApp(match.group(1), match.group(2));
            if (app == null) return "";
            StringBuilder out = new StringBuilder();
            for (String path : app.paths) out.append("package:").append(path).append('\n');
            return out.toString();
        }
        if ((match = Pattern.compile("toybox sha256sum (\\S+)").matcher(line)).matches()) {
            File file = file(match.group(1));
            return file == null ? "sha256sum: " + match.group(1) + ": No such file or directory\n"
                    : sha256(file) + "  " + match.group(1) + "\n";
        }
        if (line.startsWith("toybox stat -c %s ")) {
            StringBuilder out = new StringBuilder();
            for (String path : words.subList(4, words.size())) {
                File file = file(path);
                out.append(file == null ? "stat: '" + path + "': No such file or directory" : String.valueOf(file.length())).append('\n');
            }
            return out.toString();
        }
        if ((match = Pattern.compile("cmd package install -r --user (\\d+) -S (\\d+)").matcher(line)).matches())
            return result(() -> add(List.of(data), false));
        if ((match = Pattern.compile("cmd package install-create -r --user (\\d+) -S (\\d+)").matcher(line)).matches()) {
            // Session ids here count up from 1001 on the counter that installs also advance,
            // whereas Android's package installer hands out random session ids.
            String id = String.valueOf(1000 + ++serial);
            sessions.put(id, new ArrayList<>());
            return "Success: created install session [" + id + "]\n";
        }
        if ((match = Pattern.compile("cmd package install-write -S (\\d+) (\\d+) (\\S+) -").matcher(line)).matches()) {
            List<File> parts = sessions.get(match.group(2));
            if (parts == null) return "Failure [INSTALL_FAILED_INVALID_SESSION]\n";
            File part = new File(storage, "session-" + match.group(2) + "-" + match.group(3));
            Files.write(part.toPath(), data);
            parts.add(part);
            return "Success: streamed " + data.length + " bytes\n";
        }
        if ((match = Pattern.compile("cmd package install-commit (\\d+)").matcher(line)).matches()) {
            List<File> parts = sessions.remove(match.group(1));
            if (parts == null || parts.isEmpty()) return "Failure [INSTALL_FAILED_INVALID_SESSION]\n";
            List<byte[]> bytes = new ArrayList<>();
            for (File part : parts) bytes.add(Files.readAllBytes(part.toPath()));
            return result(() -> add(bytes, false));
        }
        if ((match = Pattern.compile("cmd package install-abandon (\\d+)").matcher(line)).matches())
            return sessions.remove(match.group(1)) == null ? "Failure [INSTALL_FAILED_INVALID_SESSION]\n" : "Success\n";
        if ((match = Pattern.compile("cmd package uninstall --user (\\d+) --versionCode (\\d+) (\\S+)").matcher(line)).matches()) {
            App app = userApp(match.group(1), match.group(3));
            if (app == null || app.system || app.version != Long.parseLong(match.group(2)))
                return "Failure [DELETE_FAILED_INTERNAL_ERROR]\n";
            apps.remove(app.name);
            return "Success\n";
        }
        if ((match = Pattern.compile("pm list packages -3 --show-versioncode --user (\\d+)").matcher(line)).matches()) {
            StringBuilder out = new StringBuilder();
            if (user.equals(match.group(1)))
                for (App app : apps.values())
                    if (!app.system) out.append("package:").append(app.name).append(" versionCode:").append(app.version).append('\n');
            return out.toString();
        }
        if ((match = Pattern.compile("pm list packages -s --user (\\d+) (\\S+)").matcher(line)).matches()) {
            StringBuilder out = new StringBuilder();
            // The user number is matched but not compared with user, so system packages are listed
            // for any user asked; Android's pm answers only for the user given.
            for (App app : apps.values())
                if (app.system && app.name.contains(match.group(2))) out.append("package:").append(app.name).append('\n');
            return out.toString();
        }
        if ((match = Pattern.compile("pm query-activities --components --user (\\d+) -a android.intent.action.MAIN "
                + "-c android.intent.category.LAUNCHER -p (\\S+)").matcher(line)).matches()) {
            App app = userApp(match.group(1), match.group(2));
            return app == null || app.launcher == null ? "No activities found\n" : app.name + "/" + app.launcher + "\n";
        }
        if ((match = Pattern.compile("am start -W --user (\\d+) .*-n (\\S+)").matcher(line)).matches()) {
            String[] component = match.group(2).split("/", 2);
            String activity = component.length < 2 ? "" : component[1].startsWith(".") ? component[0] + component[1] : component[1];
            App app = userApp(match.group(1), component[0]);
            if (app == null || !activity.equals(app.launcher))
                return "Starting: Intent { cmp=" + match.group(2) + " }\nError: Activity class {" + match.group(2)
                        + "} does not exist.\n";
            started.add(app.name + "/" + activity);
            // Launch state and times are fixed here (COLD, 412 and 420), whereas Android's am
            // start -W reports what each start measured.
            return "Starting: Intent { cmp=" + match.group(2) + " }\nStatus: ok\nLaunchState: COLD\nActivity: "
                    + app.name + "/" + activity + "\nTotalTime: 412\nWaitTime: 420\nComplete\n";
        }
        if ((match = Pattern.compile("content read --user (\\d+) --uri (\\S+)").matcher(line)).matches()) {
            String text = user.equals(match.group(1)) ? content.get(match.group(2)) : null;
            return text == null ? "Error while accessing provider:" + match.group(2) + "\n" : text;
        }
        return "/system/bin/sh: " + words.get(0) + ": inaccessible or not found\n";
    }

    private interface Step { String run() throws IOException; }

    private static String result(Step step) {
        try {
            return step.run();
        } catch (IOException refused) {
            return refused.getMessage() + "\n";
        }
    }

    private App userApp(String asked, String name) {
        return user.equals(asked) ? apps.get(name) : null;
    }

    private File file(String path) {
        for (App app : apps.values()) {
            int index = app.paths.indexOf(path);
            if (index >= 0) return app.files.get(index);
        }
        return null;
    }

    /** Installs base plus splits; the package, version and launcher come from the base APK. */
    private String add(List<byte[]> parts, boolean system) throws IOException {
        File base = new File(storage, "incoming-" + ++serial + ".apk");
        Files.write(base.toPath(), parts.get(0));
        String badging = badging(base);
        Matcher name = Pattern.compile("package: name='([^']+)' versionCode='([0-9]+)'").matcher(badging);
        if (!name.find()) {
            base.delete();
            throw new IOException("Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse " + base.getName() + "]");
        }
        App old = apps.get(name.group(1));
        if (old != null && old.version > Long.parseLong(name.group(2)))
            throw new IOException("Failure [INSTALL_FAILED_VERSION_DOWNGRADE]");
        App app = new App();
        app.name = name.group(1);
        app.version = Long.parseLong(name.group(2));
        app.system = system || old != null && old.system;
        Matcher launcher = Pattern.compile("launchable-activity: name='([^']+)'").matcher(badging);
        if (launcher.find()) app.launcher = launcher.group(1);
        // The install folder comes from the counter, e.g. serial 3 gives 31*3+7 = 100, so ~~64==;
        // Android 11 names this folder from random bytes.
        String folder = "/data/app/~~" + Integer.toHexString(31 * serial + 7) + "==/" + app.name + "-" + serial + "==";
        for (int index = 0; index < parts.size(); index++) {
            File file = index == 0 ? base : new File(storage, "incoming-" + serial + "-split" + index + ".apk");
            if (index > 0) Files.write(file.toPath(), parts.get(index));
            app.files.add(file);
            app.paths.add(folder + "/" + (index == 0 ? "base.apk" : "split_part" + index + ".apk"));
        }
        apps.put(app.name, app);
        return "Success\n";
    }

    private static String badging(File apk) throws IOException {
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream text = aapt.getInputStream()) {
            text.transferTo(out);
        }
        try {
            aapt.waitFor();
        } catch (InterruptedException stop) {
            Thread.currentThread().interrupt();
            throw new IOException(stop);
        }
        return out.toString("UTF-8");
    }

    private static String sha256(File file) throws IOException {
        try {
            StringBuilder out = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())))
                out.append(String.format("%02x", value));
            return out.toString();
        } catch (java.security.NoSuchAlgorithmException missing) {
            throw new IOException(missing);
        }
    }

    /** Shell words: spaces split, single quotes keep what they enclose. */
    private static List<String> words(String command) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false, any = false;
        for (char c : command.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
                any = true;
            } else if (c == ' ' && !quoted) {
                if (any) words.add(word.toString());
                word.setLength(0);
                any = false;
            } else {
                word.append(c);
                any = true;
            }
        }
        if (any) words.add(word.toString());
        return words;
    }
}
