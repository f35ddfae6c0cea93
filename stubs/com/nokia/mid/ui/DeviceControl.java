/*
 * Stand-in for the phone's Nokia UI API: the emulator has no backlight or vibration motor, so
 * both calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
    }
}
