package com.jieli.bluetoothcontrol;

import java.util.List;
import java.util.Map;

/**
 * What one device frame reported. Every field stays at -1, false or null when the frame did not
 * report it.
 */
public class DevicePlayInfo {
    public byte mmMode = -1;
    public int modeNum = -1;
    /** 0 playing, 1 paused, 5 FM scanning, 8/9 FM playing/paused. */
    public byte mStatus = -1;
    public int searchFMEnd = -1;
    public int currentTime = -1;
    public int totalTime = -1;
    public int startTime = -1;
    public List<byte[]> mEQSeekBarValueList = null;
    public byte mCurrrentEQ = -1;
    public int cswState = -1;
    public boolean mMediaNotReady = false;
    public int pointerOffset = -1;
    public int fileLength = -1;
    /** One-hot: bit n = play mode n. */
    public byte mCurPlayMode = -1;
    public byte mCurPlayDevice = -1;
    /** [0] = light mode (LMOD), then that mode's values in order. */
    public List<Integer> mLightData = null;
    public byte flickerLevel = -1;
    public int cswResult = -1;
    public int noDevice = -1;
    public String mPlayingFileName = null;
    public int mPlayingFileId = -1;
    public boolean mNeedId3Info = false;
    public int clusNum = -1;
    public byte mStationIndex = -1;
    public short mStationFrequency = -1;
    public byte mStationAmount = -1;
    public List<Map<String, Integer>> mStationList = null;
    public boolean mDeviceBusy = false;
    public int versionNoPaired = -1;
    public int updateState = -1;
    public boolean mBrowserReadDirCRCEqualed = false;
    public boolean mBrowserReadDirError = false;
    public List<PlayModeInfo> mPlayModeInfoList = null;
    public byte mMode = -1;
    public byte mCycleMode = -1;
    public byte mEqMode = -1;
    public byte mUsbSdMode = -1;
    public byte mVolume = -1;
    public byte mVolumeMax = -1;
    public RtcInfo mRtcInfo = null;
}
