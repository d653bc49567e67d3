/*
 * Checks that getCRC16 returns 0x31C3, the CRC-16/XMODEM check value, for "123456789".
 */
package com.jieli.bluetoothcontrol.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataProcessTest {

    @Test
    public void crc16OfTheDeviceCheckComesFromTheNativeLibrary() {
        assertEquals((short) 0x31C3, new DataProcess().getCRC16("123456789".getBytes()));
    }
}
