/* Stand-in for the head unit's car library (com.ecarx.xui.adaptapi.car), which no registry serves:
 * only the members that Geely Custom calls. On the test class path and the start only, never in an APK. */
package com.ecarx.xui.adaptapi.car.base;

/** The car's answer to "is it supported"; "yes" is active. */
public enum FunctionStatus { active, notactive, notavailable }
