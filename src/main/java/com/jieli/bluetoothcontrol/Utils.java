/*
 * Builds a printable form of a string: characters from space to tilde pass through unchanged, and
 * every other UTF-16 unit becomes an escape.
 */
package com.jieli.bluetoothcontrol;

public class Utils {

    /**
     * Escapes every character outside printable ASCII as \\uXXXX.
     */
    public static String getUnicodeString(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c >= 0x20 && c < 0x7f) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
