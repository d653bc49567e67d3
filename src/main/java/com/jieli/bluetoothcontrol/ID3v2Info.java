package com.jieli.bluetoothcontrol;

/**
 * ID3 data of one file, joined from the device's ID3 packages; mInfoBuf null means none.
 */
public class ID3v2Info {
    public String mFileName;
    public int mFileId;
    public byte[] mInfoBuf;

    public ID3v2Info(String fileName, int fileId, byte[] infoBuf) {
        mFileName = fileName;
        mFileId = fileId;
        mInfoBuf = infoBuf;
    }
}
