/* Stand-in for the head unit's car library (com.ecarx.xui.adaptapi.car), which no registry serves:
 * only the members that Geely Custom calls. On the test class path and the start only, never in an APK. */
package com.ecarx.xui.adaptapi.car.sensor;

import com.ecarx.xui.adaptapi.car.base.FunctionStatus;

public interface ISensor {
    FunctionStatus isSensorSupported(int sensor);

    int getSensorEvent(int sensor);

    float getSensorLatestValue(int sensor);

    boolean registerListener(ISensorListener listener, int sensor);

    void unregisterListener(ISensorListener listener);

    interface ISensorListener {
        void onSensorEventChanged(int sensor, int value);
    }
}
