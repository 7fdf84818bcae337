// Stand-in for the phone's own Nokia UI API, which no registry serves: the emulator has no
// backlight or vibrator to drive, so these calls do nothing.
package com.nokia.mid.ui;

public class DeviceControl {

	public static void setLights(int num, int level) {
	}

	public static void startVibra(int freq, long duration) {
	}

	public static void stopVibra() {
	}
}
