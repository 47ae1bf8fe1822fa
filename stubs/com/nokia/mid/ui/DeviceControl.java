/*
 * Stand-in for the phone's lights and vibra motor (the phone's UI API, served by no registry).
 * A device: these calls do nothing here.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * This does nothing here; on the phone it sets the lights.
     */
    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
    }
}
