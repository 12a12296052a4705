/*
 * Drives the car's vendor adapter API entirely through reflection, so all calls are resolved by
 * class and method name at run time. connect must run first to obtain the car object. The function
 * and sensor managers are then fetched lazily from it and cached until reconnect clears all three.
 * Heater handling is a two-step flow: read picks a zone and decodes its current level into a
 * Reading, which stopHeat or startHeat then acts on. stopHeat, setCabinTemp and requestMode are
 * gated by parkedWithIgnition, which queries the gear, speed and ignition sensors on every call.
 */
package local.geely.atlasheat;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

final class AtlasCar {
    /**
     * Codes passed to the adapter as plain ints; parkedWithIgnition compares GEAR readings with
     * PARK and IGNITION readings with ON or DRIVING.
     */
    static final int IGNITION = 0x00200100;
    static final int OFF = 0x00200103;
    static final int ON = 0x00200105;
    static final int DRIVING = 0x00200107;
    static final int GEAR = 0x00200200;
    static final int PARK = 0x00200230;
    static final int SPEED = 0x00100100;
    static final int AMBIENT = 0x00100B00;
    private static final int CABIN_TEMP = 0x10060100;
    static final int DRIVE_MODE = 0x22010100;
    static final int LOCK = 0x00200102;
    /**
     * MODES and MODE_NAMES are parallel arrays: modeName maps an entry of one to the same index in
     * the other, so both must keep the same length and order.
     */
    static final int[] MODES = {0x22010101, 0x22010102, 0x22010103, 0x22010113, 0x22010109, 0x22010116};
    static final String[] MODE_NAMES = {"Eco", "Comfort", "Sport", "Offroad", "Snow", "Intelligent"};

    private static final String API = "com.ecarx.xui.adaptapi.car.";
    private final Context context;
    /**
     * Cached adapter objects; functions and sensors are obtained from car, so reconnect clears all
     * three together.
     */
    private Object car;
    private Object functions;
    private Object sensors;

    AtlasCar(Context context) {
        this.context = context;
    }

    private static Object call(String type, Object target, String name,
                               Class<?>[] types, Object... args) throws ReflectiveOperationException {
        // Looks up the class and method on every call; a static method is invoked with a null
        // target. An exception thrown inside the invoked method arrives wrapped in
        // InvocationTargetException, which reason unwraps.
        return Class.forName(API + type).getMethod(name, types).invoke(target, args);
    }

    void connect() throws ReflectiveOperationException {
        // An existing car is kept, so a fresh one is only obtained after reconnect has cleared the
        // field.
        if (car == null) car = call("Car", null, "create", new Class<?>[]{Context.class}, context);
        if (car == null) throw new IllegalStateException("Car.create вернул пустой результат");
    }

    void reconnect() {
        car = null;
        functions = null;
        sensors = null;
    }

    /**
     * Every argument is declared as a primitive int, so the lookup matches adapter methods with
     * exactly that many int parameters; two ints address a function in a zone.
     */
    private Object function(String name, int... ints) throws ReflectiveOperationException {
        if (functions == null) functions = call("ICar", car, "getICarFunction", new Class<?>[0]);
        if (functions == null) throw new IllegalStateException("Служба климата недоступна");
        Class<?>[] types = new Class<?>[ints.length];
        Object[] args = new Object[ints.length];
        for (int i = 0; i < ints.length; i++) {
            types[i] = Integer.TYPE;
            args[i] = ints[i];
        }
        return call("base.ICarFunction", functions, name, types, args);
    }

    private Object sensor(String name, int id) throws ReflectiveOperationException {
        if (sensors == null) sensors = call("ICar", car, "getSensorManager", new Class<?>[0]);
        if (sensors == null) throw new IllegalStateException("Служба датчиков недоступна");
        return call("sensor.ISensor", sensors, name, new Class<?>[]{Integer.TYPE}, id);
    }

    Number readSensor(int id, boolean event) throws ReflectiveOperationException {
        // Support is checked first, so an unsupported sensor throws instead of returning a value;
        // event selects the last event rather than the latest value.
        if (!active(sensor("isSensorSupported", id))) throw new IllegalStateException("датчик недоступен");
        return (Number) sensor(event ? "getSensorEvent" : "getSensorLatestValue", id);
    }

    /**
     * Adapter support answers are enums; only a constant named active, in any letter case, counts
     * as supported.
     */
    private static boolean active(Object value) {
        return value instanceof Enum && ((Enum<?>) value).name().equalsIgnoreCase("active");
    }

    // Returns the first zone that supports the desired level, otherwise the first readable zone.
    Reading read(Heater heater) throws ReflectiveOperationException {
        List<String> reasons = new ArrayList<>();
        Reading unavailable = null;
        for (int zone : heater.zones) {
            try {
                int value = (Integer) function("getFunctionValue", heater.function, zone);
                // Values encode function plus level: for SEAT, a value of 0x10050200 + 2 decodes
                // to level 2, while 0 means off and stays level 0.
                int level = value == 0 ? 0 : value - heater.function;
                // Any other value, including one whose decoded level falls outside 1 to 3, rejects
                // this zone and records its code as a reason.
                if (value == 0 || level >= 1 && level <= 3) {
                    boolean supported = false;
                    try {
                        // A zone reported unsupported is skipped entirely. If the support check
                        // itself fails, the error is ignored and the zone stays usable with
                        // supported false.
                        if (active(function("isFunctionSupported", heater.function, zone))) {
                            int[] values = (int[]) function("getSupportedFunctionValue", heater.function, zone);
                            if (values != null)
                                for (int item : values)
                                    if (item == heater.function + heater.desired) supported = true;
                        } else {
                            reasons.add("зона недоступна");
                            continue;
                        }
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                    }
                    Reading found = new Reading(zone, level, supported);
                    if (supported) return found;
                    // Only the first readable zone is kept as the fallback; later readable zones
                    // without target support do not replace it.
                    if (unavailable == null) unavailable = found;
                } else reasons.add("код " + value);
            } catch (ReflectiveOperationException | RuntimeException error) {
                reasons.add(AtlasCar.reason(error));
            }
        }
        if (unavailable != null) return unavailable;
        // Reached when no zone was readable; the message joins one reason per failed zone with a
        // slash.
        throw new IllegalStateException(String.join(" / ", reasons));
    }

    boolean stopHeat(Heater heater, Reading reading, BooleanSupplier parkedWithIgnition)
            throws ReflectiveOperationException {
        // Already off counts as success without touching the car.
        if (reading.level == 0) return true;
        if (!active(function("isFunctionSupported", heater.function, reading.zone)) || !parkedWithIgnition())
            return false;
        int[] values = (int[]) function("getSupportedFunctionValue", heater.function, reading.zone);
        if (values != null)
            for (int value : values)
                if (value == 0 && parkedWithIgnition() && parkedWithIgnition.getAsBoolean()) {
                    return Boolean.TRUE.equals(function("setFunctionValue", heater.function, reading.zone, 0));
                }
        return false;
    }

    boolean startHeat(Heater heater, Reading reading) throws ReflectiveOperationException {
        // Only starts from off, and only when read found the desired level supported; the value
        // written is function plus desired, the same encoding that read decodes.
        if (reading.level != 0 || !reading.targetSupported) return false;
        return Boolean.TRUE.equals(function("setFunctionValue", heater.function, reading.zone,
                heater.function + heater.desired));
    }

    Runnable onGearChange(IntConsumer callback) {
        try {
            Class<?> listener = Class.forName("com.ecarx.xui.adaptapi.car.sensor.ISensor$ISensorListener");
            // The proxy answers Object methods itself so the listener can be hashed and compared
            // by identity; interface methods return null.
            Object proxy = Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[]{listener}, (target, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    if (method.getName().equals("hashCode")) return System.identityHashCode(target);
                    if (method.getName().equals("equals")) return target == args[0];
                    return "Geely gear listener";
                }
                // Only gear events carrying an Integer value reach the callback; every other event
                // is ignored.
                if (method.getName().equals("onSensorEventChanged") && args != null && args.length == 2 &&
                        args[0] instanceof Integer && (Integer) args[0] == GEAR && args[1] instanceof Integer)
                    callback.accept((Integer) args[1]);
                return null;
            });
            // Returns null unless registration answers TRUE. Otherwise the returned Runnable
            // unregisters from the same manager, even after a reconnect, and swallows any failure.
            if (sensors == null) sensors = call("ICar", car, "getSensorManager", new Class<?>[0]);
            Object manager = sensors;
            if (!Boolean.TRUE.equals(call("sensor.ISensor", manager, "registerListener",
                    new Class<?>[]{listener, Integer.TYPE}, proxy, GEAR))) return null;
            return () -> {
                try {
                    call("sensor.ISensor", manager, "unregisterListener", new Class<?>[]{listener}, proxy);
                } catch (Exception | LinkageError ignored) {
                }
            };
        } catch (Exception | LinkageError error) {
            // Any failure, including a missing listener class, gives the same null as a refused
            // registration.
            return null;
        }
    }

    float cabinTemp(int zone) throws ReflectiveOperationException {
        // Only zones 1 and 4 are accepted; any other zone fails before the service is asked.
        if ((zone != 1 && zone != 4) || !active(function("isFunctionSupported", CABIN_TEMP, zone)))
            throw new IllegalStateException("Зона климата недоступна");
        float value = ((Number) function("getCustomizeFunctionValue", CABIN_TEMP, zone)).floatValue();
        // Written as negations so NaN fails both comparisons and is rejected along with values
        // outside 16 to 30.
        if (!(value >= 16f) || !(value <= 30f)) throw new IllegalStateException("Нет числового значения от 16 до 30 °C");
        return value;
    }

    boolean setCabinTemp(int zone, float value) throws ReflectiveOperationException {
        // Out-of-range values, including NaN, and other zones return false here instead of
        // throwing.
        if (!(value >= 16f && value <= 30f) || (zone != 1 && zone != 4)) return false;
        try {
            if (!parkedWithIgnition()) return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
        // Calls the adapter directly because function only builds int parameters and this setter
        // takes a float third argument.
        if (functions == null) functions = call("ICar", car, "getICarFunction", new Class<?>[0]);
        return Boolean.TRUE.equals(call("base.ICarFunction", functions, "setCustomizeFunctionValue",
                new Class<?>[]{Integer.TYPE, Integer.TYPE, Float.TYPE}, CABIN_TEMP, zone, value));
    }

    static String modeName(int value) {
        // Linear search; unknown codes give null, which supportsMode treats as unsupported.
        for (int index = 0; index < MODES.length; index++) if (MODES[index] == value) return MODE_NAMES[index];
        return null;
    }

    int driveMode() throws ReflectiveOperationException {
        return (Integer) function("getFunctionValue", DRIVE_MODE);
    }

    int[] supportedModes() throws ReflectiveOperationException {
        // An empty array instead of null lets callers iterate the result directly.
        if (!active(function("isFunctionSupported", DRIVE_MODE))) return new int[0];
        int[] values = (int[]) function("getSupportedFunctionValue", DRIVE_MODE);
        return values == null ? new int[0] : values;
    }

    boolean supportsMode(int mode) throws ReflectiveOperationException {
        // A mode must be known to this class and also listed by the car.
        if (modeName(mode) == null) return false;
        for (int value : supportedModes()) if (mode == value) return true;
        return false;
    }

    String seatPosition() throws ReflectiveOperationException {
        // Reads the four adjustments from zone 1 in order. Any unsupported item or any non-finite,
        // negative or at-least-65535 value returns null, so the text holds all four lines or
        // nothing.
        if (!parkedWithIgnition()) return null;
        int[] ids = {0x2D020300, 0x2D020400, 0x2D030400, 0x2D030300};
        String[] names = {"Вперёд-назад", "Высота", "Спинка", "Наклон подушки"};
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < ids.length; index++) {
            if (!active(function("isFunctionSupported", ids[index], 1))) return null;
            float value = (Float) function("getCustomizeFunctionValue", ids[index], 1);
            if (!Float.isFinite(value) || value < 0f || value >= 65535f) return null;
            if (index > 0) text.append('\n');
            text.append(names[index]).append(" · ").append(value);
        }
        // Parking is checked again after the reads, so a state change during them discards the
        // text.
        return parkedWithIgnition() ? text.toString() : null;
    }

    /**
     * Makes three sensor reads on each call; an unsupported sensor throws from readSensor rather
     * than producing false, and speed must be exactly zero.
     */
    boolean parkedWithIgnition() throws ReflectiveOperationException {
        Number gear = readSensor(GEAR, true);
        Number speed = readSensor(SPEED, false);
        Number ignition = readSensor(IGNITION, true);
        return gear != null && gear.intValue() == PARK &&
                speed != null && speed.doubleValue() == 0 &&
                ignition != null && (ignition.intValue() == ON || ignition.intValue() == DRIVING);
    }

    boolean requestMode(int mode) throws ReflectiveOperationException {
        try {
            // Failures while checking support or parking become false, but the write below can
            // still throw.
            if (!supportsMode(mode) || !parkedWithIgnition()) return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
        return Boolean.TRUE.equals(function("setFunctionValue", DRIVE_MODE, mode));
    }

    static String reason(Throwable error) {
        Throwable cause = error;
        while (cause instanceof InvocationTargetException && cause.getCause() != null) cause = cause.getCause();
        if (cause instanceof ClassNotFoundException) return "библиотека ECARX недоступна";
        if (cause instanceof SecurityException) return "система отказала в доступе";
        String message = cause.getMessage();
        // For example, an IllegalStateException with message m gives "IllegalStateException · m";
        // a null message drops the separator.
        return cause.getClass().getSimpleName() + (message == null ? "" : " · " + message);
    }

    enum Heater {
        /**
         * Each heater gives its label, function code, desired level and the zones that read tries
         * in the listed order.
         */
        SEAT("Кресло", 0x10050200, 2, 1), WHEEL("Руль", 0x10090100, 1, Integer.MIN_VALUE, 1);
        final String label;
        final int function;
        final int desired;
        final int[] zones;

        Heater(String label, int function, int desired, int... zones) {
            this.label = label;
            this.function = function;
            this.desired = desired;
            this.zones = zones;
        }
    }

    /**
     * Snapshot produced by read: the zone found, level 0 for off or 1 to 3, and whether the
     * heater's desired level is listed for that zone.
     */
    static final class Reading {
        final int zone;
        final int level;
        final boolean targetSupported;

        Reading(int zone, int level, boolean targetSupported) {
            this.zone = zone;
            this.level = level;
            this.targetSupported = targetSupported;
        }
    }
}
