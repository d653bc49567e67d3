package com.jieli.bluetoothcontrol;

/**
 * One device mode from the mode list (command 0x85): the number sent back as Mode_num, and its name
 * ("main", "bt_case", "music", "radio", "linein", "light", "udisk"...).
 */
public class PlayModeInfo {
    public int mMode;
    public String mModeName;

    public PlayModeInfo(int mode, String modeName) {
        mMode = mode;
        mModeName = modeName;
    }

    @Override
    public String toString() {
        return mMode + ":" + mModeName;
    }
}
