/* Stand-in for the head unit's car library (com.ecarx.xui.adaptapi.car), which no registry serves:
 * only the members that Geely Custom calls. On the test class path and the start only, never in an APK. */
package com.ecarx.xui.adaptapi.car;

import android.content.Context;

import com.ecarx.xui.adaptapi.car.base.FunctionStatus;
import com.ecarx.xui.adaptapi.car.base.ICarFunction;
import com.ecarx.xui.adaptapi.car.sensor.ISensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One car in memory. It starts parked: gear P, speed 0, ignition on, heaters off, the six drive
 * modes supported, both climate zones readable, the seat axes readable. Tests and starts change it
 * through {@link #bench()}; a write through the API takes only a value the function supports there.
 */
public final class Car implements ICar, ICarFunction, ISensor {
    public static final int GEAR = 0x00200200, PARK = 0x00200230, SPEED = 0x00100100,
            IGNITION = 0x00200100, IGNITION_OFF = 0x00200103, IGNITION_ON = 0x00200105,
            OUTSIDE = 0x00100B00, DRIVE_MODE = 0x22010100, SEAT_HEAT = 0x10050200,
            WHEEL_HEAT = 0x10090100, CABIN_TEMP = 0x10060100;
    /** The zone of the (function) forms. */
    public static final int GLOBAL = 0;
    private static Car bench = new Car();

    private final Map<Long, Integer> values = new HashMap<>();
    private final Map<Long, int[]> supported = new HashMap<>();
    private final Map<Long, Float> floats = new HashMap<>();
    /** Lowest and highest value a float function takes; a missing range means read only. */
    private final Map<Long, float[]> ranges = new HashMap<>();
    private final Map<Integer, Float> sensors = new HashMap<>();
    private final List<Object[]> listeners = new ArrayList<>();

    private Car() {
        sensors.put(GEAR, (float) PARK);
        sensors.put(SPEED, 0f);
        sensors.put(IGNITION, (float) IGNITION_ON);
        sensors.put(OUTSIDE, 10f);
        function(DRIVE_MODE, GLOBAL, 0x22010102, 0x22010101, 0x22010102, 0x22010103, 0x22010113,
                0x22010109, 0x22010116);
        function(SEAT_HEAT, 1, 0, 0, SEAT_HEAT + 1, SEAT_HEAT + 2, SEAT_HEAT + 3);
        function(WHEEL_HEAT, Integer.MIN_VALUE, 0, 0, WHEEL_HEAT + 1, WHEEL_HEAT + 2);
        climate(1, 22f);
        climate(4, 21.5f);
        int[] axes = {0x2D020300, 0x2D020400, 0x2D030400, 0x2D030300};
        float[] seat = {120f, 35f, 24f, 8f};
        for (int index = 0; index < axes.length; index++) floats.put(key(axes[index], 1), seat[index]);
    }

    public static ICar create(Context context) {
        return bench;
    }

    /** The car that tests and starts change. */
    public static Car bench() {
        return bench;
    }

    /** A new car in its starting state. */
    public static Car reset() {
        bench = new Car();
        return bench;
    }

    private static long key(int function, int zone) {
        return ((long) function << 32) | (zone & 0xFFFFFFFFL);
    }

    /** Sets a sensor; an integer value reaches the listeners of that sensor. */
    public Car sensor(int sensor, float value) {
        List<Object[]> targets;
        synchronized (this) {
            sensors.put(sensor, value);
            targets = new ArrayList<>(listeners);
        }
        for (Object[] entry : targets)
            if ((Integer) entry[1] == sensor) ((ISensorListener) entry[0]).onSensorEventChanged(sensor, (int) value);
        return this;
    }

    /** Sets a function's value in a zone and the values it supports there (none: unsupported). */
    public synchronized Car function(int function, int zone, int value, int... allowed) {
        values.put(key(function, zone), value);
        if (allowed.length == 0) supported.remove(key(function, zone));
        else supported.put(key(function, zone), allowed.clone());
        return this;
    }

    /** Sets a climate zone's temperature; it takes 16–30 °C. */
    public synchronized Car climate(int zone, float value) {
        floats.put(key(CABIN_TEMP, zone), value);
        ranges.put(key(CABIN_TEMP, zone), new float[]{16f, 30f});
        return this;
    }

    /** Takes a function out of a zone (it reads as unsupported). */
    public synchronized Car remove(int function, int zone) {
        values.remove(key(function, zone));
        supported.remove(key(function, zone));
        floats.remove(key(function, zone));
        return this;
    }

    public synchronized int value(int function, int zone) {
        Integer value = values.get(key(function, zone));
        if (value == null) throw new IllegalArgumentException("нет функции");
        return value;
    }

    @Override public ICarFunction getICarFunction() { return this; }
    @Override public ISensor getSensorManager() { return this; }

    @Override public int getFunctionValue(int function) { return getFunctionValue(function, GLOBAL); }
    @Override public int getFunctionValue(int function, int zone) { return value(function, zone); }
    @Override public FunctionStatus isFunctionSupported(int function) { return isFunctionSupported(function, GLOBAL); }

    @Override public synchronized FunctionStatus isFunctionSupported(int function, int zone) {
        long key = key(function, zone);
        return supported.containsKey(key) || floats.containsKey(key) ? FunctionStatus.active : FunctionStatus.notavailable;
    }

    @Override public int[] getSupportedFunctionValue(int function) { return getSupportedFunctionValue(function, GLOBAL); }

    @Override public synchronized int[] getSupportedFunctionValue(int function, int zone) {
        int[] allowed = supported.get(key(function, zone));
        return allowed == null ? null : allowed.clone();
    }

    @Override public boolean setFunctionValue(int function, int value) { return setFunctionValue(function, GLOBAL, value); }

    @Override public synchronized boolean setFunctionValue(int function, int zone, int value) {
        int[] allowed = supported.get(key(function, zone));
        if (allowed == null || Arrays.stream(allowed).noneMatch(item -> item == value)) return false;
        values.put(key(function, zone), value);
        return true;
    }

    @Override public synchronized float getCustomizeFunctionValue(int function, int zone) {
        Float value = floats.get(key(function, zone));
        if (value == null) throw new IllegalArgumentException("нет функции");
        return value;
    }

    @Override public synchronized boolean setCustomizeFunctionValue(int function, int zone, float value) {
        float[] range = ranges.get(key(function, zone));
        if (range == null || !floats.containsKey(key(function, zone)) || !(value >= range[0] && value <= range[1])) return false;
        floats.put(key(function, zone), value);
        return true;
    }

    @Override public synchronized FunctionStatus isSensorSupported(int sensor) {
        return sensors.containsKey(sensor) ? FunctionStatus.active : FunctionStatus.notavailable;
    }

    @Override public synchronized int getSensorEvent(int sensor) { return (int) getSensorLatestValue(sensor); }

    @Override public synchronized float getSensorLatestValue(int sensor) {
        Float value = sensors.get(sensor);
        if (value == null) throw new IllegalArgumentException("нет датчика");
        return value;
    }

    @Override public synchronized boolean registerListener(ISensorListener listener, int sensor) {
        if (!sensors.containsKey(sensor)) return false;
        listeners.add(new Object[]{listener, sensor});
        return true;
    }

    @Override public synchronized void unregisterListener(ISensorListener listener) {
        listeners.removeIf(entry -> entry[0] == listener);
    }
}
