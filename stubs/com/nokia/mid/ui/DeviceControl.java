package com.nokia.mid.ui;

/**
 *   Stand-in for the phone's Nokia UI API DeviceControl. There is no vibra motor here, so it
 *   prints what the phone would do.
 */
public class DeviceControl {

    private DeviceControl() {
    }

    public static void startVibra(int freq, long duration) {
        System.out.println("Vibra: " + freq + "% for " + duration + " ms");
    }

    public static void stopVibra() {
    }

}
