package com.jieli.bluetoothbox.lib;

/**
 * Light command helpers: the light screens keep command values as hex text.
 */
public class UtilLight {

    /**
     * Hex text to bytes, two digits a byte: "0000000000000000" gives eight zero bytes, "ff10"
     * gives FF 10.
     */
    public static byte[] lightCmd(String valueCmd) {
        byte[] buf = new byte[valueCmd.length() / 2];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte) Integer.parseInt(valueCmd.substring(i * 2, i * 2 + 2), 16);
        }
        return buf;
    }
}
