package com.jieli.bluetoothbox.lib;

/**
 * The speaker's light report, narrowed to the byte fields the light screens redraw from.
 * Modes 0 (off), 1 (white), 2 (colour) and 3 (effect) keep their numbers; any other mode is a
 * scene program (ids 0xFF00 and up), which a byte cast would fold onto 0..5, so it becomes
 * SCENE_MODE.
 */
public class LightProtocal {
    public static final byte SCENE_MODE = 4;

    public byte lightMode;
    public byte lightBri;
    public byte lightLeff;
    public byte lightWhi;
    public byte lightRed;
    public byte lightGreen;
    public byte lightBlue;
    public short flickerLevel;

    public static LightProtocal createBTLightBufProtocal(int lightMode, int lightBri, int lightLeff,
            int lightWhi, int lightRed, int lightGreen, int lightBlue, short flickerLevel) {
        LightProtocal protocal = new LightProtocal();
        protocal.lightMode = (lightMode >= 0 && lightMode <= 3) ? (byte) lightMode : SCENE_MODE;
        protocal.lightBri = (byte) lightBri;
        protocal.lightLeff = (byte) lightLeff;
        protocal.lightWhi = (byte) lightWhi;
        protocal.lightRed = (byte) lightRed;
        protocal.lightGreen = (byte) lightGreen;
        protocal.lightBlue = (byte) lightBlue;
        protocal.flickerLevel = flickerLevel;
        return protocal;
    }
}
