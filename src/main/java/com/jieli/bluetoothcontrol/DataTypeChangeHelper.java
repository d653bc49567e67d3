package com.jieli.bluetoothcontrol;

import java.nio.charset.Charset;

/**
 * Byte and integer conversions used to build frames and data blocks, and the CRC16 of a data block.
 * little_intToByte, intToByte and toInt are little-endian; int2byte and byteArrayToInt are
 * big-endian and invert each other.
 */
public class DataTypeChangeHelper {

    /**
     * The low len bytes of value, low byte first: (300, 4) gives 2C 01 00 00.
     */
    public static byte[] little_intToByte(int value, int len) {
        byte[] buf = new byte[len];
        for (int i = 0; i < len; i++) {
            buf[i] = (byte) (value >> (8 * i));
        }
        return buf;
    }

    /**
     * ASCII bytes, one per character, so a 4-character tag gives 4 bytes.
     */
    public static byte[] StringToByte(String str) {
        return str.getBytes(Charset.forName("US-ASCII"));
    }

    /**
     * Big-endian: the inverse of int2byte.
     */
    public static int byteArrayToInt(byte[] buf) {
        int value = 0;
        for (byte b : buf) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    public static byte[] int2byte(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * Little-endian: the inverse of intToByte; {FF, FF} gives 0xFFFF.
     */
    public static int toInt(byte[] buf) {
        int value = 0;
        for (int i = Math.min(buf.length, 4) - 1; i >= 0; i--) {
            value = (value << 8) | (buf[i] & 0xff);
        }
        return value;
    }

    public static byte[] intToByte(int value) {
        return little_intToByte(value, 4);
    }

    public static int byte2int(byte[] buf) {
        return toInt(buf);
    }

    public static int unsignedByteToInt(byte b) {
        return b & 0xff;
    }

    /**
     * CRC-16/XMODEM (polynomial 0x1021, initial value 0) of the whole data-block body. host names
     * the sender (2 = the app) and does not enter the sum.
     */
    public static int CRC16_Check(byte[] data, int host) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }
}
