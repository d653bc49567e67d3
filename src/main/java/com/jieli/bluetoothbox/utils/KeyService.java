package com.jieli.bluetoothbox.utils;

import android.view.KeyEvent;

/**
 * Key helper: gives the readable name of a key code for the key logs of MainTaskActivity and
 * PhoneMusicDetailsActivity.
 */
public class KeyService {

    public static String parseKeyCode(int keyCode) {
        return KeyEvent.keyCodeToString(keyCode);
    }
}
