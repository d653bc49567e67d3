package com.jieli.bluetoothcontrol;

/**
 * RTC time or alarm of the device. No reader takes any value out of it.
 */
public class RtcInfo {
}
