/*
 * Single-screen installer that connects the phone to a car head unit, either over the car's Wi-Fi
 * through a TCP socket bound to that network or over a USB cable, and then authorizes and
 * identifies the unit through AtlasInstall. Once connected, it installs, opens or manages apps on
 * the unit. Each blocking step runs on one background worker thread and reports back through post,
 * which drops any result whose captured generation no longer matches the current one. reset is the
 * teardown path: it bumps generation, cancels the expiry timer, closes the open connection and
 * returns the buttons to the disconnected layout. The expiry runnable, rescheduled at every phase,
 * ends a connection that stalls or stays idle too long.
 */
package local.geely.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Closeable;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SetupActivity extends Activity {
    /**
     * One thread runs every blocking network, USB and install task in submission order, so a close
     * queued here by reset runs only after the task already running has returned.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler used both to deliver worker results to the views and to schedule the
     * expiry timer.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Broadcast action made unique per activity instance by the random suffix, so the USB
     * permission reply built with it matches only this instance's receiver.
     */
    private final String usbReply =
            "local.geely.phone.USB." + UUID.randomUUID();
    /**
     * Acts only while a USB device is selected: removal of that device tears the session down, and
     * the permission reply either continues the USB connect or aborts it.
     */
    private final BroadcastReceiver usbEvents =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (selectedUsb == null) {
                        return;
                    }
                    if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(
                            intent.getAction())) {
                        UsbDevice detached = intent.getParcelableExtra(
                                UsbManager.EXTRA_DEVICE);
                        // Detach events for other USB devices are ignored; only removal of the
                        // selected one resets.
                        if (selectedUsb.equals(detached)) {
                            reset("Кабель ГУ отключён");
                        }
                        return;
                    }
                    // A reply that arrives when no request is pending, for example after reset
                    // cleared awaitingPermission, is ignored.
                    if (!usbReply.equals(intent.getAction()) ||
                            !awaitingPermission) {
                        return;
                    }
                    // The attempt extra holds the generation at request time, so a reply to an
                    // older request is dropped once generation has moved on; a reply without the
                    // extra reads -1 and never matches, since generation only grows from 0.
                    if (intent.getLongExtra("attempt", -1) !=
                            generation) {
                        return;
                    }
                    // Cleared before acting so a second reply for the same attempt falls through
                    // the check above.
                    awaitingPermission = false;
                    // The grant is checked with hasPermission rather than read from the reply,
                    // whose immutable PendingIntent carries only the attempt extra set by
                    // checkUsb.
                    if (usb.hasPermission(selectedUsb)) {
                        openUsb();
                    } else {
                        reset("Android не разрешил телефону использовать "
                                + "USB-устройство");
                    }
                }
            };

    /**
     * reset always calls manager.close, and the apps button opens manager.show.
     */
    private final AppManager manager = new AppManager(this);

    private ConnectivityManager networks;
    /**
     * Socket or USB link of the current attempt, stored before the connect starts so that reset
     * can close it mid-connect; null when disconnected.
     */
    private Closeable connection;
    /**
     * Authorized helper for the current connection, set on the worker thread once identification
     * and the install check succeed; install, launch and manager actions all run against it.
     */
    private AtlasInstall session;
    private UsbManager usb;
    /**
     * Device chosen by checkUsb; while non-null the broadcast receiver acts on events, and reset
     * clears it.
     */
    private UsbDevice selectedUsb;
    private TextView step;
    private TextView status;
    private TextView wifiStatus;

    /**
     * Lets other classes in the package write to the Wi-Fi status line shown among the alternative
     * options.
     */
    void showWifiStatus(String text) {
        wifiStatus.setText(text);
    }
    private LinearLayout networkFields;
    private LinearLayout alternatives;
    private EditText address;
    private EditText port;
    private Button connect;
    private Button usbButton;
    private Button download;
    private Button install;
    private Button open;
    private Button apps;
    private Button disconnect;
    private Button internet;
    /**
     * sending covers startInstall's transfer and transferringApp covers transferApp's; while
     * either is set, reset adds a note that the install outcome is unknown.
     */
    private boolean sending;
    private boolean awaitingPermission;
    /**
     * Kept so runManager can restore the install and open buttons to what begin or startInstall
     * last decided once a manager action finishes.
     */
    private boolean allowInstall;
    private boolean allowOpen;
    private boolean transferringApp;
    /**
     * Gateway last written into the address field; onResume refreshes the field only when it is
     * empty or still holds this value, so an address the user typed is kept.
     */
    private String lastGateway;
    /**
     * Label of the connect phase in progress, used to word the expiry message; null outside
     * connecting.
     */
    private String connectionStage;
    /**
     * Incremented by begin, checkUsb and reset. Background work captures it, and its UI effects
     * apply only while it is unchanged. It is volatile because transferApp's cancel check reads it
     * on the worker thread.
     */
    private volatile long generation;

    /**
     * Runs on the main thread when a scheduled deadline passes: 95 s for a connect or USB
     * permission, 90 s for startInstall, 30 min for a manager action (none during an app transfer)
     * and 10 min of idle time after each success.
     */
    private final Runnable expiry =
            () -> reset(connectionStage == null ?
                    "Время подключения истекло. Подключитесь снова." :
                    connectionStage + " — общее время подключения истекло.");

    /**
     * Request codes for startActivityForResult; onActivityResult sends PICK_APP results to the
     * manager and SAVE_APK results to SaveApkService.
     */
    static final int PICK_APP = 2;
    private static final int SAVE_APK = 1;
    private BrowserInstall browserInstall;
    private WifiUpdate wifiUpdate;

    /**
     * Builds the whole UI in code and registers the USB receiver, then shows the disconnected
     * layout and prefills the gateway address.
     */
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        networks = getSystemService(ConnectivityManager.class);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels with the display density, for example 32 px at density 2.0.
        int side = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(side, side, side, side);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        root.setBackgroundColor(0xfff2f6fb);
        scroll.setBackgroundColor(0xfff2f6fb);

        TextView title = text(root, "Geely Custom   ·   0.17", 17);
        title.setTextColor(0xff0059b8);
        step = text(root, "Подключение к Atlas", 26);
        status = text(root, "На стоянке подключите телефон к точке доступа " +
                "Atlas. Проверьте адрес и порт ГУ.", 17);
        // A polite live region lets accessibility services announce each status change without
        // interrupting.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        networkFields = new LinearLayout(this);
        networkFields.setOrientation(LinearLayout.VERTICAL);
        root.addView(networkFields);
        browserInstall = new BrowserInstall(this);
        usb = getSystemService(UsbManager.class);
        // One filter joins the private reply action with system detach events, so a single
        // receiver handles both.
        IntentFilter usbFilter = new IntentFilter(usbReply);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // On Android 13 and later the receiver is registered as not exported, which limits who may
        // send it broadcasts; earlier versions take no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbEvents, usbFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(usbEvents, usbFilter);
        }
        text(networkFields, "Адрес ГУ в сети Wi-Fi", 16);
        address = new EditText(this);
        address.setSingleLine();
        address.setHint("Адрес подставляется из Wi-Fi");
        address.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        networkFields.addView(address);
        text(networkFields, "Порт подключения", 16);
        port = new EditText(this);
        port.setSingleLine();
        port.setInputType(InputType.TYPE_CLASS_NUMBER);
        // 5555 is the usual port for Android debugging over TCP.
        port.setText("5555");
        networkFields.addView(port);
        connect = button(networkFields, "Проверить подключение",
                this::check);
        install = button(root, "Установить на это ГУ",
                this::startInstall);
        // The session buttons start disabled; begin enables them once the head unit is identified.
        install.setEnabled(false);
        open = button(root, "Открыть на экране Atlas",
                () -> launch(false));
        open.setEnabled(false);
        apps = button(root, "Приложения на автомобиле",
                manager::show);
        apps.setEnabled(false);
        disconnect = button(root, "Отсоединиться",
                () -> reset("Соединение закрыто"));
        disconnect.setEnabled(false);
        download = button(root, "Скачать RuStore заранее",
                this::fetchStore);
        internet = button(root,
                "Интернет с телефона",
                this::hotspot);

        alternatives = new LinearLayout(this);
        alternatives.setOrientation(LinearLayout.VERTICAL);
        alternatives.setVisibility(View.GONE);
        // Created with a no-op action and then given its own listener, because the toggle has to
        // change this button's text and the lambda cannot refer to the variable inside its own
        // initializer.
        Button secondary = button(root,
                "Другие способы подключения",
                () -> {});
        secondary.setOnClickListener(v -> {
            boolean show = alternatives.getVisibility() != View.VISIBLE;
            alternatives.setVisibility(show ? View.VISIBLE : View.GONE);
            secondary.setText(show ? "Скрыть другие способы" :
                    "Другие способы подключения");
        });
        root.addView(alternatives);

        button(alternatives, "Первая установка через браузер ГУ",
                browserInstall::open);
        // wifiUpdate is read at click time, so assigning it a few lines below is early enough.
        button(alternatives, "Первый запуск на ГУ по Wi-Fi",
                () -> wifiUpdate.invite(address.getText().toString()));
        button(alternatives, "Обновить и открыть по Wi-Fi",
                () -> wifiUpdate.show(address.getText().toString()));
        wifiStatus = text(alternatives,
                "Для загрузчика, установленного на ГУ. " +
                        "Подключитесь к Wi-Fi машины.", 17);
        wifiUpdate = WifiUpdate.attach(this);
        text(alternatives,
                "На стоянке подключите телефон кабелем к порту " +
                        "данных Atlas. Для прямого подключения телефоном " +
                        "должно управляться USB-соединение.", 18);
        usbButton = button(alternatives, "Подключить ГУ по USB", this::checkUsb);
        button(alternatives, "Копирование файла и запуск по PTP",
                () -> new AlertDialog.Builder(this)
                        .setTitle("Телефон и ГУ по USB")
                        .setMessage("Сохраните APK для ГУ в «Загрузки» телефона. " +
                                "Подключите телефон кабелем передачи данных, " +
                                "разблокируйте его и выберите «Передача файлов». " +
                                "Если ГУ показывает файлы телефона, скопируйте APK в " +
                                "«Загрузки» на ГУ, откройте его и подтвердите установку." +
                                "\n\n" +
                                "Для повторного запуска автомобильной версии " +
                                "0.4-dev или новее переподключите телефон. В " +
                                "USB-уведомлении телефона выберите " +
                                "«Передача фото (PTP)». Откройте на ГУ системное " +
                                "уведомление о USB, если выбор приложения не появился " +
                                "сразу. Выберите Geely Custom на один раз и нажмите " +
                                "«Открыть». Доступность системного выбора зависит " +
                                "от ГУ.")
                        .setPositiveButton("Закрыть", null)
                        .show());
        button(alternatives, "Сохранить APK для ГУ", this::saveApk);

        // Starts in the disconnected layout: the address fields are visible and the session
        // buttons are hidden.
        stage(false, false);
        fillGateway();
    }

    /**
     * Current generation, so callers outside this class can tag their work the same way post does.
     */
    long connectionId() {
        return generation;
    }

    void report(String text) {
        status.setText(text);
    }

    /**
     * If the apps button is disabled (no session, or another action running), the source is
     * discarded and nothing is sent. Otherwise disconnect and internet stay disabled for the whole
     * transfer, runManager skips its 30-minute expiry, progress lines are posted under the
     * captured generation, and the helper is told to stop once the generation changes. The source
     * is discarded whether the install succeeds or throws.
     */
    void transferApp(AppSource source, Long destinationVersion, Runnable done) {
        if (!apps.isEnabled()) {
            source.discard(this);
            return;
        }
        transferringApp = true;
        disconnect.setEnabled(false);
        internet.setEnabled(false);
        long id = generation;
        runManager("Передаю приложение…", helper -> {
            try {
                helper.installApp(source, destinationVersion,
                        line -> post(id, () -> report(line)),
                        () -> generation != id);
                // The method reference becomes the ManagerResult, so done runs on the main thread
                // only if the connection is still current.
                return done::run;
            } finally {
                source.discard(this);
            }
        });
    }

    /**
     * Refusing while the apps button is disabled keeps two actions from overlapping. Buttons stay
     * disabled and the screen stays on until the worker returns. Success restores the buttons from
     * allowInstall and allowOpen, moves the idle deadline to 10 minutes and runs the result, while
     * any exception resets the whole connection.
     */
    void runManager(String start, ManagerAction action) {
        if (!apps.isEnabled()) {
            return;
        }
        long id = generation;
        apps.setEnabled(false);
        install.setEnabled(false);
        open.setEnabled(false);
        report(start);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ui.removeCallbacks(expiry);
        // A transfer runs with no deadline, so a slow app install is not cut off by the expiry.
        if (!transferringApp) {
            ui.postDelayed(expiry, 30 * 60000L);
        }
        worker.execute(() -> {
            try {
                ManagerResult result = action.run(session);
                ui.post(() -> {
                    // The connection changed while the action ran, so its result is discarded
                    // rather than run.
                    if (generation != id) {
                        result.discard();
                        return;
                    }
                    getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    ui.removeCallbacks(expiry);
                    ui.postDelayed(expiry, 10 * 60000L);
                    transferringApp = false;
                    disconnect.setEnabled(true);
                    internet.setEnabled(true);
                    apps.setEnabled(true);
                    install.setEnabled(allowInstall);
                    open.setEnabled(allowOpen);
                    report("Подключено к Atlas");
                    result.run();
                });
            } catch (Exception error) {
                post(id, () -> reset(failure(error) +
                        "\nПроверьте подключение и список приложений на ГУ."));
            }
        });
    }

    /**
     * Downloads the store app on the phone ahead of connecting, with connect and USB disabled in
     * the meantime. Both success and failure end with reset, which re-enables them through
     * lock(false). The message is dropped if generation moved on, for example when the hotspot
     * dialog reset in between.
     */
    private void fetchStore() {
        download.setEnabled(false);
        connect.setEnabled(false);
        usbButton.setEnabled(false);
        report("Загружаю RuStore с сайта магазина…");
        long id = generation;
        worker.execute(() -> {
            String result;
            try {
                AppSource.store(this, true);
                result = "RuStore готов. Подключитесь к Atlas и выберите "
                        + "«Приложения на автомобиле» → «Установить RuStore».";
            } catch (Exception error) {
                result = "Загрузка RuStore прервана. "
                        + "Проверьте интернет телефона. " + failure(error);
            }
            final String message = result;
            post(id, () -> reset(message));
        });
    }

    /**
     * Explains phone tethering in a dialog and offers to open the phone's tethering settings.
     */
    private void hotspot() {
        new AlertDialog.Builder(this)
                .setTitle("Интернет с телефона")
                .setMessage(
                        "Сначала установите Geely Custom и нужные " +
                                "приложения через сеть машины. " +
                                "На ГУ откройте Geely Custom → " +
                                "Интернет с телефона. Включите " +
                                "точку доступа телефона, выберите её " +
                                "на ГУ и сохраните сеть. " +
                                "В дальнейшем оставляйте раздачу " +
                                "включённой. Для новой установки " +
                                "подключите телефон к сети Geely.")
                .setPositiveButton("Настройки раздачи", (dialog, item) -> {
                    // Resets first so no connection stays open while the user is away in the
                    // settings.
                    reset("Для работы установщика снова подключитесь к " +
                            "сети Geely.");
                    try {
                        // Tethering settings are opened by their action string; if no activity
                        // handles it, the wireless settings are tried, and failing both only an
                        // instruction is shown.
                        startActivity(new Intent("android.settings.TETHER_SETTINGS"));
                    } catch (RuntimeException tetherUnavailable) {
                        try {
                            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        } catch (RuntimeException networkUnavailable) {
                            report("Откройте точку доступа в настройках телефона.");
                        }
                    }
                })
                .setNegativeButton("Закрыть", null)
                .show();
    }

    /**
     * Asks the system file picker where to create the APK; onActivityResult hands the chosen
     * document to SaveApkService, which writes it.
     */
    private void saveApk() {
        Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/vnd.android.package-archive")
                .putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                .putExtra(Intent.EXTRA_TITLE, "Geely-Custom-Atlas.apk");
        try {
            startActivityForResult(request, SAVE_APK);
        } catch (ActivityNotFoundException unsupported) {
            Toast.makeText(this, "Android не предоставил выбор папки",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Results without a data URI are ignored for both request codes.
        if (request == PICK_APP && result == RESULT_OK && data != null &&
                data.getData() != null) {
            manager.picked(data.getData());
        }
        // Only content URIs are passed on, and the write grant flag lets the service write into
        // the chosen document.
        if (request == SAVE_APK && result == RESULT_OK && data != null &&
                data.getData() != null &&
                "content".equals(data.getData().getScheme())) {
            startService(new Intent(this, SaveApkService.class)
                    .setData(data.getData())
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refills the address after the user returns, for example from Wi-Fi settings, but only
        // when the field is editable (lock disables it during a connection) and is empty or still
        // holds the last auto-filled gateway.
        if (address.isEnabled() && (address.length() == 0 ||
                address.getText().toString().equals(lastGateway))) {
            fillGateway();
        }
    }

    /**
     * Adds a text line with 6 dp vertical padding; sizes of 20 sp or more are bold, which here
     * applies only to the 26 sp step title.
     */
    private TextView text(LinearLayout parent, String value, int size) {
        TextView view = new TextView(this);
        view.setTextColor(0xff152c47);
        int padding = Math.round(6 * getResources().getDisplayMetrics().density);
        view.setPadding(0, padding, 0, padding);
        if (size >= 20) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        view.setText(value);
        view.setTextSize(size);
        parent.addView(view);
        return view;
    }

    private Button button(LinearLayout parent, String value, Runnable run) {
        Button button = new Button(this);
        // 54 dp minimum height keeps every button a large touch target.
        button.setMinHeight(Math.round(54 * getResources().getDisplayMetrics().density));
        paint(button, false);
        button.setText(value);
        button.setAllCaps(false);
        button.setOnClickListener(ignored -> run.run());
        parent.addView(button);
        return button;
    }

    /**
     * Draws a 14 dp rounded background inside a ripple, blue when primary and white otherwise. The
     * text color list is matched in order: the first entry matches a disabled button and gives
     * grey, and the empty state set matches every other state.
     */
    private void paint(Button button, boolean primary) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(primary ? 0xff075bca : 0xffffffff);
        shape.setCornerRadius(14 * getResources().getDisplayMetrics().density);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x335090fd),
                shape, null));
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{0xff707985, primary ? 0xffffffff : 0xff16385f}));
        button.setElevation(0);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.topMargin = Math.round(7 * getResources().getDisplayMetrics().density);
        button.setLayoutParams(layout);
    }

    /**
     * connect is always primary; install is primary when connected but not installed, and open
     * when connected and installed. Disconnected, the four session buttons are hidden and the
     * address fields shown.
     */
    private void stage(boolean connected, boolean installed) {
        step.setText(connected
                ? (installed ? "Приложение на ГУ" : "Установка на ГУ")
                : "Подключение к Atlas");
        networkFields.setVisibility(connected ? View.GONE : View.VISIBLE);
        for (Button button : new Button[]{install, open, apps, disconnect}) {
            button.setVisibility(connected ? View.VISIBLE : View.GONE);
        }
        paint(connect, true);
        paint(install, connected && !installed);
        paint(open, connected && installed);
    }

    /**
     * Returns the only non-VPN Wi-Fi network, or throws with a message for the user when there is
     * none or more than one.
     */
    Network wifi() throws IOException {
        Network found = null;
        for (Network network : networks.getAllNetworks()) {
            NetworkCapabilities value = networks.getNetworkCapabilities(network);
            if (value == null ||
                    !value.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    !value.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                continue;
            }
            // A second match is an error rather than a choice, so the network used is never
            // ambiguous.
            if (found != null) {
                throw new IOException("Телефон подключён к нескольким сетям Wi-Fi. " +
                        "Оставьте сеть машины.");
            }
            found = network;
        }
        if (found == null) {
            throw new IOException("Подключите телефон к Wi-Fi машины и оставьте " +
                    "соединение без интернета");
        }
        return found;
    }

    /**
     * Writes the first IPv4 default-route gateway of the Wi-Fi network into the address field and
     * remembers it in lastGateway.
     */
    private void fillGateway() {
        try {
            Network network = wifi();
            LinkProperties properties = networks.getLinkProperties(network);
            if (properties == null) {
                return;
            }
            for (RouteInfo route : properties.getRoutes()) {
                if (route.isDefaultRoute() &&
                        route.getGateway() instanceof Inet4Address) {
                    lastGateway = route.getGateway().getHostAddress();
                    address.setText(lastGateway);
                    return;
                }
            }
        } catch (IOException ignored) {
        }
    }

    // Accepts only a private IPv4 address that is not the phone's own and
    // lies in a directly connected subnet of the given network.
    InetAddress localAddress(Network network, String text) throws IOException {
        // The -1 limit keeps trailing empty parts, so "10.0.0." yields four parts whose empty last
        // one then fails the digit check.
        String[] parts = text.split("\\.", -1);
        byte[] bytes = new byte[4];
        if (parts.length != 4) {
            throw new IOException("Введите IPv4-адрес ГУ");
        }
        for (int index = 0; index < 4; index++) {
            if (!parts[index].matches("[0-9]{1,3}") ||
                    Integer.parseInt(parts[index]) > 255) {
                throw new IOException("Введите IPv4-адрес ГУ");
            }
            // Values 128 to 255 become negative bytes, which getByAddress reads back as the same
            // unsigned octets.
            bytes[index] = (byte) Integer.parseInt(parts[index]);
        }
        InetAddress target = InetAddress.getByAddress(bytes);
        LinkProperties properties = networks.getLinkProperties(network);
        // For IPv4, isSiteLocalAddress accepts 10/8, 172.16/12 and 192.168/16.
        if (!target.isSiteLocalAddress() || properties == null) {
            throw new IOException("Нужен локальный адрес в Wi-Fi машины");
        }
        for (LinkAddress own : properties.getLinkAddresses()) {
            if (own.getAddress().equals(target)) {
                throw new IOException("Это адрес самого телефона");
            }
        }
        for (RouteInfo route : properties.getRoutes()) {
            if (!route.isDefaultRoute() &&
                    (route.getGateway() == null ||
                            route.getGateway().isAnyLocalAddress()) &&
                    route.getDestination().contains(target)) {
                return target;
            }
        }
        throw new IOException("Указанный адрес вне сети Wi-Fi телефона");
    }

    /**
     * Looks for exactly one attached device that exposes the debug interface, selects it under a
     * new generation, and then either opens it at once or asks the user for permission and leaves
     * the receiver to continue.
     */
    private void checkUsb() {
        if (usb == null ||
                !getPackageManager().hasSystemFeature(
                        android.content.pm.PackageManager.FEATURE_USB_HOST)) {
            reset("Телефон не сообщает о поддержке режима USB host");
            return;
        }
        Map<String, UsbDevice> devices;
        try {
            devices = usb.getDeviceList();
        } catch (RuntimeException error) {
            reset("Android не предоставил список USB-устройств");
            return;
        }
        if (devices.isEmpty()) {
            reset("Телефон не видит USB-устройство. Подключите кабель к " +
                    "порту данных. В USB-уведомлении телефона проверьте, " +
                    "можно ли выбрать «Управление USB → Это устройство».");
            return;
        }
        UsbDevice match = null;
        for (UsbDevice device : devices.values()) {
            if (UsbAtlasLink.debugInterface(device) != null) {
                if (match != null) {
                    reset("Подключите только одно ГУ");
                    return;
                }
                match = device;
            }
        }
        if (match == null) {
            reset("Телефон видит USB-устройство, но оно не предоставило " +
                    "интерфейс отладки Android");
            return;
        }
        // The generation is bumped before the request so the reply's attempt extra identifies this
        // attempt.
        generation++;
        selectedUsb = match;
        lock(true);
        if (usb.hasPermission(match)) {
            openUsb();
            return;
        }
        awaitingPermission = true;
        status.setText("Разрешите установщику использовать подключённое " +
                "USB-устройство на телефоне");
        // The permission dialog gets the same 95 s as a network connect.
        ui.postDelayed(expiry, 95000L);
        try {
            // The request code is the generation cut to int, giving each attempt its own
            // PendingIntent; FLAG_ONE_SHOT allows one send, and the explicit package keeps the
            // broadcast inside this app.
            PendingIntent reply = PendingIntent.getBroadcast(this,
                    (int) generation, new Intent(usbReply)
                            .setPackage(getPackageName())
                            .putExtra("attempt", generation), PendingIntent
                            .FLAG_ONE_SHOT | PendingIntent
                            .FLAG_IMMUTABLE);
            usb.requestPermission(match, reply);
        } catch (RuntimeException error) {
            reset("Не удалось запросить разрешение USB");
        }
    }

    /**
     * Opens the selected device and hands the already open link to begin; trustedGateway is false
     * because no Wi-Fi gateway is involved.
     */
    private void openUsb() {
        try {
            UsbAtlasLink link = UsbAtlasLink.open(usb, selectedUsb);
            connection = link;
            begin(() -> link, false);
        } catch (Exception error) {
            reset(failure(error));
        }
    }

    /**
     * Validates the Wi-Fi network, address and port on the main thread, showing any error in the
     * status line, then hands a connect step to begin.
     */
    private void check() {
        Network network;
        InetAddress target;
        int parsedPort;
        try {
            network = wifi();
            // An empty field is filled from the gateway first, so the default case needs no
            // typing.
            if (address.length() == 0) {
                fillGateway();
            }
            target = localAddress(network, address.getText().toString().trim());
            parsedPort = Integer.parseInt(port.getText().toString().trim());
            if (parsedPort < 1 || parsedPort > 65535) {
                // Out-of-range values reuse the parse-error branch so both give the same message.
                throw new NumberFormatException();
            }
        } catch (NumberFormatException error) {
            status.setText("Порт должен быть от 1 до 65535");
            return;
        } catch (IOException error) {
            status.setText(error.getMessage());
            return;
        }
        Socket socket;
        try {
            // A socket from the Wi-Fi network's factory is bound to that network, so it goes to
            // the car network even when another network is the default.
            socket = network.getSocketFactory().createSocket();
        } catch (IOException error) {
            status.setText("Wi-Fi недоступен");
            return;
        }
        LinkProperties properties = networks.getLinkProperties(network);
        // True only when the target is this Wi-Fi's IPv4 or IPv6 default gateway. It is passed on
        // to authorize.
        boolean trustedGateway = properties != null && properties.getRoutes().stream()
                .anyMatch(route -> route.isDefaultRoute() &&
                        target.equals(route.getGateway()));
        // Stored before connecting so reset, including the 95 s expiry, can close the socket while
        // the worker is blocked in connect.
        connection = socket;
        begin(() -> {
            // 5 s to establish TCP, then a 10 s limit on each blocking read, which surfaces as
            // SocketTimeoutException and is worded by failure.
            socket.connect(new InetSocketAddress(target, parsedPort), 5000);
            socket.setSoTimeout(10000);
            socket.setTcpNoDelay(true);
            return AtlasLink.network(socket);
        }, trustedGateway);
    }

    /**
     * Connects through the connector on the worker, authorizes, identifies the model and checks
     * the installed version. Each phase label is posted so the expiry message can name where it
     * stalled. On success it switches to the connected layout with a 10-minute idle deadline.
     */
    private void begin(Connector connector, boolean trustedGateway) {
        ui.removeCallbacks(expiry);
        // Pre-increment: this attempt's id is the new value, so posts from every earlier attempt
        // stop matching.
        long id = ++generation;
        connectionStage = "Соединение с ГУ";
        lock(true);
        status.setText("Подключаюсь к ГУ…");
        ui.postDelayed(expiry, 95000L);
        worker.execute(() -> {
            try {
                AtlasInstall helper = new AtlasInstall(connector.connect());
                helper.authorize(stage -> post(id, () -> {
                    connectionStage = stage;
                    status.setText(stage);
                }), trustedGateway);
                post(id, () -> {
                    connectionStage = "Проверка модели ГУ";
                    status.setText("Проверка модели ГУ");
                });
                String model = helper.identify();
                AtlasInstall.Installed installed = helper.checkInstalled(getAssets());
                // Assigned only after identification succeeded; later actions read it on this same
                // worker thread.
                session = helper;
                post(id, () -> {
                    connectionStage = null;
                    ui.removeCallbacks(expiry);
                    ui.postDelayed(expiry, 10 * 60000L);
                    boolean current =
                            installed == AtlasInstall.Installed.CURRENT;
                    boolean previous =
                            installed == AtlasInstall.Installed.PREVIOUS;
                    // For a direct session the install button also opens the app, since
                    // startInstall launches right after installing.
                    if (helper.isDirect()) {
                        this.install.setText("Установить и открыть");
                        status.setText("Подключено ГУ " + model + " · " +
                                address.getText() +
                                "\nГУ приняло соединение без запроса ключа. " +
                                "Продолжайте только в сети своего Atlas." +
                                (current ?
                                        "\nGeely Custom уже установлен." : ""));
                    } else {
                        status.setText("Подключено ГУ " + model + "\n" +
                                (current ?
                                        "Geely Custom уже установлен. " +
                                                "Можно открыть его на экране Atlas." :
                                        previous ?
                                                "Установлена предыдущая версия. " +
                                                        "Можно открыть её или обновить с телефона." :
                                                "Чтобы установить версию с телефона, нажмите " +
                                                        "«Установить на это ГУ»."));
                    }
                    stage(true, current);
                    // Install is offered unless the current version is present; open is offered
                    // for the current or the previous version.
                    allowInstall = !current;
                    allowOpen = current || previous;
                    install.setEnabled(allowInstall);
                    open.setEnabled(allowOpen);
                    apps.setEnabled(true);
                });
            } catch (Exception error) {
                post(id, () -> reset(failure(error)));
            }
        });
    }

    /**
     * Blocking step that yields a link on the worker thread, letting USB and Wi-Fi share begin.
     */
    private interface Connector {
        AtlasLink connect() throws Exception;
    }

    /**
     * Timeouts and refused or unroutable connects get fixed advice; any other error shows its own
     * message, or a generic one when that is null.
     */
    private String failure(Exception error) {
        if (error instanceof SocketTimeoutException) {
            return "ГУ не ответило вовремя. Проверьте Wi-Fi и наличие " +
                    "запроса на экране машины.";
        }
        if (error instanceof ConnectException ||
                error instanceof NoRouteToHostException) {
            return "На указанном адресе ГУ не приняло подключение. " +
                    "Проверьте сеть Geely_… и адрес. Android не подтвердил доступ.";
        }
        String message = error.getMessage();
        return message == null ? "Соединение прервано" : message;
    }

    /**
     * Installs the bundled app over the session with a 90 s deadline, keeping the buttons and
     * disconnect disabled meanwhile. A direct session then launches at once; otherwise the
     * installed layout is shown with open enabled.
     */
    private void startInstall() {
        apps.setEnabled(false);
        install.setEnabled(false);
        open.setEnabled(false);
        // While set, a reset during the transfer warns that the install result is unknown.
        sending = true;
        disconnect.setEnabled(false);
        status.setText("Передаю приложение на ГУ и сверяю установленный файл…");
        ui.removeCallbacks(expiry);
        ui.postDelayed(expiry, 90000L);
        long id = generation;
        worker.execute(() -> {
            try {
                String result = session.install(getAssets());
                boolean direct = session.isDirect();
                post(id, () -> {
                    sending = false;
                    ui.removeCallbacks(expiry);
                    ui.postDelayed(expiry, 10 * 60000L);
                    if (direct) {
                        status.setText(result + " Открываю приложение…");
                        launch(true);
                    } else {
                        status.setText(result);
                        stage(true, true);
                        allowInstall = false;
                        allowOpen = true;
                        apps.setEnabled(true);
                        open.setEnabled(true);
                        disconnect.setEnabled(true);
                    }
                });
            } catch (Exception error) {
                post(id, () -> reset(failure(error)));
            }
        });
    }

    /**
     * Both outcomes end the connection through reset; afterInstall only adds a prefix saying the
     * install itself was confirmed.
     */
    private void launch(boolean afterInstall) {
        apps.setEnabled(false);
        open.setEnabled(false);
        install.setEnabled(false);
        long id = generation;
        worker.execute(() -> {
            try {
                session.launch();
                post(id, () -> reset("Geely Custom установлен. " +
                        "Android подтвердил запуск на ГУ."));
            } catch (Exception error) {
                String prefix = afterInstall ? "Установка подтверждена. " : "";
                post(id, () -> reset(prefix +
                        "Не удалось открыть приложение. " + failure(error)));
            }
        });
    }

    /**
     * Runs action on the main thread only if generation still equals id, so work from a reset or
     * replaced attempt never touches the views.
     */
    private void post(long id, Runnable action) {
        ui.post(() -> {
            if (generation == id) {
                action.run();
            }
        });
    }

    /**
     * true disables the inputs and shows an enabled disconnect for the attempt in progress; false
     * re-enables the inputs and goes back to the disconnected layout. Both leave the apps, install
     * and open buttons disabled.
     */
    private void lock(boolean connecting) {
        apps.setEnabled(false);
        download.setEnabled(!connecting);
        usbButton.setEnabled(!connecting);
        connect.setEnabled(!connecting);
        address.setEnabled(!connecting);
        port.setEnabled(!connecting);
        if (!connecting) {
            stage(false, false);
        } else {
            disconnect.setVisibility(View.VISIBLE);
        }
        disconnect.setEnabled(connecting);
        install.setEnabled(false);
        open.setEnabled(false);
    }

    private void reset(String message) {
        manager.close();
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Invalidates every pending post and manager result of the old connection.
        ++generation;
        connectionStage = null;
        ui.removeCallbacks(expiry);
        awaitingPermission = false;
        selectedUsb = null;
        if (connection != null) {
            Closeable doomed = connection;
            Runnable close = () -> {
                try {
                    doomed.close();
                } catch (IOException ignored) {
                }
            };
            // During an app transfer the close is queued on the single worker, so it runs after
            // the transfer task returns and keeps blocking work off the main thread.
            if (transferringApp) {
                worker.execute(close);
            } else {
                close.run();
            }
        }
        connection = null;
        // The note is added before the flags are cleared below, while they still show a transfer
        // was running.
        status.setText(sending || transferringApp ?
                message +
                        "\nРезультат установки пока неизвестен. Проверьте " +
                        "список приложений ГУ." : message);
        install.setText("Установить на это ГУ");
        sending = false;
        transferringApp = false;
        internet.setEnabled(true);
        lock(false);
    }

    /**
     * Leaving is refused while an app transfer runs.
     */
    @Override
    public void onBackPressed() {
        if (transferringApp) {
            Toast.makeText(this, "Дождитесь завершения установки на ГУ",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        super.onBackPressed();
    }

    /**
     * The browser install is closed whenever the activity leaves the screen.
     */
    @Override
    protected void onStop() {
        browserInstall.close();
        super.onStop();
    }

    /**
     * reset runs before worker.shutdown, because during a transfer reset queues its close on the
     * worker and an executor that is shut down would reject the task.
     */
    @Override
    protected void onDestroy() {
        browserInstall.close();
        wifiUpdate.detach(this);
        unregisterReceiver(usbEvents);
        reset("Соединение закрыто");
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * Work run against the session on the worker thread; what it returns runs later on the main
     * thread.
     */
    interface ManagerAction {
        ManagerResult run(AtlasInstall helper) throws Exception;
    }

    /**
     * Runs on the main thread if the connection is still current; otherwise discard is called
     * instead, which by default does nothing.
     */
    interface ManagerResult extends Runnable {
        default void discard() {
        }
    }
}
