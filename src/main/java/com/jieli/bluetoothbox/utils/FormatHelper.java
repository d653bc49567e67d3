package com.jieli.bluetoothbox.utils;

import java.util.Locale;

/**
 * Play times as "mm:ss".
 */
public class FormatHelper {

	/**
	 * @param ms a time in milliseconds (the phone's player)
	 */
	public static String formatDuration(long ms) {
		return formatDurationDeviceMusic((int) (ms / 1000));
	}

	/**
	 * @param seconds a time in seconds (the device's player)
	 */
	public static String formatDurationDeviceMusic(int seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
