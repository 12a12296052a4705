/* Stand-in for the head unit's car library (com.ecarx.xui.adaptapi.car), which no registry serves:
 * only the members that Geely Custom calls. On the test class path and the start only, never in an APK. */
package com.ecarx.xui.adaptapi.car.base;

public interface ICarFunction {
    int getFunctionValue(int function);

    int getFunctionValue(int function, int zone);

    FunctionStatus isFunctionSupported(int function);

    FunctionStatus isFunctionSupported(int function, int zone);

    int[] getSupportedFunctionValue(int function);

    int[] getSupportedFunctionValue(int function, int zone);

    boolean setFunctionValue(int function, int value);

    boolean setFunctionValue(int function, int zone, int value);

    float getCustomizeFunctionValue(int function, int zone);

    boolean setCustomizeFunctionValue(int function, int zone, float value);
}
