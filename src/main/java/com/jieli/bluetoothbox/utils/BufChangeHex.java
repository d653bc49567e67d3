package com.jieli.bluetoothbox.utils;

/**
 * Turns a received buffer into upper-case hex text for logging, two digits a byte.
 */
public class BufChangeHex {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    public static String encodeHexStr(byte[] data) {
        if (data == null) {
            return "";
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = DIGITS[(data[i] >> 4) & 0x0f];
            out[2 * i + 1] = DIGITS[data[i] & 0x0f];
        }
        return new String(out);
    }
}
