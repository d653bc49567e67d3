package com.jieli.bluetoothbox.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time text for the lists' "last refreshed" stamp.
 */
public class TimeFormater {

	/**
	 * Local time of the given moment as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String formatYMDHMS(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
	}
}
