/*
 * Pairs a BluetoothDevice that is fixed at construction with a connected flag. List code can flip
 * the flag through setConnectState without replacing the entry.
 */
package com.jieli.bluetoothbox.bean;

import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth device with whether the app holds a connection to it.
 */
public class DeviceInfo {
    private final BluetoothDevice bluetoothDevice;
    /**
     * Mutable, unlike the device, so one entry can follow connects and disconnects.
     */
    private boolean connectState;

    public DeviceInfo(BluetoothDevice bluetoothDevice, boolean connectState) {
        this.bluetoothDevice = bluetoothDevice;
        this.connectState = connectState;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public boolean isConnectState() {
        return connectState;
    }

    public void setConnectState(boolean connectState) {
        this.connectState = connectState;
    }
}
