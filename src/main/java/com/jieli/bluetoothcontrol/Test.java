/*
 * Renders byte arrays as uppercase hex text for logging, two digits per byte with no separators.
 */
package com.jieli.bluetoothcontrol;

/**
 * Log helpers.
 */
public class Test {

    public static class Hex {

        private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

        public static String encodeHexStr(byte[] data) {
            if (data == null) {
                return "null";
            }
            StringBuilder sb = new StringBuilder(data.length * 2);
            for (byte b : data) {
                // The high nibble is masked after the shift, so a negative byte such as -1 gives
                // FF.
                sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
            }
            return sb.toString();
        }
    }
}
