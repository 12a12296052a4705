/*
 * Builds the driver dashboard screen into a root layout supplied by the caller, then keeps it
 * current with two repeating loops on a main-thread handler. show() creates the views and starts
 * both loops. refreshCards runs every 1250 ms: it updates the navigation card from NaviHints, and
 * when the stored driver, the maintenance flag or the trip state no longer fits it calls
 * host.switchDriver and stops repeating. poll reads drive mode, outside temperature and heater
 * levels from AtlasCar on the worker executor and passes a Data snapshot to display. stop() sets
 * stopped, which every loop and posted result checks, and drops all pending handler work.
 */
package local.geely.atlasheat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * One instance per shown screen. id may be null, which limits the screen to the top bar, picture,
 * mode buttons and status line. show() must run before the loops touch the view fields it assigns.
 */
final class Dashboard {
    private final AtlasActivity host;
    private final String id;
    private final SharedPreferences prefs;
    private final ExecutorService worker;
    /**
     * Computed once in the constructor, so a trip that starts later does not add the navigation
     * and media cards. A trip that ends makes refreshCards switch driver.
     */
    private final boolean owner;
    private final AtlasCar car;
    /**
     * Theme and the four palette colours below are fixed for the life of the instance.
     */
    private final boolean day;
    private final int ink, muted, sheet, blue;
    /**
     * Screen size in dp, captured once; every layout breakpoint in show() and action() compares
     * against these.
     */
    private final int width, height;
    /**
     * Indexed by position in AtlasCar.MODES, not by on-screen order, so display() can match
     * buttons to mode values directly.
     */
    private final Button[] modes = new Button[6];
    /**
     * Index 0 is the seat zone and index 1 the wheel zone in this and the next two arrays,
     * matching Data.heat.
     */
    private final LinearLayout[] levels = new LinearLayout[2];
    private final TextView[] heatText = new TextView[2];
    private final ImageView[] heatIcons = new ImageView[2];
    /**
     * All view updates, timers and retries are posted here so they run on the UI thread; stop()
     * clears it wholesale.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * turn, street and routeInfo exist only when owner is true and id is set; refreshCards touches
     * them only under the same condition.
     */
    private TextView turn, street, routeInfo, temperature, status;
    private DashboardMusic music;
    /**
     * Generation counter for poll: each round takes a new value, and a fired timeout bumps it
     * again so that round's late result is recognised as stale.
     */
    private int revision;
    private boolean stopped;

    Dashboard(AtlasActivity host, String id, SharedPreferences prefs, ExecutorService worker) {
        this.host = host;
        this.id = id;
        this.prefs = prefs;
        this.worker = worker;
        // Trip ownership is decided here from the stored preferences and never re-read into this
        // field.
        owner = Trips.active(prefs, id);
        car = new AtlasCar(host.getApplicationContext());
        day = CabinUi.light(host);
        ink = day ? 0xFF121E33 : 0xFFF2F6FF;
        muted = day ? 0xFF506077 : 0xFFB8CBE1;
        sheet = day ? 0xFFFEFEFF : 0xFF1C2C40;
        blue = day ? 0xFF0056CC : 0xFF95CAFF;
        width = host.getResources().getConfiguration().screenWidthDp;
        height = host.getResources().getConfiguration().screenHeightDp;
    }

    /**
     * Maps a menu label to an icon by testing prefixes and substrings in a fixed order; the first
     * match wins. For example, "Навигатор + Кинопоиск" hits the Кинопоиск test before the exact
     * "Навигатор" test and gets "film". A label that matches nothing falls through to "sliders".
     */
    static int iconFor(Context context, String label, int iconResource) {
        String icon = label.startsWith("Подогрев") ? "seat" : label.equals("Климат") ? "climate" :
                label.contains("Кинопоиск") ? "film" : label.contains("Музыка") ? "music" :
                label.equals("Навигатор") ? "route" : label.contains("профил") ? "user" :
                label.equals("Все приложения") ? "apps" : label.startsWith("Водитель") ? "user" :
                label.startsWith("Сменить") ? "user" : label.equals("Режим движения") ? "drive" :
                label.equals("Видеорегистратор") ? "camera" : label.startsWith("Панель") ? "climate" :
                label.startsWith("Интернет") ? "wifi" : label.startsWith("Обновить") ? "update" :
                label.startsWith("Возможности") ? "info" : label.startsWith("Включить режим") ? "tools" :
                label.startsWith("Сценарий") || label.startsWith("Шторка") ? "list" : "sliders";
        // getIdentifier returns 0 when no drawable named "gc_" plus the key exists, so callers
        // receive 0 rather than an exception.
        return context.getResources().getIdentifier("gc_" + icon, "drawable", context.getPackageName());
    }

    int dp(int value) { return CabinUi.dp(host, value); }
    /**
     * A positive weight gives width 0 so the weight alone sizes the child along a horizontal
     * parent; otherwise the box spans the parent's width. The box is already attached when
     * returned.
     */
    private LinearLayout box(LinearLayout parent, boolean vertical, int weight) {
        LinearLayout out = new LinearLayout(host);
        out.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        out.setGravity(Gravity.CENTER_VERTICAL);
        parent.addView(out, new LinearLayout.LayoutParams(weight > 0 ? 0 : LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, weight));
        return out;
    }
    private GradientDrawable rect(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }
    /**
     * clipToOutline makes children such as the map background follow the card's rounded corners.
     */
    private void card(LinearLayout view) {
        GradientDrawable drawable = rect(sheet, 20);
        drawable.setStroke(dp(1), day ? 0xFFD8DFEA : 0xFF32445B);
        view.setBackground(drawable);
        view.setClipToOutline(true);
    }
    /**
     * Long values are capped at two lines and ellipsized at the end, so card and zone heights stay
     * bounded.
     */
    private TextView text(LinearLayout parent, String value, int sp, int color, boolean bold) {
        TextView view = new TextView(host);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        view.setMaxLines(2);
        view.setEllipsize(android.text.TextUtils.TruncateAt.END);
        parent.addView(view);
        return view;
    }
    private Drawable icon(String name, int dp, int color) {
        // mutate() gives this drawable its own state, so the tint set next does not recolour other
        // uses of the same resource.
        Drawable drawable = host.getDrawable(host.getResources().getIdentifier("gc_" + name, "drawable",
                host.getPackageName())).mutate();
        drawable.setTint(color);
        // Bounds must be set explicitly because symbol() uses setCompoundDrawables, which draws at
        // the given bounds rather than intrinsic size.
        drawable.setBounds(0, 0, dp(dp), dp(dp));
        return drawable;
    }
    private void symbol(TextView view, String name, int dp, int color) {
        view.setCompoundDrawables(icon(name, dp, color), null, null, null);
        view.setCompoundDrawablePadding(dp(8));
    }
    /**
     * Restyles the button from CabinUi.action as a flat, equal-weight cell of a horizontal row.
     * The ripple has no content and a white rounded mask, so nothing shows at rest and touch
     * feedback stays inside the rounded shape.
     */
    private Button action(LinearLayout parent, String label, String iconName, int color, Runnable command) {
        Button button = CabinUi.action(parent, label, command);
        button.setElevation(0f);
        button.setStateListAnimator(null);
        button.setTextColor(color);
        button.setTextSize(width < 620 ? 16f : 19f);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(5), dp(4), dp(5), dp(4));
        button.setMinHeight(dp(52));
        button.setMinWidth(0);
        button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x506A96CC), null,
                rect(Color.WHITE, 14)));
        if (iconName != null) symbol(button, iconName, 24, color);
        return button;
    }

    /**
     * Builds the top bar, picture, mode grid and status in every case. The navigation and media
     * cards are added only for a driver who owns the trip, and the seat heating card and dock only
     * when a driver is set. It then starts both update loops.
     */
    void show(LinearLayout root) {
        // Default bottom padding; it is replaced by 0 when the dock is added and by 12 when no
        // driver is set.
        root.setPadding(0, 0, 0, dp(10));
        root.setGravity(Gravity.TOP);
        root.setBackgroundColor(day ? 0xFFF5F7FA : 0xFF0E1826);
        LinearLayout top = box(root, false, 0);
        top.setBackgroundColor(0xFF10233E);
        top.setPadding(dp(16), 0, dp(12), 0);
        top.setMinimumHeight(dp(50));
        TextClock clock = new TextClock(host);
        // Both formats are set to HH:mm, so the clock shows 24-hour time whatever the system
        // setting.
        clock.setFormat12Hour("HH:mm");
        clock.setFormat24Hour("HH:mm");
        clock.setTextColor(Color.WHITE);
        clock.setTextSize(23);
        clock.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        top.addView(clock);
        temperature = text(top, "— °C", 19, Color.WHITE, false);
        temperature.setPadding(dp(20), 0, 0, 0);
        symbol(temperature, "temp", 22, Color.WHITE);
        // Weighted spacer that pushes the driver button to the right end of the bar.
        top.addView(new View(host), new LinearLayout.LayoutParams(0, 1, 1));
        // The layout params set in action() are replaced with wrap_content so this button does not
        // take a weighted share of the bar.
        if (id != null) action(top, "Водитель " + id, "user", Color.WHITE, host::switchDriver)
                .setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView hero = new ImageView(host);
        hero.setImageResource(host.getResources().getIdentifier("atlas_winter", "drawable", host.getPackageName()));
        hero.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // On tall, wide screens the picture is zoomed slightly; for example, 800×1280 dp qualifies
        // because 1280 > 960.
        if (width > 600 && height > width * 1.2f) {
            hero.setScaleX(1.085f);
            hero.setScaleY(1.085f);
        }
        if (!day) hero.setColorFilter(0x99081930);
        FrameLayout heroFrame = new FrameLayout(host);
        heroFrame.addView(hero, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Height is the smaller of half the width and 0.392 of the height, but at least 118 dp.
        // For 800×1280 that is min(400, 501) = 400 dp; for 360×640 it is 180 dp.
        root.addView(heroFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(Math.max(118,
                Math.min((int)(width * 0.50f), (int)(height * 0.392f))))));

        LinearLayout content = box(root, true, 0);
        content.setPadding(dp(10), dp(6), dp(10), 0);
        // Six buttons fit on one row from 665 dp; narrower screens get two rows of three. With
        // three columns, order puts indices 0,1,2 on the first row and 4,3,5 on the second.
        int modeColumns = width >= 665 ? 6 : 3;
        int[] order = {0, 1, 2, 4, 3, 5};
        LinearLayout modeRow = null;
        for (int i = 0; i < order.length; i++) {
            int index = order[i];
            int mode = AtlasCar.MODES[index];
            if (i % modeColumns == 0) modeRow = box(content, false, 0);
            // mode is captured per iteration. The click re-checks valid() because the stored
            // driver can change after the button was enabled.
            Button button = action(modeRow, AtlasCar.MODE_NAMES[index], null, ink, () -> {
                if (!valid()) return;
                host.startActivity(new Intent(host, DriveActivity.class).putExtra("driver", id)
                        .putExtra("requestedMode", mode));
            });
            // Starts disabled; only display() enables a button, once a read reports the mode as
            // available and the driver is valid.
            button.setEnabled(false);
            button.setTextSize(width < 410 ? 15f : width < 760 ? 18f : 21f);
            button.setPadding(0, 0, 0, 0);
            button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,
                    index == 5 ? 1.26f : 1));
            modes[index] = button;
        }
        status = text(content, "Читаю режимы автомобиля…", 15, muted, false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(2), 0, dp(4));
        // Everything from here to the dock needs a driver id; heat views left unbuilt are why
        // display() returns early when id is null.
        if (id != null) {
            if (owner) {
                // Registers this driver for navigation hints; stop() passes null to undo it.
                NaviHints.dashboard(id);
                // Cards stack vertically below 530 dp and sit side by side otherwise, which is why
                // their weights switch between 0 and 1.
                LinearLayout cards = box(content, width < 530, 0);
                cards.setPadding(0, dp(6), 0, dp(8));
                // Clamps 31% of the screen height into 224–360 dp. Height 1280 gives 397, so 360;
                // height 640 gives 198, so 224.
                int cardHeight = Math.max(224, Math.min(360, Math.round(height * 0.31f)));
                LinearLayout navi = box(cards, true, width < 530 ? 0 : 1);
                card(navi);
                // A square spacer, so it separates the cards whether they are stacked or side by
                // side.
                cards.addView(new View(host), new LinearLayout.LayoutParams(dp(9), dp(9)));
                LinearLayout media = box(cards, true, width < 530 ? 0 : 1);
                card(media);
                navi.setMinimumHeight(dp(cardHeight));
                media.setMinimumHeight(dp(cardHeight));
                navi.setGravity(Gravity.TOP);
                media.setGravity(Gravity.TOP);
                navi.setLayoutParams(new LinearLayout.LayoutParams(width < 530 ? LinearLayout.LayoutParams.MATCH_PARENT : 0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, width < 530 ? 0 : 1));
                LinearLayout map = box(navi, true, 0);
                map.setBackground(new RoadArt(day));
                map.setPadding(dp(14), dp(14), dp(14), dp(10));
                map.setMinimumHeight(dp(cardHeight - 55));
                map.setGravity(Gravity.TOP);
                // Goes through open(), which launches the navigator only while the trip is still
                // active.
                map.setOnClickListener(v -> open("ru.yandex.yandexnavi", "Навигатор"));
                LinearLayout maneuver = box(map, true, 0);
                maneuver.setBackground(rect(0xFF0656CC, 14));
                maneuver.setPadding(dp(13), dp(10), dp(12), dp(10));
                turn = text(maneuver, "Навигатор", width < 640 ? 21 : 25, Color.WHITE, true);
                symbol(turn, "route", 26, Color.WHITE);
                street = text(maneuver, "Открыть карту", 17, 0xFFF5F9FF, false);
                // Weighted spacer that pushes routeInfo to the bottom of the map's minimum height.
                map.addView(new View(host), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(6), 1));
                routeInfo = text(map, "Открыть карту", 16, ink, true);
                routeInfo.setBackground(rect(sheet, 12));
                routeInfo.setGravity(Gravity.CENTER);
                routeInfo.setPadding(dp(9), dp(6), dp(9), dp(6));
                routeInfo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                action(navi, "Навигатор + Кинопоиск", "film", blue, () -> Trips.cinema(host, prefs))
                        .setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // DashboardMusic fills the media card itself; refreshCards calls its refresh on
                // every tick.
                music = new DashboardMusic(host, media, id, prefs, cardHeight, ink, muted,
                        () -> open("ru.yandex.music", "Музыка"));
                action(media, "Навигатор + Музыка", "expand", blue, () -> Trips.openPair(host, prefs))
                        .setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            LinearLayout seats = box(content, false, 0);
            card(seats);
            content.setPadding(dp(10), dp(6), dp(10), dp(8));
            for (int i = 0; i < 2; i++) {
                LinearLayout zone = box(seats, false, 1);
                // Wide screens get larger side padding so the two zones do not spread to the card
                // edges.
                int pad = dp(width >= 700 ? 46 : 12);
                zone.setPadding(pad, dp(10), pad, dp(10));
                zone.setMinimumHeight(dp(86));
                zone.setOnClickListener(v -> {
                    if (valid()) host.startActivity(new Intent(host, HeatActivity.class)
                            .putExtra("profileLocked", true));
                });
                heatIcons[i] = new ImageView(host);
                // Initial icon only; display() replaces it with 56 dp versions, with a heat
                // overlay when the level is above zero.
                heatIcons[i].setImageDrawable(icon(i == 0 ? "seat" : "wheel", 44, ink));
                int iconSize = dp(width < 530 ? 33 : 60);
                zone.addView(heatIcons[i], iconSize, iconSize);
                LinearLayout labels = box(zone, true, 1);
                labels.setPadding(dp(10), 0, dp(6), 0);
                heatText[i] = text(labels, i == 0 ? "Кресло" : "Руль", width < 530 ? 16 : 20, ink, true);
                levels[i] = box(labels, false, 0);
                levels[i].setPadding(0, dp(9), width >= 700 ? dp(46) : 0, 0);
                // Three equal bar segments; display() colours the first level of them.
                for (int part = 0; part < 3; part++) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(9), 1);
                    params.setMarginEnd(dp(6));
                    levels[i].addView(new View(host), params);
                }
                // A single divider is added after the seat zone, so it sits between the two zones.
                if (i == 0) {
                    View separator = new View(host);
                    separator.setBackgroundColor(0x446683A0);
                    seats.addView(separator, dp(1), dp(52));
                }
            }
            LinearLayout dock = box(root, false, 0);
            dock.setBackgroundColor(0xFF10233E);
            dock.setMinimumHeight(dp(68));
            dock.setPadding(dp(12), 0, dp(12), 0);
            // The dock sits at the bottom edge, so the root's bottom padding is removed.
            root.setPadding(0, 0, 0, 0);
            // Below 470 dp the dock buttons drop their icons to leave room for text.
            boolean compact = width < 470;
            action(dock, "Климат", compact ? null : "climate", Color.WHITE, () -> host.startActivity(
                    new Intent(host, CabinSettingsActivity.class)));
            action(dock, "Приложения", compact ? null : "apps", Color.WHITE, () ->
                    host.startActivity(AppDrawer.intent(host)));
            action(dock, "Настройки", compact ? null : "sliders", Color.WHITE, host::menu);
        } else root.setPadding(0, 0, 0, dp(12));
        refreshCards();
        // poll is skipped if stop() already ran; refreshCards makes the same check itself.
        if (!stopped) poll();
    }

    /**
     * Silently does nothing when the trip is no longer active.
     */
    private void open(String pack, String label) {
        if (Trips.active(prefs, id)) host.openPackage(pack, label);
    }
    /**
     * Gates every action: a driver id is set, it equals the stored "driver", and maintenance is
     * off.
     */
    private boolean valid() {
        return id != null && id.equals(prefs.getString("driver", null)) &&
                !prefs.getBoolean("maintenance", false);
    }
    void stop() {
        // Set before clearing callbacks, so a worker result posted later is dropped by its own
        // stopped check. The worker task itself is not interrupted.
        stopped = true;
        ui.removeCallbacksAndMessages(null);
        NaviHints.dashboard(null);
        if (music != null) music.clear();
    }
    /**
     * Runs on the UI thread and reposts itself every 1250 ms. It ends the loop, without reposting,
     * whenever it hands over to switchDriver.
     */
    private void refreshCards() {
        if (stopped) return;
        // Another driver was stored or maintenance started, so this screen no longer applies.
        if (id != null && !valid()) {
            host.switchDriver();
            return;
        }
        if (owner && Trips.active(prefs, id)) {
            String hint = NaviHints.enabled(prefs) ? NaviHints.current() : null;
            // A hint is split at the first " · " only. "A · B · C" gives maneuver "A" and details
            // "B · C"; a hint without the separator leaves details empty.
            String[] lines = hint == null ? null : hint.split(" · ", 2);
            String maneuver = lines == null ? "Навигатор" : lines[0];
            // Text is set only when it differs, so repeated ticks do not cause needless relayouts.
            if (!maneuver.contentEquals(turn.getText())) turn.setText(maneuver);
            String details = lines != null && lines.length > 1 ? lines[1] : "";
            street.setVisibility(details.isEmpty() ? View.GONE : View.VISIBLE);
            // ETA is asked for only when a hint exists; a null or empty ETA falls back to the map
            // prompt.
            String rawEta = hint == null ? null : NaviHints.details();
            String eta = (rawEta == null || rawEta.isEmpty()) ? "Открыть карту" : rawEta;
            if (!eta.contentEquals(routeInfo.getText())) routeInfo.setText(eta);
            // "направо" is tested before "налево", so text containing both gets the right-turn
            // icon. The view tag caches the chosen icon so the drawable is rebuilt only on change.
            String direction = (maneuver + " " + details).toLowerCase(Locale.ROOT);
            String icon = direction.contains("направо") ? "right" :
                    direction.contains("налево") ? "left" : "route";
            if (!icon.equals(turn.getTag())) {
                symbol(turn, icon, 28, Color.WHITE);
                turn.setTag(icon);
            }
            if (!details.contentEquals(street.getText())) street.setText(details);
            music.refresh();
        } else if (owner) {
            host.switchDriver();
            return;
        }
        ui.postDelayed(this::refreshCards, 1250);
    }
    /**
     * One read round: a new sequence number, a 3200 ms deadline, and the actual car access on the
     * worker thread. The next round is scheduled only from the worker's completion post, never
     * from the timeout.
     */
    private void poll() {
        if (stopped) return;
        int sequence = ++revision;
        long started = SystemClock.elapsedRealtime();
        Runnable timeout = () -> {
            // The timeout acts only if no newer round has started. Bumping revision makes this
            // round's late result stale, and the empty Data blanks the screen instead of leaving
            // old values.
            if (stopped || revision != sequence) return;
            revision++;
            display(new Data());
        };
        /* Явный дедлайн: если обращение к машине зависло, интерфейс не
         * останется в состоянии «читаю». Поздний результат отбрасывается. */
        ui.postDelayed(timeout, 3200);
        worker.execute(() -> {
            Data data = new Data();
            try {
                // Catching LinkageError as well means platform car classes missing at runtime
                // count as failed reads rather than crashing the worker.
                car.connect();
                try {
                    data.mode = car.driveMode();
                    data.available = car.supportedModes();
                } catch (Exception | LinkageError innerFailure) {
                    // After a failed mode read the connection is reset, but mode and available
                    // keep their defaults, so display() reports the mode as unknown.
                    car.reconnect();
                    car.connect();
                }
                try {
                    data.outside = car.readSensor(AtlasCar.AMBIENT, false).floatValue();
                } catch (Exception | LinkageError sensorFailure) {
                    data.outside = Float.NaN;
                }
                for (AtlasCar.Heater heater : AtlasCar.Heater.values()) {
                    try {
                        // data.heat is indexed by heater ordinal; a failed read leaves -1, shown
                        // as "no data".
                        data.heat[heater.ordinal()] = car.read(heater).level;
                    } catch (Exception | LinkageError seatFailure) {
                        data.heat[heater.ordinal()] = -1;
                    }
                }
            } catch (Exception | LinkageError ignored) {
                // An early failure resets the connection; fields already read before it are still
                // displayed.
                car.reconnect();
            }
            ui.post(() -> {
                if (stopped) return;
                ui.removeCallbacks(timeout);
                // Stale or too slow: either the timeout fired, or the 3200 ms passed while this
                // post waited in the queue. Blanks are shown and a new round is tried after 250
                // ms; for example, a 4 s read blanks at 3.2 s and re-polls near 4.25 s.
                if (sequence != revision ||
                        SystemClock.elapsedRealtime() - started >= 3200) {
                    display(new Data());
                    ui.postDelayed(this::poll, 250);
                    return;
                }
                display(data);
                // A good read schedules the next round after the normal 1250 ms.
                ui.postDelayed(this::poll, 1250);
            });
        });
    }
    private void display(Data data) {
        // Only finite readings in -70…80 are shown, rounded; -3.6 becomes "-4 °C". NaN and
        // out-of-range values show the dash.
        String temp = Float.isFinite(data.outside) && data.outside >= -70 && data.outside <= 80 ?
                Math.round(data.outside) + " °C" : "— °C";
        if (!temp.contentEquals(temperature.getText())) temperature.setText(temp);
        // Modes count as known only if the mode value has a name and the supported list was read.
        boolean known = AtlasCar.modeName(data.mode) != null && data.available != null;
        int visibleModes = 0;
        for (int i = 0; i < modes.length; i++) {
            Button button = modes[i];
            boolean selected = known && data.mode == AtlasCar.MODES[i];
            boolean available = known;
            if (available) {
                available = false;
                for (int value : data.available) if (value == AtlasCar.MODES[i]) available = true;
            }
            if (available) visibleModes++;
            // Without a valid driver every mode button stays disabled, even when the car reports
            // the mode as available.
            boolean enabled = valid() && available;
            /* Внешний вид кнопки пересобираем только при смене видимого состояния. */
            if (button.getTag() != null && button.isSelected() == selected &&
                    button.isEnabled() == enabled) continue;
            button.setTag(Boolean.TRUE);
            button.setEnabled(enabled);
            button.setSelected(selected);
            button.setTextColor(selected ? Color.WHITE : !button.isEnabled() ? (day ? 0xFF64758B : 0xFF879DB6) : ink);
            // Unselected buttons get a transparent rounded layer; the selected one gets a solid
            // blue layer with white text.
            button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x336B9CFF),
                    rect(selected ? 0xFF075CE2 : 0, 22), null));
        }
        // Priority: missing mode data, then missing driver, then fewer than six supported modes.
        // An empty message hides the status line.
        String message = !known ? "Нет данных о режиме движения" :
                id == null ? "Для смены режима выберите водителя" :
                visibleModes < 6 ? "Приглушённые режимы недоступны на этом ГУ" : "";
        if (!message.contentEquals(status.getText())) status.setText(message);
        status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        if (id == null) return;
        for (int zone = 0; zone < 2; zone++) {
            int level = data.heat[zone];
            // The boxed level in the tag skips redrawing when it is unchanged; the initial null
            // tag forces the first draw.
            if (Integer.valueOf(level).equals(levels[zone].getTag())) continue;
            levels[zone].setTag(level);
            String baseIcon = zone == 0 ? "seat" : "wheel";
            // Any level above zero draws an orange heat overlay on top of the base icon in a
            // LayerDrawable.
            if (level > 0) {
                Drawable base = icon(baseIcon, 56, ink);
                Drawable heat = icon(zone == 0 ? "seat_heat" : "wheel_heat", 56, 0xFFFF8800);
                heatIcons[zone].setImageDrawable(new LayerDrawable(new Drawable[]{base, heat}));
            } else heatIcons[zone].setImageDrawable(icon(baseIcon, 56, ink));
            heatText[zone].setText((zone == 0 ? "Кресло" : "Руль") + (level < 0 ? " · нет данных" : ""));
            levels[zone].setContentDescription(level < 0 ? "Нет данных" : "Уровень " + level + " из 3");
            for (int i = 0; i < 3; i++) {
                // Segments below level are orange. Level 2 colours segments 0 and 1 and greys
                // segment 2; level 0 or -1 leaves all three grey.
                int color = i < level ? 0xFFFF8800 : day ? 0xFFD4DCE6 : 0xFF405774;
                levels[zone].getChildAt(i).setBackground(rect(color, 5));
            }
        }
    }

    /**
     * One reading snapshot. The defaults (mode 0, available null, outside NaN, heat -1) are the
     * "nothing known" state that display() shows after a timeout or stale result.
     */
    private static final class Data {
        int mode;
        int[] available;
        float outside = Float.NaN;
        int[] heat = {-1, -1};
    }
}
